/*
 * Gathers stream URLs with their content types plus shared settings, and apply turns them into an
 * ExoPlayerView.MediaSourceFactory. When the player asks for a source, createMediaSource turns
 * each descriptor into a SmoothStreaming, DASH, HLS or extractor source using data source
 * factories from Utils. A single descriptor may be wrapped in an AdsMediaSource, while several are
 * joined into a ConcatenatingMediaSource. The event listener is attached to every created source
 * on the shared main-thread handler. The factory reads the live descriptor list and fields, so
 * changes after apply affect sources requested later.
 */
package hu.sydator.commons.widgets.exowrapper.mediasource;

import android.content.Context;
import android.net.Uri;
import android.view.ViewGroup;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.source.AdaptiveMediaSourceEventListener;
import com.google.android.exoplayer2.source.ConcatenatingMediaSource;
import com.google.android.exoplayer2.source.DefaultMediaSourceEventListener;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.source.ads.AdsLoader;
import com.google.android.exoplayer2.source.ads.AdsMediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.DefaultSsChunkSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.util.Util;

import hu.sydator.commons.widgets.exowrapper.ExoPlayerView;

import java.io.IOException;
import java.util.ArrayList;

public class MediaSourceBuilder {
    /**
     * Container for the ad UI; ads are only used when both this and adsLoader are non-null.
     */
    private ViewGroup viewGroupAds;

    public interface ErrorListener {
        void onMediaSourceError(Exception e);
    }

    private ExoPlayerView exoPlayerView;

    /**
     * Order is the playback order of the concatenated playlist; duplicate entries are kept.
     */
    private ArrayList<MediaSourceDescriptor> mediaSourceDescriptors = new ArrayList<>();
    private boolean allowCrossProtocolRedirects = false;
    /**
     * Only one listener is held; each listener setter below replaces whatever was stored before.
     */
    private MediaSourceEventListener mediaSourceEventListener;
    private String userAgent;
    private ErrorListener errorListener;
    private LoadControl loadControl;
    private AdsLoader adsLoader;

    public MediaSourceBuilder() {
    }

    public MediaSourceBuilder(ExoPlayerView exoPlayerView) {
        this.exoPlayerView = exoPlayerView;
    }

    /**
     * Add MediaSource with the given type and URL.
     * @param url The URL of the source.
     * @param type The type of the source. Must be one of {@link C#TYPE_DASH}, {@link C#TYPE_SS},
     *             {@link C#TYPE_HLS} or {@link C#TYPE_OTHER}, or -1 to infer it from the URL.
     */
    public MediaSourceBuilder add(String url, int type) {
        // Nothing is checked here; an unsupported type is only reported later, when the player
        // requests the source.
        mediaSourceDescriptors.add(new MediaSourceDescriptor(url, type));
        return this;
    }

    public MediaSourceBuilder addSmoothStream(String url) {
        return add(url, C.TYPE_SS);
    }

    public MediaSourceBuilder addDash(String url) {
        return add(url, C.TYPE_DASH);
    }

    public MediaSourceBuilder addHls(String url) {
        return add(url, C.TYPE_HLS);
    }

    public MediaSourceBuilder addExtractor(String url) {
        return add(url, C.TYPE_OTHER);
    }

    public MediaSourceBuilder addAutomatic(String url) {
        // Type -1 makes createMediaSource infer the type from the last path segment of the URL.
        return add(url, -1);
    }

    public MediaSourceBuilder setAllowCrossProtocolRedirects(boolean allowCrossProtocolRedirects) {
        this.allowCrossProtocolRedirects = allowCrossProtocolRedirects;
        return this;
    }

    /**
     * Use {@link #setMediaSourceEventListener(MediaSourceEventListener)} instead.
     */
    @Deprecated
    public MediaSourceBuilder setAdaptiveMediaSourceEventListener(AdaptiveMediaSourceEventListener mediaSourceEventListener) {
        this.mediaSourceEventListener = mediaSourceEventListener;
        return this;
    }

    /**
     * Use {@link #setMediaSourceEventListener(MediaSourceEventListener)} instead.
     */
    @Deprecated
    public MediaSourceBuilder setExtractorEventListener(ExtractorMediaSource.EventListener eventListener) {
        // Adapts the old listener type: only load errors are forwarded, other events are ignored,
        // and any earlier listener is replaced.
        this.mediaSourceEventListener = new DefaultMediaSourceEventListener() {
            @Override
            public void onLoadError(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo,
                                    MediaLoadData mediaLoadData, IOException error, boolean wasCanceled) {
                eventListener.onLoadError(error);
            }
        };
        return this;
    }

    /**
     * Sets the {@link MediaSourceEventListener} that is added to the created MediaSource.
     */
    public MediaSourceBuilder setMediaSourceEventListener(MediaSourceEventListener mediaSourceEventListener) {
        this.mediaSourceEventListener = mediaSourceEventListener;
        return this;
    }

    public MediaSourceBuilder setErrorListener(ErrorListener listener) {
        errorListener = listener;
        return this;
    }

    public MediaSourceBuilder setUserAgent(String userAgent) {
        this.userAgent = userAgent;
        return this;
    }

    public MediaSourceBuilder setLoadControl(LoadControl loadControl) {
        this.loadControl = loadControl;
        return this;
    }

    public MediaSourceBuilder setAdsLoader(AdsLoader adsLoader, ViewGroup viewGroup) {
        this.adsLoader = adsLoader;
        this.viewGroupAds = viewGroup;
        return this;
    }

    public ExoPlayerView.MediaSourceFactory apply() {
        // The constructor gets the hash of the descriptor list at apply time, built from each url
        // and type in order, so the same streams in the same order give the same value; add calls
        // made after apply change the sources but not this value.
        ExoPlayerView.MediaSourceFactory mediaSourceFactory = new ExoPlayerView.MediaSourceFactory(mediaSourceDescriptors.hashCode()) {
            @Override
            public MediaSource getMediaSource(Context context) {
                // With no descriptors the player gets null instead of a source.
                if (mediaSourceDescriptors.size() == 0) {
                    return null;
                } else if (mediaSourceDescriptors.size() == 1) {
                    MediaSource mediaSource = createMediaSource(context, mediaSourceDescriptors.get(0));
                    // Ads are only applied in the single-stream case.
                    return wrapWithAds(context, mediaSource);
                } else if (MediaSourceBuilder.this.adsLoader != null && viewGroupAds != null) {
                    // Ads together with several streams are rejected when the source is requested,
                    // not when apply is called.
                    throw new RuntimeException("AdsLoader does not support multiple streams added to exoPlayerView.createPlaylist(). You have to use ads only with a single stream.");
                } else {
                    MediaSource[] mediaSources = new MediaSource[mediaSourceDescriptors.size()];
                    for (int i = 0; i < mediaSourceDescriptors.size(); i++) {
                        // An unsupported entry leaves a null slot, because createMediaSource
                        // returns null after reporting it.
                        mediaSources[i] = createMediaSource(context, mediaSourceDescriptors.get(i));
                    }
                    return new ConcatenatingMediaSource(mediaSources);
                }
            }

            @Override
            public LoadControl getLoadControl(Context context) {
                // A new DefaultLoadControl is made on each call when none was set.
                return loadControl != null ? loadControl : new DefaultLoadControl();
            }
        };
        if (exoPlayerView != null) {
            exoPlayerView.setMediaSourceFactory(mediaSourceFactory);
        }
        return mediaSourceFactory;
    }

    /**
     * Use {@link #apply()} instead.
     */
    @Deprecated
    public ExoPlayerView.MediaSourceFactory play() {
        return apply();
    }

    private MediaSource createMediaSource(Context context, MediaSourceDescriptor mediaSourceDescriptor) {
        Uri uri = Uri.parse(mediaSourceDescriptor.url);
        // Example: a URL ending in "video.m3u8" infers TYPE_HLS, while an unrecognised extension
        // infers TYPE_OTHER.
        int type = mediaSourceDescriptor.type == -1 ?
                Util.inferContentType(uri.getLastPathSegment()) : mediaSourceDescriptor.type;

        // Manifests are fetched without the shared bandwidth meter and media data with it, so only
        // media downloads feed the bandwidth estimate.
        DataSource.Factory manifestDataSourceFactory = Utils.buildDataSourceFactory(context, userAgent, false, allowCrossProtocolRedirects);
        DataSource.Factory mediaDataSourceFactory = Utils.buildDataSourceFactory(context, userAgent, true, allowCrossProtocolRedirects);

        switch (type) {
            // Although listed first, default only catches types not matched below; it reports the
            // URL through errorListener if one is set and yields null.
            default:
                if (errorListener != null) {
                    errorListener.onMediaSourceError(new IllegalStateException("Unsupported type: " + mediaSourceDescriptor.url));
                }
                return null;
            case C.TYPE_SS:
                return addListeners(new SsMediaSource.Factory(
                        new DefaultSsChunkSource.Factory(mediaDataSourceFactory), manifestDataSourceFactory)
                .createMediaSource(uri));
            case C.TYPE_DASH:
                return addListeners(new DashMediaSource.Factory(
                        new DefaultDashChunkSource.Factory(mediaDataSourceFactory), manifestDataSourceFactory)
                        .createMediaSource(uri));
            case C.TYPE_HLS:
                // HLS uses the media factory for both playlists and segments, so the manifest
                // factory is unused on this path.
                return addListeners(new HlsMediaSource.Factory(mediaDataSourceFactory).createMediaSource(uri));
            case C.TYPE_OTHER:
                return addListeners(new ExtractorMediaSource.Factory(mediaDataSourceFactory).createMediaSource(uri));

        }
    }

    private MediaSource addListeners(MediaSource mediaSource) {
        if (mediaSourceEventListener != null) {
            // Registered on the main-looper handler, so callbacks run on the UI thread.
            mediaSource.addEventListener(Utils.mainHandler, mediaSourceEventListener);
        }
        return mediaSource;
    }

    private MediaSource wrapWithAds(final Context context, MediaSource contentMediaSource) {
        if (adsLoader == null || viewGroupAds == null) {
            return contentMediaSource;
        } else {
            // Ad URIs go through the same createMediaSource with type -1, so they share the user
            // agent, redirect setting and listener and are typed by their extension.
            AdsMediaSource adsMediaSource = new AdsMediaSource(contentMediaSource, new AdsMediaSource.MediaSourceFactory() {
                @Override
                public MediaSource createMediaSource(Uri uri) {
                    return MediaSourceBuilder.this.createMediaSource(context,
                            new MediaSourceDescriptor(uri.toString(), -1));
                }

                @Override
                public int[] getSupportedTypes() {
                    // SmoothStreaming is not offered for ads, even though createMediaSource can
                    // build it.
                    return new int[] {
                            C.TYPE_DASH,
                            C.TYPE_HLS,
                            C.TYPE_OTHER
                    };
                }
            }, adsLoader, viewGroupAds);
            if (mediaSourceEventListener != null) {
                // The wrapper gets the listener as well; the content source inside already has it
                // from addListeners.
                adsMediaSource.addEventListener(Utils.mainHandler, mediaSourceEventListener);
            }
            return adsMediaSource;
        }
    }

    /**
     * Value type for a queued stream; its equals and hashCode feed the list hash passed to the
     * factory, and both require a non-null url.
     */
    private static class MediaSourceDescriptor {
        public final String url;
        public final int type;

        public MediaSourceDescriptor(String url, int type) {
            this.url = url;
            this.type = type;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof MediaSourceDescriptor)) return false;

            MediaSourceDescriptor that = (MediaSourceDescriptor) o;
            return type == that.type && url.equals(that.url);
        }

        @Override
        public int hashCode() {
            // Example: url "a" (hash 97) with type 2 gives 31 * 97 + 2 = 3009.
            return 31 * url.hashCode() + type;
        }
    }
}
