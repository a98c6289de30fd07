// Stand-in for ExoPlayer 2.9's Player (written from the project's callers): what
// TrackSelectingExoPlayer forwards, the playback states and the listener.
package com.google.android.exoplayer2;

import android.os.Looper;

import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

public interface Player {
    /** Nothing prepared, stopped or failed. */
    int STATE_IDLE = 1;
    /** Prepared, but the medium is not loaded yet. */
    int STATE_BUFFERING = 2;
    /** Can play at once; plays while playWhenReady is true. */
    int STATE_READY = 3;
    /** Played to the end of the last window. */
    int STATE_ENDED = 4;

    /** Called on the main looper. Every method does nothing unless overridden. */
    interface EventListener {
        /**
         * This listener lacks onRepeatModeChanged, onShuffleModeEnabledChanged,
         * onPlaybackParametersChanged and onSeekProcessed, which ExoPlayer's also declares.
         */
        default void onTimelineChanged(Timeline timeline, Object manifest, int reason) {}
        default void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {}
        default void onLoadingChanged(boolean isLoading) {}
        default void onPlayerStateChanged(boolean playWhenReady, int playbackState) {}
        default void onPlayerError(ExoPlaybackException error) {}

        /** reason: 0 the next window started, 1 a seek. */
        default void onPositionDiscontinuity(int reason) {}
    }

    /** An EventListener to subclass for the events one needs. */
    abstract class DefaultEventListener implements EventListener {
    }

    /** The audio, video and text sides of a player (SimpleExoPlayer is all three). */
    interface AudioComponent {}
    /**
     * These declare no methods here, whereas ExoPlayer's declare e.g. setVolume, setVideoSurface
     * and addTextOutput; callers here go through SimpleExoPlayer's own methods.
     */
    interface VideoComponent {}
    interface TextComponent {}

    AudioComponent getAudioComponent();
    VideoComponent getVideoComponent();
    TextComponent getTextComponent();
    Looper getApplicationLooper();
    void addListener(EventListener listener);
    void removeListener(EventListener listener);
    int getPlaybackState();
    ExoPlaybackException getPlaybackError();
    void setPlayWhenReady(boolean playWhenReady);
    boolean getPlayWhenReady();
    void setRepeatMode(int repeatMode);
    int getRepeatMode();
    void setShuffleModeEnabled(boolean shuffleModeEnabled);
    boolean getShuffleModeEnabled();
    boolean isLoading();
    void seekToDefaultPosition();
    void seekToDefaultPosition(int windowIndex);
    void seekTo(long positionMs);
    void seekTo(int windowIndex, long positionMs);
    void setPlaybackParameters(PlaybackParameters playbackParameters);
    PlaybackParameters getPlaybackParameters();
    void stop();
    void stop(boolean reset);
    void release();
    int getRendererCount();
    int getRendererType(int index);
    TrackGroupArray getCurrentTrackGroups();
    TrackSelectionArray getCurrentTrackSelections();
    Object getCurrentManifest();
    Timeline getCurrentTimeline();
    int getCurrentPeriodIndex();
    int getCurrentWindowIndex();
    int getNextWindowIndex();
    int getPreviousWindowIndex();
    Object getCurrentTag();
    long getDuration();
    long getCurrentPosition();
    long getBufferedPosition();
    int getBufferedPercentage();
    long getTotalBufferedDuration();
    boolean isCurrentWindowDynamic();
    boolean isCurrentWindowSeekable();
    boolean isPlayingAd();
    int getCurrentAdGroupIndex();
    int getCurrentAdIndexInAdGroup();
    long getContentDuration();
    long getContentPosition();
    long getContentBufferedPosition();
}
