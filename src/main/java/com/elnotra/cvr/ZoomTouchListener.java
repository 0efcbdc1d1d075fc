package com.elnotra.cvr;

import android.content.Context;
import android.graphics.Matrix;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.TextureView;
import android.view.View;

import com.elnotra.animation.Fling;
import com.elnotra.animation.VectorMath;
import com.elnotra.animation.MatrixAnimation;
import com.elnotra.animation.ScaleUtil;

/**
 * Handle touch events on the CVR TextureView, including zoom and pan, and create events for
 * vertical and horizontal swipes.
 */
public class ZoomTouchListener implements View.OnTouchListener {

    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;
    private Matrix matrix;

    /**
     * -1 means no finger is being tracked for panning.
     */
    private int activePointerId;
    private float lastX;
    private float lastY;
    private float downX;
    private float downY;

    private boolean hasDragged = false;
    private boolean panEnabled = true;
    private boolean singleFinger = true;
    private boolean touching = false;
    private boolean animating = false;
    private boolean landscape = true;

    // Width and height used in landscape mode.
    private int viewWidth;
    private int viewHeight;

    // Width and height used in portrait mode.
    private int contentWidth;
    private int contentHeight;

    private PanAnimator flingAnimator;
    private CVRVideoPlayer controller;
    private TextureView textureView;

    ZoomTouchListener(Context context, CVRVideoPlayer controller, TextureView textureView) {
        this.controller = controller;
        this.textureView = textureView;
        scaleDetector = new ScaleGestureDetector(context, new PinchHandler());
        gestureDetector = new GestureDetector(context, new GestureHandler());
        flingAnimator = new PanAnimator(2f);
        matrix = new Matrix();
    }

    /**
     * Apply zoom and pan transformation matrix to CVR's TextureView.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Reset on every event. The scale detector, fed just below, clears this during a pinch so
        // the same MOVE does not also pan.
        panEnabled = true;
        singleFinger = event.getPointerCount() == 1;
        // Detectors must run before the switch so onScale can disable panning for this event.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        int action = event.getAction();
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                touching = true;
                lastX = event.getX();
                lastY = event.getY();
                hasDragged = false;
                downX = event.getX();
                downY = event.getY();
                activePointerId = event.getPointerId(0);
                break;
            case MotionEvent.ACTION_UP:
                touching = false;
                activePointerId = -1;
                break;
            case MotionEvent.ACTION_CANCEL:
                activePointerId = -1;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Index of the finger that lifted, taken from the action bits.
                int pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK)
                        >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                final int pointerId = event.getPointerId(pointerIndex);
                if (pointerId == activePointerId) {
                    // When the tracked finger lifts, tracking moves to another finger. Reseeding
                    // lastX/lastY stops the next MOVE from jumping.
                    final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                    lastX = event.getX(newPointerIndex);
                    lastY = event.getY(newPointerIndex);
                    activePointerId = event.getPointerId(newPointerIndex);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                final int activeIndex = event.findPointerIndex(activePointerId);
                final float x = event.getX(activeIndex);
                final float y = event.getY(activeIndex);
                if (panEnabled) {
                    float dx = x - lastX;
                    float dy = y - lastY;
                    matrix.postTranslate(dx, dy);
                }
                lastX = x;
                lastY = y;
                // Once the finger moves more than 100 px from its down point, controls are hidden
                // once per gesture.
                if (!hasDragged && (100 < VectorMath.length(downX - x, downY - y))) {
                    controller.setControlsVisible(false);
                    hasDragged = true;
                }
                break;
        }
        // While ZoomAnimator runs, it owns the applied transform.
        if (!animating) {
            applyMatrix();
        }
        return true;
    }

    /**
     * Keep translation inside bounds, so that the zoomed content keeps covering the view.
     */
    private void clampMatrix() {
        // Keeps translation between (1 - scale) * size and 0. E.g. scale 2, width 1000 gives x in
        // [-1000, 0]. Uses MSCALE_X for both axes, so it assumes uniform scaling.
        float[] values = new float[9];
        matrix.getValues(values);
        float scale = values[Matrix.MSCALE_X];
        float x = values[Matrix.MTRANS_X];
        float y = values[Matrix.MTRANS_Y];
        float minX = (1.0f - scale) * getViewWidth();
        float minY = (1.0f - scale) * getViewHeight();
        float maxDX = (0 < x) ? -x : (x < minX) ? minX - x : 0;
        float maxDY = (0 < y) ? -y : (y < minY) ? minY - y : 0;
        matrix.postTranslate(maxDX, maxDY);
    }

    /**
     * Apply matrix to TextureView.
     */
    private void applyMatrix() {
        // Clamped before every transform, so the content always covers the view.
        clampMatrix();
        textureView.setTransform(matrix);
        textureView.invalidate();
    }

    /**
     * Set the width and height used in landscape mode and the width and height used in portrait
     * mode.
     */
    public void setBounds(int viewWidth, int viewHeight, int contentWidth, int contentHeight) {
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        this.contentWidth = contentWidth;
        this.contentHeight = contentHeight;
    }

    /**
     * Set landscape mode on or off. Moves the translation so that the same point stays centered in
     * the new size.
     * @param landscape True for landscape mode, false for portrait.
     */
    public void setLandscape(boolean landscape) {
        // The flag is set first so getViewWidth/Height and the clamp in applyMatrix use the new
        // size. Both axes scale by the width ratio to keep the zoom uniform. E.g. width 400 to 800
        // with x -200: (-200 - 200) * 2 + 400 = -400.
        this.landscape = landscape;
        float oldWidth = landscape? contentWidth : viewWidth;
        float oldHeight = landscape? contentHeight : viewHeight;
        float newWidth =  landscape? viewWidth : contentWidth;
        float newHeight = landscape? viewHeight : contentHeight;
        float[] values = new float[9];
        matrix.getValues(values);
        float dx = values[Matrix.MTRANS_X];
        float dy = values[Matrix.MTRANS_Y];
        // Calculate relative vectors, scale by the width ratio, then add back to new view size.
        dx = (dx - oldWidth/2);
        dx *= (newWidth / oldWidth);
        dx += newWidth/2;
        dx -= values[Matrix.MTRANS_X];
        dy = (dy - oldHeight/2);
        dy *= (newWidth / oldWidth);
        dy += newHeight/2;
        dy -= values[Matrix.MTRANS_Y];
        matrix.postTranslate(dx, dy);
        applyMatrix();
    }

    /**
     * Get view width, depending on landscape or portrait.
     */
    public int getViewWidth() {
        return landscape? viewWidth : contentWidth;
    }

    /**
     * Get view height, depending on landscape or portrait.
     */
    public int getViewHeight() {
        return landscape? viewHeight : contentHeight;
    }

    /**
     * Animate the matrix from current state to a given state.
     * @param to Target state for matrix.
     * @param duration Duration of animation, in milliseconds.
     */
    private void animateTo(Matrix to, int duration) {
        // A request made while an animation is running is ignored.
        if (!animating) {
            animating = true;
            new ZoomAnimator(duration, matrix, to).start();
        }
    }

    /**
     * Get current zoom level.
     */
    private float getScale() {
        float[] values = new float[9];
        matrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    /**
     * Handle pinch-to-zoom gesture.
     */
    private class PinchHandler extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        private float startScale;

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float[] values = new float[9];
            matrix.getValues(values);
            float scale = values[Matrix.MSCALE_X];
            float change = 1.0f;
            // Keeps total zoom in [1, 4]. E.g. scale 3 with factor 2 gives change 4/3, ending at
            // exactly 4.
            if (detector.getScaleFactor() * scale < 1.0f) {
                change = 1.0f / scale;
            } else if (4.0f < detector.getScaleFactor() * scale) {
                change = 4.0f / scale;
            } else {
                change = detector.getScaleFactor();
            }
            matrix.postScale(change, change, detector.getFocusX(), detector.getFocusY());
            panEnabled = false;
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Compared in onScaleEnd to report the zoom direction. An unchanged scale reports
            // nothing.
            startScale = getScale();
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            float scale = getScale();
            if (startScale < scale) {
                CVRVideoPlayer.trackEvent("pinch-zoom-in");
            } else if (startScale > scale) {
                CVRVideoPlayer.trackEvent("pinch-zoom-out");
            }
        }
    }

    /**
     * Pinch-to-zoom and pan animation, for smoothing out limits and releases.
     */
    private class ZoomAnimator extends MatrixAnimation {

        ZoomAnimator(int duration, Matrix from, Matrix to) {
            super(duration, from, to);
        }

        @Override
        public void applyMatrix(Matrix newMatrix) {
            // The animator supplies each frame's matrix, which replaces the field and then goes
            // through the normal clamp.
            matrix = newMatrix;
            ZoomTouchListener.this.applyMatrix();
        }

        @Override
        protected void onFinished() {
            animating = false;
        }
    }

    /**
     * Pan momentum handler, implements pan after finger release with velocity.
     */
    private class PanAnimator extends Fling {

        PanAnimator(float drag) {
            super(drag);
        }

        @Override
        public void onFlingEnd() {
            // Nothing to do here.
        }

        @Override
        public boolean shouldStop() {
            return touching; // Stop flinging when touching again.
        }

        @Override
        public float[] transformVelocity(float[] xy) {
            // Each velocity step is applied as a translation. applyMatrix clamps it at the edges.
            matrix.postTranslate(xy[0], xy[1]);
            applyMatrix();
            return xy;
        }
    }

    /**
     * Handle double-tap to zoom. Double-tap from zoom level 1 zooms to 4x magnification, centered
     * on the tapped point. Otherwise, returns to zoom level 1.
     */
    private class GestureHandler extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDoubleTap(MotionEvent event) {
            float[] data = new float[9];
            matrix.getValues(data);
            float scale = data[Matrix.MSCALE_X];
            Matrix result = new Matrix();
            int animationMillis = 500;
            // The pinch clamp can leave the scale a rounding error off 1.
            if (Math.abs(scale - 1.0f) < 0.001f) { // Zoom 4x to tapped point.
                CVRVideoPlayer.trackEvent("double-tap-zoom-in");
                float dx = event.getX();
                // The TextureView's vertical offset is applied in a parent view; remove it here.
                float dy = event.getY() - ((View) textureView.getParent()).getY();
                // Scales by 4 so the tapped point lands at the view center. E.g. width 1000, tap x
                // 300: 500 - 1200 = -700, and 300 * 4 - 700 = 500.
                dx = (textureView.getWidth() / 2) - dx * 4; // Move finger center to view center.
                dy = (textureView.getHeight() / 2) - dy * 4;
                result.postScale(4.0f, 4.0f);
                result.postTranslate(dx, dy);
            } else { // Return to 1x view and remove touch translation.
                CVRVideoPlayer.trackEvent("double-tap-zoom-out");
                float m = animationMillis;
                // Duration follows log4 of the zoom: scale 4 gives 500 ms, scale 2 gives 300 ms,
                // scale 1 gives 100 ms. The result matrix stays identity.
                animationMillis = (int) (m * 0.8f * Math.log(scale) / Math.log(4.0) + m * 0.2f);
            }
            controller.setControlsVisible(false);
            animateTo(result, animationMillis);
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            return ZoomTouchListener.this.onSingleTap(event);
        }

        @Override
        public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
            boolean success = false;
            try {
                float dY = event2.getY() - event1.getY();
                float dX = event2.getX() - event1.getX();
                float[] matrixData = new float[9];
                matrix.getValues(matrixData);
                float scale = matrixData[Matrix.MSCALE_X];
                // Above 1x a fling pans the content. At 1x it becomes a swipe event on the
                // dominant axis.
                if (scale >= 1.001f) { // Panned mode
                    if (singleFinger && ScaleUtil.isBeyondThreshold(dX, dY, velocityX, velocityY)) {
                        // Velocity is divided by 100 before it feeds the pan animator.
                        flingAnimator.flingXY(velocityX / 100f, velocityY / 100f);
                        success = true;
                    }
                } else { // No pan
                    if (Math.abs(dX) > Math.abs(dY)) {
                        // A swipe needs more than 100 px of travel and more than 100 px/s on that
                        // axis.
                        if (Math.abs(dX) > 100f && Math.abs(velocityX) > 100f) {
                            if (dX > 0) {
                                ZoomTouchListener.this.onSwipeRight(velocityX);
                            } else {
                                ZoomTouchListener.this.onSwipeLeft(velocityX);
                            }
                            success = true;
                        }
                    } else {
                        if (Math.abs(dY) > 100f && Math.abs(velocityY) > 100f) {
                            if (dY > 0) {
                                ZoomTouchListener.this.onSwipeDown(velocityY);
                            } else {
                                ZoomTouchListener.this.onSwipeUp(velocityY);
                            }
                            success = true;
                        }
                    }
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            return success;
        }
    }

    // Gesture callbacks, empty by default.
    public void onSwipeUp(float velocity) { }
    public void onSwipeDown(float velocity) { }
    public boolean onSingleTap(MotionEvent e) { return false; }
    public void onSwipeLeft(float velocity) { }
    public void onSwipeRight(float velocity) { }
}
