package com.elnotra.videoplayer;

import android.view.View;
import android.view.ViewGroup;

import com.elnotra.example.CordovaPage;
import com.elnotra.module.vpm.VideoPlayerModule;
import com.webileapps.fragments.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

/** The app started with the page's part, and what the tests read of the camera pager. */
class PlayerPages implements AutoCloseable {
    static final String LOCALES = "{\"timelineButton\":\"Timeline\",\"offline\":\"Camera offline\",\"retryButton\":\"Retry\","
            + "\"retryLabel\":\"Could not connect\",\"rebootingEnabled\":\"Rebooting, recording on\",\"rebootingDisabled\":\"Rebooting\"}";

    /** A 1x1 PNG thumbnail as a data URL. */
    static final String THUMBNAIL = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==";
    private ServerSocket silentCamera;

    final MainActivity activity;
    final CordovaPage page;
    String playCallback;
    final List<JSONObject> events = new ArrayList<JSONObject>();

    /** Starts MainActivity with the shared player of an earlier test dropped, and sets the labels. */
    PlayerPages() throws Exception {
        for (String name : new String[] {"playerModule", "zoomMath", "uiHandler"}) {
            Field field = VideoPlayerFragment.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        activity = CordovaPage.startMainActivity();
        page = new CordovaPage(activity);
        page.exec("ICVideoPlayer", "setLocales", "[{\"locales\":" + LOCALES + "}]");
    }

    /**
     * An MJPEG url on loopback where connections are taken but never answered, so the stream stays
     * connecting until close().
     */
    String silentUrl() throws Exception {
        if (silentCamera == null)
            silentCamera = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        return "https://127.0.0.1:" + silentCamera.getLocalPort() + "/image.mjpeg?camera=silent";
    }

    /**
     * Dismisses the player, so no late report reaches the next test, then resets the silent
     * camera's connections, which would hold up the players' next connects.
     */
    @Override
    public void close() throws Exception {
        page.exec("ICVideoPlayer", "dismissVideoPlayer", "[{\"useFadeTransition\":false}]");
        page.waitFor(100);
        if (silentCamera != null)
            silentCamera.close();
    }

    /** A camera object as the page sends it. */
    static JSONObject camera(String id, String url, boolean online) throws Exception {
        return new JSONObject().put("cameraID", id).put("url", url).put("camCredentials", "null")
                .put("cameraOnline", online).put("thumbnailImage", "null");
    }

    /** Plays the cameras in a 300x200 pager at (10, 20). */
    void play(JSONObject... cameras) throws Exception {
        JSONObject args = new JSONObject().put("streams", new JSONArray(java.util.Arrays.asList(cameras)))
                .put("loginUser", "user@example.org").put("appKey", "app-key")
                .put("top", 20).put("left", 10).put("width", 300).put("height", 200).put("useFadeTransition", false);
        playCallback = page.exec("ICVideoPlayer", "playLiveVideo", "[" + args + "]");
        page.waitFor(300);
    }

    /** Runs ms of main looper and network, then collects the player events that reached the page. */
    List<JSONObject> waitFor(long ms) throws Exception {
        page.waitFor(ms);
        for (CordovaPage.Result result : page.poll())
            if (result.callbackId.equals(playCallback) && result.keepCallback)
                events.add(new JSONObject(result.message));
        return events;
    }

    /** Waits up to ms for an event {function, key: value}; whether it came. */
    boolean await(String function, String key, String value, long ms) throws Exception {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; waitFor(50))
            if (has(function, key, value))
                return true;
        return false;
    }

    /** Scrolls the pager to a position as a swipe does, until it settles. */
    void settle(int position) throws Exception {
        VideoViewPager pager = pager();
        pager.setCurrentItem(position, true);
        for (int i = 0; i < 50; i++) {
            waitFor(20);
            pager.computeScroll();
        }
    }

    /** Whether an event {function, key: value} has reached the page. */
    boolean has(String function, String key, String value) {
        for (JSONObject event : events)
            if (event.optString("function").equals(function) && event.optString(key).equals(value))
                return true;
        return false;
    }

    VideoViewPager pager() {
        return find(activity.getWindow().getDecorView(), VideoViewPager.class);
    }

    VideoPlayerModule module() {
        return find(activity.getWindow().getDecorView(), VideoPlayerModule.class);
    }

    /** The page fragment at a pager position. */
    VideoPlayerFragment fragment(int position) {
        return (VideoPlayerFragment) ((VideoPagerAdapter) pager().getAdapter()).getItem(position);
    }

    /** A view of a page, by its id name in video_fragment. */
    View view(int position, String idName) {
        return fragment(position).getView().findViewById(activity.getResources().getIdentifier(idName, "id", activity.getPackageName()));
    }

    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view))
            return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }
}
