/*
 * Tests VideoPlayerModule against one CameraStandIn subprocess in HTTPS mode, shared by the whole
 * class: it starts before the first test and is destroyed after the last. Each test attaches a
 * module to a fresh activity and gathers statuses, errors, ratios, bitmaps and audio events into
 * one list, and await idles the main looper until a matching event turns up. The tests cover MJPEG
 * playback with its signed token, error codes for bad credentials and a bad scheme, still
 * snapshots, posting microphone audio, and dropping audio events queued before close.
 */
package com.elnotra.module.vpm;

import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.elnotra.module.vpm.utils.VideoPlayerInterfaces.AudioErrorCode;
import com.elnotra.module.vpm.utils.VideoPlayerInterfaces.AudioStatusCode;
import com.elnotra.module.vpm.utils.VideoPlayerInterfaces.ErrorCode;
import com.elnotra.module.vpm.utils.VideoPlayerInterfaces.StatusCode;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The module's jobs over HTTPS against the camera stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LiveVideoTest {
    private static CameraStandIn camera;
    private final List<Object> events = new CopyOnWriteArrayList<>();

    @BeforeClass
    public static void startCamera() throws Exception {
        camera = new CameraStandIn("https");
    }

    @AfterClass
    public static void stopCamera() {
        camera.close();
    }

    private String url(String path) {
        return "https://127.0.0.1:" + camera.port + path;
    }

    private VideoPlayerModule attach() {
        // setup drives the activity through create, start and resume, so the module is placed in a
        // resumed activity.
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        VideoPlayerModule module = new VideoPlayerModule(activity);
        activity.setContentView(module);
        return module;
    }

    /** Runs the main looper until an event equal to (or of the class of) expected arrives. */
    private Object await(Object expected) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Object event : events) {
                // Passing a Class matches any event of exactly that class, so await(Float.class)
                // returns the first ratio; the matching event is returned for further checks.
                if (event.equals(expected) || event.getClass() == expected) return event;
            }
        }
        throw new AssertionError("No " + expected + " in " + events);
    }

    @Test
    public void mjpegPlaysWithSignedTokenGivesSnapshotAndStops() throws Exception {
        VideoPlayerModule module = attach();
        module.playLiveVideo("CamApp", url("/cgi/image.mjpeg?chan=1"), "Host1", CameraStandIn.USER, CameraStandIn.PASSWORD,
                events::add, status -> {
                    events.add(status);
                    if (status == StatusCode.PREPARED) {
                        module.setAspectRatioListener(events::add);
                        // Both listeners are attached at PREPARED, so the ratio and the snapshot
                        // arrive in events after that status.
                        module.setSnapshotConsumer(events::add);
                    }
                });
        await(StatusCode.PLAYING);
        // The first frame reached the surface, which reported its proportions
        assertEquals(320f / 240f, (Float) await(Float.class), 0.001f);
        module.requestSnapshot();
        Bitmap snapshot = (Bitmap) await(Bitmap.class);
        assertEquals(320, snapshot.getWidth());
        List<Object> statuses = new ArrayList<>(events);
        // Keeping only StatusCode entries lets the order of statuses be checked separately from
        // the ratio and the bitmap.
        statuses.removeIf(e -> !(e instanceof StatusCode));
        assertEquals(Arrays.asList(StatusCode.PREPARED, StatusCode.CONNECTING, StatusCode.CONNECTED,
                StatusCode.BUFFERING, StatusCode.PLAYING), statuses);

        // The token: app and login as given, a current time stamp, and its signature
        String request = URLDecoder.decode(camera.waitForLog("GET /cgi/image.mjpeg?chan=1&X-videoToken=", 1000), "utf-8");
        Matcher token = Pattern.compile("app=CamApp;login=Host1;ts=(\\d+);sig=(\\w+)").matcher(request);
        assertTrue(request, token.find());
        long ts = Long.parseLong(token.group(1));
        // The time stamp is in milliseconds and must be within a minute of now.
        assertTrue(Math.abs(System.currentTimeMillis() - ts) < 60000);
        // The signature is recomputed with RequestSigner from the same app, login and time stamp
        // and must match exactly.
        assertEquals(RequestSigner.sign("CamApp", "Host1", ts), token.group(2));

        module.stopLiveVideo();
        camera.waitForLog("stream ended", 10000);
    }

    @Test
    public void mjpegReportsUnauthorizedAndInvalidUrl() throws Exception {
        VideoPlayerModule module = attach();
        // A wrong password must produce UNAUTHORIZED; both listeners feed the same list.
        module.playLiveVideo("CamApp", url("/image.mjpeg?chan=2"), "Host1", CameraStandIn.USER, "wrong", events::add, events::add);
        await(ErrorCode.UNAUTHORIZED);
        // On the same module, an ftp scheme must be rejected as INVALID_URL.
        module.playLiveVideo("CamApp", "ftp://127.0.0.1/image.mjpeg?x=1", "Host1", "u", "p", events::add, events::add);
        await(ErrorCode.INVALID_URL);
    }

    @Test
    public void cameraSnapshotIsTheJpegOrUnauthorized() throws Exception {
        // Snapshot takes the module's context and fetches a single JPEG without starting playback.
        VideoPlayerModule.Snapshot fetcher = new VideoPlayerModule.Snapshot(attach().getContext());
        byte[] jpeg = fetcher.getCameraSnapshot("CamApp", "Host1", CameraStandIn.USER, CameraStandIn.PASSWORD, url("/cgi/image.jpg?chan=1"));
        // The bytes must begin with the JPEG start marker FF D8 and end with D9, the last byte of
        // the end marker.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        assertEquals((byte) 0xD9, jpeg[jpeg.length - 1]);
        try {
            fetcher.getCameraSnapshot("CamApp", "Host1", CameraStandIn.USER, "wrong", url("/cgi/image.jpg?chan=1"));
            fail();
        } catch (Exception e) {
            // The refusal surfaces as an exception whose message begins with Unauthorized user.
            assertTrue(e.getMessage(), e.getMessage().startsWith("Unauthorized user"));
        }
    }

    @Test
    public void twoWayAudioPostsTheMicrophoneInMuLaw() throws Exception {
        // The microphone: a tone, in real time
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                // Each call fills the requested length with a sine of amplitude 8000, its phase
                // starting over on every call.
                for (int i = 0; i < sizeInShorts; i++) audioData[offsetInShorts + i] = (short) (8000 * Math.sin(i / 4.0));
                try {
                    // Sleeping size/8 ms paces the source at 8 samples per millisecond, that is
                    // 8000 per second, so recording runs in real time.
                    Thread.sleep(sizeInShorts / 8);
                } catch (InterruptedException ignored) {
                }
                return sizeInShorts;
            }
        });
        VideoPlayerModule module = attach();
        module.startSendingAudio("CamApp", url("/cgi/audio.cgi?chan=1"), "stream1", CameraStandIn.USER, CameraStandIn.PASSWORD,
                events::add, events::add);
        await(AudioStatusCode.CONNECTED);
        // About half a second of audio is sent after CONNECTED before stopping.
        Thread.sleep(500);
        module.stopSendingAudio();
        await(AudioStatusCode.UPLOADED);
        // The whole list must be exactly these three statuses in this order, so no error was
        // reported.
        assertEquals(Arrays.asList(AudioStatusCode.MIC_INITIALIZED, AudioStatusCode.CONNECTED, AudioStatusCode.UPLOADED), events);
        // Stripping every non-digit from the log line leaves the byte count the camera received,
        // which must be at least 683.
        String bytes = camera.waitForLog("audio: ", 1000).replaceAll("\\D", "");
        assertTrue(bytes, Long.parseLong(bytes) >= 683);
    }

    @Test
    public void audioEventsPostedBeforeCloseAreDropped() {
        VideoPlayerModule module = attach();
        module.setAudioErrorListener(events::add);
        module.setAudioStatusListener(events::add);
        // Reported by the sender's thread; the view closes before the UI thread runs them
        module.onStatusChange(AudioStatusCode.CONNECTED);
        module.onError(AudioErrorCode.CONNECTION_FAIL);
        module.onClose();
        // Idling runs whatever was posted, and because onClose came first, nothing may reach the
        // listeners.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.emptyList(), events);
    }
}
