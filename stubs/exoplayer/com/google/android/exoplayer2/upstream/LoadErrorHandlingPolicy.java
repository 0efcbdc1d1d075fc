/*
 * Stand-in for ExoPlayer 2's LoadErrorHandlingPolicy (not the real library, which no registry
 * here serves).
 */
package com.google.android.exoplayer2.upstream;

/** How failed loads are handled. */
public interface LoadErrorHandlingPolicy {

    /** Stand-in only: how many times a failed load is tried again. */
    int getRetryCount();
}
