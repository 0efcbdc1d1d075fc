/*
 * Stand-in for ExoPlayer 2's DefaultHlsDataSourceFactory (not the real library, which no registry
 * here serves).
 */
package com.google.android.exoplayer2.source.hls;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSource;

import java.io.IOException;
import java.io.InputStream;

/** Opens every part of an HLS stream through one data source factory. */
public final class DefaultHlsDataSourceFactory implements HlsDataSourceFactory {

    private final DataSource.Factory dataSourceFactory;

    public DefaultHlsDataSourceFactory(DataSource.Factory dataSourceFactory) {
        this.dataSourceFactory = dataSourceFactory;
    }

    @Override
    public InputStream open(Uri uri) throws IOException {
        return dataSourceFactory.open(uri);
    }
}
