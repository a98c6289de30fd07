// Stand-in for ExoPlayer 2.9's AdaptiveTrackSelection (written from the project's callers): only
// its Factory (one track per group here: nothing to adapt).
package com.google.android.exoplayer2.trackselection;

public final class AdaptiveTrackSelection {
    public static final class Factory {
    }

    private AdaptiveTrackSelection() {
    }
}
