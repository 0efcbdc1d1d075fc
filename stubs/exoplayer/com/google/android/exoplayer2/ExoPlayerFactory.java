/*
 * Stand-in for ExoPlayer 2's ExoPlayerFactory (not the real library, which no registry here
 * serves): only the members that com.elnotra.cvr calls.
 */
package com.google.android.exoplayer2;

import android.content.Context;

/** Creates players. */
public final class ExoPlayerFactory {

    private ExoPlayerFactory() {
    }

    /** A player whose events arrive on the calling thread's looper. */
    public static SimpleExoPlayer newSimpleInstance(Context context) {
        return new SimpleExoPlayer();
    }
}
