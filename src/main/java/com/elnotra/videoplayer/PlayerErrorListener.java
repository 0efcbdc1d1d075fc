package com.elnotra.videoplayer;

import android.os.Handler;
import android.os.Looper;

import com.elnotra.module.vpm.utils.VideoPlayerInterfaces.ErrorCode;
import com.elnotra.module.vpm.utils.VideoPlayerInterfaces.ErrorListener;

/**
 * The error half of PlayerStatusListener: reports each player error to the page and, on the UI
 * thread, retries the page's stream, or fails it at once when a retry cannot help.
 */
public class PlayerErrorListener implements ErrorListener {
  private JsEventSender analytics;
  private VideoPlayerFragment fragment;
  private final Handler uiHandler = new Handler(Looper.getMainLooper());

  PlayerErrorListener(JsEventSender analytics, VideoPlayerFragment fragment) {
    this.analytics = analytics;
    this.fragment = fragment;
  }

  @Override
  public void onError(final ErrorCode errorCode) {
    analytics.sendAnalytics("error", errorCode.name().toLowerCase());
    // Posted, so an error reported inside playLiveVideo acts after the page has become LOADING.
    uiHandler.post(new Runnable() {
      public void run() {
        switch (errorCode) {
        case INVALID_URL:
        case UNAUTHORIZED:
        case UNSUPPORTED_FORMAT:
          fragment.failNow();
          break;
        default:
          fragment.onRetry();
          break;
        }
      }
    });
  }
}
