package com.elnotra.cvr;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

/*
 * a <code>GestureTouchListener</code> which handles gestures for a MotionEventCarouselView
 * touching the carousel resets the controller's hide timers
 * scrolling hides the controls and scrolls the carousel
 * flinging left and right scrubs the clip view; flinging up and down is passed on to the controller as a swipe
 */
class CarouselTouchListener extends GestureTouchListener
{
    private MotionEventCarouselView carouselView;
    private CVRVideoPlayer controller;

    public CarouselTouchListener(Context context, MotionEventCarouselView carouselView, CVRVideoPlayer controller)
    {
        super(context);
        this.carouselView = carouselView;
        this.controller = controller;
    }

    /**
     * Resets the hide timers on every touch event, before gesture detection, so any contact keeps
     * the controls on screen.
     */
    public boolean onTouch(View v, MotionEvent event)
    {
        controller.resetHideTimers();
        return super.onTouch(v, event);
    }

    /**
     * Left and right flings both scrub; the sign of the velocity carries the direction.
     */
    public void onFlingLeft(float velocity)
    {
        carouselView.scrubClipView(velocity);
    }

    public void onFlingRight(float velocity)
    {
        carouselView.scrubClipView(velocity);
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
     * Passes the view-relative x, not the raw screen x; the carousel's answer decides whether the
     * tap is consumed.
     */
    public boolean onTap(MotionEvent ev)
    {
        int x = (int) ev.getX();
        return carouselView.onClipTapped(x);
    }

    /**
     * Scrolling is allowed only while a clip is shown; otherwise handleScroll consumes the scroll
     * without moving anything.
     */
    @Override
    protected boolean canScroll()
    {
        return carouselView.isClipShown();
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
        carouselView.scroll(distanceX);
    }
}
