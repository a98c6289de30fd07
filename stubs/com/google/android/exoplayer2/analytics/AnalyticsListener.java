// Stand-in for ExoPlayer 2.9's AnalyticsListener (written from the project's callers): the video
// size and decoder input format events ExoPlayerView overrides.
package com.google.android.exoplayer2.analytics;

import com.google.android.exoplayer2.Format;

/**
 * Only two of ExoPlayer's many default callbacks exist here, and EventTime lacks the timeline and
 * period fields.
 */
public interface AnalyticsListener {

    /** When an event happened: the device's elapsed realtime, the window and the playback position. */
    final class EventTime {
        public final long realtimeMs;
        public final int windowIndex;
        public final long currentPlaybackPositionMs;

        public EventTime(long realtimeMs, int windowIndex, long currentPlaybackPositionMs) {
            this.realtimeMs = realtimeMs;
            this.windowIndex = windowIndex;
            this.currentPlaybackPositionMs = currentPlaybackPositionMs;
        }
    }

    default void onVideoSizeChanged(EventTime eventTime, int width, int height, int unappliedRotationDegrees,
            float pixelWidthHeightRatio) {
    }

    /** trackType is a C.TRACK_TYPE_* value. */
    default void onDecoderInputFormatChanged(EventTime eventTime, int trackType, Format format) {
    }
}
