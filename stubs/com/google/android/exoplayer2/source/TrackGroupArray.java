// Stand-in for ExoPlayer 2.9's TrackGroupArray (written from the project's callers): the track
// groups of a medium or of one renderer.
package com.google.android.exoplayer2.source;

/**
 * Instances compare by identity here; ExoPlayer's TrackGroupArray defines equals.
 */
public final class TrackGroupArray {
    public final int length;
    private final TrackGroup[] trackGroups;

    public TrackGroupArray(TrackGroup... trackGroups) {
        this.trackGroups = trackGroups.clone();
        this.length = trackGroups.length;
    }

    public TrackGroup get(int index) { return trackGroups[index]; }
}
