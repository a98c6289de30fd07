// Stand-in for ExoPlayer 2.9's SsMediaSource (written from the project's callers): a smooth
// streaming stream (C.TYPE_SS).
package com.google.android.exoplayer2.source.smoothstreaming;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DataSource;

public final class SsMediaSource extends MediaSource {
    public static final class Factory {
        /**
         * The arguments are ignored; ExoPlayer uses them to load the manifest and chunks.
         */
        public Factory(DefaultSsChunkSource.Factory chunkSourceFactory, DataSource.Factory manifestDataSourceFactory) {
    }

        public SsMediaSource createMediaSource(Uri manifestUri) { return new SsMediaSource(manifestUri); }
    }

    private SsMediaSource(Uri manifestUri) { super(manifestUri, C.TYPE_SS); }
}
