package com.elnotra.animation;

import android.os.Handler;

// Smooth deceleration from a given initial velocity
// Call flingXY(Vx, Vy) and then read deltas in transformVelocity()
public abstract class Fling {

    /**
     * Set only by flingX(); flingXY() leaves the previous value.
     */
    protected Direction direction;

    private float defaultSpeed = 2;
    private float speed = 2;
    private float[] velocity = new float[] {0, 0};
    private boolean running;
    private boolean stopped = false;
    private Handler handler = new Handler();

    public Fling()  {}

    public Fling(float speed) {
        this();
        defaultSpeed = speed;
    }

    // Decelerates X and Y velocities by `speed` until they reach 0
    private void beginFling() {
        // Each fling restarts at the default, so setSpeed() affects only the fling in progress.
        speed = defaultSpeed;
        running = true;

        // A fling still running is replaced, so only one chain of steps runs.
        handler.removeCallbacksAndMessages(null);
        scheduleStep();
    }

    public void flingX(float initial) {
        velocity[0] = initial;
        velocity[1] = 0;
        direction = initial < 0 ? Direction.LEFT : Direction.RIGHT;
        beginFling();
    }

    public void flingXY(float initialX, float initialY) {
        velocity[0] = initialX;
        velocity[1] = initialY;
        beginFling();
    }

    public abstract float [] transformVelocity(float[] velocity);
    public abstract void onFlingEnd();
    public abstract boolean shouldStop();

    private void scheduleStep() {
        // TODO re-use and flush the queue somehow
        handler.postDelayed(new FlingStep(), 16);
    }

    public boolean isRunning() {
        return running;
    }

    public void cancel() {
        handler.removeCallbacksAndMessages(null);
        running = false;
    }

    public void setSpeed(int newSpeed) {
        speed = newSpeed;
    }

    public enum Direction {
        LEFT, RIGHT
    }

    private class FlingStep implements Runnable {
        @Override
        public void run() {
            // Ending through shouldStop() does not call onFlingEnd().
            if (stopped || shouldStop()) {
                running = false;
                return;
            }

            // The subclass sees the velocity before this step's deceleration and may return a
            // different array.
            velocity = transformVelocity(velocity);

            if(VectorMath.length(velocity[0], velocity[1]) < 0.01) {
                // too little movement
                running = false;
                onFlingEnd();
                return;
            }

            // Separate the velocity into its vector components X and Y
            double beta = Math.atan2(Math.abs(velocity[1]), Math.abs(velocity[0]));

            if(velocity[0] != 0) {
                // dirX is +1 or -1, so the subtraction always moves X toward zero.
                int dirX = (int)(velocity[0] / Math.abs(velocity[0]));
                velocity[0] -= dirX * speed * Math.cos(beta);
            }
            if(velocity[1] != 0) {
                int dirY = (int)(velocity[1] / Math.abs(velocity[1]));
                velocity[1] -= dirY * speed * Math.sin(beta);
            }

            // Stops once the remaining length is within one step, so the next step never pushes a
            // component past zero.
            if(VectorMath.length(velocity[0], velocity[1]) > speed) {
                scheduleStep();
            } else {
                running = false;
                onFlingEnd();
            }
        }
    }
}
