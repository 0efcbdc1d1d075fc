/*
 * Stand-in for the IP camera and the cloud (not the real camera firmware or service): a plain
 * server on 127.0.0.1 that logs each request. Its parts, each started on its own port:
 *   RTSP over TCP (DESCRIBE, SETUP, PLAY, then interleaved RTP cut from an Annex-B H.264 file),
 *   HTTPS with a self-signed certificate (MJPEG, a JPEG, the two-way audio POST),
 *   HTTP (CVR HLS playlists and segments, JPEG thumbnails).
 *
 * Start: java stubs/camera/Camera.java [--rtsp PORT] [--https PORT] [--http PORT]
 *        [--h264 FILE] [--user NAME] [--password PWD] [--fps N]
 * A part starts only when its port is given. Each request is logged on standard output.
 */

import java.util.HashMap;
import java.util.Map;

public class Camera {
    /** Options from the command line, "--name value" pairs. */
    static final Map<String, String> options = new HashMap<>();

    static String option(String name, String fallback) {
        return options.getOrDefault(name, fallback);
    }

    static synchronized void log(String part, String line) {
        System.out.println("[" + part + "] " + line);
        System.out.flush();
    }

    public static void main(String[] args) throws Exception {
        for (int i = 0; i + 1 < args.length; i += 2)
            options.put(args[i].replaceFirst("^--", ""), args[i + 1]);
        if (options.containsKey("rtsp"))
            Rtsp.start(Integer.parseInt(options.get("rtsp")));
        if (options.containsKey("https"))
            Https.start(Integer.parseInt(options.get("https")));
        if (options.containsKey("http"))
            Http.start(Integer.parseInt(options.get("http")));
        log("camera", "ready");
    }
}

/**
 * The RTSP part: RTSP/1.0 over plain TCP with RTP interleaved on the connection (RFC 2326, RFC
 * 6184). One video track, cut from the Annex-B H.264 file of --h264 and sent at --fps frames a
 * second, the file over and over. With --user, a connection whose requests carry no matching
 * Basic Authorization gets 401 until one does.
 */
class Rtsp {
    static final int MAX_PAYLOAD = 1400;
    static final java.util.List<byte[]> nals = new java.util.ArrayList<>();
    static byte[] sps, pps;

    static void start(int port) throws Exception {
        byte[] file = java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(Camera.option("h264", "src/test/resources/camera.h264")));
        // NAL units follow 00 00 01 start codes; the 00 of a four-byte start code is dropped
        java.util.List<Integer> starts = new java.util.ArrayList<>();
        for (int i = 0; i + 3 <= file.length; i++) {
            if (file[i] == 0 && file[i + 1] == 0 && file[i + 2] == 1) {
                starts.add(i + 3);
                i += 2;
            }
        }
        for (int k = 0; k < starts.size(); k++) {
            int end = k + 1 < starts.size() ? starts.get(k + 1) - 3 : file.length;
            while (k + 1 < starts.size() && file[end - 1] == 0)
                end--;
            byte[] nal = java.util.Arrays.copyOfRange(file, starts.get(k), end);
            nals.add(nal);
            if ((nal[0] & 31) == 7 && sps == null) sps = nal;
            if ((nal[0] & 31) == 8 && pps == null) pps = nal;
        }
        java.net.ServerSocket server = new java.net.ServerSocket(port, 50, java.net.InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(() -> {
            while (true) {
                try {
                    java.net.Socket socket = server.accept();
                    new Thread(() -> serve(socket)).start();
                } catch (java.io.IOException e) {
                    return;
                }
            }
        });
        accept.start();
        Camera.log("rtsp", "listening on 127.0.0.1:" + port + ", " + nals.size() + " NAL units");
    }

    /** Answers the requests of one connection until it closes or TEARDOWN. */
    static void serve(java.net.Socket socket) {
        String peer = socket.getRemoteSocketAddress().toString();
        Camera.log("rtsp", "connection from " + peer);
        Streamer streamer = null;
        boolean authorized = !Camera.options.containsKey("user");
        String expected = "Basic " + java.util.Base64.getEncoder().encodeToString(
                (Camera.option("user", "") + ":" + Camera.option("password", "")).getBytes(java.nio.charset.StandardCharsets.UTF_8));
        try (java.net.Socket s = socket) {
            java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(s.getInputStream(), java.nio.charset.StandardCharsets.ISO_8859_1));
            java.io.OutputStream out = s.getOutputStream();
            String line;
            while ((line = in.readLine()) != null) {
                if (line.isEmpty())
                    continue;
                String[] request = line.split(" ");
                Map<String, String> headers = new HashMap<>();
                String header;
                while ((header = in.readLine()) != null && !header.isEmpty()) {
                    int colon = header.indexOf(':');
                    if (colon > 0)
                        headers.put(header.substring(0, colon).trim().toLowerCase(), header.substring(colon + 1).trim());
                }
                int length = Integer.parseInt(headers.getOrDefault("content-length", "0"));
                for (int i = 0; i < length; i++)
                    in.read();
                String method = request[0], url = request.length > 1 ? request[1] : "";
                authorized |= expected.equals(headers.get("authorization"));
                Camera.log("rtsp", method + " " + url + " CSeq=" + headers.get("cseq")
                        + " Authorization=" + (headers.containsKey("authorization") ? (authorized ? "ok" : "wrong") : "none")
                        + (headers.containsKey("session") ? " Session=" + headers.get("session") : "")
                        + (headers.containsKey("transport") ? " Transport=" + headers.get("transport") : ""));
                StringBuilder reply = new StringBuilder();
                String body = "";
                int status = 200;
                String base = url.split("\\?")[0];
                if (!authorized) {
                    status = 401;
                    reply.append("WWW-Authenticate: Basic realm=\"camera\"\r\n");
                } else if (method.equals("OPTIONS")) {
                    reply.append("Public: OPTIONS, DESCRIBE, SETUP, PLAY, PAUSE, TEARDOWN\r\n");
                } else if (method.equals("DESCRIBE")) {
                    body = sdp();
                    reply.append("Content-Base: ").append(base).append("/\r\n");
                    reply.append("Content-Type: application/sdp\r\n");
                } else if (method.equals("SETUP")) {
                    String transport = headers.getOrDefault("transport", "");
                    java.util.regex.Matcher channels = java.util.regex.Pattern.compile("interleaved=(\\d+)-(\\d+)").matcher(transport);
                    if (!base.endsWith("/trackID=1")) {
                        status = 404;
                    } else if (!channels.find()) {
                        status = 461;
                    } else {
                        streamer = new Streamer(out, Integer.parseInt(channels.group(1)));
                        reply.append("Transport: RTP/AVP/TCP;unicast;interleaved=").append(channels.group(1))
                                .append('-').append(channels.group(2)).append("\r\n");
                        reply.append("Session: ").append(streamer.session).append(";timeout=60\r\n");
                    }
                } else if (method.equals("PLAY") || method.equals("PAUSE") || method.equals("TEARDOWN")) {
                    if (streamer == null || !streamer.session.equals(headers.getOrDefault("session", "").split(";")[0])) {
                        status = 454;
                    } else {
                        reply.append("Session: ").append(streamer.session).append("\r\n");
                        if (method.equals("PLAY"))
                            reply.append("Range: npt=0.000-\r\n");
                    }
                } else {
                    status = 501;
                }
                String text = "RTSP/1.0 " + status + " " + reason(status) + "\r\nCSeq: " + headers.get("cseq") + "\r\n"
                        + reply + (body.isEmpty() ? "" : "Content-Length: " + body.length() + "\r\n") + "\r\n" + body;
                synchronized (out) {
                    out.write(text.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1));
                    out.flush();
                }
                if (status == 200 && method.equals("PLAY"))
                    streamer.play();
                if (status == 200 && (method.equals("PAUSE") || method.equals("TEARDOWN")))
                    streamer.pause();
                if (status == 200 && method.equals("TEARDOWN"))
                    break;
            }
        } catch (java.io.IOException e) {
            Camera.log("rtsp", "connection error " + peer + ": " + e.getMessage());
        } finally {
            if (streamer != null)
                streamer.pause();
        }
        Camera.log("rtsp", "connection closed " + peer);
    }

    static String reason(int status) {
        switch (status) {
            case 200: return "OK";
            case 401: return "Unauthorized";
            case 404: return "Not Found";
            case 454: return "Session Not Found";
            case 461: return "Unsupported Transport";
            default: return "Not Implemented";
        }
    }

    /** One H.264 track with its SPS and PPS as sprop-parameter-sets. */
    static String sdp() {
        java.util.Base64.Encoder b64 = java.util.Base64.getEncoder();
        return "v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=Camera\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\n"
                + "m=video 0 RTP/AVP 96\r\n"
                + "a=rtpmap:96 H264/90000\r\n"
                + String.format("a=fmtp:96 packetization-mode=1;profile-level-id=%02X%02X%02X;sprop-parameter-sets=%s,%s\r\n",
                        sps[1], sps[2], sps[3], b64.encodeToString(sps), b64.encodeToString(pps))
                + "a=framerate:" + Camera.option("fps", "10") + "\r\n"
                + "a=control:trackID=1\r\n";
    }

    /** Sends the file's NAL units as interleaved RTP, one frame (access unit) per tick. */
    static class Streamer implements Runnable {
        final java.io.OutputStream out;
        final int channel;
        final String session = Long.toHexString(new java.util.Random().nextLong() & Long.MAX_VALUE);
        final int ssrc = new java.util.Random().nextInt();
        Thread thread;
        int seq, frame;

        Streamer(java.io.OutputStream out, int channel) {
            this.out = out;
            this.channel = channel;
        }

        synchronized void play() {
            if (thread == null) {
                thread = new Thread(this);
                thread.start();
            }
        }

        synchronized void pause() {
            if (thread != null)
                thread.interrupt();
            thread = null;
        }

        @Override
        public void run() {
            long period = 1000 / Long.parseLong(Camera.option("fps", "10"));
            int index = 0;
            try {
                while (!Thread.currentThread().isInterrupted()) {
                    long timestamp = frame++ * 90 * period;
                    // A frame is the NAL units up to and including the next slice (types 1 to 5)
                    boolean last;
                    do {
                        byte[] nal = nals.get(index);
                        index = (index + 1) % nals.size();
                        int type = nal[0] & 31;
                        last = type >= 1 && type <= 5;
                        send(nal, timestamp, last);
                    } while (!last);
                    Thread.sleep(period);
                }
            } catch (java.io.IOException | InterruptedException e) {
                // Connection closed, PAUSE or TEARDOWN
            }
        }

        /** One NAL unit: a single-NAL packet, or FU-A fragments when it is too long. */
        void send(byte[] nal, long timestamp, boolean marker) throws java.io.IOException {
            if (nal.length <= MAX_PAYLOAD) {
                packet(nal, 0, nal.length, null, timestamp, marker);
                return;
            }
            for (int pos = 1; pos < nal.length; pos += MAX_PAYLOAD) {
                int end = Math.min(nal.length, pos + MAX_PAYLOAD);
                byte[] fu = {(byte) ((nal[0] & 0xE0) | 28),
                        (byte) ((pos == 1 ? 0x80 : 0) | (end == nal.length ? 0x40 : 0) | (nal[0] & 31))};
                packet(nal, pos, end, fu, timestamp, marker && end == nal.length);
            }
        }

        void packet(byte[] data, int from, int to, byte[] prefix, long timestamp, boolean marker) throws java.io.IOException {
            int prefixLength = prefix == null ? 0 : prefix.length;
            java.nio.ByteBuffer rtp = java.nio.ByteBuffer.allocate(4 + 12 + prefixLength + to - from);
            rtp.put((byte) '$').put((byte) channel).putShort((short) (12 + prefixLength + to - from));
            rtp.put((byte) 0x80).put((byte) ((marker ? 0x80 : 0) | 96)).putShort((short) seq++)
                    .putInt((int) timestamp).putInt(ssrc);
            if (prefix != null)
                rtp.put(prefix);
            rtp.put(data, from, to - from);
            synchronized (out) {
                out.write(rtp.array());
                out.flush();
            }
        }
    }
}

/**
 * The HTTPS part, with a self-signed certificate for 127.0.0.1 from --keystore (PKCS12, password
 * changeit; made with keytool, with its trust store beside it, when missing). Every request needs
 * Basic auth with --user and --password (401 otherwise). A URL containing image.mjpeg streams
 * multipart/x-mixed-replace JPEGs at --fps, one containing image.jpg answers one JPEG, and a POST
 * (the two-way audio) is read to its end and answered "Status: 200 OK" on its second body line.
 */
class Https {
    static final String BOUNDARY = "frame";

    static void start(int port) throws Exception {
        System.setProperty("java.awt.headless", "true");
        String keystore = Camera.option("keystore", "target/camera-key.p12");
        if (!new java.io.File(keystore).exists()) makeKeys(keystore, Camera.option("truststore", "target/camera-trust.p12"));
        char[] password = "changeit".toCharArray();
        java.security.KeyStore keys = java.security.KeyStore.getInstance("PKCS12");
        try (java.io.InputStream in = new java.io.FileInputStream(keystore)) {
            keys.load(in, password);
        }
        javax.net.ssl.KeyManagerFactory kmf = javax.net.ssl.KeyManagerFactory.getInstance("SunX509");
        kmf.init(keys, password);
        javax.net.ssl.SSLContext ssl = javax.net.ssl.SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        com.sun.net.httpserver.HttpsServer server = com.sun.net.httpserver.HttpsServer.create(
                new java.net.InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new com.sun.net.httpserver.HttpsConfigurator(ssl));
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.createContext("/", Https::handle);
        server.start();
        Camera.log("https", "listening on 127.0.0.1:" + port);
    }

    /** Makes the camera's key pair and a trust store holding its certificate. */
    static void makeKeys(String keystore, String truststore) throws Exception {
        String cert = keystore + ".cer";
        run("keytool", "-genkeypair", "-alias", "camera", "-keyalg", "RSA", "-validity", "3650", "-dname", "CN=127.0.0.1",
                "-ext", "SAN=ip:127.0.0.1", "-keystore", keystore, "-storepass", "changeit");
        run("keytool", "-exportcert", "-alias", "camera", "-keystore", keystore, "-storepass", "changeit", "-file", cert);
        run("keytool", "-importcert", "-noprompt", "-alias", "camera", "-file", cert, "-keystore", truststore, "-storepass", "changeit");
    }

    static void run(String... command) throws Exception {
        if (new ProcessBuilder(command).inheritIO().start().waitFor() != 0)
            throw new IllegalStateException("failed: " + String.join(" ", command));
    }

    static void handle(com.sun.net.httpserver.HttpExchange exchange) throws java.io.IOException {
        String uri = exchange.getRequestURI().toString();
        String expected = "Basic " + java.util.Base64.getEncoder().encodeToString(
                (Camera.option("user", "admin") + ":" + Camera.option("password", "admin")).getBytes());
        boolean authorized = expected.equals(exchange.getRequestHeaders().getFirst("Authorization"));
        Camera.log("https", exchange.getRequestMethod() + " " + uri + (authorized ? "" : " -> 401"));
        try (exchange) {
            if (!authorized) {
                exchange.sendResponseHeaders(401, -1);
            } else if ("POST".equals(exchange.getRequestMethod())) {
                long count = exchange.getRequestBody().transferTo(java.io.OutputStream.nullOutputStream());
                Camera.log("https", "audio: " + count + " bytes");
                byte[] body = "HTTP/1.0 200 OK\r\nStatus: 200 OK\r\n\r\n".getBytes();
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            } else if (uri.contains("image.mjpeg")) {
                stream(exchange);
            } else if (uri.contains("image.jpg")) {
                byte[] jpeg = jpeg(0);
                exchange.getResponseHeaders().set("Content-Type", "image/jpeg");
                exchange.sendResponseHeaders(200, jpeg.length);
                exchange.getResponseBody().write(jpeg);
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
        }
    }

    /** Sends JPEG parts, each with its Content-Length, until the client goes away. */
    static void stream(com.sun.net.httpserver.HttpExchange exchange) throws java.io.IOException {
        exchange.getResponseHeaders().set("Content-Type", "multipart/x-mixed-replace;boundary=" + BOUNDARY);
        exchange.sendResponseHeaders(200, 0);
        java.io.OutputStream out = exchange.getResponseBody();
        long pause = 1000 / Long.parseLong(Camera.option("fps", "10"));
        int frame = 0;
        try {
            while (true) {
                byte[] jpeg = jpeg(frame++);
                out.write(("--" + BOUNDARY + "\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length + "\r\n\r\n").getBytes());
                out.write(jpeg);
                out.write("\r\n".getBytes());
                out.flush();
                Thread.sleep(pause);
            }
        } catch (java.io.IOException | InterruptedException e) {
            Camera.log("https", "stream ended after " + frame + " frames");
        }
    }

    /** A 320x240 picture with the frame number and a bar that moves with it. */
    static byte[] jpeg(int frame) throws java.io.IOException {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(320, 240, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = image.createGraphics();
        g.setColor(new java.awt.Color(20, 60, 120));
        g.fillRect(0, 0, 320, 240);
        g.setColor(java.awt.Color.ORANGE);
        g.fillRect((frame * 8) % 320, 200, 40, 20);
        g.setColor(java.awt.Color.WHITE);
        g.drawString("camera frame " + frame, 20, 30);
        g.dispose();
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(image, "jpg", bytes);
        return bytes.toByteArray();
    }
}

/** The HTTP part. */
class Http {
    static void start(int port) throws Exception {
        throw new UnsupportedOperationException("HTTP part not written yet");
    }
}
