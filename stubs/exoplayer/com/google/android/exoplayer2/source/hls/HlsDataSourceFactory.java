/*
 * Stand-in for ExoPlayer 2's HlsDataSourceFactory (not the real library, which no registry here
 * serves).
 */
package com.google.android.exoplayer2.source.hls;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

/** Opens the playlists and segments of an HLS stream. */
public interface HlsDataSourceFactory {

    /** Stand-in only: opens a URI for reading. */
    InputStream open(Uri uri) throws IOException;
}
