/*
 * Stand-in for ExoPlayer 2's Player (not the real library, which no registry here serves): only
 * the members that com.elnotra.cvr calls.
 */
package com.google.android.exoplayer2;

/** A media player's states and its listener. */
public interface Player {

    /** Loading: not yet able to play from the current position. */
    int STATE_BUFFERING = 2;
    /** Able to play from the current position. */
    int STATE_READY = 3;
    /** Played to the end. */
    int STATE_ENDED = 4;

    /** Hears the player's state changes and errors; each method has an empty default. */
    interface EventListener {

        /** Called when the playback state changes. */
        default void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        }

        /** Called when a load fails; the player then stops. */
        default void onPlayerError(ExoPlaybackException error) {
        }
    }
}
