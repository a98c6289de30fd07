// Stand-in for ExoPlayer 2.9's Cue (written from the project's callers): one subtitle text on
// screen.
package com.google.android.exoplayer2.text;

public final class Cue {
    public final CharSequence text;

    /**
     * Text only; ExoPlayer's Cue also has layout fields.
     */
    public Cue(CharSequence text) { this.text = text; }

    @Override
    public boolean equals(Object o) {
        return o instanceof Cue && String.valueOf(text).equals(String.valueOf(((Cue) o).text));
    }

    @Override public int hashCode() { return String.valueOf(text).hashCode(); }
}
