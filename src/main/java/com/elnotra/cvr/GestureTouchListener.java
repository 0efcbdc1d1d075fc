package com.elnotra.cvr;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * handles touch events, detecting scroll, tap and fling gestures and passing them to methods that subclasses override
 */
public class GestureTouchListener implements View.OnTouchListener
{
    //used for detecting fling and scroll events
    protected final GestureDetector gestureDetector;

    public GestureTouchListener(Context context)
    {
        gestureDetector = new GestureDetector(context, new FlingGestureListener());
    }

    //region state vars
    protected boolean scrolling = false;
    private float lastScrollX = 0;
    private boolean touching = false;
    //endregion

    public boolean onTouch(View v, MotionEvent event)
    {
        // Set on every event and cleared on ACTION_UP or ACTION_CANCEL.
        touching = true;
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
        {
            touching = false;
            // Called at every gesture's end with whether a scroll was running; the flag is cleared
            // only after the callback, so subclasses see it.
            onScrollEnd(scrolling);
            if (scrolling)
            {
                scrolling = false;
            }
        }
        // The detector still receives every event, ACTION_UP included.
        return gestureDetector.onTouchEvent(event);
    }

    protected void onScrollEnd(boolean scrolling)
    {
        // override me
    }

    public boolean isTouching()
    {
        return touching;
    }

    protected boolean canScroll()
    {
        return false;
    }

    protected void onScrollStart()
    {
        // Override me
    }

    protected void onScrollBy(float dx)
    {
        // Override me
    }

    public boolean onTap(MotionEvent ev)
    {
        return false;
    }

    public void onFlingLeft(float velocity)
    {
        // Override me
    }

    public void onFlingRight(float velocity)
    {
        // Override me
    }

    public void onFlingUp(float velocity)
    {
        // Override me
    }

    public void onFlingDown(float velocity)
    {
        // Override me
    }

    /**
     * Uses raw x from the down event, so deltas stay screen-relative while the view moves. The
     * first call sets the baseline and passes 0. Example: 100, 130, 145 gives 0, then 15. Returns
     * true even when scrolling is refused.
     */
    public boolean handleScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
    {
        if (!canScroll())
        {
            return true;
        }
        if(!scrolling){
            onScrollStart();
            scrolling = true;
            lastScrollX = e2.getRawX() - e1.getRawX();
        }
        float scrollX = e2.getRawX() - e1.getRawX();
        float dx = scrollX-lastScrollX;
        onScrollBy(dx);
        lastScrollX = scrollX;
        return true;

    }

    private final class FlingGestureListener extends GestureDetector.SimpleOnGestureListener
    {

        @Override
        public boolean onDown(MotionEvent e)
        {
            // Must return true, or the detector drops the rest of the gesture and no scroll or
            // fling follows.
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
        {
            return handleScroll(e1, e2, distanceX, distanceY);
        }

        @Override
        public boolean onSingleTapUp(MotionEvent ev)
        {
            return onTap(ev);
        }

        // Determines the fling velocity and then fires the appropriate swipe event accordingly
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY)
        {
            boolean result = false;
            try
            {
                float diffY = e2.getY() - e1.getY();
                float diffX = e2.getX() - e1.getX();
                // The dominant axis decides the direction. A fling needs over 100 px of travel and
                // over 100 px/s. Any exception, such as a null start event, is logged and yields
                // false.
                if (Math.abs(diffX) > Math.abs(diffY))
                {
                    if (Math.abs(diffX) > 100 && Math.abs(velocityX) > 100)
                    {
                        // Positive diffX means the finger moved right.
                        if (diffX > 0)
                        {
                            onFlingRight(velocityX);
                        }
                        else
                        {
                            onFlingLeft(velocityX);
                        }
                        result = true;
                    }
                }
                else if (Math.abs(diffY) > 100 && Math.abs(velocityY) > 100)
                {
                    if (diffY > 0)
                    {
                        onFlingDown(velocityY);
                    }
                    else
                    {
                        onFlingUp(velocityY);
                    }
                    result = true;
                }
            }
            catch (Exception exception)
            {
                exception.printStackTrace();
            }
            return result;
        }

    }
    // End SimpleOnGestureListener
}
