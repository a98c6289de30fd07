// Stand-in for ExoPlayer 2.9's ExoPlayerFactory (written from the project's callers): builds the
// SimpleExoPlayer that ExoPlayerView plays through.
package com.google.android.exoplayer2;

import android.content.Context;

import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.drm.FrameworkMediaCrypto;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;

public final class ExoPlayerFactory {
    private ExoPlayerFactory() {
    }

    /** drmSessionManager may be null: then protected media cannot be played. */
    public static SimpleExoPlayer newSimpleInstance(Context context, DefaultRenderersFactory renderersFactory,
            DefaultTrackSelector trackSelector, LoadControl loadControl,
            DrmSessionManager<FrameworkMediaCrypto> drmSessionManager, DefaultBandwidthMeter bandwidthMeter) {
        // Context, renderers factory, load control and bandwidth meter are ignored here; ExoPlayer
        // builds the player from them.
        return new SimpleExoPlayer(trackSelector, drmSessionManager);
    }
}
