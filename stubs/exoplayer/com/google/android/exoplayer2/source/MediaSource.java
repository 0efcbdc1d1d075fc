/*
 * Stand-in for ExoPlayer 2's MediaSource (not the real library, which no registry here serves).
 */
package com.google.android.exoplayer2.source;

import java.io.IOException;

/** Media that a player can load. */
public interface MediaSource {

    /** Stand-in only: loads the media on the calling thread and returns its duration in ms. */
    long load() throws IOException;
}
