/*
 * Animates between two zoom matrices. Each frame's matrix is unpacked into a ZoomState and applied
 * to both the view group and the shared touch handler so the thumbnail and the video zoom stay
 * aligned. When the animation ends, page swiping is re-enabled after a delay.
 */
package com.elnotra.videoplayer;

import android.graphics.Matrix;

import com.elnotra.animation.MatrixAnimation;

public class ZoomAnimation extends MatrixAnimation {
  private ZoomableViewGroup container;
  private ZoomTouchHandler listener;
  
  ZoomAnimation(ZoomableViewGroup container, ZoomTouchHandler listener,
      int duration, Matrix initialMatrix,
      Matrix targetMatrix) {
    super(duration, initialMatrix, targetMatrix);
    this.container = container;
    this.listener = listener;
  }

  @Override
  public void applyMatrix(Matrix matrix) {
    float[] values = new float[9];
    matrix.getValues(values);
    // The matrix serves only as storage for five numbers in the argument order captureZoomState
    // uses: entries 3 and 4 are the centre, 0 is the scale, and 1 and 2 are the focus.
    ZoomState zoomState = new ZoomState(values[3], values[4], values[0], values[1], values[2]);
    container.applyZoomInfo(zoomState);
    container.updateZoom(false);
    listener.restoreZoomState(zoomState);
  }

  @Override
  protected void onFinished() {
    container.enableSwipeAfterDelay();
  }

}
