// Stand-in for ExoPlayer 2.9's ExtractorMediaSource (written from the project's callers): a
// progressive stream (C.TYPE_OTHER); EventListener is the older error listener.
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.IOException;

public final class ExtractorMediaSource extends MediaSource {
    @Deprecated
    public interface EventListener {
        void onLoadError(IOException error);
    }

    public static final class Factory {
        /**
         * dataSourceFactory is ignored; nothing is loaded or extracted here.
         */
        public Factory(DataSource.Factory dataSourceFactory) {
    }

        public ExtractorMediaSource createMediaSource(Uri uri) { return new ExtractorMediaSource(uri); }
    }

    private ExtractorMediaSource(Uri uri) { super(uri, C.TYPE_OTHER); }
}
