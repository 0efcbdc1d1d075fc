/*
 * One camera page in the pager: it builds its own view when created and turns each camera JSON
 * object into a target PlayerState. A state machine in setState attaches one shared player module
 * to this page's layout while loading or playing, and detaches it again. The page's status
 * listener moves it from LOADING to PLAYING and triggers retries. Once a page is playing, a
 * snapshot loop refreshes the thumbnail shown under the zoom container and on any mirror page. The
 * static player, zoom math and touch handler are shared by all pages and must be set up through
 * initSharedPlayer before create.
 */
package com.elnotra.videoplayer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elnotra.cvr.ResourceLookup;
import com.elnotra.module.vpm.VideoPlayerModule;
import com.elnotra.module.vpm.utils.SnapshotConsumer;
import com.elnotra.module.vpm.utils.VideoPlayerInterfaces.ErrorListener;
import com.elnotra.module.vpm.utils.VideoPlayerInterfaces.StatusListener;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoPlayerFragment extends Fragment implements SnapshotConsumer {
  /**
   * OFFLINE and REBOOTING come only from camera data; startStream, markPlaying and stopStream
   * ignore calls made in those states.
   */
  public enum PlayerState {
    STOPPED, LOADING, PLAYING, OFFLINE, REBOOTING, FAILED
  }

  private FragmentActivity activity;
  private FrameLayout rootView;
  private ViewGroup container;
  private VideoViewPager pager;
  
  private ZoomableViewGroup zoomContainer;
  private View gradientView;
  private View rebootingOverlay;
  private ImageView thumbnailView;
  private TextView retryText;
  private TextView retryButton;
  private TextView timestampText;
  private TextView rebootingText;
  private TextView timelineButton;
  private TextView offlineText;
  private ImageView offlineImage;
  private ImageView liveOverlay;
  private LinearLayout spinner;
  private LinearLayout recordOverlay;
  private RelativeLayout infoContainer;
  /**
   * Display strings read by applyLabels. The first missing key throws a JSONException, which is
   * printed, and the texts after it are left unchanged.
   */
  public static JSONObject labels;
  
  /**
   * These statics are shared by every page. The handler carries the snapshot loop, so clearing it
   * stops snapshots for whichever page is playing.
   */
  private static Handler uiHandler;
  private static VideoPlayerModule playerModule;
  private static ZoomPanMath zoomMath;
  private static ZoomTouchHandler touchHandler;
  private Bitmap thumbnail;

  private String cameraUser;
  private String cameraPassword;
  private String streamUrl;
  private String cameraId;
  private boolean recording;
  private boolean hasThumbnail;
  private String loginUser;
  private String appKey;
  private JsEventSender analytics;
  private PlayerState currentState = PlayerState.STOPPED;
  /**
   * The state parseState derives from camera data; buildView and update apply it through setState.
   */
  private PlayerState targetState;
  private VideoPlayerFragment mirrorFragment = null;
  private int retryCount = 0;
  private final int maxRetries = 5;
  private boolean compactLayout = true;
  /**
   * Bound to the thread that creates the fragment; it carries thumbnail decoding and display and
   * delayed retries, and it is cleared in onDestroy.
   */
  private final Handler mainHandler = new Handler();

  private ErrorListener errorListener;
  private StatusListener statusListener;
  
  /**
   * The order matters: init parses the camera, loadThumbnail posts the decode, and buildView then
   * queues a display 100 ms later on the same handler, so the decoded bitmap is ready when it is
   * shown.
   */
  public static VideoPlayerFragment create(FragmentActivity activity, JSONObject camera, VideoViewPager pager, String loginUser, String appKey, JsEventSender analytics)
      throws JSONException {
    VideoPlayerFragment fragment = new VideoPlayerFragment();
    fragment.init(activity, camera, pager, loginUser, appKey, analytics);
    fragment.loadThumbnail(camera);
    fragment.buildView();
    return fragment;
  }
  
  /**
   * The zoom math is kept but reset. A new touch handler is always built, and its constructor sets
   * the max scale to 4.
   */
  public static void initSharedPlayer(FragmentActivity activity, VideoViewPager pager) {
    // A recreated activity gets its own player; the old one would keep the old activity and its fragment manager.
    if (playerModule == null || playerModule.getContext() != activity) {
      playerModule = (VideoPlayerModule) activity
          .getLayoutInflater()
          .inflate(ResourceLookup.getResourceId("layout", "video_player_module"), null);
      playerModule.setFragmentManager(activity.getSupportFragmentManager());
      // Bound to the looper of the calling thread.
      uiHandler = new Handler();
    }
    if (zoomMath == null) {
      zoomMath = new ZoomPanMath();
    } else {
      zoomMath.reset();
    }
    touchHandler = new ZoomTouchHandler(activity.getApplicationContext(), zoomMath, pager);
  }
  
  private void init(FragmentActivity activity, JSONObject camera, VideoViewPager pager, String loginUser, String appKey, final JsEventSender analytics) throws JSONException {
    this.activity = activity;
    this.pager = pager;
    this.loginUser = loginUser;
    this.appKey = appKey;
    this.analytics = analytics;
    // Each page gets its own listeners, so status and errors from the shared module reach the page
    // that started playback.
    statusListener = new PlayerStatusListener(analytics, this);
    errorListener = new PlayerErrorListener(analytics, this);
    parseState(camera);
  }

  /**
   * A rebooting camera always targets REBOOTING, and an offline one targets OFFLINE. An online
   * camera coming out of OFFLINE or REBOOTING, or out of FAILED with a non-empty URL, targets
   * STOPPED. Any other online case keeps the current state, so a PLAYING page stays PLAYING.
   */
  private void parseState(JSONObject camera) throws JSONException {
    streamUrl = camera.getString("url");
    cameraId = camera.getString("cameraID");
    recording = (camera.has("isRecording") && camera.getBoolean("isRecording"));
    // A null thumbnail reads as the text "null", as loadThumbnail expects.
    hasThumbnail = (camera.has("thumbnailImage")
                    && !camera.getString("thumbnailImage").equals("null")
                    && !camera.getString("thumbnailImage").isEmpty());
    // Reset on every parse, so "null" credentials or a decoded value without a colon leave both
    // empty.
    cameraUser = "";
    cameraPassword = "";
    
    boolean online = camera.has("cameraOnline") && camera.getBoolean("cameraOnline");
    boolean rebooting = camera.has("cameraRebooting") && camera.getBoolean("cameraRebooting");
    boolean failed = (currentState == PlayerState.FAILED);
    boolean reset = (currentState == PlayerState.OFFLINE || currentState == PlayerState.REBOOTING);
    if (rebooting) {
      targetState = PlayerState.REBOOTING;
    } else if (online) {
      if (reset) {
        targetState = PlayerState.STOPPED;
      } else if (failed && streamUrl != null && !streamUrl.isEmpty()) {
        targetState = PlayerState.STOPPED; 
      } else {
        targetState = currentState;
      }
    } else {
      targetState = PlayerState.OFFLINE;
    }

    // Credentials arrive base64-encoded as "user:password".
    String creds = camera.getString("camCredentials");
    if (!creds.equals("null")) {
      byte[] data = Base64.decode(creds, Base64.DEFAULT);
      String combined = new String(data);
      // Only the first colon separates them: a password may hold colons of its own.
      String[] pieces = combined.split(":", 2);
      if (pieces.length == 2) {
        cameraUser = pieces[0];
        cameraPassword = pieces[1];
      }
    }
  }

  /**
   * Everything up to the first comma is dropped, so a "data:image/png;base64,XXXX" value decodes
   * only XXXX. A value with no comma decodes whole. "null" keeps the previous bitmap, and
   * undecodable data leaves the thumbnail null.
   */
  private void loadThumbnail(final JSONObject camera) {
    mainHandler.post(new Runnable() {
      public void run() {
        try {
          String encoded = camera.getString("thumbnailImage");
          if (!encoded.equals("null")) {
            byte[] bytes = Base64.decode(
              encoded.substring(encoded.indexOf(",") + 1).getBytes(),
              Base64.DEFAULT
            );
            thumbnail = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    });
  }

  private void showThumbnail() {
    mainHandler.postDelayed(new Runnable() {
      public void run() {
        thumbnailView.setImageBitmap(thumbnail);
        // Zooming is only enabled while a bitmap is present.
        zoomContainer.setCanZoom(thumbnail != null);
      }
    }, 100);
  }
  
  private void buildView() {
    rootView = (FrameLayout) activity
        .getLayoutInflater()
        .inflate(ResourceLookup.getResourceId("layout", "video_fragment"), null);
    container = rootView;
    zoomContainer = (ZoomableViewGroup) rootView.findViewById(
      ResourceLookup.getResourceId("id", "thumbnailContainer")
    );
    zoomContainer.setup(pager, touchHandler, analytics);
    zoomContainer.setBackgroundColor(Color.rgb(0, 0, 0));
    thumbnailView = (ImageView) zoomContainer.findViewById(
      ResourceLookup.getResourceId("id", "thumbnail")
    );
    showThumbnail();
    gradientView = rootView.findViewById(
      ResourceLookup.getResourceId("id", "videoPlayerGradient")
    );
    rebootingOverlay = rootView.findViewById(
      ResourceLookup.getResourceId("id", "rebootingOverlay")
    );
    retryText = (TextView) rootView.findViewById(ResourceLookup.getResourceId("id", "retryText"));
    retryButton = (TextView) rootView.findViewById(ResourceLookup.getResourceId("id", "retryButton"));
    timestampText = (TextView) rootView.findViewById(ResourceLookup.getResourceId("id", "timestampText"));
    rebootingText = (TextView) rootView.findViewById(ResourceLookup.getResourceId("id", "rebootingText"));
    timelineButton = (TextView) rootView.findViewById(ResourceLookup.getResourceId("id", "timelineButton"));
    offlineText = (TextView) rootView.findViewById(ResourceLookup.getResourceId("id", "offlineText"));
    offlineImage = (ImageView) rootView.findViewById(ResourceLookup.getResourceId("id", "offlineImage"));
    liveOverlay = (ImageView) rootView.findViewById(ResourceLookup.getResourceId("id", "overlayLive"));
    spinner = (LinearLayout) rootView.findViewById(ResourceLookup.getResourceId("id", "spinner"));
    recordOverlay = (LinearLayout) rootView.findViewById(
      ResourceLookup.getResourceId("id", "overlayRecord")
    );
    infoContainer = (RelativeLayout) rootView.findViewById(
      ResourceLookup.getResourceId("id", "VPPInfoContainer")
    );
    
    // A manual retry clears the retry count, stops the stream, and restarts it one second later.
    retryButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        retryCount = 0;
        stopStream();
        retryDelayed(1000);
      }
    });
    
    timelineButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        analytics.sendTimelineNavigation();
      }
    });
    
    applyLabels();
    // A new page starts in STOPPED, so this applies STOPPED, OFFLINE or REBOOTING and sets up
    // visibility.
    setState(targetState);
  }

  /**
   * Side effects depend on the old currentState; only after them does the new state become current
   * and the views refresh.
   */
  private void setState(PlayerState state) {
    switch (state) {
    case STOPPED:
      if (currentState == PlayerState.LOADING || currentState == PlayerState.PLAYING) {
        if (currentState == PlayerState.PLAYING) {
          // Clearing the shared handler ends the snapshot loop started when playback began.
          uiHandler.removeCallbacksAndMessages(null);
          playerModule.setVisibility(View.INVISIBLE);
        }
        // The zoom is saved before the player is removed, so PLAYING can restore it through
        // restoreZoomState.
        zoomContainer.applyZoomInfo(touchHandler.captureZoomState());
        container.removeView(playerModule);
        playerModule.stopLiveVideo();
      }
      break;
    case LOADING:
      if (streamUrl == null || streamUrl.isEmpty()) {
        // The recursive call already set FAILED and refreshed the views, so returning skips
        // overwriting it with LOADING.
        setState(PlayerState.FAILED);
        return;
      }
      // Only a move from STOPPED attaches and starts the player. It stays invisible until PLAYING
      // so the thumbnail covers the start of the stream.
      if (currentState == PlayerState.STOPPED) {
        container.addView(playerModule);
        playerModule.playLiveVideo(
          appKey,
          streamUrl,
          loginUser,
          cameraUser,
          cameraPassword,
          errorListener,
          statusListener
        );
        playerModule.setVisibility(View.INVISIBLE);
      }
      break;
    case PLAYING:
      if (currentState == PlayerState.LOADING) {
        playerModule.setVisibility(View.VISIBLE);
        retryCount = 0;
        analytics.sendCustomEvent("vpStreamPlaying", cameraId);
        touchHandler.restoreZoomState(zoomContainer.getZoomInfo());
        // Snapshots begin one second after playback starts and then repeat every 10 seconds.
        uiHandler.postDelayed(new Runnable() {
          public void run() {
            scheduleSnapshot();
          }
        }, 1000);
      }
      break;
    case FAILED:
      if (currentState == PlayerState.LOADING || currentState == PlayerState.PLAYING) {
        // stopStream passes through STOPPED, which detaches the player, before this state becomes
        // FAILED.
        stopStream();
      }
      analytics.sendCustomEvent("vpStreamFailed", cameraId);
      break;
    // OFFLINE and REBOOTING stop any running stream first; the old state still passes stopStream's
    // check at that point.
    default:
      if (currentState == PlayerState.LOADING || currentState == PlayerState.PLAYING) {
        stopStream();
      }
      break;
    }
    
    currentState = state;
    updateVisibility();
  }

  /**
   * The timestamp and live badge show only while PLAYING, and the thumbnail container hides only
   * then so the video shows. The offline views show only for OFFLINE, the reboot views only for
   * REBOOTING, and retry only for FAILED. The spinner shows in STOPPED, LOADING and REBOOTING.
   */
  private void updateVisibility() {
    int visibility;
    switch (currentState) {
    case PLAYING:
      visibility = View.VISIBLE;
      break;
    default:
      visibility = View.INVISIBLE;
      break;
    }
    timestampText.setVisibility(visibility);
    liveOverlay.setVisibility(visibility);
    
    visibility = View.VISIBLE;
    switch (currentState) {
    case PLAYING:
      visibility = View.INVISIBLE;
      break;
    }
    zoomContainer.setVisibility(visibility);
    
    visibility = View.INVISIBLE;
    switch (currentState) {
    case OFFLINE:
      visibility = View.VISIBLE;
      break;
    }
    offlineText.setVisibility(visibility);
    offlineImage.setVisibility(visibility);
    
    // While playing, the record overlay only needs recording; otherwise a thumbnail too.
    visibility = View.INVISIBLE;
    switch (currentState) {
    case OFFLINE:
    case REBOOTING:
      break;
    case PLAYING:
      if (recording) {
        visibility = View.VISIBLE;
      }
    default:
      if (recording && hasThumbnail) {
        visibility = View.VISIBLE;
      }
    }
    recordOverlay.setVisibility(visibility);
    
    timelineButton.setVisibility(recording ? View.VISIBLE : View.INVISIBLE);
    
    visibility = View.INVISIBLE;
    switch (currentState) {
    case REBOOTING:
      visibility = View.VISIBLE;
      break;
    }
    rebootingOverlay.setVisibility(visibility);
    rebootingText.setVisibility(visibility);
    
    visibility = View.INVISIBLE;
    switch (currentState) {
    case FAILED:
      visibility = View.VISIBLE;
    default:
      break;
    }
    retryText.setVisibility(visibility);
    retryButton.setVisibility(visibility);
    
    visibility = View.VISIBLE;
    switch (currentState) {
    case PLAYING:
    case OFFLINE:
    case FAILED:
      visibility = View.GONE;
    default:
      break;
    }
    spinner.setVisibility(visibility);
    
    // The overlay, text and spinner are raised in that order, so the spinner ends up on top.
    if (currentState == PlayerState.REBOOTING) {
      rebootingOverlay.bringToFront();
      rebootingText.bringToFront();
      spinner.bringToFront();
    }

    // The gradient backs the info area whenever the live badge or the record overlay is shown.
    if (liveOverlay.getVisibility() == View.VISIBLE
        || recordOverlay.getVisibility() == View.VISIBLE) {
      gradientView.setVisibility(View.VISIBLE);
      gradientView.bringToFront();
      infoContainer.bringToFront();
      timelineButton.bringToFront();
    } else {
      gradientView.setVisibility(View.INVISIBLE);
    }
    
    FrameLayout.LayoutParams infoParams = (FrameLayout.LayoutParams) infoContainer.getLayoutParams();
    FrameLayout.LayoutParams gradientParams = (FrameLayout.LayoutParams) gradientView.getLayoutParams();
    float pixelDensity = activity.getResources().getDisplayMetrics().density;
    // Compact places the info at the bottom at full width (-1) with the gradient flipped, and
    // hides the timeline and timestamp whatever was set above. The full layout uses the top with a
    // 175 dp width: 350 px at density 2.0.
    if (compactLayout) {
      infoParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
      infoParams.width = -1;
      gradientParams.gravity = Gravity.BOTTOM;
      gradientView.setRotation(180);
      timelineButton.setVisibility(View.INVISIBLE);
      timestampText.setVisibility(View.INVISIBLE);
    } else {
      infoParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
      infoParams.width = (int) (175 * pixelDensity);
      gradientParams.gravity = Gravity.TOP;
      gradientView.setRotation(0);
    }
    infoContainer.setLayoutParams(infoParams);
    gradientView.setLayoutParams(gradientParams);
    
    applyLabels();
  }

  private void applyLabels() {
    try {
      timelineButton.setText(labels.getString("timelineButton"));
      offlineText.setText(labels.getString("offline"));
      retryButton.setText(labels.getString("retryButton"));
      retryText.setText(labels.getString("retryLabel"));
      rebootingText.setText(recording
          ? labels.getString("rebootingEnabled")
          : labels.getString("rebootingDisabled")
      );
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }
  
  /**
   * Reposts itself every 10 seconds on the shared handler. The loop ends only when that handler is
   * cleared, either by leaving PLAYING for STOPPED or in onDestroy while playing.
   */
  private void scheduleSnapshot() {
    playerModule.requestSnapshot();
    uiHandler.postDelayed(new Runnable() {
      public void run() {
        scheduleSnapshot();
      }
    }, 10000);
  }
  
  /**
   * When the current page recovers from OFFLINE, REBOOTING or FAILED to STOPPED, it applies
   * STOPPED and then LOADING so streaming restarts. Other pages just take the target state. A
   * PLAYING target applied to a playing page only refreshes the views.
   */
  public void update(JSONObject camera, boolean isCurrent) throws JSONException {
    loadThumbnail(camera);
    showThumbnail();
    parseState(camera);
    if (isCurrent) {
      if ((currentState == PlayerState.OFFLINE
          || currentState == PlayerState.REBOOTING
          || currentState == PlayerState.FAILED)
          && targetState == PlayerState.STOPPED) {
        setState(targetState);
        targetState = PlayerState.LOADING;
      }
    }
    setState(targetState);
  }

  /**
   * Runs on the page handler, so onDestroy cancels retries that have not started yet.
   */
  public void retryDelayed(long ms) {
    Runnable action = new Runnable() {
      public void run() {
        startStream();
      }
    };
    mainHandler.postDelayed(action, ms);
  }

  /**
   * Zoom is reset and the shared touch handler is pointed at this page's container before loading
   * starts.
   */
  public void startStream() {
    if (currentState != PlayerState.OFFLINE && currentState != PlayerState.REBOOTING) {
      zoomContainer.resetZoom();
      touchHandler.setListeners(zoomContainer, analytics);
      setState(PlayerState.LOADING);
      zoomMath.reset();
    }
  }
  
  public void markPlaying() {
    if (currentState != PlayerState.OFFLINE && currentState != PlayerState.REBOOTING) {
      setState(PlayerState.PLAYING);
    }
  }

  public void stopStream() {
    if (currentState != PlayerState.OFFLINE && currentState != PlayerState.REBOOTING) {
      setState(PlayerState.STOPPED);
    }
  }

  /**
   * The count is cleared on reaching PLAYING and by the retry button. With maxRetries at 5, the
   * sixth consecutive retry fails the page.
   */
  public void onRetry() {
    if (++retryCount > maxRetries) {
      setState(PlayerState.FAILED);
    } else {
      stopStream();
      startStream();
    }
  }
  
  public void failNow() {
    // The increment in onRetry then makes 6, which is greater than 5, so the page goes straight to
    // FAILED.
    retryCount = maxRetries;
    onRetry();
  }
  
  /**
   * Called when the player reports PREPARED; it hands the module the shared zoom math, the touch
   * handler and this page as snapshot consumer.
   */
  public void configurePlayer() {
    playerModule.setZoomMath(zoomMath);
    playerModule.setSurfaceTouchListener(touchHandler);
    playerModule.setSnapshotConsumer(this);
  }
  
  public void setMirror(VideoPlayerFragment fragment) {
    mirrorFragment = fragment;
  }
  
  public String getCameraId() {
    return cameraId;
  }

  public void setTimestamp(String timestamp) {
    timestampText.setText(timestamp);
  }
  
  public void enableCompact() {
    compactLayout = true;
    updateVisibility();
  }
  
  public void disableCompact() {
    compactLayout = false;
    updateVisibility();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // The view is built in create, so the inflater and container passed here go unused.
    return rootView;
  }

  @Override
  public View getView() {
    return rootView;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    mainHandler.removeCallbacksAndMessages(null);
    // Only the playing page has snapshots scheduled on the shared handler.
    if (currentState == PlayerState.PLAYING) {
      uiHandler.removeCallbacksAndMessages(null);
    }
  }
  
  @Override
  public void updateSnapshot(Bitmap bitmap) {
    // The bitmap is copied on the calling thread, and that copy is drawn on the UI thread on this
    // page and on its mirror.
    final Bitmap copy = bitmap.copy(bitmap.getConfig(), bitmap.isMutable());
    activity.runOnUiThread(new Runnable() {
      public void run() {
        VideoPlayerFragment.this.showSnapshot(copy);
        if (mirrorFragment != null) {
          mirrorFragment.showSnapshot(copy);
        }
      }
    });
  }
  
  public void showSnapshot(Bitmap bitmap) {
    thumbnailView.setImageBitmap(bitmap);
  }
  
}
