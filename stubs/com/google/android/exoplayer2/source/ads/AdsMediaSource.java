// Stand-in for ExoPlayer 2.9's AdsMediaSource (written from the project's callers): content with an
// ads loader; with no ads loaded it plays the content.
package com.google.android.exoplayer2.source.ads;

import android.net.Uri;
import android.view.ViewGroup;

import com.google.android.exoplayer2.source.MediaSource;

import java.util.List;

public final class AdsMediaSource extends MediaSource {
    /** Makes sources for ad media URIs of the supported C.TYPE_* types. */
    public interface MediaSourceFactory {
        MediaSource createMediaSource(Uri uri);

        int[] getSupportedTypes();
    }

    private final MediaSource contentMediaSource;

    public AdsMediaSource(MediaSource contentMediaSource, MediaSourceFactory adMediaSourceFactory, AdsLoader adsLoader,
            ViewGroup adUiViewGroup) {
        // The ad arguments are ignored here; ExoPlayer's AdsMediaSource uses them to load and play
        // ads.
        super(null, -1);
        this.contentMediaSource = contentMediaSource;
    }

    @Override public List<MediaSource> getWindows() { return contentMediaSource.getWindows(); }
}
