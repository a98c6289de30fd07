// Stand-in for ExoPlayer 2.9's Format (written from the project's callers): one track's format
// (video frame size; audio and text language).
package com.google.android.exoplayer2;

public final class Format {
    public final String id;
    /** -1 where a value does not apply (e.g. the width of an audio track). */
    public final int width;
    public final int height;
    public final String language;

    public Format(String id, int width, int height, String language) {
        this.id = id;
        this.width = width;
        this.height = height;
        this.language = language;
    }

    @Override
    public String toString() {
        return "Format(" + id + ", " + width + "x" + height + ", " + language + ")";
    }
}
