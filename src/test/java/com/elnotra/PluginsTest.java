/*
 * Robolectric tests that start MainActivity and call plugins through CordovaPage, the way the page
 * would. exec sends an action with a JSON argument array and returns a callback id, and poll
 * gathers the results sent back since the last poll. waitFor gives delayed work time to run. Each
 * test gets a new activity and page. The media test reads MediaStoreProvider's rows and files by
 * index.
 */
package com.elnotra;

import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import com.elnotra.example.CordovaPage;
import com.elnotra.example.MediaStoreProvider;
import com.webileapps.fragments.MainActivity;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start and the small plugins, called through Cordova's bridge as the page calls them. */
@RunWith(RobolectricTestRunner.class)
public class PluginsTest
{
    private MainActivity activity;
    private CordovaPage page;

    @Before
    public void start()
    {
        activity = CordovaPage.startMainActivity();
        page = new CordovaPage(activity);
    }

    /**
     * Fails unless the poll holds exactly one result and it belongs to the given call; the list is
     * the assertion message, so a failure shows what came back.
     */
    private CordovaPage.Result only(String callbackId) throws Exception
    {
        List<CordovaPage.Result> results = page.poll();
        assertEquals(results.toString(), 1, results.size());
        assertEquals(callbackId, results.get(0).callbackId);
        return results.get(0);
    }

    @Test
    public void unknownActionAnswersInvalidAction() throws Exception
    {
        assertNotNull(activity.getAppView().getPluginManager());
        // ICMedia answers saveImageToCameraRoll with INVALID_ACTION too, just as an unknown action
        // on ICPlatformData does.
        assertEquals(PluginResult.Status.INVALID_ACTION, only(page.exec("ICPlatformData", "noSuchAction", "[]")).status);
        assertEquals(PluginResult.Status.INVALID_ACTION, only(page.exec("ICMedia", "saveImageToCameraRoll", "[]")).status);
    }

    @Test
    public void platformDataIsFilledFromTheDevice() throws Exception
    {
        JSONObject answer = new JSONObject(only(page.exec("ICPlatformData", "getPlatformData", "[]")).message);
        JSONObject data = answer.getJSONObject("platformData");
        assertEquals(80, data.getInt("BP"));
        assertEquals(1, data.getInt("FF"));
        // ST is checked only as the sum of SU and SA, not as a fixed value.
        assertEquals(data.getLong("ST"), data.getLong("SU") + data.getLong("SA"));
        JSONObject carrier = answer.getJSONObject("other").getJSONObject("carrier");
        assertEquals("262", carrier.getString("countryCode"));
        assertEquals("01", carrier.getString("networkCode"));
    }

    @Test
    public void mediaGoesIntoTheMediaStore() throws Exception
    {
        File video = File.createTempFile("clip", ".mp4");
        // Four known bytes let the copy in the media store be compared byte for byte below.
        Files.write(video.toPath(), new byte[] {1, 2, 3, 4});

        // The path is passed as a file: URI inside the JSON argument array.
        CordovaPage.Result saved = only(page.exec("ICMedia", "saveVideoToCameraRoll", "[\"file:" + video + "\"]"));
        assertEquals(saved.toString(), PluginResult.Status.OK, saved.status);
        // The answer is the generated display name (VID_, eight digits, an underscore, nine
        // digits, .mp4), and it must equal the stored row's DISPLAY_NAME.
        assertTrue(saved.message.matches("VID_\\d{8}_\\d{9}\\.mp4"));
        assertEquals(saved.message, MediaStoreProvider.rows.get(0).getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        // IS_PENDING 0 means the row was released once the data was written.
        assertEquals(0, (int) MediaStoreProvider.rows.get(0).getAsInteger(MediaStore.MediaColumns.IS_PENDING));
        assertArrayEquals(new byte[] {1, 2, 3, 4}, Files.readAllBytes(MediaStoreProvider.files.get(0).toPath()));

        String dot = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==";
        CordovaPage.Result image = only(page.exec("ICMedia", "saveBase64ImageToCameraRoll", "[\"data:image/jpeg;base64," + dot + "\"]"));
        assertEquals(PluginResult.Status.OK, image.status);
        // For images the answer has no extension; the row's name adds ".png" although the data URI
        // says image/jpeg.
        assertEquals(image.message + ".png", MediaStoreProvider.rows.get(1).getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertTrue(MediaStoreProvider.files.get(1).length() > 0);
        // Nothing holds the saved image open any more.
        for (File fd : new File("/proc/self/fd").listFiles())
            assertNotEquals(MediaStoreProvider.files.get(1).getCanonicalPath(), fd.getCanonicalPath());

        // An empty base64 payload must give ERROR rather than an empty file.
        CordovaPage.Result empty = only(page.exec("ICMedia", "saveBase64ImageToCameraRoll", "[\"data:image/jpeg;base64,\"]"));
        assertEquals(PluginResult.Status.ERROR, empty.status);
    }

    @Test
    public void browserOpensInEachMode() throws Exception
    {
        // External mode hands the URL on as an ACTION_VIEW intent, which the shadow records
        // instead of starting.
        only(page.exec("XHBrowser", "open", "[\"https://example.org/a\", {\"mode\":\"external\"}]"));
        Intent external = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, external.getAction());
        assertEquals("https://example.org/a", external.getDataString());

        only(page.exec("XHBrowser", "setHeaderColor", "[\"#1166AA\"]"));
        // Integrated mode keeps the callback open, and the tab carries the header colour set just
        // before: #1166AA as ARGB 0xFF1166AA.
        assertTrue(only(page.exec("XHBrowser", "open", "[\"https://example.org/b\", {\"mode\":\"integrated\"}]")).keepCallback);
        Intent tab = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://example.org/b", tab.getDataString());
        assertEquals(0xFF1166AA, tab.getIntExtra("android.support.customtabs.extra.TOOLBAR_COLOR", 0));

        only(page.exec("XHBrowser", "setTranslations", "[{\"done\":\"Fertig\"}]"));
        // The callback id is kept so the in-app browser's later events can be picked out of the
        // polled results.
        String inApp = page.exec("XHBrowser", "open", "[\"https://example.org/c\", {\"mode\":\"in-app\"}]");
        page.waitFor(100);
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The in-app browser is taken to be the last view added to the content frame.
        View browser = content.getChildAt(content.getChildCount() - 1);
        int done = activity.getResources().getIdentifier("doneButton", "id", activity.getPackageName());
        assertEquals("Fertig", ((Button) browser.findViewById(done)).getText().toString());
        // Robolectric's WebView loads nothing: start the page as the engine would.
        WebView webView = browser.findViewById(activity.getResources().getIdentifier("inAppWebView", "id", activity.getPackageName()));
        assertEquals("https://example.org/c", shadowOf(webView).getLastLoadedUrl());
        // The loadstart event then arrives on the open call's callback with keep-callback, and its
        // URL has its slashes escaped in JSON.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, "https://example.org/c", null);
        List<CordovaPage.Result> opened = page.poll();
        assertEquals(inApp + " OK {\"type\":\"loadstart\",\"url\":\"https:\\/\\/example.org\\/c\"} keep-callback", opened.get(opened.size() - 1).toString());

        page.exec("XHBrowser", "close", "[]");
        // waitFor(600) gives close time to finish before polling; contains is used because other
        // results may arrive along with the exit event.
        page.waitFor(600);
        List<CordovaPage.Result> closed = page.poll();
        assertTrue(closed.toString(), closed.toString().contains(inApp + " OK {\"type\":\"exit\"}"));
    }
}
