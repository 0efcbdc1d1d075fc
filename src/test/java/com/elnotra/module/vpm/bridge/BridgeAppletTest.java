/*
 * Runs the camera program as an RTSP subprocess for the whole class and drives BridgeApplet
 * against it, with a Recorder callback capturing the local URL, the stream properties, stream
 * events and a count of interleaved frames. The main test starts the applet, waits for its local
 * URL and then acts as an RTSP player over a plain socket: DESCRIBE, SETUP with TCP interleaving,
 * PLAY, then reading RTP packets. Along the way it checks the camera's log for each request the
 * applet makes. The other tests look up a numbered stream by name and check that a refused login
 * is reported as a single stream event with no local URL.
 */
package com.elnotra.module.vpm.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.normetro.network.Socket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The relay end to end: the camera stand-in runs as a subprocess on 127.0.0.1, the applet relays
 * it to a local RTSP client.
 */
@RunWith(RobolectricTestRunner.class)
public class BridgeAppletTest {
    private static Process camera;
    private static int cameraPort;
    /**
     * The reader thread fills it while waitFor and logged read it on the test thread, hence
     * copy-on-write.
     */
    private static final List<String> cameraLog = new CopyOnWriteArrayList<>();

    /** Records what reaches the app. */
    static class Recorder implements BridgeCallback {
        volatile String localUrl;
        volatile Properties properties;
        final AtomicInteger frames = new AtomicInteger();
        final List<String> streamEvents = new CopyOnWriteArrayList<>();

        public void onReady() { }
        public void onFrame(Socket socket, ByteBuffer buffer, InetSocketAddress remoteAddress) {
            // A frame counts only when its first unread byte is '$', the interleaved-data marker;
            // get by index leaves the buffer's position unchanged.
            if (buffer.get(buffer.position()) == '$')
                frames.incrementAndGet();
        }
        public void onMessage(String msg) { }
        public void onLocalUrl(String url) { localUrl = url; }
        public void onProperties(Properties props) { properties = props; }
        public void onError(String msg) { }
        public void onStreamEvent(String text) { streamEvents.add(text); }
    }

    @BeforeClass
    public static void startCamera() throws Exception {
        // Bound to loopback with a backlog of 1 only to learn a free port, then closed so the
        // subprocess can take it.
        try (ServerSocket free = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            cameraPort = free.getLocalPort();
        }
        camera = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/camera/Camera.java",
                "--rtsp", "" + cameraPort, "--h264", "src/test/resources/camera.h264", "--fps", "25",
                "--user", "admin", "--password", "secret").redirectErrorStream(true).start();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(camera.getInputStream()))) {
                for (String line; (line = in.readLine()) != null; )
                    cameraLog.add(line);
            } catch (IOException ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();
        // contains on the list needs a whole log line equal to the text, not just a line that
        // contains it.
        waitFor(30000, () -> cameraLog.contains("[camera] ready"));
    }

    @AfterClass
    public static void stopCamera() {
        camera.destroy();
    }

    private static void waitFor(long ms, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        // The condition is checked before each 20 ms sleep, so one already true returns at once;
        // past the deadline it fails and shows the camera log.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out; camera log: " + cameraLog);
            Thread.sleep(20);
        }
    }

    private static boolean logged(String regex) {
        // String.matches must match the whole line, so patterns need .* wherever more text may
        // follow.
        for (String line : cameraLog)
            if (line.matches(regex))
                return true;
        return false;
    }

    private static BridgeApplet applet(BridgeCallback callback, String password, String... more) {
        HashMap<String, String> params = new HashMap<>();
        // Extra params come as key and value pairs and are put first, so the fixed connection
        // params below replace any duplicate key; an odd count runs past the array.
        for (int i = 0; i < more.length; i += 2)
            params.put(more[i], more[i + 1]);
        params.put("url", "rtsp://127.0.0.1:" + cameraPort + "/live?camera=1");
        params.put("server_ip", "127.0.0.1");
        params.put("server_port", "" + cameraPort);
        params.put("auth_user", "admin");
        params.put("auth_password", password);
        HashMap<String, String> strings = new HashMap<>();
        // Each UI string maps to its own key, so any text the applet shows is the key's name.
        for (String key : new String[] {"strWaitingForCamera", "strConnectingSecurely", "strCannotConnectToCameraPlain", "strVideoPaused"})
            strings.put(key, key);
        return new BridgeApplet(callback, params, strings);
    }

    /** Sends one request and reads its reply: status line and headers, then the body. */
    private static String request(java.net.Socket player, String text) throws IOException {
        OutputStream out = player.getOutputStream();
        // The added CRLF after the caller's last header line forms the blank line that ends the
        // request.
        out.write((text + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
        DataInputStream in = new DataInputStream(player.getInputStream());
        StringBuilder reply = new StringBuilder();
        // Reading one byte at a time up to the blank line never consumes body or media bytes that
        // follow; each byte becomes one char.
        while (reply.indexOf("\r\n\r\n") < 0)
            reply.append((char) in.readUnsignedByte());
        Matcher length = Pattern.compile("Content-Length: (\\d+)").matcher(reply);
        // When Content-Length is present, exactly that many body bytes are read; without it the
        // reply ends at the headers.
        if (length.find())
            for (int i = Integer.parseInt(length.group(1)); i > 0; i--)
                reply.append((char) in.readUnsignedByte());
        return reply.toString();
    }

    @Test
    public void relaysTheCameraToALocalPlayerUntilTearDown() throws Exception {
        Recorder recorder = new Recorder();
        BridgeApplet applet = applet(recorder, "secret");
        applet.start();
        waitFor(10000, () -> recorder.localUrl != null);
        // The local URL must be on loopback with a port and the path /live, without the camera's
        // query.
        assertTrue(recorder.localUrl, recorder.localUrl.matches("rtsp://127\\.0\\.0\\.1:\\d+/live"));
        assertEquals("96 H264/90000", recorder.properties.getProperty("video_format"));
        assertTrue(recorder.properties.getProperty("video_fmtp").contains("sprop-parameter-sets=Z0"));
        // The camera log shows that the applet's DESCRIBE kept the query, used CSeq 1 and passed
        // authorization.
        waitFor(5000, () -> logged("\\[rtsp\\] DESCRIBE rtsp://127\\.0\\.0\\.1:\\d+/live\\?camera=1 CSeq=1 Authorization=ok"));
        // The applet must set the track up over TCP interleaved channels 0-1 before any player
        // connects.
        waitFor(5000, () -> logged("\\[rtsp\\] SETUP .*/live/trackID=1 .*interleaved=0-1"));

        // The regex keeps only the digits between the colon and the following slash, which is the
        // relay's local port.
        int port = Integer.parseInt(recorder.localUrl.replaceAll(".*:(\\d+)/.*", "$1"));
        java.net.Socket player = new java.net.Socket("127.0.0.1", port);
        // A 10 s read timeout makes a silent relay fail the test instead of hanging it.
        player.setSoTimeout(10000);
        String describe = request(player, "DESCRIBE " + recorder.localUrl + " RTSP/1.0\r\nCSeq: 1\r\nAccept: application/sdp\r\n");
        assertTrue(describe, describe.startsWith("RTSP/1.0 200 OK\r\nCSeq: 1\r\n"));
        // Content-Base is the local URL with a trailing slash, so relative track controls resolve
        // beneath it.
        assertTrue(describe, describe.contains("Content-Base: " + recorder.localUrl + "/\r\n"));
        assertTrue(describe, describe.contains("m=video 0 RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\na=fmtp:96 packetization-mode=1;"));
        assertTrue(describe, describe.contains("a=control:trackID=1"));
        String setup = request(player, "SETUP " + recorder.localUrl + "/trackID=1 RTSP/1.0\r\nCSeq: 2\r\n"
                + "Transport: RTP/AVP/TCP;unicast;interleaved=0-1\r\n");
        assertTrue(setup, setup.contains("Transport: RTP/AVP/TCP;unicast;interleaved=0-1\r\n"));
        // The session id is the hex token before ;timeout=60 in the SETUP reply, and it is reused
        // in PLAY.
        String session = setup.replaceAll("(?s).*Session: ([0-9a-f]+);timeout=60\r\n.*", "$1");
        assertTrue(request(player, "PLAY " + recorder.localUrl + " RTSP/1.0\r\nCSeq: 3\r\nSession: " + session + "\r\n")
                .startsWith("RTSP/1.0 200 OK"));

        // Only after the player's PLAY does the camera get its PLAY, then the frames come both ways
        DataInputStream media = new DataInputStream(player.getInputStream());
        // Each interleaved packet is '$', channel 0, a two-byte big-endian length and then the RTP
        // packet. A first byte of 0x80 is version 2 with no padding, extension or CSRCs, and the
        // low seven bits of the second byte are payload type 96.
        for (int packet = 0; packet < 10; packet++) {
            assertEquals('$', media.readUnsignedByte());
            assertEquals(0, media.readUnsignedByte());
            byte[] rtp = new byte[media.readUnsignedShort()];
            media.readFully(rtp);
            assertEquals(0x80, rtp[0] & 0xff);
            assertEquals(96, rtp[1] & 0x7f);
        }
        // The PLAY the camera logs targets /live without the query and carries a session.
        waitFor(5000, () -> logged("\\[rtsp\\] PLAY rtsp://127\\.0\\.0\\.1:\\d+/live CSeq=3 .*Session=.*"));
        // The recorder receives the same frames, so at least 10 must have reached onFrame as well.
        waitFor(5000, () -> recorder.frames.get() >= 10);

        applet.tearDown();
        player.setSoTimeout(5000);
        try {
            // Reading until end of stream shows that tearDown closed the player's connection; a 5
            // s timeout instead fails the test.
            while (media.read(new byte[4096]) >= 0) { }
        } catch (SocketTimeoutException e) {
            throw new AssertionError("the player's connection stayed open");
        }
        // tearDown must also send TEARDOWN to the camera and close the camera connection.
        waitFor(5000, () -> logged("\\[rtsp\\] TEARDOWN rtsp://127\\.0\\.0\\.1:\\d+/live CSeq=\\d+ .*Session=.*"));
        waitFor(5000, () -> logged("\\[rtsp\\] connection closed .*"));
        player.close();
    }

    @Test
    public void findsANumberedStreamByItsName() throws Exception {
        // With numdelaystreams set to 1, getRtspUrl must resolve stream1 to a loopback URL ending
        // in /live.
        BridgeApplet applet = applet(new Recorder(), "secret", "numdelaystreams", "1");
        applet.start();
        String url = applet.getRtspUrl("stream1");
        assertTrue(url, url.matches("rtsp://127\\.0\\.0\\.1:\\d+/live"));
        applet.tearDown();
    }

    @Test
    public void reportsACameraRefusalAs401Unauthorized() throws Exception {
        Recorder recorder = new Recorder();
        BridgeApplet applet = applet(recorder, "wrong");
        applet.start();
        waitFor(10000, () -> !recorder.streamEvents.isEmpty());
        // A wrong password must give exactly one stream event, 401 Unauthorized, and no local URL
        // at all.
        assertEquals("[401 Unauthorized]", recorder.streamEvents.toString());
        assertEquals(null, recorder.localUrl);
        applet.tearDown();
    }
}
