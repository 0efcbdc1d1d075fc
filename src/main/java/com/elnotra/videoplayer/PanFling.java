/*
 * Fling that pans the zoomed video by each velocity step, moving both the ZoomableViewGroup and
 * the touch handler's pan by the same amount.
 */
package com.elnotra.videoplayer;

import com.elnotra.animation.Fling;

public class PanFling extends Fling {
  ZoomableViewGroup zoomView;
  ZoomTouchHandler touchHandler;
  PanFling(float friction, ZoomableViewGroup zoomView, ZoomTouchHandler touchHandler) {
    super(friction);
    this.zoomView = zoomView;
    this.touchHandler = touchHandler;
  }

  @Override
  public float[] transformVelocity(float[] velocities) {
    zoomView.pan(velocities[0], velocities[1]);
    zoomView.updateZoom(false);
    touchHandler.panBy(velocities[0], velocities[1]);
    return velocities;
  }

  @Override
  public boolean shouldStop() {
    // Stops as soon as a new drag or touch begins, handing control back to the user.
    return zoomView.isDragging() || touchHandler.isTouching();
  }

  @Override
  public void onFlingEnd() {
  }
  
}
