/*
 * Recognises a quick two-finger tap and answers it with a zoom-out. onTouchEvent folds every event
 * of a gesture into a running sum and restarts both the sum and a timer on the first finger down.
 * On the last finger up it checks the sum against SEQUENCE and the elapsed time. A match notifies
 * the tap listener and starts a zoom-out animation in the shared ZoomMath, whose stop callback
 * reports the new scale to the zoom listener.
 */
package com.elnotra.module.vpm.utils.gesture;

import android.util.Log;
import android.view.MotionEvent;

import com.elnotra.module.vpm.utils.ZoomMath;

public class TwoFingersTapDetector  implements ZoomMath.AnimationEventsListener
{
    private static final String TAG = TwoFingersTapDetector.class.getSimpleName();

    /**
     * Longest time in milliseconds, measured from the first down to the last up, that still counts
     * as a tap.
     */
    private static final int REACTION_TIME = 110;

    private ZoomMath zoomMath;

    private long touchStart = 0;


    private ZoomPanGestureDetector.SimpleOnSingleTapListener simpleOnSingleTapListener = null;
    private ZoomPanGestureDetector.ZoomListener zoomListener                           = null;

    private int events = 0;


    public TwoFingersTapDetector(ZoomMath zoomMath)
    {
        this.zoomMath = zoomMath;
    }




    @Override
    public void onAnimationStart()
    {

    }


    @Override
    public void onAnimationStop()
    {
        sendZoomValueToZoomListener();
    }

    @Override
    public void onAnimationProgress()
    {

    }



    // Accumulated action codes of a quick two-finger tap
    private static int []SEQUENCE = new int[]{121,122,142,141,161,162,201,221,241,181};


    /**
     * Compares the sum with each entry, then resets it to zero whatever the result, so each up
     * event tests one gesture only.
     */
    private boolean isActionTriggered()
    {
        boolean isAction = false;

        for (int i = 0; i < SEQUENCE.length; i++)
        {
            if (events == SEQUENCE[i])
            {
                isAction = true;
                break;
            }
        }

        // clear
        events = 0;
        return isAction;
    }




    public boolean onTouchEvent(MotionEvent ev) {

        // This runs before the down and up checks, so the up event's own code is already in the
        // sum when it is tested. For example, pointer-down at index 1 adds 5*10+1 = 51, pointer-up
        // at index 1 adds 61 and up adds 10, giving 122, which is listed.
        events = events + ev.getActionMasked() * 10 + ev.getActionIndex();

        if (ev.getAction() == MotionEvent.ACTION_DOWN)
        {
            // A new gesture starts a new sum (down adds nothing), also after one that was cancelled
            events = 0;
            touchStart = System.currentTimeMillis();
        }

        if (ev.getAction() == MotionEvent.ACTION_UP)
        {
            if ( isActionTriggered() && (System.currentTimeMillis() - touchStart) < REACTION_TIME)
            {
                if (simpleOnSingleTapListener != null)
                {
                    simpleOnSingleTapListener.onSingleTap(true);
                }

                Log.d(TAG, "Single tap with two fingers triggered");

                // Passing this makes onAnimationStop report the resulting scale to the zoom
                // listener.
                zoomMath.doDoubleZoomOut(this);
                return true;
            }
        }

        return false ;
    }

    private void sendZoomValueToZoomListener()
    {
        if (zoomListener != null) {
            zoomListener.onZoom(zoomMath.getScale());
        }
    }

    public void setSimpleOnSingleTapListener(ZoomPanGestureDetector.SimpleOnSingleTapListener simpleOnSingleTapListener) {
        this.simpleOnSingleTapListener = simpleOnSingleTapListener;
    }

    public void setZoomListener(ZoomPanGestureDetector.ZoomListener zoomListener) {
        this.zoomListener = zoomListener;
    }
}
