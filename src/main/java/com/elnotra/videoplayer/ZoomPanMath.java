/*
 * Tracks zoom scale and pan offset for a displayed image. It turns screen-pixel drags and pinch
 * focus points into translation in an image space built from the inherited ratio and half sizes.
 * applyScale, reached through setScale and zoomAt, is the one place that stores currentScale, the
 * per-pixel factors unitX/unitY and every pan limit. The scroll and set methods then clamp
 * translation to those limits through clampToLimit.
 */
package com.elnotra.videoplayer;

import android.animation.ValueAnimator;

import com.elnotra.module.vpm.utils.AbstractZoomMath;

public class ZoomPanMath extends AbstractZoomMath {

    private static final String TAG = "ZoomPanMath";
    /**
     * translateX in display coordinate system
     * When X is inverted, the opposite number is used
     */
    private float displayTranslateX = 0;

    /** coordinate transformation factors */
    //one pixel on screen = unitX on image
    private volatile float unitX = 0;
    private volatile float unitY = 0;

    private boolean touchLocked = false;

    /**
     * Chooses the limits that the scroll and set methods clamp to: panLimitX/Y when true,
     * overflowLimitX/Y when false.
     */
    private boolean useEdgeBounds = false;

    /**
     * 两种拖动范围方式：  1：视频边缘拖动（边缘初始存在0.5进背景）
     *               2：背景拖动，最多只到看不见背景的边缘。
     * <p>
     * panLimitX：边缘拖动方式的极限值
     * edgeX：边缘拖动方式时的两侧边缘位置，以图像中心为原点
     * overflowX：背景拖动方式的极限值，背景拖动宽度的一半
     * overflowLimitX: 如果图像放大比较小，不存在背景的问题，拖动范围为0.
     */
    private float edgeX = 0;
    private float edgeY = 0;

    private float panLimitX = 0;
    private float panLimitY = 0;

    private float overflowX = 0;
    private float overflowY = 0;
    private float overflowLimitX = 0;
    private float overflowLimitY = 0;


    private long lastUpdateTime = 0;

    /**
     * if zoomed, current position at the check point of edge bounds
     **/
    private boolean atBoundary = false;

    public ZoomPanMath() {
        this.useEdgeBounds = false;
    }
    /**
     * calculate the factors for coordinate system transformation
     *
     * @param scale current scale
     *
     * @return factors
     */
    private float[] calcScaleFactors(float scale) {
        // Clamps scale to [1, computeMaxScale()], with 1 winning if the max is below 1. It then
        // derives image units per screen pixel: ratio 1.5, halfWidth 500 and scale 2 give index 1
        // = 1.5 / 500 / 2 = 0.0015.
        float[] result = new float[3];

        result[0] = scale > computeMaxScale() ? computeMaxScale() : scale;
        result[0] = result[0] < 1 ? 1 : result[0]; //scale  minimum to 1

        result[1] = ratio / halfWidth / result[0];
        result[2] = 1 / halfHeight / result[0];
        return result;
    }

    /**
     * calculate the factors for coordinate system transformation. (clamped values)
     *
     * @param scale current scale
     *
     * @return factors
     */
    private float[] calcScaleFactorsClamped(float scale) {
        float[] result = calcScaleFactors(scale);

        result[0] = scale > computeMaxScale() ? computeMaxScale() : scale;
        result[0] = result[0] < 1 ? 1 : result[0]; //scale  minimum to 1

        result[1] = ratio / halfWidth / result[0];
        result[2] = 1 / halfHeight / result[0];
        return result;
    }

    //translateX in image coordinate system
    private float clampToPanX(float translateXInImgae) {
        return clampToLimit(translateXInImgae, panLimitX);
    }

    private float clampToOverflowX(float translateXInImgae) {
        return clampToLimit(translateXInImgae, overflowLimitX);
    }

    private float clampToPanY(float translateY) {
        return clampToLimit(translateY, panLimitY);
    }
    private float clampToOverflowY(float translateY) {
        return clampToLimit(translateY, overflowLimitY);
    }




    public void zoomAt(float change, float focusXInView, float focusYInView) {
        float wantedScale = currentScale * change;
        wantedScale = calcScaleFactorsClamped(wantedScale)[0];
        if (wantedScale >= 1.0) {
            //calculate the center of image in image coordinate
            float centerX = translateX + (!inverseX ? -1 : 1) * ratio / currentScale;
            // The focus converted to translate space with the old unitX; the X offset is negated,
            // the Y offset below is not.
            float zoomCenterX = toTranslateX(-(focusXInView - halfWidth));
            // Scales the focus-to-centre distance by 1/change so the focus stays put, then shifts
            // back by the half span at the new scale. With change 2, a centre 0.4 from the focus
            // ends 0.2 from it.
            float newCenterX = (centerX - zoomCenterX) / change + zoomCenterX + (!inverseX ? 1 : -1) * getRatio() / wantedScale;

            float centerY = translateY - 1 / currentScale;
            float zoomCenterY = toTranslateY(focusYInView - halfHeight);
            float newCenterY = (centerY - zoomCenterY) / change + zoomCenterY + 1 / wantedScale;

            // These writes are not clamped.
            updateTranslateX(newCenterX);
            updateTranslateY(newCenterY);
        }

        // Runs last because the lines above read the old currentScale and unitX/unitY.
        applyScale(wantedScale, true);
    }





    @Override
    public float setScale(float scale) {
        return applyScale(scale, false);
    }

    public float applyScale(float scale, boolean isClampValue) {
        float[] factors;
        if (isClampValue) {
            factors = calcScaleFactorsClamped(scale);
        } else {
            factors = calcScaleFactors(scale);
        }

        // translateX/Y are left untouched, so new limits only apply on the next scroll or set
        // call.
        currentScale = factors[0];
        unitX = factors[1];
        unitY = factors[2];

        overflowX = imageWRatio - ratio / currentScale;
        // A limit is kept only when the scaled image exceeds the span; otherwise it is 0 and
        // panning locks. With imageWRatio 1, ratio 1.5 and scale 2: 2 > 1.5 and overflowX = 1 −
        // 0.75 = 0.25, while edgeX below is 0.75.
        overflowLimitX = currentScale * imageWRatio > ratio ? overflowX : 0;

        overflowY = imageHRatio - 1 / currentScale;
        overflowLimitY = currentScale * imageHRatio > 1 ? overflowY : 0;

        edgeX = imageWRatio - imageWRatio / currentScale * 0.5f;
        panLimitX = currentScale * imageWRatio > ratio ? edgeX : 0;

        edgeY = imageHRatio + (imageHRatio / currentScale * 0.5f) / currentScale;
        panLimitY = currentScale * imageHRatio > 1 ? edgeY : 0;

        return currentScale;
    }

    public float toTranslateX(float screenTranslateX) {
        // With unitX 0.0015, a 100 px delta adds 0.15; while unitX is still 0 the result is
        // translateX unchanged.
        return translateX + screenTranslateX * unitX;
    }

    public float toTranslateY(float screenTranslateY) {
        return translateY + screenTranslateY * unitY;
    }

    /**
     * Goes through updateTranslateX so displayTranslateX and atBoundary follow; neither updater
     * clamps.
     */
    private ValueAnimator.AnimatorUpdateListener translateXUpdater = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            updateTranslateX(((Float) animation.getAnimatedValue()).floatValue());
        }
    };
    private ValueAnimator.AnimatorUpdateListener translateYUpdater = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            translateY = ((Float) animation.getAnimatedValue()).floatValue();
        }
    };

    public void updateTranslateX(float value) {
        // True only when the same non-zero value at ±panLimitX is written twice in a row, such as
        // a drag held clamped at the edge.
        if (this.translateX == value && Math.abs(this.translateX) == Math.abs(panLimitX) && this.translateX != 0)
            atBoundary = true;
        else
            atBoundary = false;
        this.translateX = value;
        displayTranslateX = inverseX ? -this.translateX : this.translateX;
    }

    public void updateTranslateY(float value) {
        this.translateY = value;
    }

    public void scrollByX(float x) {
        // The delta is added before clamping, so overshoot is cut: translateX 0.2 plus 0.15 with
        // limit 0.25 gives 0.25.
        updateTranslateX(useEdgeBounds ? clampToPanX(toTranslateX(x)) : clampToOverflowX(toTranslateX(x)));
    }

    public void scrollByY(float y) {
        updateTranslateY(useEdgeBounds ? clampToPanY(toTranslateY(y)) : clampToOverflowY(toTranslateY(y)));
    }

    @Override
    public void setTranslateX(float translateX) {
        updateTranslateX(useEdgeBounds ? clampToPanX(translateX) : clampToOverflowX(translateX));

    }

    @Override
    public void setTranslateY(float translateY) {
        updateTranslateY(useEdgeBounds ? clampToPanY(translateY) : clampToOverflowY(translateY));
    }


    //configured max scale, or a default depending on video quality
    public float computeMaxScale() {
        return maxScale != NO_MAX_SCALE_VALUE ? maxScale : (isHDVideo ? DEFAULT_MAX_HD_SCALE : DEFAULT_MAX_NON_HD_SCALE);
    }



    @Override
    public float getTranslateX() {
        return displayTranslateX;
    }

    public float getImageCenterX() {
        // While unitX is 0, float division gives infinity or NaN rather than an exception.
        return translateX / unitX;
    }

    public float getImageCenterY() {
        return translateY / unitY;
    }

    private float clampToLimit(float x, float limit) {
        // A limit of 0 forces 0; 0.4 with limit 0.25 gives 0.25, and −0.4 gives −0.25.
        x = x < limit ? x : limit;
        x = -limit > x ? -limit : x;
        return x;
    }


    public void reset() {
        // Scale goes first so units and limits match scale 1 before the translation is set.
        setScale(1.0f);
        setTranslateX(0);
        setTranslateY(0);
    }
}
