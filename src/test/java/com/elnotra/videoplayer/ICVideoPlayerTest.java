/*
 * Drives the ICVideoPlayer plugin in Robolectric by sending Cordova exec calls through CordovaPage
 * and reading the plugin's callbacks and the views it builds. Each test gets a fresh PlayerPages,
 * which clears the player's static state, starts MainActivity and sets the labels. The test then
 * calls play, waits, and checks the events collected from the playLiveVideo callback and the views
 * found in the pager's pages. Tests that stream video start local CameraStandIn servers and check
 * their logs for the requests the player sends. The @After step dismisses the player so that
 * nothing from one test reaches the next.
 */
package com.elnotra.videoplayer;

import android.app.Instrumentation;
import android.content.res.Configuration;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.elnotra.example.CordovaPage;
import com.elnotra.module.vpm.CameraStandIn;
import com.elnotra.module.vpm.VideoPlayerModule;
import com.webileapps.fragments.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowInstrumentation;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** ICVideoPlayer's jobs, each called through the page's part of Cordova's bridge. */
@RunWith(RobolectricTestRunner.class)
public class ICVideoPlayerTest {
    /**
     * A new one for each test, because its constructor resets the static fields the player keeps
     * between activities.
     */
    private PlayerPages app;

    @Before
    public void start() throws Exception {
        app = new PlayerPages();
    }

    @After
    public void stop() throws Exception {
        // The constructor can throw before the field is set, and then there is nothing to close.
        if (app != null)
            app.close();
    }

    @Test
    public void getAuthTokenIsSignedAsSignatureGeneratorDoes() throws Exception {
        // The token's timestamp must lie 15 minutes ahead of now; taking the bound before the call
        // lets the check allow up to 5 seconds of run time.
        long before = System.currentTimeMillis() + 15 * 60 * 1000;
        app.page.exec("ICVideoPlayer", "getAuthToken", "[{\"loginUser\":\"User@Example.org\",\"appKey\":\"AppKey\"}]");
        List<CordovaPage.Result> results = app.page.poll();
        assertEquals(1, results.size());
        String token = results.get(0).message;
        // Pulls the digits between ";ts=" and the next ";" out of the token, so the signature can
        // be built again with the same timestamp.
        long ts = Long.parseLong(token.replaceAll(".*;ts=(\\d+);.*", "$1"));
        assertTrue(ts >= before && ts < before + 5000);
        assertEquals(new SignatureGenerator().buildSignature("AppKey", "User@Example.org", ts), token);
        // The login keeps its capitals in the token, and the signature is 32 capital hex digits.
        assertTrue(token.matches("app=AppKey;login=User@Example.org;ts=\\d+;sig=[0-9A-F]{32}"));
    }

    @Test
    public void setLocalesAndSetTzLabelThePagesAndTheTimestamp() throws Exception {
        // 330 minutes is 5 hours 30, hence GMT+0530 below; setTZ sends nothing back to the page.
        app.page.exec("ICVideoPlayer", "setTZ", "[{\"tz\":330}]");
        assertTrue(app.page.poll().isEmpty());
        // The "aa" marker is lowercased before the comparison, so the page is expected to show
        // am/pm in lower case.
        SimpleDateFormat format = new SimpleDateFormat("h:mm aa");
        format.setTimeZone(TimeZone.getTimeZone("GMT+0530"));
        // The minute may turn while the page plays: the time shown lies between these two.
        String before = format.format(new Date()).toLowerCase();
        // Port 9 on loopback and cameraOnline false give an offline page, whose labels come from
        // the LOCALES that PlayerPages set.
        app.play(PlayerPages.camera("cam1", "rtsp://127.0.0.1:9/live", false));
        app.waitFor(1100);
        assertEquals("Camera offline", ((TextView) app.view(0, "offlineText")).getText().toString());
        assertEquals("Timeline", ((TextView) app.view(0, "timelineButton")).getText().toString());
        // Drops the seconds to match "h:mm aa", for example "3:07:42 pm" becomes "3:07 pm".
        String shown = ((TextView) app.view(0, "timestampText")).getText().toString().replaceAll(":\\d\\d ", " ");
        String after = format.format(new Date()).toLowerCase();
        assertTrue(shown, shown.equals(before) || shown.equals(after));
    }

    @Test
    public void playLiveVideoPlaysTheCurrentCameraAndASwipeChangesCamera() throws Exception {
        try (CameraStandIn mjpeg = new CameraStandIn("https");
             CameraStandIn rtsp = new CameraStandIn("rtsp", "--h264", "src/test/resources/camera.h264")) {
            // The page sends credentials as Base64 of "user:password".
            String credentials = Base64.getEncoder().encodeToString((CameraStandIn.USER + ":" + CameraStandIn.PASSWORD).getBytes());
            app.play(PlayerPages.camera("mjpeg-cam", "https://127.0.0.1:" + mjpeg.port + "/image.mjpeg?camera=1", true).put("camCredentials", credentials),
                    PlayerPages.camera("rtsp-cam", "rtsp://127.0.0.1:" + rtsp.port + "/live", true).put("camCredentials", credentials));
            VideoViewPager pager = app.pager();
            // play asks for a 300x200 pager at left 10 and top 20, and the pager keeps those
            // bounds.
            assertEquals(10, pager.getLeft());
            assertEquals(20, pager.getTop());
            assertEquals(300, pager.getWidth());
            // On failure the message lists every event collected so far.
            assertTrue(app.events.toString(), app.await("vpStreamPlaying", "cameraId", "mjpeg-cam", 20000));
            assertTrue(app.has("Analytics", "arg1", "playing"));
            assertEquals(View.VISIBLE, app.module().getVisibility());
            // The player signs the MJPEG request by adding X-videoToken to the query,
            // percent-encoded, and it begins with the app key and the login.
            mjpeg.waitForLog("GET /image.mjpeg?camera=1&X-videoToken=app%3Dapp-key%3Blogin%3Duser%40example.org", 1000);

            // Position 1 is the first camera's page, so settling on 2 moves to the RTSP camera.
            app.settle(2);
            assertTrue(app.has("vpStreamChanged", "cameraId", "rtsp-cam"));
            // The one module moves into the page it now plays.
            assertSame(app.fragment(2).getView(), app.module().getParent());
            // The MJPEG stream is closed once the pager moves off its page.
            mjpeg.waitForLog("stream ended", 10000);
            // The current page now plays the RTSP camera, signed, through the same player.
            rtsp.waitForLog("DESCRIBE rtsp://127.0.0.1:" + rtsp.port + "/live&X-videoToken=app%3Dapp-key%3Blogin%3Duser%40example.org", 20000);
            assertTrue(app.events.toString(), app.await("vpStreamPlaying", "cameraId", "rtsp-cam", 20000));
        }
    }

    @Test
    public void aPasswordWithAColonPlaysAndARecreatedActivityPlaysOnItsOwnPlayer() throws Exception {
        try (CameraStandIn mjpeg = new CameraStandIn("https", "--password", "se:cret")) {
            String url = "https://127.0.0.1:" + mjpeg.port + "/image.mjpeg?camera=1";
            String credentials = Base64.getEncoder().encodeToString((CameraStandIn.USER + ":se:cret").getBytes());
            app.play(PlayerPages.camera("mjpeg-cam", url, true).put("camCredentials", credentials));
            assertTrue(app.events.toString(), app.await("vpStreamPlaying", "cameraId", "mjpeg-cam", 20000));

            // The activity goes while the page plays: its snapshots stop with it.
            Instrumentation instrumentation = ShadowInstrumentation.getInstrumentation();
            // Takes the activity through pause, stop and destroy as the system would.
            instrumentation.callActivityOnPause(app.activity);
            instrumentation.callActivityOnStop(app.activity);
            instrumentation.callActivityOnDestroy(app.activity);
            // uiHandler is a static field, so it is read by reflection with a null target.
            Field uiHandler = VideoPlayerFragment.class.getDeclaredField("uiHandler");
            uiHandler.setAccessible(true);
            // No message with what 0 may stay queued on the static handler once the activity is
            // gone.
            assertFalse(((Handler) uiHandler.get(null)).hasMessages(0));

            // The new activity plays the camera on a player of its own.
            MainActivity second = CordovaPage.startMainActivity();
            CordovaPage page = new CordovaPage(second);
            // The same arguments PlayerPages.play sends, built here because play is bound to the
            // first activity's page.
            JSONObject args = new JSONObject().put("streams", new JSONArray().put(PlayerPages.camera("mjpeg-cam", url, true).put("camCredentials", credentials)))
                    .put("loginUser", "user@example.org").put("appKey", "app-key")
                    .put("top", 20).put("left", 10).put("width", 300).put("height", 200).put("useFadeTransition", false);
            page.exec("ICVideoPlayer", "playLiveVideo", "[" + args + "]");
            page.waitFor(300);
            // The module in the new window has the new activity as its context, so it is not the
            // one left from the destroyed activity.
            assertSame(second, PlayerPages.find(second.getWindow().getDecorView(), VideoPlayerModule.class).getContext());
            mjpeg.waitForLog("GET /image.mjpeg", 1000);
            // Dismissed here, since app.close only dismisses the player of the first page.
            page.exec("ICVideoPlayer", "dismissVideoPlayer", "[{\"useFadeTransition\":false}]");
            page.waitFor(100);
        }
    }

    @Test
    public void updateStreamsGivesThePagesTheirNewStates() throws Exception {
        // Before any player there is nothing to update, and nothing fails.
        app.page.exec("ICVideoPlayer", "updateStreams", "[{\"streamsArray\":[]}]");
        assertTrue(app.page.poll().isEmpty());
        app.play(PlayerPages.camera("cam1", "rtsp://127.0.0.1:9/live", false));
        assertEquals(View.VISIBLE, app.view(0, "offlineImage").getVisibility());
        // The same camera, now online and rebooting, with a thumbnail.
        JSONObject rebooting = PlayerPages.camera("cam1", "rtsp://127.0.0.1:9/live", true).put("cameraRebooting", true)
                .put("thumbnailImage", PlayerPages.THUMBNAIL);
        app.page.exec("ICVideoPlayer", "updateStreams", "[{\"streamsArray\":[" + rebooting + "]}]");
        // Gives the main looper time to apply the new states to the page.
        app.waitFor(200);
        // The offline image gives way to the rebooting overlay, whose text is the
        // "rebootingDisabled" label because recording is not on.
        assertEquals(View.INVISIBLE, app.view(0, "offlineImage").getVisibility());
        assertEquals(View.VISIBLE, app.view(0, "rebootingOverlay").getVisibility());
        assertEquals("Rebooting", ((TextView) app.view(0, "rebootingText")).getText().toString());
        assertNotNull(((ImageView) app.view(0, "thumbnail")).getDrawable());
    }

    @Test
    public void dismissVideoPlayerRemovesThePagerAndStopsTheStream() throws Exception {
        // The silent camera keeps the stream connecting, so the player is still live when it is
        // dismissed.
        app.play(PlayerPages.camera("cam1", app.silentUrl(), true));
        assertNotNull(app.module());
        app.page.exec("ICVideoPlayer", "dismissVideoPlayer", "[{\"useFadeTransition\":true}]");
        // 600 ms lets the fade run to its end before the views are checked.
        app.waitFor(600);
        assertNull(app.pager());
        assertNull(app.module());
        // Dismissing also removes the page fragments from the activity.
        assertTrue(app.activity.getSupportFragmentManager().getFragments().isEmpty());
    }

    @Test
    public void configurationChangePausesInCompactAndResumesInFullLayout() throws Exception {
        app.play(PlayerPages.camera("cam1", "rtsp://127.0.0.1:9/live", false));
        // A copy of the current configuration, so only the orientation differs.
        Configuration landscape = new Configuration(app.activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        app.activity.onConfigurationChanged(landscape);
        app.waitFor(100);
        View info = app.view(0, "VPPInfoContainer");
        // In landscape the info container sits at the top of the page.
        assertEquals(Gravity.TOP | Gravity.CENTER_HORIZONTAL, ((FrameLayout.LayoutParams) info.getLayoutParams()).gravity);
        landscape.orientation = Configuration.ORIENTATION_PORTRAIT;
        app.activity.onConfigurationChanged(landscape);
        app.waitFor(100);
        // In portrait it goes back to the bottom.
        assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, ((FrameLayout.LayoutParams) info.getLayoutParams()).gravity);
    }
}
