// Stand-in for ExoPlayer 2.9's MediaSource (written from the project's callers): keeps its stream's
// URI and type (C.TYPE_*) and its listeners; sources made of others (concatenating, ads) play their
// parts' streams, one window each.
package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;
import android.util.Pair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An abstract class here, where ExoPlayer's MediaSource is an interface; removeEventListener is
 * absent.
 */
public abstract class MediaSource {

    /** Identifies the period a load event is about (here the stream's URI). */
    public static final class MediaPeriodId {
        /**
         * ExoPlayer's id also carries window sequence and ad indices; here it holds only the URI.
         */
        public final Object periodUid;

        public MediaPeriodId(Object periodUid) { this.periodUid = periodUid; }
    }

    private final Uri uri;
    private final int type;
    private final List<Pair<Handler, MediaSourceEventListener>> eventListeners = new ArrayList<>();

    /** uri null and type -1 for a source made of others. */
    protected MediaSource(Uri uri, int type) {
        this.uri = uri;
        this.type = type;
    }

    /** The listener is called on the handler's thread. */
    public final void addEventListener(Handler handler, MediaSourceEventListener listener) {
        eventListeners.add(Pair.create(handler, listener));
    }

    public final Uri getUri() { return uri; }
    public final int getType() { return type; }

    /** The single-stream sources that are played, one window each, in order. */
    public List<MediaSource> getWindows() { return Collections.singletonList(this); }

    /** Called by the player when this stream, played as the given window, could not be loaded. */
    public final void notifyLoadError(int windowIndex, IOException error) {
        MediaSourceEventListener.LoadEventInfo info = new MediaSourceEventListener.LoadEventInfo(uri);
        for (Pair<Handler, MediaSourceEventListener> l : eventListeners) {
            // wasCanceled is always false here.
            l.first.post(() -> l.second.onLoadError(windowIndex, new MediaPeriodId(uri), info,
                    new MediaSourceEventListener.MediaLoadData(), error, false));
        }
    }
}
