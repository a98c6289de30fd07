// Stand-in for ExoPlayer 2.9's TrackSelectionArray (written from the project's callers): the
// selected group of each renderer (-1: none).
package com.google.android.exoplayer2.trackselection;

import java.util.Arrays;

public final class TrackSelectionArray {
    public final int length;
    /**
     * Holds group indices here; ExoPlayer's array holds TrackSelection objects, null where a
     * renderer plays nothing.
     */
    private final int[] selectedGroups;

    public TrackSelectionArray(int... selectedGroups) {
        this.selectedGroups = selectedGroups.clone();
        this.length = selectedGroups.length;
    }

    /** The group index selected for the renderer, or -1 when the renderer plays nothing. */
    public int get(int rendererIndex) { return selectedGroups[rendererIndex]; }

    @Override
    public boolean equals(Object o) {
        return o instanceof TrackSelectionArray && Arrays.equals(selectedGroups, ((TrackSelectionArray) o).selectedGroups);
    }

    @Override public int hashCode() { return Arrays.hashCode(selectedGroups); }
    @Override public String toString() { return Arrays.toString(selectedGroups); }
}
