/*
 * Builds the zoom-level label and a ZoomMapView minimap, and relays the map's zoom reports to the
 * label. init inflates view_zoommap, sizes the map to the screen divided by
 * ZoomMapView.SCALE_FACTOR, adds it to cntZoomMapContainer, and makes itself the map's
 * ZoomListener. The map's polling thread calls onZoom, which posts to the UI thread to show
 * "%.1fx" or hide the whole view. onPause and onResume stop and restart that thread, and
 * invalidateMap has the map redo its layout, which needs a ZoomMath already passed through
 * setZoomMath.
 */
package com.elnotra.module.vpm.ui.view.zoommap;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elnotra.module.vpm.R;
import com.elnotra.module.vpm.utils.ZoomMath;
import com.elnotra.module.vpm.utils.gesture.ZoomPanGestureDetector;

public class ZoomMapControllerView extends RelativeLayout
    implements ZoomPanGestureDetector.ZoomListener {
  private TextView mTxtZoomLevel;
  private ZoomMapView mZoomMap;
  /**
   * Holds the last scale passed to onZoom; -1f means nothing has been reported since creation or
   * the last onResume.
   */
  private float mPrevScaleValue = -1f;

  public ZoomMapControllerView(Context context) {
    super(context.getApplicationContext());
    inflate(context.getApplicationContext(), R.layout.view_zoommap, this);
    init();
  }

  public ZoomMapControllerView(Context context, AttributeSet attrs) {
    super(context.getApplicationContext(), attrs);
    inflate(context.getApplicationContext(), R.layout.view_zoommap, this);
    init();
  }

  public ZoomMapControllerView(
      Context context, AttributeSet attrs, int defStyle) {
    super(context.getApplicationContext(), attrs, defStyle);
    inflate(context.getApplicationContext(), R.layout.view_zoommap, this);
    init();
  }

  private void init() {
    mTxtZoomLevel = (TextView) findViewById(R.id.txtZoomLevel);
    DisplayMetrics dm = getResources().getDisplayMetrics();
    mZoomMap = new ZoomMapView(getContext().getApplicationContext());
    // Integer division, so a 1080x1920 screen gives a 216x384 px map.
    FrameLayout.LayoutParams params
        = new FrameLayout.LayoutParams(
                dm.widthPixels / ZoomMapView.SCALE_FACTOR,
                dm.heightPixels / ZoomMapView.SCALE_FACTOR);
    mZoomMap.setLayoutParams(params);
    mZoomMap.setZoomListener(this);
    FrameLayout cntZoomMapContainer
        = (FrameLayout) findViewById(R.id.cntZoomMapContainer);
    cntZoomMapContainer.addView(mZoomMap);
  }

  public void invalidateMap() {
    mZoomMap.refresh();
  }

  public void onPause() {
    mZoomMap.stop();
  }

  public void onResume() {
    // The last scale is forgotten, so the first onZoom after the resume posts again.
    mPrevScaleValue = -1f;
    mZoomMap.start();
    // The label stays hidden until the next onZoom posts a value.
    setTextVisibility(RelativeLayout.GONE);
  }


  @Override
  public void onZoom(final float scale) {
    // onZoom arrives every polling cycle of the map thread, so only a changed scale posts work to
    // the UI thread.
    if(mPrevScaleValue != scale) {
      // onZoom runs on ZoomMapView's worker thread, and views may only be changed on the UI
      // thread, hence the post.
      post(new Runnable() {
        @Override
        public void run() {
          if (scale >= ZoomMath.MIN_SCALE_ZOOM_LIMIT) {
            setVisibility(View.VISIBLE);
            // A scale of 2.0 shows "2.0x".
            setText(String.format("%.1fx", scale));
          } else {
            setVisibility(View.GONE);
            setText("");
          }
        }
      });

      mPrevScaleValue = scale;
    }
  }

  public void setSimpleOnSingleTapListener(ZoomPanGestureDetector.SimpleOnSingleTapListener listener) {
    mZoomMap.setSimpleOnSingleTapListener(listener);
  }

  public void setText(String text) {
    mTxtZoomLevel.setText(text);
  }
  public  void setTextVisibility(int v) {
    mTxtZoomLevel.setVisibility(v);
  }

  @Override
  public void setVisibility(int visibility) {
    // Applies the same visibility to the label, so GONE from onZoom hides both the view and its
    // text.
    super.setVisibility(visibility);
    setTextVisibility(visibility);
  }

  public void setZoomMath(ZoomMath zoomMath) {
    mZoomMap.setZoomMath(zoomMath);
  }
}
