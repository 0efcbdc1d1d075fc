/*
 * Stand-in for ExoPlayer 2's DefaultLoadErrorHandlingPolicy (not the real library, which no
 * registry here serves).
 */
package com.google.android.exoplayer2.upstream;

/** Tries a failed load again a fixed number of times. */
public final class DefaultLoadErrorHandlingPolicy implements LoadErrorHandlingPolicy {

    private final int minLoadableRetryCount;

    public DefaultLoadErrorHandlingPolicy(int minLoadableRetryCount) {
        this.minLoadableRetryCount = minLoadableRetryCount;
    }

    @Override
    public int getRetryCount() {
        return minLoadableRetryCount;
    }
}
