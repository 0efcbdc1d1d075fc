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

/** The HTTP part. */
class Http {
    static void start(int port) throws Exception {
        throw new UnsupportedOperationException("HTTP part not written yet");
    }
}
