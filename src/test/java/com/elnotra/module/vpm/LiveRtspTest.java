package com.elnotra.module.vpm;

import android.media.MediaFormat;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.elnotra.module.vpm.utils.VideoPlayerInterfaces.StatusCode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Live RTSP through the relay to the camera stand-in, decoded by h264rtp and MediaCodec. */
@RunWith(RobolectricTestRunner.class)
public class LiveRtspTest {
    private final List<Object> events = new CopyOnWriteArrayList<>();

    private void await(Object expected) throws InterruptedException {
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
                        if (status == StatusCode.PREPARED) module.setAspectRatioListener(events::add);
                    });
            // PLAYING comes when the decoder reports the size of the first access unit it got
            await(StatusCode.PLAYING);
            camera.waitForLog("PLAY rtsp://127.0.0.1:" + camera.port + "/live", 1000);
            await(640f / 480f);
            assertEquals(StatusCode.PREPARED, events.get(0));
            assertEquals(StatusCode.CONNECTING, events.get(1));
            module.stopLiveVideo();
            camera.waitForLog("connection closed", 10000);
        }
    }
}
