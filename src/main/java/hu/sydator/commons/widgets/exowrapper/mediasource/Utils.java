/*
 * Shared helpers for the builders: factories for loading media data and manifests, the DRM license
 * callback, and a check for output-protection decoding errors. A single bandwidth meter and a
 * main-thread handler are held statically, so every source and listener that uses them shares the
 * same instances. buildDataSourceFactory wraps buildHttpDataSourceFactory, and
 * buildHttpMediaDrmCallback uses the HTTP factory without the meter.
 */
package hu.sydator.commons.widgets.exowrapper.mediasource;

import android.content.Context;
import android.media.MediaCodec;
import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.drm.HttpMediaDrmCallback;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Util;

import java.util.Map;

public class Utils {
    /**
     * One meter for the whole process, so every source that opts in adds to the same estimate.
     */
    public static final DefaultBandwidthMeter BANDWIDTH_METER = new DefaultBandwidthMeter();
    /**
     * Bound to the main looper; listeners registered with it are called on the UI thread.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Returns a {@link DataSource.Factory}.
     */
    public static DataSource.Factory buildDataSourceFactory(Context context, String userAgent, boolean useBandwidthMeter,
                                                            boolean allowCrossProtocolRedirects) {
        DefaultBandwidthMeter bandwidthMeter = useBandwidthMeter ? BANDWIDTH_METER : null;
        // DefaultDataSourceFactory handles non-HTTP URIs itself and delegates HTTP ones to the
        // factory built below with the same meter choice.
        return new DefaultDataSourceFactory(context, bandwidthMeter,
                buildHttpDataSourceFactory(context, userAgent, useBandwidthMeter, allowCrossProtocolRedirects));
    }

    /**
     * Returns a {@link HttpDataSource.Factory}.
     */
    public static HttpDataSource.Factory buildHttpDataSourceFactory(Context context, String userAgent, boolean useBandwidthMeter,
                                                                    boolean allowCrossProtocolRedirects) {
        DefaultBandwidthMeter bandwidthMeter = useBandwidthMeter ? BANDWIDTH_METER : null;
        if (userAgent == null) {
            // Null falls back to ExoPlayer's default agent string derived from the application
            // context.
            userAgent = Util.getUserAgent(context, "ExoPlayer");
        }
        // Both connect and read timeouts are 8000 ms.
        return new DefaultHttpDataSourceFactory(userAgent,
                bandwidthMeter, 8000, 8000, allowCrossProtocolRedirects);
    }

    /**
     * Returns a new HttpMediaDrmCallback.
     */
    public static HttpMediaDrmCallback buildHttpMediaDrmCallback(
            Context context,
            String userAgent,
            String licenceUrl,
            Map<String, String> keyRequestProperties,
            boolean allowCrossProtocolRedirects) {
        // The given URL overrides any license URL carried by the key request only when it is
        // non-null; with null the callback uses the URL from the request.
        HttpMediaDrmCallback httpDrmCallback = new HttpMediaDrmCallback(licenceUrl, licenceUrl != null,
                Utils.buildHttpDataSourceFactory(context, userAgent, false, allowCrossProtocolRedirects));

        // keyRequestProperties must be non-null; each entry becomes a header on license requests.
        for (Map.Entry<String, String> property : keyRequestProperties.entrySet()) {
            httpDrmCallback.setKeyRequestProperty(property.getKey(), property.getValue());
        }
        return httpDrmCallback;
    }

    public static boolean isHdcpError(ExoPlaybackException error) {
        // True only when the direct cause is a MediaCodec.CryptoException whose message contains
        // that phrase; deeper causes are not searched.
        return (error != null && error.getCause() != null && error.getCause() instanceof MediaCodec.CryptoException && error.getCause().getMessage() != null &&
                error.getCause().getMessage().contains("insufficient output protection"));
    }
}
