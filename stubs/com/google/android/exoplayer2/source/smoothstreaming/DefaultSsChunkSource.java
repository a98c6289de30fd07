// Stand-in for ExoPlayer 2.9's DefaultSsChunkSource (written from the project's callers): only its
// Factory.
package com.google.android.exoplayer2.source.smoothstreaming;

import com.google.android.exoplayer2.upstream.DataSource;

public final class DefaultSsChunkSource {
    public static final class Factory {
        /**
         * The argument is ignored, unlike ExoPlayer's Factory.
         */
        public Factory(DataSource.Factory dataSourceFactory) {
    }
    }
}
