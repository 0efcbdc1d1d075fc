/*
 * Stand-in for ExoPlayer 2's ExoPlaybackException (not the real library, which no registry here
 * serves).
 */
package com.google.android.exoplayer2;

/** A playback failure; the cause is the failed load. */
public final class ExoPlaybackException extends Exception {

    ExoPlaybackException(Throwable cause) {
        super(cause);
    }
}
