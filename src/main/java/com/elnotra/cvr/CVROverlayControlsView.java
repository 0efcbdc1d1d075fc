/*
 * Overlay row of rewind, play/pause and forward buttons, with a spinner that takes the place of
 * play/pause while loading. Touches anywhere on the view are split into thirds and forwarded to
 * the bound CVRVideoPlayer. updateAvailability dims rewind or forward near the limits of the
 * footage. setVisibility fades the buttons and marks the view as animating; a showLoading or
 * showControls call made meanwhile is saved and replayed when the forward button's fade ends.
 */
package com.elnotra.cvr;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

public class CVROverlayControlsView extends LinearLayout {

    // Bind to video view
    private CVRVideoPlayer controller;

    // Async update of playlist time availability
    private boolean atStart = false;
    /**
     * Set together with atStart by updateAvailability; while either is true, the matching outer
     * third of the view ignores taps.
     */
    private boolean atEnd = false;
    private float rewindAlpha = 1;
    private float forwardAlpha = 1;

    // Visibility management
    private char pendingAction;
    /**
     * After setVisibility(false) touches are not consumed, and showControls keeps play/pause
     * invisible.
     */
    private boolean controlsEnabled = true;
    /**
     * True from setVisibility until the forward button's fade ends; while it is true, show calls
     * are deferred and updateAvailability only stores the new alphas.
     */
    private boolean animating = false;

    // Child views
    private ImageView rewindButton;
    private ImageView forwardButton;
    private ImageView playPauseButton;
    private ProgressBar progressBar;

    // Player button icons
    private Drawable playIcon;
    private Drawable pauseIcon;

    public CVROverlayControlsView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Load icons from resources
        playIcon = loadIcon(ResourceLookup.getResourceId("drawable", "ic_icon_play"));
        pauseIcon = loadIcon(ResourceLookup.getResourceId("drawable", "ic_icon_pause"));

        // Rewind, play/pause and forward buttons
        setOrientation(HORIZONTAL);
        // Buttons are added in call order, so the row reads rewind, spinner, play/pause, forward.
        rewindButton = createButton(context,
                loadIcon(ResourceLookup.getResourceId("drawable", "ic_icon_rewind")),
                44, 44);

        progressBar = new ProgressBar(context);
        LayoutParams loadParams = new LayoutParams(
            (int)(40 * getResources().getDisplayMetrics().density),
            (int)(40 * getResources().getDisplayMetrics().density));
        loadParams.gravity = Gravity.CENTER_VERTICAL;
        loadParams.setMargins((int)(22 * getResources().getDisplayMetrics().density), 0,
                              (int)(22 * getResources().getDisplayMetrics().density), 0);
        addView(progressBar, loadParams);

        playPauseButton = createButton(context, pauseIcon, 56, 56);
        forwardButton = createButton(context,
                loadIcon(ResourceLookup.getResourceId("drawable", "ic_icon_forward")),
                44, 44);

        // Left third jumps back, right third jumps forward, middle toggles play/pause
        OnTouchListener touchListener = new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent ev) {
                if(controlsEnabled && ev.getAction() == MotionEvent.ACTION_DOWN) {
                    float x = ev.getX();
                    // Integer division sets the bounds: in a 300 px view, x below 100 rewinds,
                    // above 200 goes forward, and 100 to 200 toggles. A tap in a disabled outer
                    // third does nothing, because it also fails the middle-third test.
                    if(x < getWidth() / 3 && !atStart)
                        controller.jump(false);
                    else if(getWidth() * 2/3 < x && !atEnd)
                        controller.jump(true);
                    else if(getWidth() / 3 <= x && x <= getWidth() * 2/3)
                        controller.togglePlayPause();
                }

                // The touch is consumed only while controls are enabled; otherwise it is left for
                // other handlers.
                return controlsEnabled;
            }
        };
        setOnTouchListener(touchListener);

        showLoading();
    }

    public void updateAvailability(long timeMillis) {
        // Latest available time, taken one minute behind the current time
        long now = System.currentTimeMillis() - 60000;

        // dataStart = (now - dayLimit) + 60 * ambiguity + 15 buffer
        long dataStart = now - TimeFormatter.maxAgeMillis + 60000 + 15000;

        // Net effect: atStart when the time is earlier than 15 s after the current time minus
        // maxAgeMillis, and atEnd when it is later than 75 s before the current time.
        atStart = (timeMillis < dataStart);

        // Leave a 15 second buffer at the end
        atEnd = ((now - 15000) < timeMillis);

        // Dim the icons when they're at a limit
        rewindAlpha = atStart ? 0.5f : 1.0f;
        forwardAlpha = atEnd ? 0.5f : 1.0f;

        // Buttons that are mid-fade or fully hidden (alpha 0) are left alone and take the stored
        // alphas on the next setVisibility(true).
        if(!animating) {
            if(rewindButton.getAlpha() > 0)
                animateAlpha(rewindButton, rewindAlpha, 300, false);
            if(forwardButton.getAlpha() > 0)
                animateAlpha(forwardButton, forwardAlpha, 300, false);
        }
    }

    public void showLoading() {
        if(animating) {
            // Only one deferred action is kept, so a later show call replaces this one.
            pendingAction = 'S';
        } else {
            progressBar.setVisibility(View.VISIBLE);
            playPauseButton.setVisibility(View.GONE);
        }
    }

    public void showControls() {
        if(animating) {
            pendingAction = 'H';
        } else {
            progressBar.setVisibility(View.GONE);

            // If controls have just been made visible, fade-in only play/pause
            if(forwardButton.getAlpha() == forwardAlpha && (playPauseButton.getAlpha() == 0)) {
                playPauseButton.setAlpha(1);
            }

            // INVISIBLE rather than GONE keeps its space, so rewind and forward do not move.
            playPauseButton.setVisibility(controlsEnabled ? View.VISIBLE : View.INVISIBLE);
            setPlayPause(false);
        }
    }

    public boolean isLoading() {
        return progressBar.getVisibility() == View.VISIBLE;
    }

    // Inject parameter dependency, required for listeners
    public void setParameters(CVRVideoPlayer controller) {
        this.controller = controller;
    }

    public void setPlayPause(boolean isPlaying) {
        playPauseButton.setImageDrawable(isPlaying ? playIcon : pauseIcon);
    }

    /**
     * Only the forward fade gets finish=true, so animating clears and the pending action runs when
     * that fade ends; play/pause is not faded while the spinner is showing.
     */
    public void setVisibility(boolean enabled) {
        controlsEnabled = enabled;
        animating = true;

        animateAlpha(rewindButton, enabled ? rewindAlpha : 0, 300, false);
        if(!isLoading()) {
            animateAlpha(playPauseButton, enabled ? 1 : 0, 300, false);
        }
        animateAlpha(forwardButton, enabled ? forwardAlpha : 0, 300, true);
    }

    private void animateAlpha(final View view, final float alpha, int duration, final boolean finish) {
        // Only make the view visible up front when fading in
        if(0 < alpha)
            view.setVisibility(View.VISIBLE);
        view.animate()
                .setDuration(duration)
                .alpha(alpha)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        // A fade to 0 ends as INVISIBLE, so the button keeps its place in the row
                        // but is no longer drawn.
                        view.setVisibility(0 < alpha ? View.VISIBLE : View.INVISIBLE);
                        if(finish) {
                            animating = false;
                            applyPendingAction();
                        }
                    }
                });
    }

    /**
     * 'S' replays showLoading and 'H' showControls; any other value, including the initial zero
     * char, does nothing. Resetting to ' ' makes each action run once, and the replay sees
     * animating false and acts at once.
     */
    private void applyPendingAction() {
        if(pendingAction == 'S') {
            showLoading();
        } else if(pendingAction == 'H') {
            showControls();
        }
        pendingAction = ' ';
    }

    private Drawable loadIcon(int resId) {
        return DrawableCompat.wrap(VectorDrawableCompat.create(getResources(), resId, null));
    }

    private ImageView createButton(Context context, Drawable drawable, int iconWidth, int touchHeight) {
        float scale = getResources().getDisplayMetrics().density;
        int width = (int) (iconWidth * scale);
        int height = (int) (touchHeight * scale);
        // Centres each button in a 56 dp row: a 44 dp height gives (56-44)/2 = 6 dp above and
        // below, and 56 dp gives none. The halving is done on ints before scaling, so an odd gap
        // is rounded down.
        int verticalMargin = (int) ((56 - touchHeight) / 2 * scale);
        int horizontalMargin = (int) (14 * getResources().getDisplayMetrics().density);

        ImageView button = new ImageView(context);
        button.setScaleType(ImageView.ScaleType.FIT_CENTER);
        button.setImageDrawable(drawable);
        LayoutParams layoutParams = new LayoutParams(width, height);
        layoutParams.setMargins(horizontalMargin, verticalMargin, horizontalMargin, verticalMargin);
        addView(button, layoutParams);

        return button;
    }
}
