package com.elnotra.animation;

public class ScaleUtil {

    public static int durationForScale(float scaleFactor) {
        if(scaleFactor == 1)
            return 500;

        // Scale 4 gives 500 ms, scale 2 gives 300 ms.
        return (int) (400 * Math.log(scaleFactor) / Math.log(4) + 100);
    }

    // Whether a gesture has both moved and flung far enough
    public static boolean isBeyondThreshold(float dx, float dy, float velocityX, float velocityY) {
        float threshold = 100;
        // Both the distance and the velocity must exceed 100.
        return((threshold < VectorMath.length(dx, dy)) &&
               (threshold < VectorMath.length(velocityX, velocityY)));
    }
}
