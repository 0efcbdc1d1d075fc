/*
 * Tests RTSP playback at three levels under Robolectric. The first test plays the CameraStandIn
 * subprocess through VideoPlayerModule with a shadow H.264 decoder and follows status and
 * aspect-ratio events in a shared list, which await polls while idling the main looper. The next
 * two drive StreamSession directly against Camera, an in-process server that answers every request
 * with 200 OK and records it, and check which URLs SETUP and PLAY target and which session PLAY
 * carries. The last two pass stream properties to setProperties and capture the MediaFormat the
 * decoder is configured with.
 */
package com.elnotra.module.vpm;

import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.Surface;

import com.elnotra.module.vpm.render.MediaSource;
import com.elnotra.module.vpm.rtsp.StreamSession;
import com.elnotra.module.vpm.utils.VideoPlayerInterfaces.StatusCode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Live RTSP through the relay to the camera stand-in, decoded by h264rtp and MediaCodec. */
@RunWith(RobolectricTestRunner.class)
public class LiveRtspTest {
    /**
     * Statuses, errors and ratios may be added from other threads while await reads the list,
     * hence a copy-on-write list.
     */
    private final List<Object> events = new CopyOnWriteArrayList<>();

    private void await(Object expected) throws InterruptedException {
        // Each pass idles the main looper so posted callbacks run, then sleeps 20 ms; after 30 s
        // it fails and lists the events seen.
        for (long end = System.currentTimeMillis() + 30000; !events.contains(expected); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("No " + expected + " in " + events);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void rtspPlaysDecodedVideoAndStopsBothLegs() throws Exception {
        // The device's H.264 decoder, with input buffers the size a real one has
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(65536, 65536, (in, out) -> out.put(in)));
        try (CameraStandIn camera = new CameraStandIn("rtsp", "--h264", "src/test/resources/camera.h264", "--fps", "25")) {
            FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
            VideoPlayerModule module = new VideoPlayerModule(activity);
            activity.setContentView(module);
            module.playLiveVideo("CamApp", "rtsp://127.0.0.1:" + camera.port + "/live?camera=1", "Host1",
                    CameraStandIn.USER, CameraStandIn.PASSWORD, events::add, status -> {
                        events.add(status);
                        // The ratio listener is attached from inside the status callback at
                        // PREPARED, so any ratio reported after that point lands in events.
                        if (status == StatusCode.PREPARED) module.setAspectRatioListener(events::add);
                    });
            // PLAYING comes when the decoder reports the size of the first access unit it got
            await(StatusCode.PLAYING);
            // By the time PLAYING arrives, the camera must already have logged the player's PLAY,
            // so a 1 s wait is enough.
            camera.waitForLog("PLAY rtsp://127.0.0.1:" + camera.port + "/live", 1000);
            // The ratio is matched with Float.equals against the boxed value, so it must be
            // exactly 640f / 480f.
            await(640f / 480f);
            // PREPARED is expected first and CONNECTING second; the ratio listener, attached only
            // at PREPARED, cannot have added anything before them.
            assertEquals(StatusCode.PREPARED, events.get(0));
            assertEquals(StatusCode.CONNECTING, events.get(1));
            module.stopLiveVideo();
            // Stopping must close the connection to the camera, which the camera logs.
            camera.waitForLog("connection closed", 10000);
        }
    }

    /**
     * A camera answering the player's RTSP client on a free loopback port: DESCRIBE with sdp,
     * SETUP with the session 4D2F1A; it keeps each request (request line and headers).
     */
    private static class Camera implements Closeable {
        private final ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        private final List<String> requests = new CopyOnWriteArrayList<>();

        Camera(String sdp) throws IOException {
            Thread thread = new Thread(() -> {
                try (Socket socket = server.accept()) {
                    // ISO-8859-1 maps each byte to one char, so requests are read and replies
                    // written byte for byte.
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
                    for (String line; (line = in.readLine()) != null; ) {
                        // Blank lines between requests are skipped so that each stored request
                        // starts at its request line.
                        if (line.isEmpty()) continue;
                        StringBuilder request = new StringBuilder(line);
                        // Headers up to the blank line are joined to the request line with CRLF;
                        // requests are taken to have no body.
                        for (String header; (header = in.readLine()) != null && !header.isEmpty(); )
                            request.append("\r\n").append(header);
                        requests.add(request.toString());
                        String reply = "RTSP/1.0 200 OK\r\n";
                        // Only DESCRIBE gets a body, the SDP, whose Content-Length is
                        // sdp.length(), which equals its byte count because ISO-8859-1 writes one
                        // byte per char. SETUP also gets Transport and Session headers with a 60 s
                        // timeout, and every other method gets a bare 200 OK.
                        if (line.startsWith("DESCRIBE"))
                            reply += "Content-Type: application/sdp\r\nContent-Length: " + sdp.length() + "\r\n\r\n" + sdp;
                        else
                            reply += (line.startsWith("SETUP") ? "Transport: RTP/AVP;unicast;client_port=9000-9001\r\nSession: 4D2F1A;timeout=60\r\n" : "") + "\r\n";
                        socket.getOutputStream().write(reply.getBytes(StandardCharsets.ISO_8859_1));
                    }
                } catch (IOException ignored) {
                }
            });
            // A daemon thread, so a thread still waiting in accept or readLine does not keep the
            // JVM open.
            thread.setDaemon(true);
            thread.start();
        }

        String url(String path) {
            return "rtsp://127.0.0.1:" + server.getLocalPort() + path;
        }

        /** The first request of the method, waiting up to 20 s for it. */
        String await(String method) throws InterruptedException {
            // Each pass scans requests from the start, so a request that arrived before the call
            // still counts; the trailing space stops one method name from matching a longer one.
            for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20)) {
                for (String request : requests) if (request.startsWith(method + " ")) return request;
            }
            throw new AssertionError("No " + method + " in " + requests);
        }

        @Override
        public void close() throws IOException {
            server.close();
        }
    }

    /**
     * The session-level SDP shared by the tests below; each test appends its own media section
     * with a relative control.
     */
    private static final String SDP = "v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=Camera\r\nt=0 0\r\n";

    @Test
    public void urlWithoutPathIsPlayedInTheSessionOfTheSetupReply() throws Exception {
        // With an empty path, SETUP must target the control appended after a slash, as in
        // url("/trackID=1"), and PLAY must target url("/") and carry the session from the SETUP
        // reply.
        try (Camera camera = new Camera(SDP + "m=video 0 RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\na=control:trackID=1\r\n")) {
            StreamSession session = StreamSession.create(StreamSession.Codec.RTSP_H264);
            session.setDataSource(camera.url(""));
            session.start();
            assertTrue(camera.await("SETUP").startsWith("SETUP " + camera.url("/trackID=1 RTSP/1.0")));
            String play = camera.await("PLAY");
            assertTrue(play, play.startsWith("PLAY " + camera.url("/ RTSP/1.0")) && play.contains("\r\nSession: 4D2F1A"));
            session.release();
        }
    }

    @Test
    public void audioOnlyDescriptionIsSetUpAndPlayed() throws Exception {
        // The description has only an audio section, and the session must still set it up under
        // the given path, at /live/trackID=2, then go on to PLAY.
        try (Camera camera = new Camera(SDP + "m=audio 0 RTP/AVP 97\r\na=rtpmap:97 PCM/8000/1\r\na=control:trackID=2\r\n")) {
            StreamSession session = StreamSession.create(StreamSession.Codec.RTSP_H264);
            session.setDataSource(camera.url("/live"));
            session.start();
            assertTrue(camera.await("SETUP").startsWith("SETUP " + camera.url("/live/trackID=2 RTSP/1.0")));
            camera.await("PLAY");
            session.release();
        }
    }

    /** Configures a player with the stream's properties and gives the format its decoder gets. */
    private static MediaFormat decoderFormat(Properties properties) throws InterruptedException {
        // onConfigured may run on a thread other than the test's, hence a thread-safe list that
        // the loop below polls.
        List<MediaFormat> formats = new CopyOnWriteArrayList<>();
        // The capturing codec is registered for AVC before the session is created, so it is the
        // decoder the session configures.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(65536, 65536,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                        out.put(in);
                    }

                    @Override
                    public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                        formats.add(format);
                    }
                }));
        StreamSession session = StreamSession.create(StreamSession.Codec.RTSP_H264);
        session.setMediaSource(new MediaSource(RuntimeEnvironment.getApplication(), null, null));
        // No start is called, so setProperties on its own is expected to configure the decoder.
        session.setProperties(properties);
        // Waits up to 20 s for the first configuration, then releases the session and returns only
        // the first format.
        for (long end = System.currentTimeMillis() + 20000; formats.isEmpty(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("The decoder was not configured");
        }
        session.release();
        return formats.get(0);
    }

    @Test
    public void parameterSetsFollowedByOtherParametersReachTheDecoder() throws Exception {
        Properties properties = new Properties();
        properties.put("video_format", "96 H264/90000");
        // sprop-parameter-sets is followed by profile-level-id here, so its value must end at the
        // semicolon.
        properties.put("video_fmtp", "96 packetization-mode=1;sprop-parameter-sets=Z0IACpZTBYmI,aMljiA==;profile-level-id=42000A");
        MediaFormat format = decoderFormat(properties);
        // csd-0 and csd-1 must each hold one parameter set from sprop-parameter-sets, decoded and
        // preceded by the four-byte start code 0 0 0 1.
        assertEquals(ByteBuffer.wrap(new byte[]{0, 0, 0, 1, 0x67, 0x42, 0, 0x0A, (byte) 0x96, 0x53, 0x05, (byte) 0x89, (byte) 0x88}),
                format.getByteBuffer("csd-0"));
        assertEquals(ByteBuffer.wrap(new byte[]{0, 0, 0, 1, 0x68, (byte) 0xC9, 0x63, (byte) 0x88}), format.getByteBuffer("csd-1"));
    }

    @Test
    public void streamWithoutFmtpStillStartsItsDecoder() throws Exception {
        Properties properties = new Properties();
        properties.put("video_format", "96 H264/90000");
        // There is no fmtp at all, only the format and a frame rate of 25, and that rate must
        // still reach the decoder's format as KEY_FRAME_RATE.
        properties.put("video_framerate", "25");
        assertEquals(25, decoderFormat(properties).getInteger(MediaFormat.KEY_FRAME_RATE));
    }
}
