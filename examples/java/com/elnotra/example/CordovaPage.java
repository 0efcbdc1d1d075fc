package com.elnotra.example;

import android.app.Application;
import android.content.Intent;
import android.media.MediaFormat;
import android.os.BatteryManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebView;

import com.webileapps.fragments.MainActivity;

import org.apache.cordova.ExposedJsApi;
import org.apache.cordova.PluginResult;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowStatFs;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the web page's part of Cordova's JS bridge: opens the bridge with the page's
 * {@code gap_init} prompt (polling mode), sends calls through {@code _cordovaNative.exec} with a
 * callback id, and reads back the encoded plugin results, as cordova.js does.
 */
public class CordovaPage
{
    /** One plugin result as it reached the page. */
    public static class Result
    {
        public final String callbackId;
        public final PluginResult.Status status;
        public final boolean keepCallback;
        public final String message;

        Result(String callbackId, PluginResult.Status status, boolean keepCallback, String message)
        {
            this.callbackId = callbackId;
            this.status = status;
            this.keepCallback = keepCallback;
            this.message = message;
        }

        @Override
        public String toString()
        {
            return callbackId + " " + status + " " + message + (keepCallback ? " keep-callback" : "");
        }
    }

    private final ExposedJsApi bridge;
    private final int secret;
    private int nextCallbackId = 1;
    private final List<Result> received = new ArrayList<Result>();

    /**
     * Starts MainActivity on a device that has what a phone has: a battery, a carrier, storage,
     * a media store and an H.264 decoder with room for a camera's access units (Robolectric's
     * device has none of them until told).
     */
    public static MainActivity startMainActivity()
    {
        Application app = RuntimeEnvironment.getApplication();
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
        shadowOf(telephony).setNetworkOperatorName("Example Mobile");
        shadowOf(telephony).setNetworkOperator("26201");
        shadowOf(telephony).setNetworkCountryIso("de");
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 400, 300);
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(65536, 65536, (in, out) -> out.put(in)));
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    public CordovaPage(MainActivity activity)
    {
        WebView webView = (WebView) activity.getAppView().getView();
        bridge = (ExposedJsApi) shadowOf(webView).getJavascriptInterface("_cordovaNative");
        JsPromptResult prompt = new JsPromptResult(new JsResult.ResultReceiver()
        {
            @Override
            public void onJsResultComplete(JsResult result)
            {
            }
        });
        shadowOf(webView).getWebChromeClient().onJsPrompt(webView, "file:///android_asset/www/index.html", "", "gap_init:0", prompt);
        secret = Integer.parseInt(prompt.getStringResult());
    }

    /** Sends one call as the bridge does and returns its callback id. */
    public String exec(String service, String action, String jsonArgs) throws Exception
    {
        String callbackId = service + nextCallbackId++;
        decode(bridge.exec(secret, service, action, callbackId, jsonArgs));
        return callbackId;
    }

    /** Lets the main looper and the network run for about ms milliseconds. */
    public void waitFor(long ms) throws InterruptedException
    {
        long end = System.currentTimeMillis() + ms;
        do
        {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
        while (System.currentTimeMillis() < end);
    }

    /** The results that have reached the page since the last call, oldest first. */
    public List<Result> poll() throws Exception
    {
        ShadowLooper.idleMainLooper();
        String messages;
        while ((messages = bridge.retrieveJsMessages(secret, false)) != null)
            decode(messages);
        List<Result> results = new ArrayList<Result>(received);
        received.clear();
        return results;
    }

    /** Splits a packed queue ("LEN MSG" repeated, '*' when more wait) into results. */
    private void decode(String packed)
    {
        int at = 0;
        while (packed != null && at < packed.length() && packed.charAt(at) != '*')
        {
            int space = packed.indexOf(' ', at);
            int length = Integer.parseInt(packed.substring(at, space));
            String message = packed.substring(space + 1, space + 1 + length);
            at = space + 1 + length;
            if (message.charAt(0) != 'S' && message.charAt(0) != 'F')
                continue;
            int first = message.indexOf(' ');
            int second = message.indexOf(' ', first + 1);
            PluginResult.Status status = PluginResult.Status.values()[Integer.parseInt(message.substring(2, first))];
            received.add(new Result(message.substring(first + 1, second), status, message.charAt(1) == '1', payload(message.substring(second + 1))));
        }
    }

    private static String payload(String encoded)
    {
        switch (encoded.isEmpty() ? 'N' : encoded.charAt(0))
        {
            case 'N':
                return "null";
            case 'n':
            case 's':
                return encoded.substring(1);
            default:
                return encoded;
        }
    }
}
