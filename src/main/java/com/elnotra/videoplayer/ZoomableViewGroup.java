package com.elnotra.videoplayer;

import android.content.Context;
import android.graphics.Matrix;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.elnotra.animation.ScaleUtil;

/**
 * The page's thumbnail container: shows its child zoomed as the live picture is, and hands its own
 * touches to the shared ZoomTouchHandler while it can zoom. Its matrix only carries the zoom
 * values, [0]=scale, [1]=focusX, [2]=focusY, [3]=positionX, [4]=positionY (screen pixels), which
 * ZoomAnimation interpolates.
 */
public class ZoomableViewGroup extends FrameLayout {
  private static final float DOUBLE_TAP_SCALE = 4f;

  private final Matrix zoomMatrix = new Matrix();
  private final Handler handler = new Handler();
  private VideoViewPager pager;
  private ZoomTouchHandler touchHandler;
  private JsEventSender analytics;
  private boolean canZoom;
  private boolean dragging;

  public ZoomableViewGroup(Context context, AttributeSet attrs) {
    super(context, attrs);
    resetZoom();
  }

  /** Joins the group to the pager whose swiping it locks and to the shared touch handler. */
  public void setup(VideoViewPager pager, ZoomTouchHandler touchHandler, JsEventSender analytics) {
    this.pager = pager;
    this.touchHandler = touchHandler;
    this.analytics = analytics;
  }

  /** Whether touches on the thumbnail zoom it (only when there is a thumbnail). */
  public void setCanZoom(boolean canZoom) {
    this.canZoom = canZoom;
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    if (!canZoom || touchHandler == null) {
      return super.onTouchEvent(event);
    }
    int action = event.getActionMasked();
    dragging = action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL;
    touchHandler.onSurfaceTouchEvent(event);
    // A pinch changes the shared zoom's scale; the thumbnail follows it.
    ZoomState state = touchHandler.captureZoomState();
    if (state.getScale() != values()[0]) {
      applyZoomInfo(state);
      updateZoom(false);
    }
    return true;
  }

  /** Takes the zoom values of a state into the matrix. */
  public void applyZoomInfo(ZoomState state) {
    zoomMatrix.setValues(new float[] {
        state.getScale(), state.getFocusX(), state.getFocusY(),
        state.getPositionX(), state.getPositionY(), 0, 0, 0, 1 });
  }

  /** The zoom values of the matrix. */
  public ZoomState getZoomInfo() {
    float[] v = values();
    return new ZoomState(v[3], v[4], v[0], v[1], v[2]);
  }

  /** Back to scale 1, centred, with page swiping allowed. */
  public void resetZoom() {
    zoomMatrix.setValues(new float[] { 1, getWidth() / 2f, getHeight() / 2f, 0, 0, 0, 0, 0, 1 });
    updateZoom(false);
    if (pager != null) {
      pager.setSwipeable(true);
    }
  }

  /** Shows the child at the matrix's zoom: scaled about the focus, then moved by the position. */
  public void updateZoom(boolean animate) {
    if (getChildCount() == 0) {
      return;
    }
    View child = getChildAt(0);
    float[] v = values();
    child.setPivotX(v[1]);
    child.setPivotY(v[2]);
    if (animate) {
      child.animate().scaleX(v[0]).scaleY(v[0]).translationX(v[3]).translationY(v[4]);
    } else {
      child.setScaleX(v[0]);
      child.setScaleY(v[0]);
      child.setTranslationX(v[3]);
      child.setTranslationY(v[4]);
    }
  }

  /** Double-tap: from scale 1 zooms 4x bringing the tapped point to the centre, else back to 1x. */
  public void doubleTapZoom(MotionEvent event) {
    float scale = values()[0];
    Matrix target = new Matrix();
    if (scale < 1.01f) {
      target.setValues(new float[] { DOUBLE_TAP_SCALE, event.getX(), event.getY(),
          getWidth() / 2f - event.getX(), getHeight() / 2f - event.getY(), 0, 0, 0, 1 });
      analytics.sendAnalytics("choice", "double-tap-zoom-in");
    } else {
      target.setValues(new float[] { 1, getWidth() / 2f, getHeight() / 2f, 0, 0, 0, 0, 0, 1 });
      analytics.sendAnalytics("choice", "double-tap-zoom-out");
    }
    pager.setSwipeable(false);
    new ZoomAnimation(this, touchHandler, ScaleUtil.durationForScale(scale), new Matrix(zoomMatrix), target).start();
  }

  /** Above scale 1 a fast enough fling pans on with momentum; returns whether it did. */
  public boolean handleFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
    if (e1 == null || values()[0] <= 1f
        || !ScaleUtil.isBeyondThreshold(e2.getX() - e1.getX(), e2.getY() - e1.getY(), velocityX, velocityY)) {
      return false;
    }
    new PanFling(2f, this, touchHandler).flingXY(velocityX / 100f, velocityY / 100f);
    return true;
  }

  /** Moves the zoomed picture by (dx, dy) pixels, keeping it over the whole view. */
  public void pan(float dx, float dy) {
    float[] v = values();
    v[3] = clamp(v[3] + dx, v[0], v[1], getWidth());
    v[4] = clamp(v[4] + dy, v[0], v[2], getHeight());
    zoomMatrix.setValues(v);
  }

  /** Whether a finger is on the thumbnail. */
  public boolean isDragging() {
    return dragging;
  }

  /** Lets the pager swipe again shortly after a zoom ends, if it ended at scale 1. */
  public void enableSwipeAfterDelay() {
    handler.postDelayed(new Runnable() {
      public void run() {
        if (values()[0] < 1.01f) {
          pager.setSwipeable(true);
        }
      }
    }, 300);
  }

  private float[] values() {
    float[] v = new float[9];
    zoomMatrix.getValues(v);
    return v;
  }

  // Scaled by `scale` about `focus`, the child spans focus*(1-scale)+pos .. that+size*scale.
  private static float clamp(float position, float scale, float focus, float size) {
    float left = focus * (1 - scale);
    float min = size - left - size * scale;
    return Math.max(min, Math.min(-left, position));
  }
}
