/*
 * Tests the camera pages' rules one at a time in Robolectric, using PlayerPages to start the app
 * and play cameras whose url is a loopback socket that never answers. Since the stream never
 * plays, the tests report the player's statuses themselves by calling onStatusChange on the
 * module. They check which views each page state shows and which events reach the page, how a
 * camera's JSON is read, how the pager wraps past its padding copies, and how touches zoom the
 * thumbnail. Touches are built by hand and dispatched straight to the zoomable view.
 */
package com.elnotra.videoplayer;

import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.elnotra.module.vpm.VideoPlayerModule;
import com.elnotra.module.vpm.utils.VideoPlayerInterfaces.StatusCode;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The rules the camera pages rest on: their states, the camera JSON, wrap-around paging, zoom. */
@RunWith(RobolectricTestRunner.class)
public class VideoPageRulesTest {
    /**
     * Made new before each test and closed after it, which dismisses the player and closes the
     * silent socket.
     */
    private PlayerPages app;
    // The stream stays connecting there: the tests report the player's statuses themselves.
    private String url;

    @Before
    public void start() throws Exception {
        app = new PlayerPages();
        // One silent url serves every camera in a test; each connect to it just waits.
        url = app.silentUrl();
    }

    @After
    public void stop() throws Exception {
        if (app != null)
            app.close();
    }

    @Test
    public void pageStatesLoadingPlayingReconnectingFailedOfflineRebooting() throws Exception {
        // Three cameras: cam1 online, cam2 offline, and cam3 online but rebooting.
        app.play(PlayerPages.camera("cam1", url, true), PlayerPages.camera("cam2", url, false),
                PlayerPages.camera("cam3", url, true).put("cameraRebooting", true));
        VideoPlayerModule module = app.module();
        // Page 1 is the first camera; the module lives in the view of the page that is shown.
        assertSame(app.fragment(1).getView(), module.getParent());
        // The module stays hidden while the stream loads, and the spinner shows instead.
        assertEquals(View.INVISIBLE, module.getVisibility());
        assertEquals(View.VISIBLE, app.view(1, "spinner").getVisibility());

        // Stands in for the player reaching PLAYING, since the silent camera never sends a frame.
        module.onStatusChange(StatusCode.PLAYING);
        app.waitFor(100);
        assertEquals(View.VISIBLE, module.getVisibility());
        assertEquals(View.VISIBLE, app.view(1, "overlayLive").getVisibility());
        assertTrue(app.has("vpStreamPlaying", "cameraId", "cam1"));
        assertTrue(app.has("Analytics", "arg1", "playing"));

        // Five reconnects restart the stream; the sixth gives up and shows the retry button.
        for (int i = 0; i < 6; i++) {
            // app.module() is looked up again each time, since a restart can put a different
            // module in the page.
            app.module().onStatusChange(StatusCode.RECONNECTING);
            app.waitFor(50);
        }
        app.waitFor(100);
        // Once the player gives up, the module is gone from the window.
        assertNull(app.module());
        assertEquals(View.VISIBLE, app.view(1, "retryButton").getVisibility());
        assertTrue(app.has("vpStreamFailed", "cameraId", "cam1"));

        // The offline camera shows its label and no spinner.
        assertEquals(View.VISIBLE, app.view(2, "offlineText").getVisibility());
        assertEquals(View.GONE, app.view(2, "spinner").getVisibility());
        // A rebooting camera shows the overlay and the spinner at the same time.
        assertEquals(View.VISIBLE, app.view(3, "rebootingOverlay").getVisibility());
        assertEquals(View.VISIBLE, app.view(3, "spinner").getVisibility());
    }

    @Test
    public void cameraJsonIsRead() throws Exception {
        // A camera without its required url leaves no pager.
        app.page.exec("ICVideoPlayer", "playLiveVideo", "[{\"streams\":[{\"cameraID\":\"c\",\"camCredentials\":\"null\"}],"
                + "\"loginUser\":\"u\",\"appKey\":\"k\",\"top\":0,\"left\":0,\"width\":100,\"height\":100,\"useFadeTransition\":false}]");
        app.waitFor(100);
        assertNull(app.pager());

        // The empty url fails at once; isRecording, the thumbnail and the credentials are read all
        // the same.
        JSONObject recording = PlayerPages.camera("cam1", "", true).put("isRecording", true).put("thumbnailImage", PlayerPages.THUMBNAIL)
                .put("camCredentials", "dXNlcjpwYXNz");
        app.play(recording);
        app.waitFor(200);
        // The data URL thumbnail is decoded into a Bitmap on the page.
        assertNotNull(((BitmapDrawable) ((ImageView) app.view(0, "thumbnail")).getDrawable()).getBitmap());
        // An empty url fails at once; recording shows the record mark over the thumbnail.
        assertEquals(View.VISIBLE, app.view(0, "retryButton").getVisibility());
        assertEquals(View.VISIBLE, app.view(0, "overlayRecord").getVisibility());
    }

    @Test
    public void pagingWrapsAroundThePaddingCopies() throws Exception {
        app.play(PlayerPages.camera("cam1", url, true), PlayerPages.camera("cam2", url, true), PlayerPages.camera("cam3", url, true));
        VideoViewPager pager = app.pager();
        // Three cameras give five pages, one padding copy at each end: 0 copies cam3, 1 to 3 are
        // the cameras, and 4 copies cam1.
        assertEquals(5, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());

        app.settle(0);
        // Settling on the copy at 0 jumps to the real cam3 at 3.
        assertEquals(3, pager.getCurrentItem());
        assertTrue(app.has("vpStreamChanged", "cameraId", "cam3"));
        // The module follows the jump into the real page.
        assertSame(app.fragment(3).getView(), app.module().getParent());

        app.settle(4);
        // Settling on the copy at 4 jumps back to cam1 at 1.
        assertEquals(1, pager.getCurrentItem());
        assertTrue(app.has("vpStreamChanged", "cameraId", "cam1"));
    }

    @Test
    public void doubleTapAndPinchZoomThePicture() throws Exception {
        app.play(PlayerPages.camera("cam1", url, true).put("thumbnailImage", PlayerPages.THUMBNAIL));
        app.waitFor(300);
        // The zoom is read from the thumbnail container because the silent stream never plays.
        ZoomableViewGroup thumbnail = (ZoomableViewGroup) app.view(0, "thumbnailContainer");
        // Two fingers spread from 200 px apart to 400 px zoom in (less the detector's slop).
        long t = SystemClock.uptimeMillis();
        // With a half span of 100 the two fingers sit at x 50 and x 250.
        touch(thumbnail, t, MotionEvent.ACTION_DOWN, 1, 100);
        // The second finger goes down at pointer index 1, which sits in the action's index bits.
        touch(thumbnail, t + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, 100);
        for (int step = 1; step <= 10; step++)
            touch(thumbnail, t + 10 + step * 20, MotionEvent.ACTION_MOVE, 2, 100 + step * 10);
        touch(thumbnail, t + 240, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, 200);
        touch(thumbnail, t + 260, MotionEvent.ACTION_UP, 1, 200);
        app.waitFor(500);
        // The scale is checked against 1.5, not 2, since the detector gives up a few pixels to its
        // slop.
        assertTrue(thumbnail.getZoomInfo().getScale() > 1.5f);
        // The zoom is applied as the scale of the container's first child.
        assertEquals(thumbnail.getZoomInfo().getScale(), thumbnail.getChildAt(0).getScaleX(), 0.01f);
        assertTrue(app.has("Analytics", "arg1", "pinch-zoom-in"));

        // A double tap on the zoomed picture goes back to scale 1.
        t = SystemClock.uptimeMillis();
        // Two taps 100 ms apart, each 20 ms long, at x 150 on a half span of 0.
        for (int tap = 0; tap < 2; tap++) {
            touch(thumbnail, t + tap * 100, MotionEvent.ACTION_DOWN, 1, 0);
            touch(thumbnail, t + tap * 100 + 20, MotionEvent.ACTION_UP, 1, 0);
        }
        // 700 ms lets the zoom-out animation finish.
        app.waitFor(700);
        assertEquals(1f, thumbnail.getZoomInfo().getScale(), 0.01f);
        assertEquals(1f, thumbnail.getChildAt(0).getScaleX(), 0.01f);
        assertTrue(app.has("Analytics", "arg1", "double-tap-zoom-out"));
    }

    /** A touch of one or two fingers, placed half a span left and right of x 150 (one finger: at x 150 - halfSpan). */
    private static void touch(View view, long time, int action, int fingers, float halfSpan) {
        // Pointer ids are 0 and 1, the same as their indexes in the event.
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[fingers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers];
        for (int i = 0; i < fingers; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            // Finger 0 goes half a span left of x 150 and finger 1 half a span right; all fingers
            // stay at y 100.
            coords[i].x = 150 + (i == 0 ? -halfSpan : halfSpan);
            coords[i].y = 100;
        }
        // The event says it went down 300 ms before its time, with no meta state or buttons, a
        // precision of 1, and the remaining fields at 0.
        view.dispatchTouchEvent(MotionEvent.obtain(time - 300, time, action, fingers, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }
}
