/*
 * Cordova plugin that lets the web page open, update and close a native paged video overlay, and
 * fetch a signature string. execute reads its settings from the first argument object and
 * dispatches on the action name. Player work is posted to the UI thread. The playing flag, the
 * overlay reference and the static locale and time-zone settings persist between calls, so
 * updateStreams and orientation changes do nothing until playLiveVideo has built an overlay.
 */
package com.elnotra.videoplayer;

import android.content.res.Configuration;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ICVideoPlayer extends CordovaPlugin {

    /**
     * Cast once in pluginInitialize, so the host activity must be a support FragmentActivity.
     */
    private android.support.v4.app.FragmentActivity activity;             // 主容器
    private VideoPagerOverlay player;
    /**
     * Set on the UI thread only after the overlay is built, and cleared right after dismissal is
     * posted. It gates dismissPlayer and onConfigurationChanged.
     */
    private boolean playing;


    private JsEventSender eventSender; // 回调对象
    private SignatureGenerator authProvider;

    @Override
    public void pluginInitialize() {
        activity = (android.support.v4.app.FragmentActivity)cordova.getActivity();
        eventSender = new JsEventSender();
        authProvider = new SignatureGenerator();
    }

    @Override
    public boolean execute(String action, JSONArray data, CallbackContext callback) throws JSONException {
        // Every action reads the first array element as an object, so a call without one throws
        // JSONException before dispatch.
        JSONObject config = data.getJSONObject(0);

        if (action.equals("playLiveVideo")) {
            JSONArray streams = config.getJSONArray("streams");
            String loginUser = config.getString("loginUser");
            String appKey = config.getString("appKey");
            int top = config.getInt("top");
            int left = config.getInt("left");
            int widthCSS = config.getInt("width");
            int heightCSS = config.getInt("height");
            boolean fade = config.getBoolean("useFadeTransition");

            // Keeps this call's callback so the overlay, which receives eventSender, can send
            // events back after execute returns.
            eventSender.setCallbackContext(callback);

            startLiveVideo(streams, loginUser, appKey, top, left, widthCSS, heightCSS, fade);

            return true;
        }
        else if (action.equals("dismissVideoPlayer")) {

            boolean fade = config.getBoolean("useFadeTransition");
            dismissPlayer(fade);

            return true;
        }

        else if (action.equals("getAuthToken")) {

            String id = config.getString("loginUser");
            String key = config.getString("appKey");

            sendAuthToken(id, key, callback);
            return true;
        }

        else if (action.equals("updateStreams")) {

            JSONArray streams = config.getJSONArray("streamsArray");
            updateStreams(streams);
            return true;
        }

        else if (action.equals("setLocales")) {
            // Save
            VideoPlayerFragment.labels = config.getJSONObject("locales");
            return true;
        } else if (action.equals("setTZ")) {
            VideoPagerAdapter.setTimeZoneOffset(config.getInt("tz"));
            return true;
        }

        // Cordova reports an unknown action, which returns false here, to the page as an invalid
        // action.
        return false;
    }



    private void startLiveVideo(final JSONArray streams, final String loginUser,
                                final String appKey, final int top, final int left,
                                final int width, final int height, final boolean fade) {

        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // If the streams JSON fails to parse, the stack trace is printed and playing
                    // keeps its previous value.
                    player = new VideoPagerOverlay(activity, streams, loginUser, appKey, top, left,
                            width, height, eventSender, fade);
                    playing = true;
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void dismissPlayer(final boolean useFadeTransition) {
        // 如果没有视频在播放
        if (!playing) return;

        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (player != null) {
                    player.close(useFadeTransition);
                    player = null;
                }
            }
        });
        // Cleared at once on the calling thread, before the posted close runs, so an immediate
        // second dismiss posts nothing.
        playing = false;
    }

    private void sendAuthToken(String id, String key, CallbackContext callback) {
        // Answers at once, on the calling thread, with a signature built from the app key and
        // user; no player is involved.
        callback.success(authProvider.buildSignature(key, id, -1L));
    }

    private void updateStreams(final JSONArray streams) {
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Without a player (none played yet, dismissed, or failed to build) there is nothing to update.
                if (player != null) {
                    player.updateData(streams);
                }
            }
        });
    }

    @Override
    public void onConfigurationChanged(final Configuration config) {
        if (playing)
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Runs only while playing, and forwards just the new orientation value to the
                    // overlay.
                    player.onOrientationChanged(config.orientation);
                }
            });

    }


}
