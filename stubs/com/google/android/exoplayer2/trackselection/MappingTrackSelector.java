// Stand-in for ExoPlayer 2.9's MappingTrackSelector (written from the project's callers): maps the
// current window's groups to the renderers and selects a group per renderer.
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.source.TrackGroupArray;

public abstract class MappingTrackSelector {

    public static final class MappedTrackInfo {
        private final TrackGroupArray[] rendererTrackGroups;

        MappedTrackInfo(TrackGroupArray[] rendererTrackGroups) {
            this.rendererTrackGroups = rendererTrackGroups.clone();
        }

        public int getRendererCount() { return rendererTrackGroups.length; }

        public TrackGroupArray getTrackGroups(int rendererIndex) {
            return rendererTrackGroups[rendererIndex];
        }
    }

    private MappedTrackInfo currentMappedTrackInfo;
    private Runnable invalidationListener;

    /** Null until the player has mapped the tracks of a loaded medium. */
    public final MappedTrackInfo getCurrentMappedTrackInfo() { return currentMappedTrackInfo; }

    /** Called by the player: the listener selects again when the selector's settings change. */
    public final void init(Runnable invalidationListener) {
        this.invalidationListener = invalidationListener;
    }

    /** Called by the player with each renderer's track groups: maps them and selects per renderer. */
    public final TrackSelectionArray selectTracks(TrackGroupArray[] rendererTrackGroups) {
        // Here the caller does the mapping; ExoPlayer's selector maps the medium's groups to
        // renderers by their capabilities.
        currentMappedTrackInfo = new MappedTrackInfo(rendererTrackGroups);
        int[] selected = new int[rendererTrackGroups.length];
        for (int i = 0; i < selected.length; i++) {
            selected[i] = selectGroup(i, rendererTrackGroups[i]);
        }
        return new TrackSelectionArray(selected);
    }

    /** The group to play on the renderer, or -1 for none. */
    protected abstract int selectGroup(int rendererIndex, TrackGroupArray trackGroups);

    protected final void invalidate() {
        if (invalidationListener != null) {
            invalidationListener.run();
        }
    }
}
