/*
 * Animates between two 3x3 matrices: each frame blends their nine values by the eased progress
 * from TimedAnimation, passes the blended matrix to applyMatrix, then lets step() schedule the
 * next frame or finish.
 */
package com.elnotra.animation;

import android.graphics.Matrix;
import android.view.animation.AccelerateDecelerateInterpolator;

public abstract class MatrixAnimation extends TimedAnimation {

    private Matrix end;
    private Matrix start;

    protected MatrixAnimation(int durationMs, Matrix start, Matrix end) {
        super(new AccelerateDecelerateInterpolator(), durationMs);
        this.start = start;
        this.end = end;
    }

    @Override
    public void run() {
        float startValues[] = new float[9];
        start.getValues(startValues);

        float endValues[] = new float[9];
        end.getValues(endValues);

        float progress = getProgress();

        Matrix frame = new Matrix();
        float[] values = new float[9];
        for(int i = 0; i < startValues.length; i++) {
            // Each value is blended linearly; for example, a scale of 1 at start and 3 at end
            // gives 2 when progress is 0.5.
            values[i] = startValues[i] + (endValues[i] - startValues[i]) * progress;
        }

        frame.setValues(values);
        applyMatrix(frame);

        step();
    }

    // Implement what to do with each transient matrix.
    public abstract void applyMatrix(Matrix matrix);
}
