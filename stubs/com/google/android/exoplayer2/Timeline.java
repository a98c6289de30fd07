// Stand-in for ExoPlayer 2.9's Timeline (written from the project's callers): reported in
// onTimelineChanged: the duration of each window of the source.
package com.google.android.exoplayer2;

/**
 * Final here; ExoPlayer's Timeline is abstract.
 */
public final class Timeline {
    private final long[] windowDurationsMs;

    public Timeline(long[] windowDurationsMs) { this.windowDurationsMs = windowDurationsMs.clone(); }
    public int getWindowCount() { return windowDurationsMs.length; }
    public long getWindowDurationMs(int windowIndex) { return windowDurationsMs[windowIndex]; }
}
