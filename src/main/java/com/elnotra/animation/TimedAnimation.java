/*
 * Runs a subclass's run() as a frame loop on a Handler. start() posts the first frame, and each
 * run() calls getProgress() for the eased fraction and step() to repost itself every 16 ms until
 * the duration has passed, when onFinished() is called.
 */
package com.elnotra.animation;

import android.os.Handler;
import android.view.animation.Interpolator;

public abstract class TimedAnimation implements Runnable {
    private final int frameDelay = 16;
    private int duration;
    private Interpolator interpolator;
    private long startTime;
    private Handler handler;

    TimedAnimation(Interpolator interpolator, int durationMs) {
        this.interpolator = interpolator;
        this.duration = durationMs;
        // Elapsed time counts from construction, not from start().
        startTime = System.currentTimeMillis();
        handler = new Handler();
    }

    public void start() {
        handler.post(this);
    }

    /// Interpolated progress between 0 and 1
    protected float getProgress() {
        long now = System.currentTimeMillis();
        float p = interpolator.getInterpolation((float)(now - startTime) / duration);

        // Within one frame of the end the result is forced to 1, so the last frame lands on the
        // end value; with a 300 ms duration, any time after 284 ms returns 1.
        if(startTime + duration - frameDelay < now) {
            return 1;
        }
        return p;
    }

    protected void step() {
        if(System.currentTimeMillis() < startTime + duration) {
            handler.postDelayed(this, frameDelay);
        } else {
            handler.removeCallbacksAndMessages(null);
            onFinished();
        }
    }

    protected void onFinished() {
        // nothing by default
    }
}
