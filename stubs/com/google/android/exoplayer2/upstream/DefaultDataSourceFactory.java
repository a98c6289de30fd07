// Stand-in for ExoPlayer 2.9's DefaultDataSourceFactory (written from the project's callers): wraps
// the HTTP factory.
package com.google.android.exoplayer2.upstream;

import android.content.Context;

public final class DefaultDataSourceFactory implements DataSource.Factory {
    public final DataSource.Factory baseDataSourceFactory;

    public DefaultDataSourceFactory(Context context, DefaultBandwidthMeter bandwidthMeter,
            DataSource.Factory baseDataSourceFactory) {
        // The context and meter are ignored, and no data sources are created.
        this.baseDataSourceFactory = baseDataSourceFactory;
    }
}
