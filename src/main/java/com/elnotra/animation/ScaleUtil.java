package com.elnotra.animation;

public class ScaleUtil {

    public static int durationForScale(float scaleFactor) {
        if(scaleFactor == 1)
            return 500;

        // Scale 4 gives 500 ms, scale 2 gives 300 ms.
        return (int) (400 * Math.log(scaleFactor) / Math.log(4) + 100);
    }

    // How much scroll + scale has happened, combined
    public static boolean isBeyondThreshold(float dx, float dy, float gain1, float gain2) {
        float threshold = 100;
        // Both the scroll and the scale gains must exceed 100.
        return((threshold < VectorMath.length(dx, dy)) &&
               (threshold < VectorMath.length(gain1, gain2)));
    }
}
