package com.elnotra.videoplayer;

import android.content.res.Configuration;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.elnotra.cvr.ResourceLookup;
import com.elnotra.module.vpm.VideoPlayerModule;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The live camera pager that ICVideoPlayer shows: a VideoViewPager of camera pages placed over the
 * web view at the page's rectangle. With several cameras the adapter pads both ends with copies,
 * and settling on a copy jumps to the camera it copies, so paging wraps around.
 */
public class VideoPagerOverlay {
    private static final String TAG = "VideoPagerOverlay";
    private static final int FADE_MS = 300;

    private final VideoViewPager pager;
    private final VideoPagerAdapter adapter;
    private boolean closed;

    /**
     * Builds the pager and starts the first camera. top, left, width and height are CSS pixels;
     * loginUser and appKey sign the stream sessions.
     */
    public VideoPagerOverlay(FragmentActivity activity, JSONArray streams, String loginUser, String appKey,
                             int top, int left, int width, int height, JsEventSender sender, boolean fade)
            throws JSONException {
        // The pages look their layouts and views up by name.
        ResourceLookup.init(activity);
        pager = new VideoViewPager(activity, null);
        // The fragment pager adapter needs a view id to add its pages to; taken from the module's
        // counter, as the shared player's own id is, so that the two never meet.
        pager.setId(VideoPlayerModule.generateViewId());
        adapter = new VideoPagerAdapter(activity, streams, loginUser, appKey, pager, sender);

        float density = activity.getResources().getDisplayMetrics().density;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) (width * density), (int) (height * density));
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.leftMargin = (int) (left * density);
        params.topMargin = (int) (top * density);
        activity.addContentView(pager, params);

        final int cameraCount = streams.length();
        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (cameraCount < 2 || (position > 0 && position <= cameraCount)) {
                    adapter.setCurrentPage(position);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Settled on a copy: jump to its camera, which then becomes the current page.
                int position = pager.getCurrentItem();
                if (state == ViewPager.SCROLL_STATE_IDLE && cameraCount > 1) {
                    if (position == 0) {
                        pager.setCurrentItem(cameraCount, false);
                    } else if (position == cameraCount + 1) {
                        pager.setCurrentItem(1, false);
                    }
                }
            }
        });
        final int first = cameraCount > 1 ? 1 : 0;
        pager.setCurrentItem(first, false);
        // Started once the pager has laid out its pages, as the player goes into the page's view.
        pager.post(new Runnable() {
            public void run() {
                if (!closed) {
                    adapter.startItem(first);
                }
            }
        });
        if (fade) {
            pager.setAlpha(0f);
            pager.animate().alpha(1f).setDuration(FADE_MS);
        }
    }

    /** Stops the stream and removes the pages and the pager, fading out if asked. */
    public void close(boolean fade) {
        closed = true;
        adapter.release();
        Runnable remove = new Runnable() {
            public void run() {
                pager.setAdapter(null);
                ViewGroup parent = (ViewGroup) pager.getParent();
                if (parent != null) {
                    parent.removeView(pager);
                }
            }
        };
        if (fade) {
            pager.animate().alpha(0f).setDuration(FADE_MS).withEndAction(remove);
        } else {
            remove.run();
        }
    }

    /** Hands the cameras' new states and thumbnails to their pages. */
    public void updateData(JSONArray streams) {
        try {
            adapter.updateCameras(streams);
        } catch (JSONException e) {
            Log.e(TAG, "Could not update the cameras", e);
        }
    }

    /** The pages take the compact layout in portrait and the full one otherwise. */
    public void onOrientationChanged(int orientation) {
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            adapter.useCompactLayout();
        } else {
            adapter.useFullLayout();
        }
    }
}
