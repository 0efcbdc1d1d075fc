/*
 * Routes touch events from a video surface to pinch zoom, double-tap zoom, fling and one-finger
 * panning, all acting on a shared ZoomPanMath. Each event goes first to the scale and gesture
 * detectors and then through a pointer-tracking switch. That switch pans by the finger's movement
 * unless a pinch step in the same event cleared panEnabled. After each pinch step, pager swiping
 * is turned off while zoomed in and back on near scale 1. setListeners must be called before any
 * double tap, fling or pinch end, because those use the view group and the tracker.
 */
package com.elnotra.videoplayer;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.elnotra.module.vpm.utils.VideoPlayerInterfaces;

/**
 * this class handle zoom, pan and fling related works.
 */
public class ZoomTouchHandler implements VideoPlayerInterfaces.SurfaceTouchListener {

    /** for pinch zoom */
    private ScaleGestureDetector scaleDetector;

    /** for double tap zoom */
    private GestureDetector gestureDetector;

    /** zoom math helper */
    private ZoomPanMath zoomMath;

    /**
     * Pager whose swiping updateSwipeable turns on or off after each pinch step.
     */
    private VideoViewPager viewPager;

    /** views */
    private ZoomableViewGroup viewGroup;

    private JsEventSender tracker;

    /**
     * Reset to true at the start of every event; onScale clears it so that a pinch does not also
     * pan.
     */
    private boolean panEnabled = true;

    /**
     * True from ACTION_DOWN until ACTION_UP, and read through isTouching.
     */
    private boolean touching = false;

    /**
     * Sets max scale 4 on the shared ZoomPanMath, so computeMaxScale no longer picks its quality
     * default.
     */
    ZoomTouchHandler(Context context, ZoomPanMath zoomMath, VideoViewPager viewPager) {
        this.zoomMath = zoomMath;
        this.viewPager = viewPager;

        scaleDetector = new ScaleGestureDetector(context, new PinchZoomListener());
        gestureDetector = new GestureDetector(context, new DoubleTapFlingListener());

        zoomMath.setMaxScale(4);
    }

    public void setListeners(ZoomableViewGroup viewGroup, JsEventSender tracker) {
        this.viewGroup = viewGroup;
        this.tracker = tracker;
    }

    /**
     * pointer id for single touch event.
     */
    private int activePointerId;
    private float lastTouchX;
    private float lastTouchY;

    @Override
    public boolean onSurfaceTouchEvent(MotionEvent event) {
        // Set before the detectors run, because onScale may clear it again for this same event.
        panEnabled = true;
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                touching = true;
                lastTouchX = event.getX();
                lastTouchY = event.getY();
                activePointerId = event.getPointerId(0);
                break;
            }

            case MotionEvent.ACTION_POINTER_UP: {
                // Index of the lifted pointer, taken from the upper bits of the action.
                int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK)
                        >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                int pointerId = event.getPointerId(pointerIndex);
                if (pointerId == activePointerId) {
                    // This was our active pointer going up. Choose a new
                    // active pointer and adjust accordingly.
                    final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                    // Moving the last position to the remaining finger keeps the next move from
                    // panning by the gap between the two fingers.
                    lastTouchX = event.getX(newPointerIndex);
                    lastTouchY = event.getY(newPointerIndex);
                    activePointerId = event.getPointerId(newPointerIndex);
                }
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                // The pointer is looked up by id because indices shift as other fingers lift.
                final int pointerIndex = event.findPointerIndex(activePointerId);

                final float x = event.getX(pointerIndex);
                final float y = event.getY(pointerIndex);

                //if no zoom, pan enabled.
                if (panEnabled)
                    panBy(x - lastTouchX, y - lastTouchY);

                // Updated even when panning is off, so panning after a pinch starts from where the
                // finger is now.
                lastTouchX = x;
                lastTouchY = y;
                break;
            }

            case MotionEvent.ACTION_UP: {
                touching = false;
                // -1 marks that no pointer is active.
                activePointerId = -1;
                break;
            }

            case MotionEvent.ACTION_CANCEL: {
                activePointerId = -1;
                break;
            }
        }

        // Every event is reported as consumed.
        return true;
    }

    public boolean isTouching() {
        return touching;
    }

    private void updateSwipeable() {
        // A scale of 1.005 snaps to exactly 1 and enables swiping again, while 1.5 keeps swiping
        // disabled.
        if (zoomMath.getScale() < 1.01f) {
            zoomMath.setScale(1f);
            viewPager.setSwipeable(true);
        } else {
            viewPager.setSwipeable(false);
        }
    }
    public void panBy(float dx, float dy) {
        zoomMath.scrollByX(dx);
        // Screen Y is negated before scrolling, the same way restoreZoomState does.
        zoomMath.scrollByY(-dy);
    }

    private class DoubleTapFlingListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // The current zoom state is stored on the view group before it runs the double-tap
            // zoom.
            viewGroup.applyZoomInfo(captureZoomState());
            viewGroup.doubleTapZoom(e);
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // The view group's result decides whether the fling counts as handled.
            return viewGroup.handleFling(e1, e2, velocityX, velocityY);
        }
    }

    private class PinchZoomListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        float startScale;

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            zoomMath.zoomAt(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
            zoomMath.scrollByX(0);
            zoomMath.scrollByY(0);

            panEnabled = false;
            updateSwipeable();
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Saved so onScaleEnd can compare it with the final scale.
            startScale = zoomMath.getScale();
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            //if there is zoom scale action
            float endScale = zoomMath.getScale();
            // For example, a pinch from 1.0 to 2.0 sends pinch-zoom-in; if the scale is unchanged,
            // nothing is sent.
            if (startScale < endScale)
                tracker.sendAnalytics("choice", "pinch-zoom-in");
            else if (startScale > endScale)
                tracker.sendAnalytics("choice", "pinch-zoom-out");

        }
    }

    public void restoreZoomState(ZoomState state) {
        zoomMath.reset();
        // Resetting first means the saved scale is applied from a fresh state rather than stacked
        // on the current zoom.
        zoomMath.zoomAt(state.getScale(), state.getFocusX(), state.getFocusY());
        // The saved position is scrolled with Y negated, the same way panBy does it.
        zoomMath.scrollByX(state.getPositionX());
        zoomMath.scrollByY(-state.getPositionY());
    }

    /**
     * capture current ZoomState
     *
     * @return ZoomState object that with ZoomState attributes
     */
    public ZoomState captureZoomState() {
        // The last two values are half the view's width and height, for example 540 and 960 for a
        // 1080 by 1920 view.
        return new ZoomState(
                zoomMath.getImageCenterX(),
                zoomMath.getImageCenterY(),
                zoomMath.getScale(),
                zoomMath.getViewWidth() / 2.0f,
                zoomMath.getViewHeight() / 2.0f);
    }
}
