// Stand-in for ExoPlayer 2.9's DashMediaSource (written from the project's callers): a DASH stream
// (C.TYPE_DASH).
package com.google.android.exoplayer2.source.dash;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DataSource;

public final class DashMediaSource extends MediaSource {
    public static final class Factory {
        /**
         * The arguments are ignored here; ExoPlayer uses them to load the manifest and chunks.
         */
        public Factory(DefaultDashChunkSource.Factory chunkSourceFactory, DataSource.Factory manifestDataSourceFactory) {
    }

        public DashMediaSource createMediaSource(Uri manifestUri) { return new DashMediaSource(manifestUri); }
    }

    private DashMediaSource(Uri manifestUri) { super(manifestUri, C.TYPE_DASH); }
}
