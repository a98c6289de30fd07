// Stand-in for ExoPlayer 2.9's DefaultHttpDataSourceFactory (written from the project's callers):
// nothing is fetched over HTTP here; keeps the user agent.
package com.google.android.exoplayer2.upstream;

public final class DefaultHttpDataSourceFactory implements HttpDataSource.Factory {
    public final String userAgent;

    public DefaultHttpDataSourceFactory(String userAgent, DefaultBandwidthMeter bandwidthMeter,
            int connectTimeoutMillis, int readTimeoutMillis, boolean allowCrossProtocolRedirects) {
        // The meter, timeouts and redirect flag are ignored here.
        this.userAgent = userAgent;
    }
}
