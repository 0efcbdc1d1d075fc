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

/** The HTTPS part. */
class Https {
    static void start(int port) throws Exception {
        throw new UnsupportedOperationException("HTTPS part not written yet");
    }
}

/**
 * The HTTP part, the cloud's recordings: GET ...m3u8?...&start=ISO-8601&end=ISO-8601 duration
 * gives a VOD HLS playlist for that window (5-second segments, #EXT-X-ENDLIST); GET ...ts gives a
 * segment (MPEG-TS null packets, no picture); GET ...jpg gives a thumbnail drawn with ImageIO.
 * Anything else is 404; a playlist without a valid start and end is 400.
 */
class Http {
    static final int SEGMENT_SECONDS = 5;

    static void start(int port) throws Exception {
        System.setProperty("java.awt.headless", "true");
        com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(
                new java.net.InetSocketAddress(java.net.InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", Http::handle);
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
        Camera.log("http", "listening on 127.0.0.1:" + port);
    }

    static void handle(com.sun.net.httpserver.HttpExchange exchange) throws java.io.IOException {
        java.net.URI uri = exchange.getRequestURI();
        String path = uri.getPath();
        int status = 200;
        String type = "text/plain";
        byte[] body;
        try {
            if (path.endsWith(".m3u8")) {
                type = "application/vnd.apple.mpegurl";
                body = playlist(query(uri)).getBytes(java.nio.charset.StandardCharsets.UTF_8);
            } else if (path.endsWith(".ts")) {
                type = "video/mp2t";
                body = segment();
            } else if (path.endsWith(".jpg")) {
                type = "image/jpeg";
                body = thumbnail(path);
            } else {
                status = 404;
                body = "not found\n".getBytes();
            }
        } catch (RuntimeException e) {
            status = 400;
            body = (e + "\n").getBytes();
        }
        Camera.log("http", exchange.getRequestMethod() + " " + uri + " -> " + status + " "
                + body.length + " bytes, User-Agent " + exchange.getRequestHeaders().getFirst("User-Agent"));
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (java.io.OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static Map<String, String> query(java.net.URI uri) {
        Map<String, String> values = new HashMap<>();
        if (uri.getRawQuery() != null)
            for (String pair : uri.getRawQuery().split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0)
                    values.put(pair.substring(0, eq), java.net.URLDecoder.decode(pair.substring(eq + 1),
                            java.nio.charset.StandardCharsets.UTF_8));
            }
        return values;
    }

    /** A VOD playlist from start for the duration end, its segments named by start and index. */
    static String playlist(Map<String, String> query) {
        java.time.Instant start = java.time.Instant.parse(query.get("start"));
        long seconds = java.time.Duration.parse(query.get("end")).getSeconds();
        if (seconds <= 0)
            throw new IllegalArgumentException("empty window");
        StringBuilder text = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-PLAYLIST-TYPE:VOD\n")
                .append("#EXT-X-TARGETDURATION:").append(SEGMENT_SECONDS).append("\n#EXT-X-MEDIA-SEQUENCE:0\n")
                .append("#EXT-X-PROGRAM-DATE-TIME:").append(start).append('\n');
        for (long at = 0; at < seconds; at += SEGMENT_SECONDS)
            text.append("#EXTINF:").append(Math.min(SEGMENT_SECONDS, seconds - at)).append(".0,\n")
                    .append("segment.ts?start=").append(start.plusSeconds(at)).append('\n');
        return text.append("#EXT-X-ENDLIST\n").toString();
    }

    /** Twenty MPEG-TS null packets (PID 0x1FFF): a segment that carries no picture. */
    static byte[] segment() {
        byte[] packets = new byte[188 * 20];
        java.util.Arrays.fill(packets, (byte) 0xFF);
        for (int at = 0; at < packets.length; at += 188) {
            packets[at] = 0x47;
            packets[at + 1] = 0x1F;
            packets[at + 2] = (byte) 0xFF;
            packets[at + 3] = 0x10;
        }
        return packets;
    }

    /** A 320x180 JPEG in a colour taken from the path, with the file name written on it. */
    static byte[] thumbnail(String path) throws java.io.IOException {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(320, 180,
                java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = image.createGraphics();
        g.setColor(java.awt.Color.getHSBColor((path.hashCode() & 0xFF) / 255f, 0.5f, 0.7f));
        g.fillRect(0, 0, 320, 180);
        g.setColor(java.awt.Color.WHITE);
        g.setFont(new java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.BOLD, 28));
        g.drawString(path.substring(path.lastIndexOf('/') + 1), 16, 100);
        g.dispose();
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }
}
