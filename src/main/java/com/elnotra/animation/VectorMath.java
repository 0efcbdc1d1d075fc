package com.elnotra.animation;

/**
 * Plain 2-D vector helpers for the gesture and fling code.
 */
public class VectorMath {

    /** The Euclidean length of (x, y). */
    public static float length(float x, float y) {
        return (float) Math.sqrt(x * x + y * y);
    }
}
