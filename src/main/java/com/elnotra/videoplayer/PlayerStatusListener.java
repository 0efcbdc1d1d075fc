/*
 * Receives status codes from the video player and forwards three of them to the page it belongs
 * to. PREPARED configures the player, PLAYING marks the page as playing and RECONNECTING triggers
 * a retry. Those page changes always run on the main looper, either at once or through a handler
 * post. Every code, acted on or not, is then reported to analytics as a text label.
 */
package com.elnotra.videoplayer;

import android.os.Handler;
import android.os.Looper;

import com.elnotra.module.vpm.utils.VideoPlayerInterfaces.StatusCode;
import com.elnotra.module.vpm.utils.VideoPlayerInterfaces.StatusListener;

import java.util.EnumMap;

public class PlayerStatusListener implements StatusListener {
  private JsEventSender analytics;
  private VideoPlayerFragment fragment;
  private final Handler uiHandler = new Handler(Looper.getMainLooper());
  /**
   * Codes missing from this map are reported as "unknown". CONNECTING, CONNECTED and BUFFERING
   * have labels here but cause no page change.
   */
  private EnumMap<StatusCode, String> statusLabels = new EnumMap<StatusCode, String>(StatusCode.class);
  
  PlayerStatusListener(JsEventSender analytics, VideoPlayerFragment fragment) {
    this.analytics = analytics;
    this.fragment = fragment;
    statusLabels.put(StatusCode.PREPARED, "prepared");
    statusLabels.put(StatusCode.CONNECTING, "connecting");
    statusLabels.put(StatusCode.CONNECTED, "connected");
    statusLabels.put(StatusCode.BUFFERING, "buffering");
    statusLabels.put(StatusCode.PLAYING, "playing");
    statusLabels.put(StatusCode.RECONNECTING, "reconnecting");
  }
  
  @Override
  public void onStatusChange(final StatusCode statusCode) {
    Runnable pageChange = new Runnable() {
      public void run() {
        switch (statusCode) {
        case PREPARED:
          fragment.configurePlayer();
          break;
        case PLAYING:
          fragment.markPlaying();
          break;
        case RECONNECTING:
          fragment.onRetry();
          break;
        }
      }
    };
    // The players also report from their stream threads; the page changes its views on the UI thread.
    if (Looper.myLooper() == Looper.getMainLooper()) {
      pageChange.run();
    } else {
      uiHandler.post(pageChange);
    }
    // The report is sent on the calling thread straight away, so when the page change was posted,
    // analytics can receive the status before the page reacts to it.
    String statusLabel = statusLabels.containsKey(statusCode)
        ? statusLabels.get(statusCode) : "unknown";
    analytics.sendAnalytics("status", statusLabel);
  }

}
