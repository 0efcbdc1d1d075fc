package com.elnotra.videoplayer;

import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the player's events to the page: each one an OK result with keep-callback on the callback
 * of the latest playLiveVideo call, as a JSON object {function, ...} like the CVR plugin's replies.
 * May be called from any thread.
 */
public class JsEventSender {
    private static final String TAG = "JsEventSender";

    private volatile CallbackContext callbackContext;

    /** The callback that receives the events from now on. */
    public void setCallbackContext(CallbackContext callbackContext) {
        this.callbackContext = callbackContext;
    }

    /** {"function":"Analytics","name":name,"arg1":arg1} */
    public void sendAnalytics(String name, String arg1) {
        send("Analytics", "name", name, "arg1", arg1);
    }

    /** {"function":name,"cameraId":cameraId}, e.g. vpStreamChanged. */
    public void sendCustomEvent(String name, String cameraId) {
        send(name, "cameraId", cameraId, null, null);
    }

    /** {"function":"TimelineNavigation"}: the page's timeline button was tapped. */
    public void sendTimelineNavigation() {
        send("TimelineNavigation", null, null, null, null);
    }

    private void send(String function, String key1, String value1, String key2, String value2) {
        CallbackContext callback = callbackContext;
        if (callback == null) {
            Log.w(TAG, "No player callback for " + function);
            return;
        }
        JSONObject event = new JSONObject();
        try {
            event.put("function", function);
            if (key1 != null)
                event.put(key1, value1);
            if (key2 != null)
                event.put(key2, value2);
        } catch (JSONException e) { }
        PluginResult result = new PluginResult(PluginResult.Status.OK, event);
        result.setKeepCallback(true);
        callback.sendPluginResult(result);
    }
}
