/*
 * Tracks the zoom scale and pan of a view in a unit space where the view height spans 2 units and
 * the width 2 × ratio, and drives changes with Android property animators. setScale clamps the
 * scale and recomputes the pixel-to-unit factors and two pairs of pan limits: a strict range and a
 * wider rubber-band range. When animation is supported, pan setters clamp to the rubber-band range
 * so the view can overshoot, and startRubberBandAnimation later eases it back into the strict
 * range; flings and zooms call it when they end. setViewSizes must run before setScale, since the
 * factors divide by the half sizes.
 */
package com.elnotra.module.vpm.utils;

import android.animation.Animator;
import android.animation.FloatEvaluator;
import android.animation.ValueAnimator;
import android.os.Build;
import android.util.Log;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

public class ZoomMath extends AbstractZoomMath {



  /**
   * Receives start and stop callbacks from the fling and zoom animators; onAnimationProgress is
   * never called in this class.
   */
  public interface AnimationEventsListener {
    public void onAnimationStart();
    public void onAnimationStop();
    public void onAnimationProgress();
  }

  private static final String TAG = "ZoomMath";
  /**
   * Lower scale bound for pinch gestures, below the 1.0 floor used everywhere else.
   */
  public static final float MIN_PINCHZOOM_SCALE = 0.8f;
  /**
   * A double zoom-out landing strictly between 1.0 and this value is snapped to 1.0.
   */
  public static final float MIN_SCALE_ZOOM_LIMIT = 1.1f;
  private AnimationEventsListener animationEventsListener;

  private ValueAnimator horizontalAnimator,
                        verticalAnimator,
                        zoomAnimator;

  /**
   * Translate X as exposed to the UI: the internal value, negated when inverseX is set.
   */
  private float translateXforOut = 0.0f;
  /**
   * Multipliers from pixel offsets to translate units, recomputed by setScale; both are 0 until
   * the first setScale call.
   */
  private volatile float unitTOpxX = 0.0f, unitTOpxY = 0.0f;
  private boolean isFlingAnimationStarted = false,
                  isAnimationSupported = false;

  /**
   * try to decide if animation is compatible with current context
   */
  public ZoomMath() {
    super();
    // This flag gates every animated path: when false, zooms apply instantly, flings do nothing
    // and pans clamp to the strict range.
    isAnimationSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
  }

  /**
   * Strict pan limits, the symmetric range a settled translation must lie in; 0 when the scaled
   * image does not exceed the view on that axis.
   */
  private float possibleOuterStrictX = 0, possibleOuterStrictY = 0,
                calculatedOuterStrictX = 0, calculatedOuterStrictY = 0;

  /**
   * Like calcScale but with a 0.8 floor: result[0] is the scale clamped to [MIN_PINCHZOOM_SCALE,
   * getMaxScale()], and both factors are recomputed for that scale.
   */
  private float[] calcPinchZoomScale(float newScale) {

    final float[] result = calcScale(newScale);

    result[0] = newScale > getMaxScale() ? getMaxScale() : newScale;

    if (result[0] < MIN_PINCHZOOM_SCALE){
    	result[0] = MIN_PINCHZOOM_SCALE;
    }

    // go back to unit space
    result[1] = ratio / halfWidth / result[0];
    result[2] = 1.0f / halfHeight / result[0];

    return result;
  }

  /**
   * Returns {scale clamped to [MIN_SCALE, getMaxScale()], X factor, Y factor}. For a 1280x720 view
   * (ratio 1.7778) at scale 2, both factors are 1.7778/640/2 = 1/360/2 ≈ 0.001389, so a 360-pixel
   * move equals 0.5 units.
   */
  private float[] calcScale(float newScale) {
    final float[] result = new float[3];
    result[0] = newScale > getMaxScale() ? getMaxScale() : newScale;

    if (result[0] < MIN_SCALE){
    	result[0] = MIN_SCALE;
    }

    // go back to unit space
    result[1] = ratio / halfWidth / result[0];
    result[2] = 1.0f / halfHeight / result[0];

    return result;
  }

  /**
   * Clamps value to [-limit, limit]; with limit 0.8889, 1.0 becomes 0.8889 and -2 becomes -0.8889,
   * and a zero limit forces 0.
   */
  private float calcValueWithinLimit(float value, float limit) {
    float calcValue = value;
    calcValue = limit > calcValue ? calcValue : limit;
    calcValue = -limit > calcValue ? -limit : calcValue;
    return calcValue;
  }

  /**
   * Wider pan limits that allow overscroll while dragging or flinging; startRubberBandAnimation
   * eases a translation beyond the strict limits back in.
   */
  private float possibleOuterRubberBandX = 0, possibleOuterRubberBandY = 0,
                calculatedOuterRubberBandX = 0, calculatedOuterRubberBandY = 0;

  private float calculateRubberEndX(float targetTranslateX) {
    return calcValueWithinLimit(targetTranslateX, calculatedOuterRubberBandX);
  }

  private float calculateRubberEndY(float targetTranslateY) {
    return calcValueWithinLimit(targetTranslateY, calculatedOuterRubberBandY);
  }

  private float calculateTranslateX(float targetTranslateX) {
    return calcValueWithinLimit(targetTranslateX, calculatedOuterStrictX);
  }

  private float calculateTranslateY(float targetTranslateY) {
    return calcValueWithinLimit(targetTranslateY, calculatedOuterStrictY);
  }

  // double zoom in limited by maxScale
  public float doDoubleZoomIn(float centerX, float centerY, AnimationEventsListener animationEvent) {
    // Doubling goes through doZoom, so the target is still capped by getMaxScale(); centerX and
    // centerY are used as the final translation, not converted from pixels.
    final float zoomFactor =  2.0f;
    return doZoom(currentScale * zoomFactor, centerX, centerY, animationEvent);
  }

  public float doDoubleZoomOut(AnimationEventsListener animationEvent) {
    final float zoomFactor =  2.0f;
    // Halving clamps at 1.0; from 2.1 the result 1.05 falls in (1.0, 1.1) and is snapped to 1.0 so
    // no barely-zoomed state remains.
    final float[] calcResult = calcScale(currentScale / zoomFactor);

    if ((1.0f < calcResult[0]) && (calcResult[0] < MIN_SCALE_ZOOM_LIMIT)){
      calcResult[0] = 1.0f;
    }

    // Passing the current translation keeps the zoom-out centred where it is; the rubber band
    // corrects any out-of-bounds position after the animation ends.
    return doZoom(calcResult[0], translateX, translateY, animationEvent);
  }

  public float doZoom(float newScale, float centerX, float centerY, AnimationEventsListener animationEvent) {
    float scale = MIN_SCALE;
    // With animation the clamped target is returned at once while the scale still animates toward
    // it; without it the scale is set directly and centerX and centerY are ignored.
    if (isAnimationSupported) {
      setAnimationEventsListener(animationEvent);
      final float[] calcResult = calcScale(newScale);
      startZoomAnimation(currentScale, scale = calcResult[0], centerX, centerY);

    } else {
      scale = setScale(newScale);
    }
    return scale;
  }

  public void doZoomPinch(float scaleFactor, float x, float y) {
    final float[] calcResult = calcPinchZoomScale(currentScale * scaleFactor);

    // Translation is adjusted only when the new scale is at least 1.0; below that, during an
    // under-zoomed pinch, only the scale changes.
    if (calcResult[0] >= MIN_SCALE){
      // The focus point is mapped with the old factors because setScale runs last; the edge offset
      // ratio/currentScale is removed, the distance to the focus is divided by scaleFactor, and
      // the offset for the new scale is added back.
      float tmptranslateX = translateX + (inverseX ? 1 : -1) * (ratio / currentScale),
              newCalcX = getCalculatedX(-(x - halfWidth));
      tmptranslateX = (tmptranslateX - newCalcX) / scaleFactor + newCalcX + (!inverseX ? 1 : -1) * (getRatio() / calcResult[0]);

      float tmptranslateY = translateY - (1.0f / currentScale),
              newCalcY = getCalculatedY(y - halfHeight);
      tmptranslateY = (tmptranslateY - newCalcY) / scaleFactor + newCalcY + (1.0f / calcResult[0]);

      // The AsIs setters skip clamping, so a pinch may leave the view past its limits until
      // startRubberBandAnimation runs.
      setTranslateXAsIs(tmptranslateX);
      setTranslateYAsIs(tmptranslateY);
    }

    // The pinch clamp with its 0.8 floor is used, so the scale can dip below 1.0 while pinching.
    setScale(calcResult[0], true);
  }

  /**
   * Maps a pixel offset from the view centre to a translate value at the current scale.
   */
  public float getCalculatedX(float x) {
    return translateX + x * unitTOpxX;
  }

  public float getCalculatedY(float y) {
    return translateY + y * unitTOpxY;
  }

  private long lastStartOfRubberBandAnimation = 0;

  public long getLastStartOfRubberBandAnimation() {
    return lastStartOfRubberBandAnimation;
  }

  /**
   * A maxScale set through setMaxScale (accepted only from 1 to 16) wins; otherwise 8 for HD video
   * and 4 for other video.
   */
  public float getMaxScale() {

    if (this.maxScale != NO_MAX_SCALE_VALUE) {
      return this.maxScale;
    }

    return isHDVideo ? DEFAULT_MAX_HD_SCALE : DEFAULT_MAX_NON_HD_SCALE;
  }

  // UI
  public float getTranslateX() {
    // Mirrored value for drawing; calculations in this class use translateX directly, as
    // getTranslateXInternal returns it.
    return translateXforOut;
  }

  // COMPUTATION
  public float getTranslateXInPx() {
    // Divides by the pixel factor; before the first setScale the factor is 0 and the result is not
    // finite.
    return translateX / unitTOpxX;
  }

  public float getTranslateXInternal() {
    return translateX;
  }

  public float getTranslateYInPx() {
    return translateY / unitTOpxY;
  }

  public boolean isAnimationSupported(){
    return isAnimationSupported;
  }

  private boolean mIsXAtRubberEnd = false;

  public boolean isXAtRubberEnd(){
    return mIsXAtRubberEnd;
  }

  private boolean isXoutOfBounds(float newX) {
    // True while under-zoomed below 1.0 or when newX lies beyond the strict limit, which is what
    // makes the rubber band snap back.
    return (currentScale < MIN_SCALE)
            || (calculateRubberEndX(newX) != calculateTranslateX(newX))
            || ((Math.abs(newX) > Math.abs(calculatedOuterStrictX)) );
  }

  public boolean isXNotInPlace() {
    // Uses >= so a translation exactly at the strict edge counts, including 0 when the strict
    // limit is 0 at scale 1.
    return Math.abs(translateX) >= Math.abs(calculatedOuterStrictX);
  }

  private boolean isYoutOfBounds(float newY) {
    return (currentScale < MIN_SCALE)
        || (calculateRubberEndY(newY) != calculateTranslateY(newY))
        || (Math.abs(newY) > Math.abs(calculatedOuterStrictY));
  }

  public void recalculateCenterPoint(float oldHeight, float oldWidth){
    final float tmpX = getTranslateXInternal();
    final float tmpY = getTranslateY();
    // Reapplying the same scale recomputes the factors and limits from the current view sizes and
    // image ratios.
    setScale(getScale());
    // Skipped when an old dimension is 0, which would divide by zero; the strict setters clamp the
    // rescaled offsets to the new limits.
    if (oldHeight != 0.0f && oldWidth != 0.0f) {
      setTranslateXStrict(getImageWRatio() * (tmpX/oldHeight));
      setTranslateYStrict(getImageHRatio() * (tmpY/oldWidth));
    }
  }

  public void setAnimationEventsListener(AnimationEventsListener animationEventsListener) {
    this.animationEventsListener = animationEventsListener;
  }

  public void setIsXAtRubberEnd(boolean atRubberEnd){
    mIsXAtRubberEnd = atRubberEnd;
  }

  @Override
  public float setScale(float newScale) {
    return setScale(newScale, false);
  }

  public float setScale(float newScale, boolean bypassMaxScale) {

    // For ratio 1.7778, imageWRatio = ratio and imageHRatio = 1 at scale 2, the strict limits come
    // out as 1.7778 - 0.8889 = 0.8889 and 1 - 0.5 = 0.5, and the rubber-band limits as 1.7778 -
    // 0.4444 = 1.3333 and 1 - 0.25 = 0.75; at scale 1 all four are 0.
    final float[] calcResult = bypassMaxScale ? calcPinchZoomScale(newScale) : calcScale(newScale);
    this.currentScale = calcResult[0];
    this.unitTOpxX = calcResult[1];
    this.unitTOpxY = calcResult[2];

    // The current translation is not reclamped here; callers or the rubber band bring it within
    // the new limits.
    possibleOuterStrictX = imageWRatio - ratio / currentScale;
    calculatedOuterStrictX = (currentScale * imageWRatio) > ratio ? possibleOuterStrictX : 0;

    possibleOuterStrictY = imageHRatio - 1.0f / currentScale;
    calculatedOuterStrictY = (currentScale * imageHRatio) > (1.0f) ? possibleOuterStrictY : 0;

    possibleOuterRubberBandX = imageWRatio - (imageWRatio / currentScale) * 0.5f;
    calculatedOuterRubberBandX = (currentScale * imageWRatio) > ratio ? possibleOuterRubberBandX : 0;

    possibleOuterRubberBandY = imageHRatio - (imageHRatio / currentScale) * 0.5f;
    calculatedOuterRubberBandY = (currentScale * imageHRatio) > (1.0f) ? possibleOuterRubberBandY : 0;

    return this.currentScale;
  }

  public void setTranslateX(float translateX) {
    // With animation the value may overshoot up to the rubber-band limit and is pulled back later;
    // without it, it is held to the strict limit.
    setTranslateXAsIs(isAnimationSupported ? calculateRubberEndX(translateX) : calculateTranslateX(translateX));
  }

  public void setTranslateXAsIs(float newTranslateX) {
    // determine if translation is at rubber end
    mIsXAtRubberEnd = (translateX == newTranslateX && Math.abs(translateX) == Math.abs(calculatedOuterRubberBandX))
        && translateX != 0.0f;

    translateX = newTranslateX;
    this.translateXforOut = inverseX ? -translateX : translateX;
  }

  public void setTranslateXDelta(float dx) {
    // dx is a pixel offset, converted through getCalculatedX at the current scale and added to
    // translateX before clamping.
    setTranslateXAsIs(isAnimationSupported ? calculateRubberEndX(getCalculatedX(dx)) : calculateTranslateX(getCalculatedX(dx)));
  }

  public void setTranslateXStrict(float translateX) {
    setTranslateXAsIs(calculateTranslateX(translateX));
  }

  public void setTranslateY(float translateY) {
    setTranslateYAsIs(isAnimationSupported ? calculateRubberEndY(translateY) : calculateTranslateY(translateY));
  }

  public void setTranslateYAsIs(float newTranslateY) {
    // Y keeps no mirrored copy or rubber-end flag, unlike X.
    translateY = newTranslateY;
  }
  public void setTranslateYDelta(float dy) {
    setTranslateYAsIs(isAnimationSupported ? calculateRubberEndY(getCalculatedY(dy)) : calculateTranslateY(getCalculatedY(dy)));
  }

  public void setTranslateYStrict(float translateY) {
    setTranslateYAsIs(calculateTranslateY(translateY));
  }

  public void startHorizontalInertinalAnimation(float velocityX) {
    if (!isAnimationSupported) return;
    // Set before the new animator starts so a startRubberBandAnimation call during the fling
    // returns early; onAnimationEnd clears it and then snaps back.
    isFlingAnimationStarted = true;

    if (horizontalAnimator != null  && (horizontalAnimator.isRunning() || horizontalAnimator.isStarted())) {
      horizontalAnimator.cancel();
    }
    horizontalAnimator = null;
    // velocityX is treated as a pixel distance: the fling ends at the current translation plus
    // velocityX pixels, clamped to the rubber-band limit, reached over 500 ms with deceleration.
    horizontalAnimator = ValueAnimator.ofObject(new FloatEvaluator(), translateX, calculateRubberEndX(getCalculatedX(velocityX)));

    horizontalAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

      public void onAnimationUpdate(ValueAnimator animation) {
          setTranslateXAsIs((Float) animation.getAnimatedValue());

      }
    });

    horizontalAnimator.addListener(new Animator.AnimatorListener() {

      public void onAnimationStart(Animator animation) {
        if (animationEventsListener != null) {
          animationEventsListener.onAnimationStart();
        }
      }

      public void onAnimationRepeat(Animator animation) {
      }

      public void onAnimationEnd(Animator animation) {
        if (animationEventsListener != null) {
          animationEventsListener.onAnimationStop();
        }
        isFlingAnimationStarted = false;
        startRubberBandAnimation();
      }

      public void onAnimationCancel(Animator animation) {
      }
    });
    horizontalAnimator.setDuration(500);
    horizontalAnimator.setInterpolator(new DecelerateInterpolator());

    horizontalAnimator.start();
  }

  /**
   * Kept as fields so stop and restart can detach them from the snap-back animators by reference
   * before cancelling; the fling animators use their own listeners, which these removals do not
   * touch.
   */
  private ValueAnimator.AnimatorUpdateListener horizontalAnimatorListener = new ValueAnimator.AnimatorUpdateListener() {
    public void onAnimationUpdate(ValueAnimator animation) {
        setTranslateXAsIs((Float) animation.getAnimatedValue());
    }
  };

  private ValueAnimator.AnimatorUpdateListener verticalAnimatorListener = new ValueAnimator.AnimatorUpdateListener() {
    public void onAnimationUpdate(ValueAnimator animation) {
      translateY = (Float) animation.getAnimatedValue();
    }
  };

  public void startRubberBandAnimation() {
    // Records the time for X only; when a fling is running the whole method returns here, so Y is
    // not corrected either until the fling's end calls this again.
    if (isXoutOfBounds(translateX) && isAnimationSupported) {
      lastStartOfRubberBandAnimation = System.currentTimeMillis();
      if (isFlingAnimationStarted) {
        return;
      }
      if (horizontalAnimator != null && (horizontalAnimator.isRunning()
          || horizontalAnimator.isStarted())) {
        horizontalAnimator.removeUpdateListener(horizontalAnimatorListener);
        horizontalAnimator.cancel();
      }
      horizontalAnimator = null;
      // Eases from the current translation to the nearest point inside the strict limits over 200
      // ms.
      horizontalAnimator = ValueAnimator.ofObject(new FloatEvaluator(), translateX,
          calculateTranslateX(translateX));
      horizontalAnimator.addUpdateListener(horizontalAnimatorListener);
      horizontalAnimator.setDuration(200);

      horizontalAnimator.setInterpolator(new AccelerateInterpolator());
      horizontalAnimator.start();
    }
    if (isYoutOfBounds(translateY) && isAnimationSupported) {
      // Same fling guard as for X; no timestamp is recorded for Y.
      if (isFlingAnimationStarted) {
        return;
      }
      if (verticalAnimator != null && (verticalAnimator.isRunning() || verticalAnimator.isStarted())) {
        verticalAnimator.removeUpdateListener(verticalAnimatorListener);
        verticalAnimator.cancel();
      }

      verticalAnimator = null;
      verticalAnimator = ValueAnimator.ofObject(new FloatEvaluator(), translateY, calculateTranslateY(translateY));
      verticalAnimator.addUpdateListener(verticalAnimatorListener);
      verticalAnimator.setDuration(200);
      verticalAnimator.setInterpolator(new AccelerateInterpolator());
      verticalAnimator.start();
    }
  }

  public void startVerticalInertinalAnimation(float velocityY) {
    if (!isAnimationSupported) return;
    isFlingAnimationStarted = true;

    if (verticalAnimator != null && (verticalAnimator.isRunning() || verticalAnimator.isStarted())) {
      verticalAnimator.cancel();
    }
    verticalAnimator = null;
    // As for X: the end is velocityY pixels from the current translation, clamped to the
    // rubber-band limit, and each frame is written straight to translateY.
    verticalAnimator = ValueAnimator.ofObject(new FloatEvaluator(), translateY, calculateRubberEndY(getCalculatedY(velocityY)));
    verticalAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      public void onAnimationUpdate(ValueAnimator animation) {
          translateY = (Float) animation.getAnimatedValue();
      }
    });
    verticalAnimator.setDuration(500);
    verticalAnimator.setInterpolator(new DecelerateInterpolator());
    verticalAnimator.addListener(new Animator.AnimatorListener() {

      public void onAnimationStart(Animator animation) {
        if (animationEventsListener != null) {
          animationEventsListener.onAnimationStart();
        }
      }

      public void onAnimationRepeat(Animator animation) {
      }

      public void onAnimationEnd(Animator animation) {
        if (animationEventsListener != null) {
          animationEventsListener.onAnimationStop();
        }
        isFlingAnimationStarted = false;
        startRubberBandAnimation();
      }

      public void onAnimationCancel(Animator animation) {
      }
    });

    verticalAnimator.start();
  }

  /**
   * The currentScale parameter shadows the field and serves only as the start value.
   */
  public void startZoomAnimation(float currentScale, float endScale, final float endx, final float endy) {

    if (zoomAnimator != null && (zoomAnimator.isRunning() || zoomAnimator.isStarted())) {
      // Android's cancel also invokes onAnimationEnd, so the cancelled zoom reports a stop and
      // starts a snap-back before the new zoom begins.
      zoomAnimator.cancel();
    }
    zoomAnimator = null;

    // use the floatevaluator for all float animations here

    final FloatEvaluator evaluator = new FloatEvaluator();
    // The start translation is captured now and interpolated linearly to (endx, endy) by the
    // animated fraction, in translate units.
    final float startx = translateX, starty = translateY;

    // animate the scale while moving the translation towards the target point

    zoomAnimator = ValueAnimator.ofObject(new FloatEvaluator(), currentScale, endScale);
    zoomAnimator.setInterpolator(new DecelerateInterpolator());
    zoomAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

      public void onAnimationUpdate(ValueAnimator animation) {
        // setScale recomputes the limits each frame; X goes through setTranslateXAsIs to refresh
        // the mirrored value, while Y is written unclamped.
        setScale((Float) animation.getAnimatedValue());
        setTranslateXAsIs(evaluator.evaluate(animation.getAnimatedFraction(), startx, endx));
        translateY = evaluator.evaluate(animation.getAnimatedFraction(), starty, endy);
      }
    });
    zoomAnimator.addListener(new Animator.AnimatorListener() {

      public void onAnimationStart(Animator animation) {
          if (animationEventsListener != null) {
            animationEventsListener.onAnimationStart();
          }
      }

      public void onAnimationRepeat(Animator animation) {
      }

      public void onAnimationEnd(Animator animation) {
        if (animationEventsListener != null) {
          animationEventsListener.onAnimationStop();
        }

        // The target translation is not clamped during the zoom, so the snap-back corrects it once
        // the new limits are in place.
        startRubberBandAnimation();
      }

      public void onAnimationCancel(Animator animation) {
        Log.d(TAG, "onAnimationEnd");

      }
    });

    zoomAnimator.setDuration(200);

    zoomAnimator.start();
  }

  /**
   * Cancels any running horizontal or vertical animator and clears the fling flag so a later
   * startRubberBandAnimation is not skipped.
   */
  public void stopRubberBandAnimation() {
    if (isAnimationSupported && horizontalAnimator != null
        && (horizontalAnimator.isRunning() || horizontalAnimator.isStarted())) {
      horizontalAnimator.removeUpdateListener(horizontalAnimatorListener);
      horizontalAnimator.cancel();
    }

    if (isAnimationSupported && verticalAnimator != null
        && (verticalAnimator.isRunning() || verticalAnimator.isStarted())) {
      verticalAnimator.removeUpdateListener(verticalAnimatorListener);
      verticalAnimator.cancel();
    }
    isFlingAnimationStarted = false;
  }
}
