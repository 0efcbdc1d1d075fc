package com.elnotra.cvr;

import android.content.Context;
import android.view.MotionEvent;

/*
 * a <code>GestureTouchListener</code> which handles gestures for a TimelineScaleView
 * scrolling hides the controls and scrolls the TimelineScaleView; the end of a scroll is reported to the scrub callback.
 * tapping scrolls the TimelineScaleView to the tapped position.
 * flinging left and right starts a fling of the TimelineScaleView; flinging up and down is passed on to the controller as a swipe
 */
class TimelineTouchListener extends GestureTouchListener
{
    private CVRVideoPlayer controller;
    private CvrTimelineFragment scrubCallback;
    private TimelineScaleView timelineView;

    TimelineTouchListener(Context context, CVRVideoPlayer controller, CvrTimelineFragment scrubCallback, TimelineScaleView timelineView)
    {
        super(context);
        this.controller = controller;
        this.scrubCallback = scrubCallback;
        this.timelineView = timelineView;
    }

    /**
     * Both directions start the fling; the velocity sign carries the direction.
     */
    public void onFlingLeft(float velocity)
    {
        timelineView.startFling(velocity);
    }

    public void onFlingRight(float velocity)
    {
        timelineView.startFling(velocity);
    }

    public void onFlingUp(float velocity)
    {
        controller.onSwipeUp();
    }

    public void onFlingDown(float velocity)
    {
        controller.onSwipeDown();
    }

    /**
     * Passes the raw screen x, unlike the carousel's view-relative x; the tap is always consumed.
     */
    public boolean onTap(MotionEvent ev)
    {
        int x = (int) ev.getRawX();
        timelineView.seekToPixel(x);
        return true;
    }

    /**
     * Pauses only after an actual scroll; a tap or fling alone does not pause.
     */
    @Override
    protected void onScrollEnd(boolean scrolling)
    {
        if (scrolling)
        {
            scrubCallback.pauseAtCentre();
        }
    }

    /**
     * Always scrollable, unlike the carousel, which needs a shown clip.
     */
    @Override
    protected boolean canScroll()
    {
        return true;
    }

    @Override
    protected void onScrollStart()
    {
        // hide controls
        controller.setControlsVisible(false);

    }

    @Override
    protected void onScrollBy(float distanceX)
    {
        timelineView.scrollBy(distanceX);
    }
}
