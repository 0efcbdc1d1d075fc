/*
 * Cordova plugin that opens a URL in one of three ways, chosen by the mode option. It can hand the
 * URL to an outside app through a VIEW intent, open it in a Chrome Custom Tab, or show an overlay
 * of the app's own inflated layout with a WebView and a Done button. The callback from the latest
 * open is stored, and for the custom-tab and overlay cases it stays alive so later loadstart and
 * exit events reach it. The overlay closes through the Done button, the back key, the close action
 * or an optional timeout; it animates away and is then torn down, while a custom tab is closed by
 * bringing MainActivity back to the front. Translations and the header colour are stored by
 * separate actions and read when a browser is next built or opened.
 */
package com.elnotra;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.support.customtabs.CustomTabsIntent;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.elnotra.cvr.ResourceLookup;
import com.webileapps.fragments.MainActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.LOG;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova In-App Browser Plugin.
 */
public class XHBrowser extends CordovaPlugin {
    private String logTag = "XHBrowser";
    /**
     * Callback of the most recent open call; every event goes here, and each new open replaces it.
     */
    private CallbackContext callbackContext;
    private FragmentActivity activity;
    /**
     * Decided once in pluginInitialize from the installed Chrome version.
     */
    private boolean customTabsSupported;
    /**
     * Root of the overlay; null means no overlay exists, and the next overlay open builds a new
     * one.
     */
    private RelativeLayout browserLayout;
    private Button doneButton;
    private WebView webView;
    /**
     * Optional strings; only the done key is read, and only when the overlay is built.
     */
    private JSONObject translations;
    /**
     * Null keeps the custom tab's default toolbar colour.
     */
    private Integer headerColor;
    /**
     * Set when a custom tab is launched and cleared in onResume when the user comes back, which
     * triggers the exit event.
     */
    private boolean openedInCustomTab;

    /**
     * Holds the pending timeout close, which each open cancels first.
     */
    private Handler handler;

    @Override
    public void pluginInitialize() {
        this.activity = (FragmentActivity) this.cordova.getActivity();
        this.handler = new Handler();

        try {
            PackageInfo pInfo = cordova.getActivity().getApplicationContext().getPackageManager()
                    .getPackageInfo("com.android.chrome", 0);
            String version = pInfo.versionName;

            // Keeps only the major version, e.g. 72.0.3626.105 gives 72, which must be at least 45
            // for custom tabs.
            if (version.contains(".")) {
                version = version.substring(0, version.indexOf('.'));
            }

            this.customTabsSupported = Integer.valueOf(version) >= 45;
        } catch (Exception e) {
            this.customTabsSupported = true;
        }
    }

    @Override
    public boolean execute(String action, JSONArray args,
                           final CallbackContext callbackContext) throws JSONException {
        if (action.equals("open")) {
            this.open(args, callbackContext);
            return true;
        } else if (action.equals("close")) {
            this.close(args, callbackContext);
            return true;
        } else if (action.equals("setTranslations")) {
            this.setTranslations(args, callbackContext);
            return true;
        } else if (action.equals("setHeaderColor")) {
            this.setHeaderColor(args, callbackContext);
            return true;
        }
        return false;
    }

    private void open(JSONArray args, final CallbackContext callbackContext) throws JSONException {
        // Cancels a timeout left over from an earlier open so it cannot close the new browser.
        this.handler.removeCallbacksAndMessages(null);

        String url = args.getString(0);
        String mode = "";
        boolean keepCallback = false;
        // args[1] must be an object; otherwise getJSONObject throws a JSONException that
        // propagates out of execute.
        JSONObject options = args.getJSONObject(1);

        this.callbackContext = callbackContext;

        if (options.has("mode")) {
            mode = options.getString("mode");
        }

        // The timeout is in milliseconds as postDelayed uses it, e.g. 30000 closes the browser
        // after 30 seconds.
        if (options.has("timeout")) {
            this.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    closeBrowser();
                }
            }, options.getInt("timeout"));
        }

        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK);

        // Without custom-tab support, integrated mode falls back to an outside app.
        if (mode.equals("integrated") && !this.customTabsSupported) {
            mode = "external";
        }

        try {
            // Any mode other than external or integrated, including no mode at all, uses the
            // overlay.
            if (mode.equals("external")) {
                openExternal(url);
            } else if (mode.equals("integrated")) {
                openCustomTab(url);
                keepCallback = true;
            } else {
                loadInBrowser(url);
                keepCallback = true;
            }
        } catch (Exception e) {
            // Only errors thrown right away are caught here; the overlay is built later on the UI
            // thread, so its failures do not reach this result.
            pluginResult = new PluginResult(PluginResult.Status.ERROR);
        }

        // The callback stays open only for modes that send events later; in external mode this
        // first OK finishes it.
        pluginResult.setKeepCallback(keepCallback);
        callbackContext.sendPluginResult(pluginResult);
    }

    private void openExternal(String url) {
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // Throws when no app can handle the URI, and open turns that into an ERROR result.
        activity.startActivity(intent);
    }

    private void openCustomTab(String url) {
        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();

        if (this.headerColor != null) {
            builder.setToolbarColor(this.headerColor);
        }

        CustomTabsIntent customTabsIntent = builder.build();

        // The flag is set before launch so onResume knows a tab was showing when the user returns.
        openedInCustomTab = true;
        customTabsIntent.launchUrl(cordova.getActivity(), Uri.parse(url));
    }

    @Override
    public void onResume(boolean multitasking) {
        Log.d(this.logTag, "onResume");

        super.onResume(multitasking);

        // Clearing the flag makes the exit event fire once per custom tab, not on every resume.
        if (this.openedInCustomTab) {
            this.openedInCustomTab = false;

            new Handler().postDelayed(() -> {
                this.fireExitEvent();
            }, 500);
        }
    }

    private void fireExitEvent() {
        try {
            JSONObject obj = new JSONObject();
            obj.put("type", "exit");
            // A keepCallback of false finishes the stored callback, so no further events reach
            // JavaScript after exit.
            this.sendEvent(obj, false);
        } catch (JSONException e) {
            LOG.e(logTag, "JSONObject error");
        }
    }

    private void loadInBrowser(final String url) {
        // Views may only be touched on the UI thread, so all building and loading happens there.
        this.cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The layout is built once and reused while it exists; destroyBrowser sets it back
                // to null.
                if (browserLayout == null) {
                    ResourceLookup.init(activity);

                    LayoutInflater inflater = activity.getLayoutInflater();
                    int browserLayoutResourceId = ResourceLookup.getResourceId("layout", "xhbrowser");

                    browserLayout = (RelativeLayout) inflater.inflate(browserLayoutResourceId, null);
                    browserLayout.setBackgroundColor(0xFFFFFFFF);

                    int toolbarId = ResourceLookup.getResourceId("id", "browserToolbar");
                    RelativeLayout toolbar = (RelativeLayout) browserLayout.findViewById(toolbarId);
                    toolbar.setBackgroundColor(0xFFCCCCCC);

                    int doneButtonId = ResourceLookup.getResourceId("id", "doneButton");
                    doneButton = (Button) browserLayout.findViewById(doneButtonId);

                    // Falls back to Done when no translations are set or they lack a done key.
                    String doneString = "Done";

                    try {
                        if (translations != null) {
                            doneString = translations.getString("done");
                        }
                    } catch (JSONException e) {
                        LOG.e(logTag, "Done string not found");
                    }

                    doneButton.setText(doneString);
                    doneButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            closeBrowser();
                        }
                    });

                    // Added on top of the activity's existing content, so the app stays underneath
                    // the overlay.
                    activity.addContentView(browserLayout, new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.FILL_PARENT,
                            ViewGroup.LayoutParams.FILL_PARENT));

                    showBrowserLayout();
                }

                // The WebView is looked up inside the layout; destroyBrowser resets it to null
                // together with the layout.
                if (webView == null) {
                    int webViewId = ResourceLookup.getResourceId("id", "inAppWebView");
                    webView = (WebView) browserLayout.findViewById(webViewId);
                    webView.setWebViewClient(new BrowserWebViewClient());

                    WebSettings settings = webView.getSettings();
                    settings.setJavaScriptEnabled(true);

                    webView.setOnKeyListener(new View.OnKeyListener() {
                        @Override
                        public boolean onKey(View v, int keyCode, KeyEvent event) {
                            // Only the key-down of Back closes the browser, so the matching key-up
                            // does not close it a second time.
                            if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
                                closeBrowser();
                                return true;
                            }

                            return false;
                        }
                    });
                }

                // Each overlay open loads the new URL into the existing WebView.
                if (webView != null) {
                    webView.loadUrl(url);
                }
            }
        });
    }

    private void close(JSONArray args, CallbackContext callbackContext) {
        closeBrowser();
        // Replies OK at once; the exit event comes later through the stored open callback, after
        // the hide animation.
        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
    }

    private void closeBrowser() {
        if (this.browserLayout != null) {
            this.cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hideBrowser();
                }
            });
        }

        // For a custom tab, MainActivity is started with CLEAR_TOP and NEW_TASK to bring the app
        // forward. Returning then runs onResume, which sends the exit event because the flag is
        // still set.
        if (this.openedInCustomTab) {
            Intent mainIntent = new Intent(this.activity, MainActivity.class);
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.activity.startActivity(mainIntent);
        }
    }

    private void showBrowserLayout() {
        // The overlay starts fully transparent so nothing shows before the animation.
        this.browserLayout.setAlpha(0f);
        this.browserLayout.setVisibility(View.VISIBLE);

        // Posted so the height is known after layout; the view starts one full height lower and
        // slides up while fading in over 400 ms.
        this.browserLayout.post(new Runnable() {

            @Override
            public void run() {
                browserLayout.setTranslationY(browserLayout.getHeight());
                browserLayout.animate()
                        .alpha(1f).translationY(0)
                        .setDuration(400)
                        .setListener(null);
            }
        });
    }

    private void destroyBrowser() {
        if (this.browserLayout != null) {
            // The view is removed from its parent, then the WebView is destroyed, then exit is
            // sent; the null check makes repeated calls do nothing.
            ViewGroup parent = (ViewGroup) this.browserLayout.getParent();

            if (parent != null) {
                parent.removeView(this.browserLayout);
            }

            if (this.webView != null) {
                this.webView.destroy();
                this.webView = null;
            }

            this.browserLayout = null;

            try {
                JSONObject obj = new JSONObject();

                obj.put("type", "exit");
                this.sendEvent(obj, false);
            } catch (JSONException e) {
                LOG.e(logTag, "JSONObject error");
            }
        }
    }

    private void hideBrowser() {
        if (this.browserLayout != null) {
            // Reverses the opening animation, sliding down by the full height while fading out
            // over 400 ms, and destroys the overlay only when it ends.
            this.browserLayout.animate().alpha(0f).translationY(browserLayout.getHeight())
                    .setDuration(400)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            destroyBrowser();
                        }
                    });
        }
    }

    private void sendEvent(JSONObject data, boolean keepCallback) {
        // Does nothing if open has never been called.
        if (this.callbackContext != null) {
            PluginResult result = new PluginResult(PluginResult.Status.OK, data);

            result.setKeepCallback(keepCallback);
            this.callbackContext.sendPluginResult(result);
            LOG.d(logTag, "Sent event");
        }
    }

    private void setTranslations(JSONArray args, CallbackContext callbackContext) throws JSONException {
        this.translations = args.getJSONObject(0);
        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
    }

    private void setHeaderColor(JSONArray args, CallbackContext callbackContext) throws JSONException {
        String color = args.getString(0);

        // Only #RRGGBB strings such as #3366CC are accepted. Anything else, such as #36C or a
        // colour name, keeps the previous colour and still replies OK.
        if (color.startsWith("#") && color.length() == 7) {
            this.headerColor = Color.parseColor(color);
        }

        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
    }

    private class BrowserWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Every navigation loads in this same WebView instead of leaving the app.
            view.loadUrl(request.getUrl().toString());
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            try {
                JSONObject obj = new JSONObject();

                obj.put("type", "loadstart");
                obj.put("url", url);
                // keepCallback true leaves the callback open for further events.
                XHBrowser.this.sendEvent(obj, true);
            } catch (JSONException e) {
                LOG.e(logTag, "JSONObject error");
            }
        }
    }
}
