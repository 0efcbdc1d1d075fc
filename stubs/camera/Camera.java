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

/** The RTSP part. */
class Rtsp {
    static void start(int port) throws Exception {
        throw new UnsupportedOperationException("RTSP part not written yet");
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
