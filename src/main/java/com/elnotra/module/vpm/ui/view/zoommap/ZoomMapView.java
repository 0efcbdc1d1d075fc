/*
 * Draws a minimap at 1/SCALE_FACTOR of the screen: a bordered rectangle for the whole image and a
 * filled rectangle for the part shown at the current zoom. A worker thread started by start polls
 * ZoomMath, copies its scale and pixel translation into mScale and the offsets, reports the scale
 * to the zoom listener and requests a redraw; onDraw then computes the filled rectangle.
 * Single-pointer touches move the ZoomMath translation toward the touched point and stop or start
 * its rubber-band animation, and confirmed taps go to the tap listener. Nothing is drawn until
 * refresh has run layoutMap with a ZoomMath set.
 */
package com.elnotra.module.vpm.ui.view.zoommap;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.elnotra.module.vpm.R;
import com.elnotra.module.vpm.utils.ZoomMath;
import com.elnotra.module.vpm.utils.gesture.ZoomPanGestureDetector;

public class ZoomMapView
    extends View implements Runnable {
  /**
   * Divisor shared with ZoomMapControllerView for the minimap size and for converting screen
   * offsets to map pixels.
   */
  public static final int SCALE_FACTOR = 5;
  private static final String TAG = "ZoomMapView";

  private Paint mBorderPaint;
  private float mBorderWidth;
  private GestureDetector mGestureDetector;
  private float mCenterX = 0;
  private float mCenterY = 0;
  /**
   * Half the viewport size in map pixels, already divided by the current scale.
   */
  private float mHalfViewportWidth;
  private float mHalfViewportHeight;
  private RectF mMapRect;
  private float mOffsetX = 0;
  private float mOffsetY = 0;
  private float mScale = 1f;
  private ZoomPanGestureDetector.SimpleOnSingleTapListener mOnSimpleSingleTapListener;
  private Thread mThread = null;
  private Paint mViewportPaint;
  private RectF mViewportRect;
  /**
   * Written on the UI thread and read by the worker loop, so a stop is seen on the next loop
   * check.
   */
  private volatile boolean running = false;

  private ZoomMath mZoomMath;
  private ZoomPanGestureDetector.ZoomListener mZoomListener;

  private GestureDetector.SimpleOnGestureListener mGestureListener
      = new GestureDetector.SimpleOnGestureListener() {
    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
      if (mOnSimpleSingleTapListener != null) {
        mOnSimpleSingleTapListener.onSingleTap(true);
      }

      return true;
    }
  };

  public ZoomMapView(Context context) {
    super(context.getApplicationContext());
    initPaints();
  }

  public ZoomMapView(Context context, AttributeSet attrs) {
    super(context.getApplicationContext(), attrs);
    initPaints();
  }

  public ZoomMapView(Context context, AttributeSet attrs, int defStyle) {
    super(context.getApplicationContext(), attrs, defStyle);
    initPaints();
  }

  private void drawViewport(Canvas canvas) {
    // Clears first so an early return leaves an empty map instead of the previous frame.
    canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
    if (canvas.getWidth() == 0
        || canvas.getHeight() == 0
        || mScale < ZoomMath.MIN_SCALE_ZOOM_LIMIT
        || getVisibility() == View.GONE || mMapRect == null) {
      return;
    }

    // Each edge is the center plus or minus the half viewport, moved by the offset (x subtracted,
    // y added), and clamped to the map rectangle. With a 200 px wide image, border 2, center 100,
    // viewport 216 at scale 2 (half 54) and offset 0, left is 46 + 2 = 48 and right is 154; with
    // offset 60, left would be -14, so it clamps to 2 and becomes 4.
    float left = (mCenterX - mHalfViewportWidth - mOffsetX <= mMapRect.left)
        ?  mMapRect.left : mCenterX - mHalfViewportWidth - mOffsetX;
    left += mBorderWidth;
    float top = (mCenterY + mOffsetY - mHalfViewportHeight <= mMapRect.top)
        ?  mMapRect.top : mCenterY + mOffsetY - mHalfViewportHeight;
    top += mBorderWidth;
    float right = (mCenterX + mHalfViewportWidth - mOffsetX >= mMapRect.right)
        ?  mMapRect.width()
        : mCenterX + mHalfViewportWidth - mOffsetX;
    float bottom = (mCenterY + mHalfViewportHeight + mOffsetY
          >= mMapRect.bottom)
        ?  mMapRect.height()
        : mCenterY + mHalfViewportHeight + mOffsetY;

    RectF viewportRect = new RectF(left, top, right, bottom);

    canvas.drawRect(viewportRect, mViewportPaint);
    // The border is drawn after the viewport fill so it stays on top.
    canvas.drawRect(mMapRect, mBorderPaint);
  }

  private void setOffset(float offsetX, float offsetY) {
    // This value is scaled down by a factor of SCALE_FACTOR
    // (dm.widthPixels / ZoomMapView.SCALE_FACTOR)
    mOffsetX = offsetX / SCALE_FACTOR / mScale;
    // A 300 px translation at scale 2 becomes 300 / 5 / 2 = 30 map pixels.
    mOffsetY = offsetY / SCALE_FACTOR / mScale;
  }

  private void initPaints() {
    mBorderPaint = new Paint();
    mBorderPaint.setStyle(Paint.Style.STROKE);
    mBorderPaint.setColor(getResources().getColor(
        R.color.zoommap_border_color));
    mBorderPaint.setStrokeWidth(1.0f);
    mBorderPaint.setAntiAlias(true);


    mViewportPaint = new Paint();
    mViewportPaint.setStyle(Paint.Style.FILL_AND_STROKE);
    mViewportPaint.setStrokeWidth(1.0f);
    mViewportPaint.setColor(getResources().getColor(
        R.color.zoommap_view_port_background_color));
    mViewportPaint.setAntiAlias(true);

    mGestureDetector
        = new GestureDetector(getContext(), mGestureListener);
  }

  private void startThread() {
    running = true;
    mThread = new Thread(this);
    // Lowest priority, since the thread only polls ZoomMath and requests redraws.
    mThread.setPriority(Thread.MIN_PRIORITY);
    mThread.setName(TAG);
    mThread.start();
  }
  private void stopThread() {
    // The old thread is not joined; its loop ends when it next sees its interrupt (or running as
    // false), so a start right after keeps only the new thread.
    boolean retry = true;
    running = false;
    if (mThread != null) {
      while (retry) {
        mThread.interrupt();
        mThread = null;
        retry = false;
      }
    }
  }

  private void updateViewport() {
    // Nothing to size until layoutMap has run
    if (mViewportRect == null) {
      return;
    }
    // A 216 px viewport gives a half width of 108 at scale 1 and 54 at scale 2.
    mHalfViewportWidth = mViewportRect.width() / mScale / 2.0f;
    mHalfViewportHeight = mViewportRect.height() / mScale / 2.0f;

  }

  private void layoutMap() {
    if (mZoomMath == null) {
      // A null mMapRect makes drawViewport draw nothing.
      mMapRect = null;
      return;
    }

    DisplayMetrics dm = getResources().getDisplayMetrics();

    // Local variables for comparison
    float viewWidth = dm.widthPixels / (float) SCALE_FACTOR;
    float viewHeight = dm.heightPixels / (float) SCALE_FACTOR;

    float wRatio = mZoomMath.getViewWidth() / (float) SCALE_FACTOR;
    float hRatio = mZoomMath.getViewHeight() / (float) SCALE_FACTOR;

    // The image width on the map is the ZoomMath view width over 5, divided by getRatio() /
    // getImageWRatio(); the height is the view height over 5, times getImageHRatio().
    float scaledImageWidth
        = wRatio / (mZoomMath.getRatio() / mZoomMath.getImageWRatio());
    float scaledImageHeight
        = hRatio * mZoomMath.getImageHRatio();


    // Border width adjust to density
    mBorderWidth = mBorderPaint.getStrokeWidth() * dm.density;

    // Adds four border widths in each dimension: at density 2 the border is 2 px, so a 200x112
    // image gives a 208x120 view (truncated by the int casts).
    float fFinalViewWith
        = scaledImageWidth + mBorderWidth * 4;
    float fFinalViewHeight
        = scaledImageHeight + mBorderWidth * 4;

    FrameLayout.LayoutParams vParam
        = new FrameLayout.LayoutParams(
            (int) fFinalViewWith,
            (int) fFinalViewHeight);
    // Setting layout params changes the view, which is why refresh posts this to the UI thread.
    setLayoutParams(vParam);
    requestLayout();

    // The viewport at scale 1 is the whole screen shrunk by SCALE_FACTOR.
    mViewportRect = new RectF(0, 0, viewWidth, viewHeight);

    mMapRect = new RectF(mBorderWidth, mBorderWidth,
        mBorderWidth + scaledImageWidth,
        mBorderWidth + scaledImageHeight);

    // The center is measured without the border; onTouchEvent normalizes touches against the same
    // center.
    mCenterX = scaledImageWidth / 2.0f;
    mCenterY = scaledImageHeight / 2.0f;

    updateViewport();
  }

  private void setScale(float scale) {
    mScale = scale;
    updateViewport();
  }

  public void start() {
    // Stopping first ensures only the new thread keeps polling.
    stopThread();
    startThread();
  }

  public void stop() {
    stopThread();
  }

  public void refresh() {
    post(new Runnable() {
      @Override
      public void run() {
        layoutMap();
      }
    });
  }


  @Override
  protected void onDraw(Canvas canvas) {
    if (canvas != null) {
      synchronized (canvas) {
        drawViewport(canvas);
      }
    }
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // Every event goes to the gesture detector so single taps can be confirmed.
    mGestureDetector.onTouchEvent(event);

    if (event.getPointerCount() == 1) {
      switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
          if (mZoomMath != null) {
            mZoomMath.stopRubberBandAnimation();
          }
          break;
        case MotionEvent.ACTION_UP:
          if (mZoomMath != null) {
            mZoomMath.startRubberBandAnimation();
          }
          break;
      }

      switch(event.getAction()) {
        case MotionEvent.ACTION_DOWN:
        case MotionEvent.ACTION_MOVE:
        case MotionEvent.ACTION_UP:
          if(mZoomMath != null){
            // Maps the touch to a translation of -1 to 1 on each axis around the center, with X
            // negated: with a center of 100, a touch at x = 150 sets translateX to -0.5.
            mZoomMath.setTranslateX(-(event.getX() - mCenterX)
                / mCenterX);
            mZoomMath.setTranslateY((event.getY() - mCenterY) / mCenterY);
          }
          break;
      }
    }

    // Always consumes the event, so touches never reach views underneath.
    return true;
  }

  @Override
  public void run() {
    // Ends once stopThread clears running or interrupts this thread.
    while(running && !Thread.currentThread().isInterrupted()) {
      // An exception in one cycle is swallowed and the loop carries on.
      try {
        long sleepTime = 100;
        if (mZoomMath != null) {
          setScale(mZoomMath.getScale());
          setOffset(mZoomMath.getTranslateXInPx(),
              mZoomMath.getTranslateYInPx());
          if (mZoomListener != null) {
            mZoomListener.onZoom(mZoomMath.getScale());
          }
        }
        if (!(mScale < ZoomMath.MIN_SCALE_ZOOM_LIMIT)
            && getVisibility() != View.GONE && mZoomMath != null) {
          postInvalidate();

          // About 50 redraws a second while zoomed and visible, otherwise polls every 100 ms.
          sleepTime = 20;
        }

        // SystemClock.sleep does not throw on interrupt but keeps the interrupt flag, so the loop
        // ends after the current sleep.
        SystemClock.sleep(sleepTime);
      } catch(Exception e) {
        // Do nothing
      }
    }
  }

  public void setSimpleOnSingleTapListener(ZoomPanGestureDetector.SimpleOnSingleTapListener l) {
    mOnSimpleSingleTapListener = l;
  }

  public void setZoomListener(ZoomPanGestureDetector.ZoomListener l) {
    mZoomListener = l;
  }

  /**
   * Does not lay out the map; refresh must follow before anything is drawn.
   */
  public void setZoomMath(ZoomMath zoomMath) {
    mZoomMath = zoomMath;
  }
}
