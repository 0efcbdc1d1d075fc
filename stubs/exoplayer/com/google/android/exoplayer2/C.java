/*
 * Stand-in for ExoPlayer 2's C (not the real library, which no registry here serves): only the
 * constants that com.elnotra.cvr reads.
 */
package com.google.android.exoplayer2;

/** Constants. */
public final class C {

    /** A time or duration that is not known, such as the duration before a source has loaded. */
    public static final long TIME_UNSET = Long.MIN_VALUE + 1;

    private C() {
    }
}
