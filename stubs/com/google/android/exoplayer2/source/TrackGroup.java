// Stand-in for ExoPlayer 2.9's TrackGroup (written from the project's callers): tracks of the same
// content (here one track each).
package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.Format;

public final class TrackGroup {
    public final int length;
    private final Format[] formats;

    /**
     * Accepts an empty array, unlike ExoPlayer's TrackGroup, which requires at least one format.
     */
    public TrackGroup(Format... formats) {
        this.formats = formats.clone();
        this.length = formats.length;
    }

    public Format getFormat(int index) { return formats[index]; }
}
