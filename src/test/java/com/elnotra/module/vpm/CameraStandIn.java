/*
 * Launches the single-file Java program stubs/camera/Camera.java as a subprocess on a free
 * loopback port, passing it the mode, the port, fixed credentials and any extra options. A daemon
 * thread collects every line of its merged stdout and stderr into a list shared under that list's
 * lock. The constructor returns only once the ready line appears, waitForLog polls the same list
 * for later lines, and close destroys the process.
 */
package com.elnotra.module.vpm;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs the camera stand-in (stubs/camera/Camera.java) as a subprocess on a free loopback port and
 * keeps its log.
 */
public class CameraStandIn implements Closeable {
    public static final String USER = "admin", PASSWORD = "secret";
    public final int port;
    private final Process process;
    private final List<String> log = new ArrayList<>();

    public CameraStandIn(String part, String... options) throws Exception {
        // Port 0 lets the system choose a free port; the socket is closed at once so the
        // subprocess can bind that port itself.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "stubs/camera/Camera.java", "--" + part, "" + port, "--user", USER, "--password", PASSWORD));
        command.addAll(Arrays.asList(options));
        // redirectErrorStream merges stderr into the stream the reader drains, so error output
        // reaches the log as well.
        process = new ProcessBuilder(command).redirectErrorStream(true).start();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                for (String line; (line = in.readLine()) != null; ) {
                    synchronized (log) {
                        log.add(line);
                    }
                }
            } catch (Exception ignored) {
            }
        });
        // A daemon thread, so a reader still blocked on the stream does not keep the JVM alive.
        reader.setDaemon(true);
        reader.start();
        // Waits up to a minute; if the ready line never appears, waitForLog throws its
        // AssertionError out of the constructor.
        waitForLog("[camera] ready", 60000);
    }

    /** The first log line containing text, waiting up to ms for it. */
    public String waitForLog(String text, long ms) throws InterruptedException {
        // Each pass scans the log from its start, so a line logged before the call is found too;
        // it polls every 50 ms until the deadline.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(50)) {
            synchronized (log) {
                for (String line : log) if (line.contains(text)) return line;
            }
        }
        synchronized (log) {
            // The full log goes into the failure message, read under the lock so the reader thread
            // cannot change it meanwhile.
            throw new AssertionError("No '" + text + "' in the camera's log: " + log);
        }
    }

    @Override
    public void close() {
        process.destroy();
    }
}
