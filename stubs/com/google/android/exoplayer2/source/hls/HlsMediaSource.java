// Stand-in for ExoPlayer 2.9's HlsMediaSource (written from the project's callers): an HLS stream
// (C.TYPE_HLS).
package com.google.android.exoplayer2.source.hls;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DataSource;

public final class HlsMediaSource extends MediaSource {
    public static final class Factory {
        /**
         * The argument is ignored; ExoPlayer's Factory fetches playlists and segments through it.
         */
        public Factory(DataSource.Factory dataSourceFactory) {
    }

        public HlsMediaSource createMediaSource(Uri playlistUri) { return new HlsMediaSource(playlistUri); }
    }

    private HlsMediaSource(Uri playlistUri) { super(playlistUri, C.TYPE_HLS); }
}
