package com.elnotra.module.vpm.utils;

/**
 * Holds the zoom and pan state shared by zoom implementations: scale, translation and view size.
 * Translation is kept in unit space, where a pixel is worth 1/halfHeight units vertically at scale
 * 1.
 */
public abstract class AbstractZoomMath {

  @SuppressWarnings("unused")
  private static final String TAG = "AbstractZoomMath";

  /**
   * Values for max zoom
   */

  public static final float DEFAULT_MAX_HD_SCALE     = 8.0f;
  public static final float DEFAULT_MAX_NON_HD_SCALE = 4.0f;
  public static final float MIN_SCALE                = 1.0f;
  public static final float MAX_SCALE_THRESHOLD      = 16.0f;

  /**
   * A max scale of 0 means none was set, and getMaxScale then falls back to the HD or non-HD
   * default. setMaxScale can never store 0, so once a max is set it cannot be cleared.
   */
  protected static final float NO_MAX_SCALE_VALUE = 0.0f;

  public static final int HD_MIN_HEIGHT = 720;

  /***
   * Rounds up to the next power of two
   */
  public static final int getNextHighestPO2(int n) {
    // Subtracting one first keeps exact powers of two unchanged: 8 becomes 7, smears to 7 and
    // returns 8, while 9 becomes 8, smears to 15 and returns 16. Zero and negative inputs return
    // 0, and anything above 2^30 overflows to Integer.MIN_VALUE.
    n -= 1;
    n = n | (n >> 1);
    n = n | (n >> 2);
    n = n | (n >> 4);
    n = n | (n >> 8);
    n = n | (n >> 16);
    // Java masks an int shift count to its low five bits, so this shift by 32 is a shift by 0 and
    // leaves n unchanged.
    n = n | (n >> 32);
    return n + 1;
  }

  /**
   * Distance between two points, given as both x coordinates and then both y coordinates
   *
   * @param x1
   * @param x2
   * @param y1
   * @param y2
   * @return double
   */
  public static final double distance(float x1, float x2, float y1, float y2) {
     final float x = x1 - x2, y = y1 - y2;
     return Math.sqrt(x * x + y * y);
  }

  // screen zoom settings
  protected float   halfWidth = 0.0f, halfHeight = 0.0f;

  // current scale factors
  protected volatile float currentScale       = MIN_SCALE;

  // view dimensions
  protected float viewHeight = 0.0f, viewWidth = 0.0f;

  // current translate factors
  protected volatile float translateX         = 0.0f, translateY       = 0.0f;

  // current bitmap ratio
  protected float ratio       = 1.0f,
                  imageWRatio = 0.0f,
                  imageHRatio = 0.0f,

                  maxScale    = NO_MAX_SCALE_VALUE;

  protected boolean isHDVideo = false, inverseX = false;

  public float getImageHRatio() {
    return imageHRatio;
  }

  /**
   * Getters
   */

  public float getImageWRatio() {
    return imageWRatio;
  }

  public float getRatio() {
    return ratio;
  }
  public float getScale() {
    return currentScale;
  }
  public float getTranslateX() {
    return translateX;
  }
  public float getTranslateY() {
    return translateY;
  }
  public float getViewHeight() {
    return viewHeight;
  }
  public float getViewWidth() {
    return viewWidth;
  }
  /**
   * Setter for video HD status
   */

  public void setHDVideo(boolean isHDVideo) {
    this.isHDVideo = isHDVideo;
  }

  /**
   * Setters
   */

  public void setImageHRatio(float imageHRatio) {
    this.imageHRatio = imageHRatio;
  }
  public void setImageWRatio(float imageWRatio) {
    this.imageWRatio = imageWRatio;
  }
  public void setInverseX(boolean inverseX) {
    this.inverseX = inverseX;
  }
  public void setMaxScale(float maxScale) {
    // Values outside [1, 16] are ignored and the previous max is kept.
    if((MIN_SCALE <= maxScale) && (maxScale <= MAX_SCALE_THRESHOLD)) {
      this.maxScale = maxScale;
    }
  }
  /**
   * The base setter stores the scale without clamping; ZoomMath overrides it to clamp.
   */
  public float setScale(float newScale) {
    currentScale = newScale;
    return currentScale;
  }

  /**
   * compute translate in unit pixel space
   * @param translateX
   */
  public abstract void setTranslateX(float translateX);

  public abstract void setTranslateY(float translateY);

  /**
   * Video size settings
   *
   * @param width
   * @param height
   */
  public void setViewSizes(float width, float height) {
    viewWidth = width;
    halfWidth = viewWidth / 2.0f;

    viewHeight = height;
    halfHeight = viewHeight / 2.0f;

    // ratio is the view aspect, so 1280x720 gives about 1.78. A height of 0 makes it infinite or
    // NaN. Image ratios are reset so the image exactly fills the view.
    ratio = width / height;
    imageWRatio = ratio;
    imageHRatio = 1.0f;
  }

}
