// Stand-in for ExoPlayer 2.9's HttpMediaDrmCallback (written from the project's callers): keeps the
// licence URL and the key request properties (the request's headers). No licence is fetched.
package com.google.android.exoplayer2.drm;

import com.google.android.exoplayer2.upstream.HttpDataSource;

import java.util.HashMap;
import java.util.Map;

public final class HttpMediaDrmCallback {
    private final String defaultLicenseUrl;
    private final Map<String, String> keyRequestProperties = new HashMap<>();

    /**
     * Ignores forceDefaultLicenseUrl and dataSourceFactory.
     */
    public HttpMediaDrmCallback(String defaultLicenseUrl, boolean forceDefaultLicenseUrl,
            HttpDataSource.Factory dataSourceFactory) {
        this.defaultLicenseUrl = defaultLicenseUrl;
    }

    /**
     * Accepts nulls, which ExoPlayer rejects.
     */
    public void setKeyRequestProperty(String name, String value) { keyRequestProperties.put(name, value); }
    public String getLicenseUrl() { return defaultLicenseUrl; }
    public Map<String, String> getKeyRequestProperties() { return new HashMap<>(keyRequestProperties); }
}
