/*
 * Stand-in for ExoPlayer 2's DataSource (not the real library, which no registry here serves).
 */
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

/** Where media bytes come from. */
public interface DataSource {

    /** Opens media for reading. */
    interface Factory {

        /** Stand-in only: opens a URI for reading; a failure throws. */
        InputStream open(Uri uri) throws IOException;
    }
}
