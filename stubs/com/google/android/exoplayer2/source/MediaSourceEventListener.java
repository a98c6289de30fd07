// Stand-in for ExoPlayer 2.9's MediaSourceEventListener (written from the project's callers): the
// load error event MediaSourceBuilder's listeners receive.
package com.google.android.exoplayer2.source;

import android.net.Uri;

import java.io.IOException;

public interface MediaSourceEventListener {

    /** What was being loaded. */
    final class LoadEventInfo {
        /**
         * Only the URI is kept here; ExoPlayer's LoadEventInfo also carries the data spec, timings
         * and bytes loaded.
         */
        public final Uri uri;

        public LoadEventInfo(Uri uri) { this.uri = uri; }
    }

    /** The media data a load was for (the stand-in loads media whole, so it says nothing more). */
    final class MediaLoadData {
    }

    default void onLoadError(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo,
            MediaLoadData mediaLoadData, IOException error, boolean wasCanceled) {
    }
}
