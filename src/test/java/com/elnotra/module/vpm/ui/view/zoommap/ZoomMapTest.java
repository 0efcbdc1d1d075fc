/*
 * Puts a ZoomMapControllerView into a Robolectric activity with a ZoomMath for a 1080x1920 view at
 * scale 2. The controller's polling thread runs briefly between onResume and onPause with real
 * sleeps, and the main looper is then idled so the updates it posted are applied. Results are read
 * from the zoom level text, from how many polling threads are alive, and from the map's pixels
 * drawn into a bitmap. The NATIVE graphics mode makes those pixels real.
 */
package com.elnotra.module.vpm.ui.view.zoommap;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elnotra.module.vpm.R;
import com.elnotra.module.vpm.utils.ZoomMath;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The zoom map shows the zoom level and the viewport of a zoomed picture. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ZoomMapTest {

    @Test
    public void zoomShowsLevelTextAndViewport() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ZoomMapControllerView controller = new ZoomMapControllerView(activity);
        activity.setContentView(controller);
        ZoomMath zoomMath = new ZoomMath();
        zoomMath.setViewSizes(1080, 1920);
        controller.setZoomMath(zoomMath);
        controller.invalidateMap();
        // The looper is drained at the default scale, so the later 2.0x can only come from polling
        // after setScale.
        shadowOf(Looper.getMainLooper()).idle();
        zoomMath.setScale(2f);
        // The map's polling thread runs a little (Robolectric's SystemClock.sleep does not wait)
        controller.onResume();
        // The first sleep lets the thread run, and the second gives it time to end after onPause
        // before the looper is idled.
        Thread.sleep(100);
        controller.onPause();
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        TextView level = controller.findViewById(R.id.txtZoomLevel);
        assertEquals("2.0x", level.getText().toString());
        assertEquals(View.VISIBLE, level.getVisibility());

        View map = ((ViewGroup) controller.findViewById(R.id.cntZoomMapContainer)).getChildAt(0);
        // The map is drawn into a bitmap of its own size so single pixels can be read.
        Bitmap picture = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
        map.draw(new Canvas(picture));
        // The viewport is filled in its colour around the map's centre; the rest is clear
        int viewport = activity.getResources().getColor(R.color.zoommap_view_port_background_color);
        assertEquals(Integer.toHexString(viewport), Integer.toHexString(picture.getPixel(map.getWidth() / 2, map.getHeight() / 2)));
        // A pixel a tenth of the way in from the corner is expected outside the viewport and fully
        // transparent.
        assertEquals(0, picture.getPixel(map.getWidth() / 10, map.getHeight() / 10));
    }

    @Test
    public void zoomLevelShowsBeforeTheMapsLayoutAndAfterAResume() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ZoomMapControllerView controller = new ZoomMapControllerView(activity);
        activity.setContentView(controller);
        ZoomMath zoomMath = new ZoomMath();
        zoomMath.setViewSizes(1080, 1920);
        // Here the scale is set before setZoomMath and before any layout, and the first poll must
        // still show it.
        zoomMath.setScale(2f);
        controller.setZoomMath(zoomMath);
        TextView level = controller.findViewById(R.id.txtZoomLevel);
        // Polled before the map's layout has run
        controller.onResume();
        Thread.sleep(100);
        controller.onPause();
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2.0x", level.getText().toString());
        assertEquals(View.VISIBLE, level.getVisibility());

        // Resumed (twice) at the same scale: one thread polls, and the level shows again
        controller.onResume();
        controller.onResume();
        long pollers = 0;
        // Counts live threads named ZoomMapView for up to 10 seconds and stops once exactly one is
        // found, so two resumes must not leave two pollers.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            pollers = Thread.getAllStackTraces().keySet().stream()
                    .filter(t -> t.isAlive() && t.getName().equals("ZoomMapView")).count();
            if (pollers == 1) break;
        }
        controller.onPause();
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, pollers);
        // After the second pause the level stays visible at the unchanged scale.
        assertEquals(View.VISIBLE, level.getVisibility());
    }
}
