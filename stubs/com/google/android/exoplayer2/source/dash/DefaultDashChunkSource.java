// Stand-in for ExoPlayer 2.9's DefaultDashChunkSource (written from the project's callers): only
// its Factory.
package com.google.android.exoplayer2.source.dash;

import com.google.android.exoplayer2.upstream.DataSource;

public final class DefaultDashChunkSource {
    public static final class Factory {
        /**
         * The argument is ignored, and there is no createDashChunkSource.
         */
        public Factory(DataSource.Factory dataSourceFactory) {
    }
    }
}
