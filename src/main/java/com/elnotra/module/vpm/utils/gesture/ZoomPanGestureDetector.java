/*
 * Turns touch gestures into zoom and pan operations on a shared ZoomMath. A double tap zooms in at
 * the tapped point, a fling starts inertial animations, and a scroll pans once zoomed. A pinch
 * scales through the scale detector, or through onManualScale when two fingers are down and no
 * pinch step has been seen. When a finger lifts, a scale below 1 animates back to 1; otherwise a
 * rubber-band animation starts. The tap listener hears true for double taps, flings and a second
 * finger down, and false for a confirmed single tap; the zoom listener gets the scale after zoom
 * steps and animation stops.
 */
package com.elnotra.module.vpm.utils.gesture;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.elnotra.module.vpm.utils.ZoomMath;

public class ZoomPanGestureDetector extends GestureDetector.SimpleOnGestureListener implements ScaleGestureDetector.OnScaleGestureListener, ZoomMath.AnimationEventsListener
{
    private static final String TAG = ZoomPanGestureDetector.class.getSimpleName();

    private boolean isScaling = false;

    /**
     * A fling moves an axis only when its drag is longer than that axis's MIN distance and its
     * speed is above this velocity.
     */
    public static final int SWIPE_VELOCITY = 200 ;
    public static final int MIN_X_DISTANCE = 50;
    public static final int MIN_Y_DISTANCE = 50;

    private ZoomMath zoomMath;

    /**
     * Set when a second pointer goes down and cleared on a handled lift. While isScaling is false,
     * it routes moves to onManualScale.
     */
    private boolean isBothFingersDown = false;
    private float prevDistance = 0;

    public interface ZoomListener
    {
        void onZoom(float scaleFactor);
    }

    public interface SimpleOnSingleTapListener
    {
        void onSingleTap(boolean isDoubleTap);
    }

    private SimpleOnSingleTapListener simpleOnSingleTapListener = null;
    private ZoomListener zoomListener = null;

    public ZoomPanGestureDetector (ZoomMath zoomMath)
    {
        this.zoomMath = zoomMath;
    }




    private void sendValueToSingleTapListener(boolean singleTap)
    {
        if (simpleOnSingleTapListener != null)
        {
            simpleOnSingleTapListener.onSingleTap(singleTap);
        }
    }

    private void sendZoomValueToZoomListener()
    {
        if (zoomListener != null) {
            zoomListener.onZoom(zoomMath.getScale());
        }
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


    /**
     * Any new touch halts a running rubber-band animation and reports the current scale; returning
     * true marks the down as handled.
     */
    @Override
    public boolean onDown(MotionEvent e)
    {

        zoomMath.setIsXAtRubberEnd(false);
        zoomMath.stopRubberBandAnimation();
        sendZoomValueToZoomListener();
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e)
    {
        super.onLongPress(e);
    }

    @Override
    public boolean onDoubleTap(MotionEvent e)
    {
        sendValueToSingleTapListener(true);

        if (! zoomMath.isAnimationSupported())
        {
            return true;
        }

        // Converts the tap point to an offset from the view centre, with X negated and Y not,
        // matching the sign pattern of onScroll. For example, in a 1000 px wide view a tap at x =
        // 700 passes -200 to getCalculatedX.
        float imageX = zoomMath.getCalculatedX(-(e.getX() - zoomMath.getViewWidth() / 2.0f));
        float imageY = zoomMath.getCalculatedY(e.getY() - zoomMath.getViewHeight() / 2.0f);

        zoomMath.doDoubleZoomIn(imageX, imageY, this);

        return true;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e)
    {
        return super.onDoubleTapEvent(e);
    }


    @Override
    public boolean onSingleTapConfirmed(MotionEvent e)
    {
        sendValueToSingleTapListener(false);
        return true;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e)
    {
        return super.onSingleTapUp(e);
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
    {
        sendValueToSingleTapListener(true);
        if (! zoomMath.isAnimationSupported())
        {
            return false;
        }

        // Registers this so the zoom listener learns the scale when the inertial animation stops.
        zoomMath.setAnimationEventsListener(this);

        try {
            // For example, an 80 px rightward drag at 300 px/s passes both thresholds and starts a
            // horizontal animation with +80. The vertical call takes start minus end, which is the
            // opposite sign.
            if (Math.abs(e1.getX() - e2.getX()) > MIN_X_DISTANCE && Math.abs(velocityX) > SWIPE_VELOCITY)
                zoomMath.startHorizontalInertinalAnimation(e2.getX() - e1.getX());

            if (Math.abs(e1.getY() - e2.getY()) > MIN_Y_DISTANCE && Math.abs(velocityY) > SWIPE_VELOCITY)
                zoomMath.startVerticalInertinalAnimation(e1.getY() - e2.getY());
        }
        catch (Exception e){}


        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
    {
        // At exactly the unzoomed scale there is nothing to pan, yet the scroll is still consumed.
        if (zoomMath.getScale() == 1)
        {
            return true;
        }

        // During a pinch the translation is set through getCalculatedX/Y; otherwise the scroll
        // distance is added as a delta.
        if(!isScaling) {
            zoomMath.setTranslateXDelta(-distanceX);
            zoomMath.setTranslateYDelta(distanceY);
        } else {
            zoomMath.setTranslateXAsIs(zoomMath.getCalculatedX(-distanceX));
            zoomMath.setTranslateYAsIs(zoomMath.getCalculatedY(distanceY));
        }

        return true;
    }

    @Override
    public void onShowPress(MotionEvent e)
    {
        super.onShowPress(e);
    }



    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector)
    {
        return true;
    }




    @Override
    public boolean onScale(ScaleGestureDetector detector)
    {

        if (! zoomMath.isAnimationSupported())
        {
            return true;
        }

        // Skips steps where the span did not change. A handled step sets isScaling, which keeps
        // the manual-scale path in onTouchEvent from zooming a second time.
        if (detector.getCurrentSpan() - detector.getPreviousSpan() != 0.0f) {
            isScaling = true;
            zoomMath.doZoomPinch(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
            sendZoomValueToZoomListener();
        }


        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector)
    {

    }


    public boolean onTouchEvent(MotionEvent ev)
    {

        // getAction() keeps the pointer index bits, so ACTION_POINTER_UP matches a lift at index 0
        // and ACTION_POINTER_2_UP a lift at index 1. Lifts at higher indexes fall through.
        switch (ev.getAction())
        {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_POINTER_2_UP:

                zoomMath.setIsXAtRubberEnd(false);

                isScaling = false;
                isBothFingersDown = false;
                // Passing this as listener means the final scale is reported once the animation
                // back to 1 ends.
                if(zoomMath.getScale() < 1.0f) {
                    zoomMath.doZoom(1.0f, 0, 0, this); // "Elastic animation for scale  < 1"
                }else {
                    sendZoomValueToZoomListener();
                    zoomMath.startRubberBandAnimation();
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (isBothFingersDown && ! isScaling)
                {
                    onManualScale(ev);
                }

                break;
        }

        // Catch up two fingers down for manual scaling
        if (ev.getActionIndex() == 1 && ev.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
            isBothFingersDown = true;
            sendValueToSingleTapListener(true);
            // Baseline distance that onManualScale divides by on the next move.
            prevDistance = (float) zoomMath.distance(ev.getX(0), ev.getX(1), ev.getY(0), ev.getY(1));
        }

        return true;
    }

    public void onManualScale(MotionEvent ev){
        // Manual scale from the distance between the first two pointers
        if (ev.getPointerCount() > 1) {
            float currentDistance = (float) zoomMath.distance(ev.getX(0), ev.getX(1), ev.getY(0), ev.getY(1));
            // The factor is incremental: a prevDistance of 200 and a current distance of 220 give
            // 1.1, zoomed about the midpoint. Storing the current distance makes the next step
            // relative to 220.
            zoomMath.doZoomPinch(currentDistance / prevDistance, (ev.getX(0) + ev.getX(1)) / 2, (ev.getY(0) + ev.getY(1)) / 2);
            sendZoomValueToZoomListener();
            prevDistance = currentDistance;
        }
    }

    public void setSimpleOnSingleTapListener(SimpleOnSingleTapListener simpleOnSingleTapListener) {
        this.simpleOnSingleTapListener = simpleOnSingleTapListener;
    }

    public void setZoomListener(ZoomListener zoomListener) {
        this.zoomListener = zoomListener;
    }
}
