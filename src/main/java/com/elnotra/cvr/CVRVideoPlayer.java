/*
 * Builds a video player overlay on top of a Cordova host activity and drives its HLS playback,
 * timeline, motion-event carousel, header controls and filter menu. show inflates the layout,
 * creates the ExoPlayer, adds the timeline fragment, wires every listener, places the container at
 * the caller's dp rectangle and applies the layout for the current orientation. State from the
 * JavaScript side comes in through applyState, and user actions and time updates go back as JSON
 * messages through the static sendPluginResult. A one-second PlaybackTicker counts down hide
 * timers that user actions reset and hides the controls through setControlsVisible. Orientation
 * changes switch between the inline portrait layout and the full-screen landscape layout.
 */
package com.elnotra.cvr;

import android.content.res.Configuration;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.hls.DefaultHlsDataSourceFactory;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultLoadErrorHandlingPolicy;

import com.elnotra.datepicker.DatePickerFragment;

import java.util.ArrayList;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CVRVideoPlayer {
    public enum ViewMode{TIMELINE, CLIPVIEW}
    /**
     * Static, so the static trackEvent and sendPluginResult can reach it from any instance. It
     * must be set through show or setCallbackContext before any message is sent.
     */
    private static CallbackContext callbackContext;
    private FragmentActivity activity;
    /**
     * Read in show for the "headerText" colour, so setHeaderColors must be called before show and
     * the map must contain that key.
     */
    private Map<String, Integer> headerColors;

    private DatePickerFragment datePickerController;

    private CVRPlugin plugin;

    private boolean destroyed = false;

    /**
     * Caller's inline window in dp, kept so switchToPortrait can restore it and the tap hit tests
     * can use the width.
     */
    private int windowTop, windowLeft, windowWidth, windowHeight;
    private FrameLayout playerContainer;
    private FrameLayout videoContainer;
    private SimpleExoPlayerView playerView;
    private TextureView videoTextureView;

    private ZoomTouchListener touchListener;

    private SimpleExoPlayer player;

    private Handler handler;
    private CvrTimelineFragment timelineFragment;

    private ViewMode viewMode;

    private View gradientTop;
    private View gradientBottomTimeline;
    private View gradientBottomClipView;

    private FrameLayout topOverlaysContainer;

    private CVRInfoView infoView;
    private TextView goLiveButton;
    private ImageView downloadButton;
    private CVROverlayControlsView overlayControls;

    private RelativeLayout rangeSpinnerContainer;
    private Spinner rangeSpinner;
    private DatePickerButton datePickerButton;
    private FilterMenuButton filterButton;
    private FilterMenuView overlayView;

    private final int hideDelaySeconds = 5;
    /**
     * Seconds left before the controls hide. Both are refilled to hideDelaySeconds by
     * resetHideTimers and decremented by PlaybackTicker once per second.
     */
    private int controlsHideCountdown, clipHideCountdown;

    private final int animationDurationMs = 500;
    private boolean controlsVisible = true;
    /**
     * Set while setControlsVisible has fades in flight. Any fadeView end action clears it, so it
     * drops as soon as the first fade finishes.
     */
    private boolean animating = false;

    private long currentTimeMillis;

    private MotionEventCarouselView carouselView;
    private UpDownButtonView upDownButton;
    /**
     * Pixel height of the bottom control strip (52dp portrait, 90dp landscape). onSingleTap uses
     * it to ignore taps on the strip.
     */
    private int controlsHeight;

    private MotionEventTimeline motionEvents;

    /**
     * Side margins that centre a 16:9 area in landscape. They are 0 in portrait, and
     * layoutForOrientation applies them to the header, go-live and date-picker views.
     */
    private int landscapeLeftMargin = 0, landscapeRightMargin = 0;
    private boolean portrait = true;
    /**
     * Set when playback ends, so the next play press first re-centres the timeline through
     * pauseAtCentre.
     */
    private boolean reachedEnd = false;
    /**
     * Set by goLive and cleared on every show. It is public so other code can tell a go-live
     * request has been made.
     */
    public boolean goLiveRequested = false;

    /**
     * top, left, width and height are in dp and are multiplied by display density below. The views
     * are looked up by resource name through ResourceLookup, so the layout must define every id
     * used here.
     */
    public void show(FragmentActivity hostActivity, int top, int left, int width, int height, boolean animateIn, DatePickerFragment datePickerFragment, CVRPlugin plugin, CallbackContext callbackContext) {
        this.activity = hostActivity;
        this.datePickerController = datePickerFragment;
        this.plugin = plugin;
        CVRVideoPlayer.callbackContext = callbackContext;
        windowTop = top;
        windowLeft = left;
        windowWidth = width;
        windowHeight = height;
        goLiveRequested = false;
        viewMode = ViewMode.TIMELINE;
        currentTimeMillis = System.currentTimeMillis();
        // A single MotionEventTimeline is shared by the timeline fragment, the carousel and
        // downloadMotionEvent, so loading events into it updates all three.
        motionEvents = new MotionEventTimeline();

        destroyed = false;

        playerContainer = (FrameLayout) hostActivity.getLayoutInflater().inflate(ResourceLookup.getResourceId("layout", "cvr_video_player"), null);
        videoContainer = (FrameLayout) playerContainer.findViewById(ResourceLookup.getResourceId("id", "videoTextureViewContainer"));
        playerView = (SimpleExoPlayerView) playerContainer.findViewById(ResourceLookup.getResourceId("id", "simpleExoPlayerView"));
        playerView.setUseController(false);

        // The zoom touch listener needs the texture view itself, so the player view's surface is
        // expected to be a TextureView. A SurfaceView would fail this cast.
        videoTextureView = (TextureView) playerView.getVideoSurfaceView();

        player = ExoPlayerFactory.newSimpleInstance(hostActivity);
        playerView.setPlayer(player);
        setupTouchListener();

        // the timeline fragment controls the video playback, tracks timestamps
        FragmentTransaction transaction = hostActivity.getSupportFragmentManager().beginTransaction();
        timelineFragment = CvrTimelineFragment.create(hostActivity, this, player, motionEvents);
        transaction.add(playerContainer.getId(), timelineFragment);
        transaction.commit();

        // positioned at the bottom, has the upDownButton and the motion event carousel, it can be hidden.
        carouselView = (MotionEventCarouselView) playerContainer.findViewById(ResourceLookup.getResourceId("id", "CVRMotionEventCarouselView"));
        carouselView.setElevation(20);
        upDownButton = (UpDownButtonView) playerContainer.findViewById(ResourceLookup.getResourceId("id", "CVRUpDownButtonView"));
        upDownButton.bind(carouselView, this);

        // positioned at the top. Contains the current time etc.
        topOverlaysContainer = (FrameLayout) playerContainer.findViewById(ResourceLookup.getResourceId("id", "CVRTopOverlaysContainer"));
        infoView = (CVRInfoView) playerContainer.findViewById(ResourceLookup.getResourceId("id", "CVRInfoView"));
        // Unboxes the Integer, so a missing "headerText" entry throws here.
        infoView.setTextColor(headerColors.get("headerText"));
        goLiveButton = (TextView) playerContainer.findViewById(ResourceLookup.getResourceId("id", "CVRGoLiveButton"));
        goLiveButton.setText(TimeFormatter.translate("goLive"));
        goLiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goLive();
            }
        });

        downloadButton = (ImageView)playerContainer.findViewById(ResourceLookup.getResourceId("id", "CVRDownloadButton"));
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                downloadMotionEvent();
            }
        });

        overlayControls = (CVROverlayControlsView) playerContainer.findViewById(ResourceLookup.getResourceId("id", "CVROverlayControlsView"));
        overlayControls.setParameters(this);

        DisplayMetrics metrics = getDisplayMetrics();
        // Initial portrait strip height. For example, a density of 2.75 gives (int)(52 × 2.75) =
        // 143 px. layoutForOrientation later recomputes it for the actual orientation.
        controlsHeight = (int)(52 * metrics.density);
        FrameLayout.LayoutParams timelineParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, controlsHeight);
        timelineParams.gravity = Gravity.BOTTOM;
        timelineFragment.getView().setLayoutParams(timelineParams);
        timelineFragment.getView().setElevation(10);

        handler = new Handler();
        // Starts the hide-timer chain. Each PlaybackTicker reposts a new one a second later while
        // it keeps running.
        handler.postDelayed(new PlaybackTicker(), 1000);

        player.addListener(new Player.EventListener() {
            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                // Buffering shows the loading indicator and ready shows the normal controls. On
                // end the player is paused, the play button shows "play", and the controls come
                // back so the user can continue.
                switch (playbackState) {
                    case Player.STATE_BUFFERING:
                        overlayControls.showLoading();
                        trackEvent("stream-requested");
                        break;
                    case Player.STATE_READY:
                        overlayControls.showControls();
                        trackEvent("stream-started-playing");
                        break;
                    case Player.STATE_ENDED:
                        reachedEnd = true;
                        overlayControls.setPlayPause(true);
                        player.setPlayWhenReady(false);
                        if(!controlsVisible) {
                            setControlsVisible(true);
                        }
                        trackEvent("stream-reached-end");
                        break;
                }
            }

            @Override
            public void onPlayerError(ExoPlaybackException error) {
                trackEvent("stream-error");
            }
        });

        final int[] presets = TimeFormatter.presetHours;
        ArrayList<String> presetDescriptions = new ArrayList<>();
        for(int i=0; i< TimeFormatter.presetHours.length; i++) {
            // Chooses the singular text only for exactly 1 hour and substitutes the count for
            // "%i". A preset of 6 uses the plural string with "%i" replaced by "6".
            String desc = TimeFormatter.translate(presets[i] == 1 ? "rangeSingular" : "rangePlural");
            desc = desc.replace("%i", "" + presets[i]);
            presetDescriptions.add(desc);
        }

        ArrayAdapter adapter = new ArrayAdapter(hostActivity, android.R.layout.simple_list_item_1, presetDescriptions);
        rangeSpinnerContainer = (RelativeLayout) playerContainer.findViewById(ResourceLookup.getResourceId("id", "CVRRangeSpinnerContainer"));
        rangeSpinner = (Spinner) playerContainer.findViewById(ResourceLookup.getResourceId("id", "CVRTimelineRangeSpinner"));
        rangeSpinner.setAdapter(adapter);
        rangeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Converts the chosen preset from hours to milliseconds. For example, 6 × 60 × 60
                // × 1000 = 21,600,000.
                timelineFragment.setRange(presets[i] * 60 * 60 * 1000);
                resetHideTimers();
                trackEvent("range-set");
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        rangeSpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                resetHideTimers();
                // Returns false so the spinner still handles the touch and opens. This listener
                // only postpones hiding.
                return false;
            }
        });

        datePickerButton = (DatePickerButton) playerContainer.findViewById(ResourceLookup.getResourceId("id", "CVRDatePickerButton"));
        datePickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetHideTimers();
                plugin.openDatePicker(true);
            }
        });

        carouselView.attach(this, motionEvents, upDownButton, datePickerButton);

        gradientTop = playerContainer.findViewById(ResourceLookup.getResourceId("id", "CVRGradientTop"));
        gradientBottomTimeline = playerContainer.findViewById(ResourceLookup.getResourceId("id", "CVRGradientBottomTimeline"));
        gradientBottomClipView = playerContainer.findViewById(ResourceLookup.getResourceId("id", "CVRGradientBottomClipView"));
        filterButton = (FilterMenuButton)playerContainer.findViewById(ResourceLookup.getResourceId("id", "CVRFilterMenuButton"));

        // The same FilterMenuView is registered with the plugin and bound to the filter button.
        // PlaybackTicker also checks it, and destroy unregisters it.
        overlayView = new FilterMenuView(plugin, hostActivity, plugin.getFilterList(), true);
        overlayView.setElevation(50);
        plugin.setOverlayView(overlayView);
        filterButton.bind(this, overlayView);
        FrameLayout.LayoutParams overlayParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        playerContainer.addView(overlayView, overlayParams);

        FrameLayout.LayoutParams layoutParams =
                new FrameLayout.LayoutParams((int)(metrics.density * width), (int)(metrics.density * height));
        layoutParams.leftMargin = (int)(metrics.density * left);
        layoutParams.topMargin = (int)(metrics.density * top);
        ((ViewGroup) hostActivity.findViewById(android.R.id.content)).addView(playerContainer, layoutParams);

        // Runs after every view is looked up, because the orientation switches reposition and show
        // or hide nearly all of them.
        onOrientationChanged(activity.getResources().getConfiguration().orientation);

        if(animateIn) fadeIn();

        trackEvent("launched");
    }

    private void fadeIn() {
        // Starts fully transparent and animates to opaque over animationDurationMs. Passing a null
        // listener drops any listener left on the animator.
        playerContainer.setAlpha(0);
        playerContainer.animate().alpha(1f).setDuration(animationDurationMs).setListener(null);
    }

    private void setupTouchListener() {

        touchListener = new ZoomTouchListener(activity, this, videoTextureView) {

            @Override
            public boolean onSingleTap(MotionEvent e) {
                // In portrait the top 60dp band holds the back and camera buttons. With
                // windowWidth 360 and density 2, a tap at y ≤ 120 and x ≤ 120 goes back, and one
                // at x ≥ 640 switches camera.
                float x = e.getX(), y = e.getY();
                float density = getDisplayMetrics().density;

                if (portrait) {

                    // top buttons - back and camera switch
                    if (y <= 60 * density) {
                        if (x <= 60 * density) {
                            goBack();
                            return false;
                        }
                        else if(x >= (windowWidth - 40) * density) {
                            updateCamera();
                            return false;
                        }
                    }
                }

                // Reads as (portrait and below the header band) or landscape. A portrait tap in
                // the band that misses both buttons falls through and returns false.
                if(portrait && y > 60 * density || !portrait) {
                    resetHideTimers();
                    // A tap on the bottom control strip while the controls are visible is not
                    // consumed, so the strip keeps handling it. Elsewhere a tap toggles the
                    // controls.
                    if (controlsVisible && y < playerContainer.getHeight() - controlsHeight) {
                        setControlsVisible(false);
                        return true;
                    } else if (!controlsVisible) {
                        setControlsVisible(true);
                        return true;
                    }
                }

                return false;
            }

            public void onSwipeUp(float y) {
                CVRVideoPlayer.this.onSwipeUp();
            }

            public void onSwipeDown(float y) {
                CVRVideoPlayer.this.onSwipeDown();
            }
        };
        DisplayMetrics metrics = getDisplayMetrics();
        int width = (int) (metrics.density * windowWidth);
        // The inline size is the window width in pixels at 16:9. For example, 360dp at density 2
        // gives 720 × 405.
        int height = (int) ((double)width * 9.0 / 16.0);
        int screenWidth, screenHeight;
        if (metrics.widthPixels > metrics.heightPixels) {
            screenWidth = metrics.widthPixels;
            screenHeight = metrics.heightPixels;
        } else {
            // When the display is currently portrait, the landscape size is derived by swapping
            // axes. For example, 1080 × 1920 with a 48 px status bar gives 1872 wide and
            // (int)(1872 × 9 / 16) = 1053 high.
            screenWidth = metrics.heightPixels - getStatusBarHeight();
            screenHeight = (int) ((double) screenWidth * 9.0 / 16.0);
        }
        // The full-screen size is the landscape one, the inline size the portrait one.
        touchListener.setBounds(screenWidth, screenHeight, width, height);
        playerContainer.setOnTouchListener(touchListener);
    }

    public void onSwipeUp() {
        resetHideTimers();

        // Swipes only act in landscape. The first swipe up opens the clip view, and later ones
        // bring back hidden controls.
        if(!portrait) {
            if (!carouselView.isClipShown()) {
                carouselView.showClipView(true);
                trackEvent("swiped-to-clipview");
            } else if (!controlsVisible) {
                setControlsVisible(true);
            }
        }
    }

    public void onSwipeDown() {
        resetHideTimers();

        // Closes the clip view only when the carousel is fully opaque, so a swipe during a fade or
        // while it is hidden does nothing.
        if(!portrait && carouselView.isClipShown() && carouselView.getAlpha() == 1) {
            carouselView.hideClipView(true);
            trackEvent("swiped-to-timeline");
        }
    }



    public void destroy() {
        // Set first so a PlaybackTicker already queued returns without touching released objects.
        destroyed = true;
        player.release();
        handler.removeCallbacksAndMessages(null);
        plugin.setOverlayView(null);
        if(timelineFragment != null) {
            timelineFragment.shutdown();
            // commitAllowingStateLoss lets the removal go through even after the activity has
            // saved its state, where a plain commit would throw.
            activity.getSupportFragmentManager().beginTransaction().remove(timelineFragment).commitAllowingStateLoss();
        }
        // Removes the container only if it is still attached, so a second destroy does not fail on
        // this step.
        if(playerContainer.getParent() != null)
            ((ViewGroup)playerContainer.getParent()).removeView(playerContainer);
    }

    public void goBack() {
        // JSONObject.put only throws for a null key or a non-finite number, so these string puts
        // never reach the empty catch.
        JSONObject reply = new JSONObject();
        try {
            reply.put("function", "GoBack");
        } catch (JSONException e) { }
        sendPluginResult(reply);
    }

    public void updateCamera() {
        JSONObject reply = new JSONObject();
        try {
            reply.put("function", "UpdateCamera");
        } catch (JSONException e) { }
        sendPluginResult(reply);
    }

    public void goLive() {
        goLiveRequested = true;
        JSONObject reply = new JSONObject();
        try {
            reply.put("function", "GoLive");
        } catch (JSONException e) { }
        sendPluginResult(reply);
    }

    private void downloadMotionEvent() {
        long millis = timelineFragment.getPlaybackTime();
        // eventIdAtTime returns -1 when no motion event covers the current playback time. In that
        // case nothing is sent.
        int eventId = motionEvents.eventIdAtTime(millis);
        if(eventId != -1) {
            JSONObject reply = new JSONObject();
            try {
                reply.put("function", "DownloadMotionEvent");
                // The value sent under "id" is the id returned by eventIdAtTime.
                reply.put("id", eventId);
            } catch (JSONException e) { }
            sendPluginResult(reply);
        }
    }

    public void seekCarouselTo(long millis) {
        carouselView.scrollToEvent(millis);
    }

    public void scheduleHideCheck() {
        // Posts an additional ticker. This restarts the chain after PlaybackTicker has returned
        // early without reposting itself.
        handler.postDelayed(new PlaybackTicker(), 1000);
    }

    public long getTimeMillis(boolean fromCurrentEvent) {
        // true returns the date picker's last update, or wall-clock time if show has not created
        // the button. false returns the last time given to setTime or applyState.
        if(fromCurrentEvent) {
            if(datePickerButton != null)
                return datePickerButton.getLastUpdateMillis();
            return System.currentTimeMillis();
        } else {
            return currentTimeMillis;
        }
    }

    public void loadStream(String url) {
        DefaultDataSourceFactory dataSourceFactory =
                new DefaultDataSourceFactory(this.activity, "UserAgent");

        DefaultHlsDataSourceFactory defaultHlsDataSourceFactory = new DefaultHlsDataSourceFactory(dataSourceFactory);
        // A retry count of 0 tells ExoPlayer's default policy not to retry failed HLS loads.
        HlsMediaSource.Factory hlsMediaSourceFactory =
                new HlsMediaSource.Factory(defaultHlsDataSourceFactory)
                        .setLoadErrorHandlingPolicy(new DefaultLoadErrorHandlingPolicy(0));

        HlsMediaSource hlsMediaSource = hlsMediaSourceFactory.createMediaSource(Uri.parse(url));

        // Each call replaces the current source, starts at its first position and plays as soon as
        // it is ready.
        this.player.prepare(hlsMediaSource);
        this.player.seekTo(0);
        this.player.setPlayWhenReady(true);
    }

    public void togglePlayPause() {
        resetHideTimers();
        if(player.getPlayWhenReady()) {
            player.setPlayWhenReady(false);
            overlayControls.setPlayPause(true);
            trackEvent("pause-pressed");
        } else {
            // After the stream ended, play first re-centres the timeline and clears the end flag
            // before resuming.
            if(reachedEnd) {
                timelineFragment.pauseAtCentre();
                reachedEnd = false;
                trackEvent("keep-playing-pressed");
            } else {
                trackEvent("play-pressed");
            }
            player.setPlayWhenReady(true);
            overlayControls.setPlayPause(false);
        }
    }

    public void applyFilter(Filter filter) {
        resetHideTimers();
        filterButton.setFiltered(filter);

        String filterName = filter.getName();
        // The filter name is mapped to a motion type that both the timeline and the carousel
        // filter on. notifyListeners then makes the shared event list's listeners refresh.
        MotionEventItem.MotionType motionType = MotionEventItem.typeFromName(filterName);
        timelineFragment.setFilter(motionType);
        carouselView.setFilter(motionType);
        motionEvents.notifyListeners();
    }

    public void setControlsVisible(boolean visible) {
        // cancel running animations
        if(animating) {
            animating = false;
            timelineFragment.getView().clearAnimation();
            upDownButton.clearAnimation();
            datePickerButton.clearAnimation();
            gradientBottomClipView.clearAnimation();
            gradientBottomTimeline.clearAnimation();
            goLiveButton.clearAnimation();
            rangeSpinnerContainer.clearAnimation();
            topOverlaysContainer.clearAnimation();
        }
        // Set even when nothing ends up fading. It is cleared only by a fadeView end action.
        animating = true;

        boolean isDraggingClipviewButton = carouselView.isDragging();

        // The timeline and its gradient are made visible before the fades start, so a fade-in is
        // seen instead of popping in at the end.
        if(visible) {
            timelineFragment.getView().setVisibility(View.VISIBLE);
            gradientBottomTimeline.setVisibility(View.VISIBLE);
        }

        // components on the right or bottom only slide out in landscape
        if(!portrait) {
            boolean isDraggingTimeline = timelineFragment.isDragging();

            // timeline fragment
            // this animation is done on the fragment itself so we need to do the fade out this way.
            if(!isDraggingTimeline && (!visible || viewMode != ViewMode.CLIPVIEW)) {
                timelineFragment.getView().animate().setDuration(300).alpha(visible ? 1.0f : 0.0f).withEndAction(
                        new Runnable() {
                            @Override
                            public void run() {
                                // INVISIBLE rather than GONE keeps the fragment's layout size
                                // while it is hidden.
                                timelineFragment.getView().setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
                            }
                        });
            }
            // carousel view
            if(!isDraggingClipviewButton) {
                if(!isDraggingTimeline)
                    fadeView(carouselView, 300, visible);

                // up down button
                fadeView(upDownButton, 300, visible);
                // datepicker button
                if (!(viewMode == ViewMode.TIMELINE && visible)) {
                    fadeView(datePickerButton, 300, visible);
                    fadeView(gradientBottomClipView, 300, visible);
                }
            }
            // filter button
            fadeView(filterButton, 300, visible);
        }
        // Avoids bringing back the timeline gradient while in clip view, where the clip gradient
        // is used instead.
        if (!(viewMode == ViewMode.CLIPVIEW && visible)) {
            fadeView(gradientBottomTimeline, 300, visible);
        }
        // spinner
        if(visible && viewMode == ViewMode.TIMELINE) {
            rangeSpinnerContainer.setAlpha(1);
            rangeSpinnerContainer.setVisibility(View.VISIBLE);
        }
        // go live
        fadeView(goLiveButton, 300, visible);
        // top overlays
        fadeView(topOverlaysContainer, 300, visible);

        overlayControls.setVisibility(visible);

        if(!visible) {
            // Detaching and re-attaching the spinner while hiding makes the platform Spinner
            // dismiss any dropdown it has open.
            rangeSpinnerContainer.removeView(rangeSpinner);
            rangeSpinnerContainer.addView(rangeSpinner);
        }

        controlsVisible = visible;
    }

    private void fadeView(final View view, final int durationMs, final boolean visible) {
        // Fade-in sets VISIBLE first so the alpha animation is seen. Fade-out sets GONE at the end
        // so the view stops taking touches and layout space.
        if(visible) view.setVisibility(View.VISIBLE);
        view.animate().setDuration(durationMs).alpha(visible ? 1.0f : 0.0f).withEndAction(new Runnable() {
            @Override
            public void run() {
                if(!visible) view.setVisibility(View.GONE);
                animating = false;
            }
        });
    }

    public boolean isControlsVisible() {
        return controlsVisible;
    }

    public void setViewMode(ViewMode mode) {
        viewMode = mode;
        // Timeline mode brings back the timeline, range spinner and gradient only if controls are
        // showing, and always hides the clip-view date picker and gradient. Clip-view mode does
        // the reverse.
        if(mode == ViewMode.TIMELINE) {
            if(controlsVisible) {
                timelineFragment.getView().setVisibility(View.VISIBLE);
                timelineFragment.getView().animate().setDuration(300).alpha(1.0f).withEndAction(
                    new Runnable() {
                        @Override
                        public void run() {
                            timelineFragment.getView().setVisibility(View.VISIBLE);
                        }
                    });
                fadeView(rangeSpinnerContainer, 300, true);
                fadeView(gradientBottomTimeline, 300, true);
            }
            fadeView(datePickerButton, 300, false);
            fadeView(gradientBottomClipView, 300, false);
        } else if(mode == ViewMode.CLIPVIEW) {
            fadeView(datePickerButton, 300, true);
            fadeView(gradientBottomClipView, 300, true);
            timelineFragment.getView().animate().setDuration(300).alpha(0.0f).withEndAction(
                    new Runnable() {
                        @Override
                        public void run() {
                            timelineFragment.getView().setVisibility(View.INVISIBLE);
                        }
                    });
            fadeView(rangeSpinnerContainer, 300, false);
            fadeView(gradientBottomTimeline, 300, false);
        }
    }

    private DisplayMetrics getDisplayMetrics(){
        return activity.getResources().getDisplayMetrics();
    }

    private void switchToLandscape() {
        portrait = false;
        resetHideTimers();

        // Centres a 16:9 area of the usable height. For example, a 2220 × 1080 display with a 63
        // px status bar gives (int)(1017 × 16 / 9) = 1808 wide and margins of (2220 − 1808) / 2 =
        // 206. Narrower displays clamp the margin to 0.
        int landscapeWidth = (int) ((getDisplayMetrics().heightPixels - getStatusBarHeight()) * (16.0/9.0));
        landscapeLeftMargin = (getDisplayMetrics().widthPixels - landscapeWidth)/2;
        if(landscapeLeftMargin < 0) landscapeLeftMargin = 0;
        landscapeRightMargin = landscapeLeftMargin;
        DisplayMetrics metrics = getDisplayMetrics();

        FrameLayout.LayoutParams playerContainerParams = (FrameLayout.LayoutParams) playerContainer.getLayoutParams();
        // Landscape fills the whole content area. The margins are zeroed so no inline offset
        // remains.
        playerContainerParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
        playerContainerParams.height = FrameLayout.LayoutParams.MATCH_PARENT;
        playerContainerParams.leftMargin = 0;
        playerContainerParams.topMargin = 0;
        playerContainer.setLayoutParams(playerContainerParams);

        // header info text
        infoView.applyHighlightColors();
        // header go live button
        goLiveButton.setVisibility(controlsVisible ? View.VISIBLE : View.GONE);
        // Header buttons follow the current controls state, so rotating never shows controls that
        // were hidden.
        goLiveButton.setAlpha(controlsVisible ? 1 : 0);
        // header date picker
        datePickerButton.setVisibility(controlsVisible ? View.VISIBLE : View.GONE);
        datePickerButton.setAlpha(controlsVisible ? 1 : 0);
        // filter
        filterButton.setVisibility(controlsVisible ? View.VISIBLE : View.GONE);
        filterButton.setAlpha(controlsVisible ? 1 : 0);
        // motion event carousel
        carouselView.setVisibility(View.VISIBLE);
        carouselView.setAlpha(1);
        carouselView.showClipView(false);
        // up-down button
        upDownButton.setVisibility(View.VISIBLE);
        // clipview bottom gradient
        gradientBottomClipView.setVisibility(View.VISIBLE);

        // lay out the timeline for this orientation
        timelineFragment.setExpanded(portrait);
        layoutForOrientation(portrait);
        if(!controlsVisible) {
            // keep the timeline hidden while the controls are hidden
            timelineFragment.getView().setVisibility(View.INVISIBLE);
            timelineFragment.getView().setAlpha(0);
        }

        trackEvent("orientation-landscape");
    }


    private void switchToPortrait() {
        portrait = true;
        resetHideTimers();
        // Clip view only exists in landscape, so portrait always returns to timeline mode.
        viewMode = ViewMode.TIMELINE;

        landscapeLeftMargin = 0;
        landscapeRightMargin = 0;
        DisplayMetrics metrics = getDisplayMetrics();
        FrameLayout.LayoutParams playerContainerParams = (FrameLayout.LayoutParams) playerContainer.getLayoutParams();
        // Restores the caller's inline dp rectangle, converted to pixels again with the current
        // density.
        playerContainerParams.width = (int)(metrics.density * windowWidth);
        playerContainerParams.height = (int)(metrics.density * windowHeight);
        playerContainerParams.leftMargin = (int)(metrics.density * windowLeft);
        playerContainerParams.topMargin = (int)(metrics.density * windowTop);
        playerContainer.setLayoutParams(playerContainerParams);

        // header info text
        infoView.applyDefaultColors();
        // header go live button
        goLiveButton.setVisibility(controlsVisible ? View.VISIBLE : View.GONE);
        goLiveButton.setAlpha(controlsVisible ? 1 : 0);
        // header date picker
        datePickerButton.setVisibility(View.GONE);
        datePickerButton.setAlpha(controlsVisible ? 1 : 0);
        // filter
        filterButton.setVisibility(View.GONE);
        // timeline range spinner
        if(controlsVisible) {
            rangeSpinnerContainer.setVisibility(View.VISIBLE);
            rangeSpinnerContainer.setAlpha(1);
        }
        // motion event carousel
        carouselView.setVisibility(View.GONE);
        // up-down button
        upDownButton.setVisibility(View.GONE);
        // clipview bottom gradient
        gradientBottomClipView.setVisibility(View.GONE);

        // lay out the timeline for this orientation
        timelineFragment.setExpanded(portrait);
        layoutForOrientation(portrait);
        // In portrait the timeline is always shown, even when the other controls are hidden.
        timelineFragment.getView().setVisibility(View.VISIBLE);
        timelineFragment.getView().setAlpha(1);
        trackEvent("orientation-portrait");
    }

    private void layoutForOrientation(boolean portrait) {
        float density = getDisplayMetrics().density;

        // The portrait inset of 60dp at the top matches the header tap band in onSingleTap. The
        // bottom inset is the control strip. In landscape the video fills the container and the
        // overlay controls sit 188dp above the bottom.
        controlsHeight = (int) ((portrait ? 52 : 90) * density);
        int topPadding = portrait ? (int)(60 * density) : 0;
        int bottomPadding = portrait ? controlsHeight : controlsHeight/2;

        FrameLayout.LayoutParams overlayParams = (FrameLayout.LayoutParams) overlayControls.getLayoutParams();
        overlayParams.topMargin = topPadding;
        overlayParams.bottomMargin = portrait ? bottomPadding : (int) (188 * density);
        overlayParams.gravity = portrait ? Gravity.CENTER : Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        overlayControls.setLayoutParams(overlayParams);

        FrameLayout.LayoutParams videoParams = (FrameLayout.LayoutParams) videoContainer.getLayoutParams();
        videoParams.topMargin = topPadding;
        videoParams.bottomMargin = portrait ? bottomPadding : 0;
        videoContainer.setLayoutParams(videoParams);

        int headerPadding = (int)((portrait ? 52 : 90) * density);
        FrameLayout.LayoutParams headerParams = (FrameLayout.LayoutParams) topOverlaysContainer.getLayoutParams();
        headerParams.topMargin = topPadding;
        headerParams.bottomMargin = headerPadding;
        headerParams.leftMargin = landscapeLeftMargin;
        headerParams.rightMargin = landscapeRightMargin;
        topOverlaysContainer.setLayoutParams(headerParams);

        FrameLayout.LayoutParams spinnerParams = (FrameLayout.LayoutParams) rangeSpinnerContainer.getLayoutParams();
        spinnerParams.rightMargin = portrait ? 0 : (int) (10 * density);
        rangeSpinnerContainer.setLayoutParams(spinnerParams);

        FrameLayout.LayoutParams bottomGradientParams = (FrameLayout.LayoutParams) gradientBottomTimeline.getLayoutParams();
        bottomGradientParams.bottomMargin = headerPadding;
        gradientBottomTimeline.setLayoutParams(bottomGradientParams);

        FrameLayout.LayoutParams goLiveParams = (FrameLayout.LayoutParams) goLiveButton.getLayoutParams();
        goLiveParams.leftMargin = landscapeLeftMargin + (int)(10 * density);
        goLiveParams.topMargin = topPadding + (int)(10 * density);
        goLiveButton.setLayoutParams(goLiveParams);

        FrameLayout.LayoutParams dateButtonParams = (FrameLayout.LayoutParams) datePickerButton.getLayoutParams();
        dateButtonParams.leftMargin = landscapeLeftMargin + (int)(6 * density);
        datePickerButton.setLayoutParams(dateButtonParams);
    }



    public void onOrientationChanged(int newOrientation) {
        // The portrait flag is set even before show, but the layout switch and touch-listener
        // update only run once an activity is attached.
        portrait = newOrientation == Configuration.ORIENTATION_PORTRAIT;
        if (activity != null) {
            if (portrait)
                switchToPortrait();
            else
                switchToLandscape();

            touchListener.setLandscape(!portrait);
        }
    }

    /**
     * The timeline is stepped first, then the JavaScript side is told the direction and analytics
     * are recorded.
     */
    public void jump(boolean isForward) {
        timelineFragment.stepCentreTime(isForward);
        resetHideTimers();
        sendJumpTime(isForward);
        trackEvent(isForward ? "jump-forward" : "jump-back");
    }

    public void applyState(JSONObject state) {
        try {
            // Every key is optional. Because all keys share one try block, a JSONException on one
            // key skips the keys after it.
            if(state.has("baseUrl")) {
                String url = state.getString("baseUrl");
                timelineFragment.setStreamUrl(url);
            }

            if(state.has("currentMillis")) {
                long millis = state.getLong("currentMillis");
                long timelinePosition = timelineFragment.getPlaybackTime();
                // only resync when the timeline is behind or more than 45 seconds ahead
                long diff = timelinePosition - millis;
                // diff is timeline minus requested time. With the timeline at 100,000, a request
                // of 70,000 gives 30,000 and is ignored, while 50,000 gives 50,000 and 120,000
                // gives −20,000, and both resync.
                if(diff < 0 || 45 * 1000 < diff) {
                    currentTimeMillis = millis;
                    syncTimeline(currentTimeMillis);
                    infoView.update(currentTimeMillis, true);
                }
            }

            if(state.has("filter")) {
                String filterName = state.getString("filter");
                Filter filter = plugin.getFilterList().findOption(filterName);
                // Unknown filter names are ignored. Unlike applyFilter, this neither resets hide
                // timers nor notifies event listeners.
                if(filter != null) {
                    filterButton.setFiltered(filter);
                    MotionEventItem.MotionType motionType = MotionEventItem.typeFromName(filterName);
                    timelineFragment.setFilter(motionType);
                    carouselView.setFilter(motionType);
                }
            }

            if(state.has("motionEvents")) {
                JSONArray records = state.getJSONArray("motionEvents");
                motionEvents.loadFromJson(records);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void syncTimeline(long millis) {
        // The date picker is updated before seeking, because getTimeMillis reads it for the
        // current event.
        datePickerButton.setLastUpdateMillis(millis);
        timelineFragment.seekTimeline(millis);
    }


    public void resetHideTimers() {
        // Both countdowns go back to 5, so the controls hide about five seconds after the last
        // interaction.
        controlsHideCountdown = hideDelaySeconds;
        clipHideCountdown = hideDelaySeconds;
    }


    public void setTime(long millis, boolean isAvailable) {
        currentTimeMillis = millis;
        infoView.update(millis, isAvailable);
        // Dims the download button to 25% opacity when the time is not available.
        downloadButton.setAlpha(isAvailable ? 1f : 0.25f);

        carouselView.highlightEvent(millis);

        // The carousel and overlay controls are updated before the new time is sent to JavaScript
        // as an UpdateTime message.
        overlayControls.updateAvailability(currentTimeMillis);
        JSONObject reply = new JSONObject();
        try {
            reply.put("function", "UpdateTime");
            reply.put("time", millis);
        } catch (JSONException e) { }
        sendPluginResult(reply);
    }

    public void sendJumpTime(boolean isForward) {
        JSONObject reply = new JSONObject();
        try {
            reply.put("function", "JumpTime");
            reply.put("isForward", isForward);
        } catch (JSONException e) { }
        sendPluginResult(reply);
    }

    /**
     * Goes through the static callback context, so it works from any instance once a context is
     * set. info is sent as "arg1", and trackEvent sends an empty string there.
     */
    public static void trackAnalytics(String eventName, String info) {
        JSONObject reply = new JSONObject();
        try {
            reply.put("function", "Analytics");
            reply.put("name", eventName);
            reply.put("arg1", info);
        } catch (JSONException e) { }
        sendPluginResult(reply);
    }

    public static void trackEvent(String eventName) {
        trackAnalytics(eventName, "");
    }




    private class PlaybackTicker implements Runnable {
        @Override
        public void run() {
            if(destroyed) return;

            // While the date picker, filter overlay or filter popup is open, the timers are
            // refilled and the ticker returns without reposting. The chain then stops until
            // scheduleHideCheck starts a new one.
            if (datePickerController.isStarted() || overlayView.isShowing() || plugin.getFilterPopup().isShowing()) {
                resetHideTimers();
                return;
            }

            // Counts down only while controls are shown and the timeline is not being swiped. With
            // the counter at 5, the fifth tick reaches 0 and hides them.
            if(!timelineFragment.isSwiping() && controlsVisible) {
                controlsHideCountdown--;
                if(controlsHideCountdown <= 0) {
                    setControlsVisible(false);
                    resetHideTimers();
                }
            }
            if(!controlsVisible && !timelineFragment.isDragging()){
                // Post-decrement compares the old value, so from 5 this hides on the sixth
                // qualifying tick. It runs only while controls are already hidden and the timeline
                // is not being dragged.
                if(clipHideCountdown-- <= 0) {
                    setControlsVisible(false);
                    resetHideTimers();
                }
            }

            handler.postDelayed(new PlaybackTicker(), 1000);
        }
    }




    public static void sendPluginResult(JSONObject reply) {
        PluginResult result = new PluginResult(PluginResult.Status.OK, reply);
        // Keeping the callback lets the same Cordova callback deliver every later message instead
        // of closing after the first.
        result.setKeepCallback(true);
        callbackContext.sendPluginResult(result);
    }

    public void pause() {
        // Does nothing before show has created the player and controls.
        if(player != null && overlayControls != null) {
            player.setPlayWhenReady(false);
            overlayControls.setPlayPause(true);
        }
    }

    private int getStatusBarHeight() {
        int statusBarHeight = 0;
        // Looks up the platform's status bar dimension by name and uses 0 when the resource is not
        // found.
        int resourceId = activity.getApplicationContext().getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = activity.getApplicationContext().getResources().getDimensionPixelSize(resourceId);
        }
        return statusBarHeight;
    }

    public void setHeaderColors(Map<String, Integer> headerColors) {
        this.headerColors = headerColors;
    }

    /**
     * Lets the plugin replace the static callback used for every outgoing message without going
     * through show.
     */
    public static void setCallbackContext(CallbackContext callbackContext) {
        CVRVideoPlayer.callbackContext = callbackContext;
    }
}
