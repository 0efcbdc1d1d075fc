/*
 * Stand-in for ExoPlayer 2's HlsMediaSource (not the real library, which no registry here
 * serves): loads a media playlist and its segments, with the retries of its load error policy.
 */
package com.google.android.exoplayer2.source.hls;

import android.net.Uri;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DefaultLoadErrorHandlingPolicy;
import com.google.android.exoplayer2.upstream.LoadErrorHandlingPolicy;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** An HLS stream at one playlist URI. */
public final class HlsMediaSource implements MediaSource {

    /** Builds HLS sources. */
    public static final class Factory {

        private final HlsDataSourceFactory dataSourceFactory;
        private LoadErrorHandlingPolicy loadErrorHandlingPolicy = new DefaultLoadErrorHandlingPolicy(0);

        public Factory(HlsDataSourceFactory dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }

        /** Sets how often a failed load is tried again. */
        public Factory setLoadErrorHandlingPolicy(LoadErrorHandlingPolicy loadErrorHandlingPolicy) {
            this.loadErrorHandlingPolicy = loadErrorHandlingPolicy;
            return this;
        }

        /** A source for the playlist at this URI. */
        public HlsMediaSource createMediaSource(Uri playlistUri) {
            return new HlsMediaSource(playlistUri, dataSourceFactory, loadErrorHandlingPolicy.getRetryCount());
        }
    }

    private final Uri playlistUri;
    private final HlsDataSourceFactory dataSourceFactory;
    private final int retryCount;

    private HlsMediaSource(Uri playlistUri, HlsDataSourceFactory dataSourceFactory, int retryCount) {
        this.playlistUri = playlistUri;
        this.dataSourceFactory = dataSourceFactory;
        this.retryCount = retryCount;
    }

    /** Loads the playlist and each segment; the duration is the sum of the #EXTINF values. */
    @Override
    public long load() throws IOException {
        String playlist = new String(fetch(playlistUri), StandardCharsets.UTF_8);
        if (!playlist.startsWith("#EXTM3U"))
            throw new IOException("Not an HLS playlist: " + playlistUri);
        double seconds = 0;
        List<Uri> segments = new ArrayList<>();
        BufferedReader reader = new BufferedReader(new java.io.StringReader(playlist));
        for (String line; (line = reader.readLine()) != null; ) {
            line = line.trim();
            if (line.startsWith("#EXTINF:"))
                seconds += Double.parseDouble(line.substring(8).split(",")[0]);
            else if (!line.isEmpty() && !line.startsWith("#"))
                segments.add(resolve(line));
        }
        for (Uri segment : segments)
            fetch(segment);
        return Math.round(seconds * 1000);
    }

    // A segment URI is absolute, or relative to the playlist's folder.
    private Uri resolve(String reference) {
        return Uri.parse(java.net.URI.create(playlistUri.toString()).resolve(reference).toString());
    }

    // Reads a URI whole, trying again as often as the policy allows.
    private byte[] fetch(Uri uri) throws IOException {
        for (int attempt = 0; ; attempt++) {
            try (InputStream in = dataSourceFactory.open(uri)) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; )
                    out.write(buffer, 0, n);
                return out.toByteArray();
            } catch (IOException e) {
                if (attempt >= retryCount)
                    throw e;
            }
        }
    }
}
