/*
 * Wraps an ExoPlayer that a subclass supplies through getExoPlayer() and forwards each Player and
 * ExoPlayer call to it, so the wrapper can stand in wherever an ExoPlayer is expected. The player
 * is looked up again on every call and never cached. When it is null, getters return 0, false or
 * null and void calls do nothing. On top of this, the track helpers find a renderer by its type in
 * the DefaultTrackSelector's current mapped track info, then read or rewrite the selector
 * parameters for that renderer. They need a player, a selector and mapped track info all to be
 * present, or they fall back to defaults.
 */
package hu.sydator.commons.widgets.exowrapper.wrappers;

import android.os.Looper;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.PlayerMessage;
import com.google.android.exoplayer2.SeekParameters;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

/**
 * Subclasses provide the two abstract getters, and either may return null. Every forwarding method
 * below checks the player once per call and returns its own fallback.
 */
public abstract class TrackSelectingExoPlayer implements ExoPlayer {

    // ===========================================================
    // Getters & Setters
    // ===========================================================

    @Deprecated
    public MappingTrackSelector getMappingTrackSelector() {
        // DefaultTrackSelector extends MappingTrackSelector, so this returns the same selector
        // object as getDefaultTrackSelector(), typed more narrowly.
        return getDefaultTrackSelector();
    }

    // ===========================================================
    // Methods from Player
    // ===========================================================

    @Override
    public int getPlaybackState() {
        // With no player the state is 0, and this fallback pattern repeats in every getter below.
        // Callers cannot tell an int result of 0 from a real index or state of 0.
        return getExoPlayer() != null ? getExoPlayer().getPlaybackState() : 0;
    }

    @Override
    public void prepare(MediaSource mediaSource) {
        if (getExoPlayer() != null) getExoPlayer().prepare(mediaSource);
    }

    @Override
    public void prepare(MediaSource mediaSource, boolean resetPosition, boolean resetState) {
        if (getExoPlayer() != null) getExoPlayer().prepare(mediaSource, resetPosition, resetState);
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        if (getExoPlayer() != null) getExoPlayer().setPlayWhenReady(playWhenReady);
    }

    @Override
    public boolean getPlayWhenReady() {
        return getExoPlayer() != null ? getExoPlayer().getPlayWhenReady() : false;
    }

    @Override
    public boolean isLoading() {
        return getExoPlayer() != null ? getExoPlayer().isLoading() : false;
    }

    @Override
    public void seekToDefaultPosition() {
        if (getExoPlayer() != null) getExoPlayer().seekToDefaultPosition();
    }

    @Override
    public void seekToDefaultPosition(int windowIndex) {
        if (getExoPlayer() != null) getExoPlayer().seekToDefaultPosition(windowIndex);
    }

    @Override
    public void seekTo(long positionMs) {
        if (getExoPlayer() != null) getExoPlayer().seekTo(positionMs);
    }

    @Override
    public void seekTo(int windowIndex, long positionMs) {
        if (getExoPlayer() != null) getExoPlayer().seekTo(windowIndex, positionMs);
    }

    @Override
    public void stop() {
        if (getExoPlayer() != null) getExoPlayer().stop();
    }

    @Override
    public void release() {
        // Release is only forwarded. The wrapper keeps delegating to whatever getExoPlayer()
        // returns afterwards, so the subclass decides whether later calls reach the released
        // instance.
        if (getExoPlayer() != null) getExoPlayer().release();
    }

    @Override
    public void sendMessages(ExoPlayerMessage... exoPlayerMessages) {
        if (getExoPlayer() != null) getExoPlayer().sendMessages(exoPlayerMessages);
    }

    @Override
    public void blockingSendMessages(ExoPlayerMessage... exoPlayerMessages) {
        if (getExoPlayer() != null) getExoPlayer().blockingSendMessages(exoPlayerMessages);
    }

    @Override
    public int getRendererCount() {
        return getExoPlayer() != null ? getExoPlayer().getRendererCount() : 0;
    }

    @Override
    public int getRendererType(int index) {
        return getExoPlayer() != null ? getExoPlayer().getRendererType(index) : 0;
    }

    @Override
    public TrackGroupArray getCurrentTrackGroups() {
        // Returns null rather than an empty array when there is no player, so callers iterating
        // the groups must check for null first.
        return getExoPlayer() != null ? getExoPlayer().getCurrentTrackGroups() : null;
    }

    @Override
    public TrackSelectionArray getCurrentTrackSelections() {
        return getExoPlayer() != null ? getExoPlayer().getCurrentTrackSelections() : null;
    }

    @Override
    public Object getCurrentManifest() {
        return getExoPlayer() != null ? getExoPlayer().getCurrentManifest() : null;
    }

    @Override
    public Timeline getCurrentTimeline() {
        return getExoPlayer() != null ? getExoPlayer().getCurrentTimeline() : null;
    }

    @Override
    public int getCurrentPeriodIndex() {
        return getExoPlayer() != null ? getExoPlayer().getCurrentPeriodIndex() : 0;
    }

    @Override
    public int getCurrentWindowIndex() {
        return getExoPlayer() != null ? getExoPlayer().getCurrentWindowIndex() : 0;
    }

    @Override
    public int getNextWindowIndex() {
        return getExoPlayer() != null ? getExoPlayer().getNextWindowIndex() : 0;
    }

    @Override
    public int getPreviousWindowIndex() {
        return getExoPlayer() != null ? getExoPlayer().getPreviousWindowIndex() : 0;
    }

    @Override
    public long getDuration() {
        // A missing player reports a duration of 0, which cannot be told apart from media of zero
        // length.
        return getExoPlayer() != null ? getExoPlayer().getDuration() : 0;
    }

    @Override
    public long getCurrentPosition() {
        return getExoPlayer() != null ? getExoPlayer().getCurrentPosition() : 0;
    }

    @Override
    public long getBufferedPosition() {
        return getExoPlayer() != null ? getExoPlayer().getBufferedPosition() : 0;
    }

    @Override
    public int getBufferedPercentage() {
        return getExoPlayer() != null ? getExoPlayer().getBufferedPercentage() : 0;
    }

    @Override
    public long getTotalBufferedDuration() {
        return getExoPlayer() != null ? getExoPlayer().getTotalBufferedDuration() : 0;
    }

    @Override
    public Looper getPlaybackLooper() {
        return getExoPlayer() != null ? getExoPlayer().getPlaybackLooper() : null;
    }

    @Override
    public void retry() {
        if (getExoPlayer() != null) getExoPlayer().retry();
    }

    @Override
    public void setRepeatMode(int repeatMode) {
        if (getExoPlayer() != null) getExoPlayer().setRepeatMode(repeatMode);
    }

    @Override
    public int getRepeatMode() {
        return getExoPlayer() != null ? getExoPlayer().getRepeatMode() : 0;
    }

    @Override
    public void setShuffleModeEnabled(boolean shuffleModeEnabled) {
        if (getExoPlayer() != null) getExoPlayer().setShuffleModeEnabled(shuffleModeEnabled);
    }

    @Override
    public boolean getShuffleModeEnabled() {
        return getExoPlayer() != null ? getExoPlayer().getShuffleModeEnabled() : false;
    }

    @Override
    public void setPlaybackParameters(PlaybackParameters playbackParameters) {
        if (getExoPlayer() != null) getExoPlayer().setPlaybackParameters(playbackParameters);
    }

    @Override
    public PlaybackParameters getPlaybackParameters() {
        return getExoPlayer() != null ? getExoPlayer().getPlaybackParameters() : null;
    }

    @Override
    public boolean isCurrentWindowDynamic() {
        return getExoPlayer() != null ? getExoPlayer().isCurrentWindowDynamic() : false;
    }

    @Override
    public boolean isCurrentWindowSeekable() {
        return getExoPlayer() != null ? getExoPlayer().isCurrentWindowSeekable() : false;
    }

    @Override
    public boolean isPlayingAd() {
        return getExoPlayer() != null ? getExoPlayer().isPlayingAd() : false;
    }

    @Override
    public int getCurrentAdGroupIndex() {
        return getExoPlayer() != null ? getExoPlayer().getCurrentAdGroupIndex() : 0;
    }

    @Override
    public int getCurrentAdIndexInAdGroup() {
        return getExoPlayer() != null ? getExoPlayer().getCurrentAdIndexInAdGroup() : 0;
    }

    @Override
    public long getContentDuration() {
        return getExoPlayer() != null ? getExoPlayer().getContentDuration() : 0;
    }

    @Override
    public long getContentPosition() {
        return getExoPlayer() != null ? getExoPlayer().getContentPosition() : 0;
    }

    @Override
    public long getContentBufferedPosition() {
        return getExoPlayer() != null ? getExoPlayer().getContentBufferedPosition() : 0;
    }

    @Override
    public PlayerMessage createMessage(PlayerMessage.Target target) {
        // With no player there is no message to configure, so a caller chaining send() on the
        // result must handle null.
        return getExoPlayer() != null ? getExoPlayer().createMessage(target) : null;
    }

    @Override
    public void setSeekParameters(SeekParameters seekParameters) {
        if (getExoPlayer() != null) getExoPlayer().setSeekParameters(seekParameters);
    }

    @Override
    public SeekParameters getSeekParameters() {
        return getExoPlayer() != null ? getExoPlayer().getSeekParameters() : null;
    }

    @Override
    public Player.AudioComponent getAudioComponent() {
        return getExoPlayer() != null ? getExoPlayer().getAudioComponent() : null;
    }

    @Override
    public Player.VideoComponent getVideoComponent() {
        return getExoPlayer() != null ? getExoPlayer().getVideoComponent() : null;
    }

    @Override
    public Player.TextComponent getTextComponent() {
        return getExoPlayer() != null ? getExoPlayer().getTextComponent() : null;
    }

    @Override
    public Looper getApplicationLooper() {
        return getExoPlayer() != null ? getExoPlayer().getApplicationLooper() : null;
    }

    @Override
    public void stop(boolean reset) {
        if (getExoPlayer() != null) getExoPlayer().stop(reset);
    }

    @Override
    public ExoPlaybackException getPlaybackError() {
        return getExoPlayer() != null ? getExoPlayer().getPlaybackError() : null;
    }

    @Override
    public Object getCurrentTag() {
        return getExoPlayer() != null ? getExoPlayer().getCurrentTag() : null;
    }

    // Returns -1 if the renderer of the given type is disabled
    public int getSelectedTrack(int rendererType) {

        // Starts at 0 and serves as both the result and the guard on the next check. Because the
        // loop breaks on the first match, it is still 0 when tested, so "groupIndex < length"
        // amounts to "the renderer has at least one group".
        int groupIndex = 0;

        DefaultTrackSelector selector = getDefaultTrackSelector();

        // Mapped track info comes from the selector, not the player, so both must exist before any
        // renderer is inspected.
        DefaultTrackSelector.MappedTrackInfo mappedTrackInfo = selector != null ? selector.getCurrentMappedTrackInfo() : null;
        if (getExoPlayer() != null && mappedTrackInfo != null) {
            for (int i = 0; i < mappedTrackInfo.getRendererCount(); i++) {
                TrackGroupArray trackGroups = mappedTrackInfo.getTrackGroups(i);
                // Renderer indices in the mapped info line up with the player's renderer indices,
                // which is why the type of index i is read from the player. For example, with
                // renderer 0 = video (1 group) and renderer 1 = audio (3 groups), a request for
                // audio skips i=0 and stops at i=1.
                if (groupIndex < trackGroups.length && getExoPlayer().getRendererType(i) == rendererType) {
                    // A disabled renderer reports -1 whatever override it still holds, matching
                    // the -1 that setSelectedTrack uses to disable.
                    if (selector.getParameters().getRendererDisabled(i)) {
                        groupIndex = -1;
                    } else {
                        DefaultTrackSelector.SelectionOverride override = selector.getParameters().getSelectionOverride(i, trackGroups);
                        // With no explicit override the selector picks on its own, and this
                        // reports group 0. If the override is for group 2, the result is 2. The
                        // result is also 0 when no renderer of the type exists.
                        groupIndex = override != null ? override.groupIndex : 0;
                    }
                    break;
                }
            }
        }

        return groupIndex;

    }

    // A groupIndex of -1 disables the renderer of the given type
    public void setSelectedTrack(int rendererType, int groupIndex) {
        // Every missing precondition (player, selector, mapped info, matching renderer) returns
        // silently, so a call made before tracks are known has no effect.
        if (getExoPlayer() == null) return;
        DefaultTrackSelector selector = getDefaultTrackSelector();

        if(selector == null) return;

        MappingTrackSelector.MappedTrackInfo mappedTrackInfo = selector.getCurrentMappedTrackInfo();
        if (mappedTrackInfo != null) {
            for (int i = 0; i < mappedTrackInfo.getRendererCount(); i++) {
                TrackGroupArray trackGroups = mappedTrackInfo.getTrackGroups(i);
                // Only renderers that actually have track groups qualify, and the first one of the
                // requested type is the one changed.
                if (trackGroups.length > 0 && getExoPlayer().getRendererType(i) == rendererType) {

                    // Building on the current parameters keeps the settings and overrides of other
                    // renderers. Only renderer i is modified.
                    DefaultTrackSelector.ParametersBuilder parametersBuilder = selector.buildUponParameters();

                    if (groupIndex == -1) {
                        // Disabling leaves any earlier selection override for this renderer in
                        // place, so re-enabling with setSelectedTrack replaces it anyway.
                        parametersBuilder.setRendererDisabled(i, true);
                    } else {
                        // The renderer is re-enabled explicitly, so choosing a group after an
                        // earlier -1 turns it back on.
                        parametersBuilder.setRendererDisabled(i, false);
                        // The override always selects track 0 inside the chosen group. To pick
                        // another track within a group, the override must be built differently.
                        DefaultTrackSelector.SelectionOverride override = new DefaultTrackSelector.SelectionOverride(groupIndex, 0);
                        // Overrides are keyed by both renderer index and the exact
                        // TrackGroupArray. When the media's groups change, this override no longer
                        // applies to them.
                        parametersBuilder.setSelectionOverride(i, trackGroups, override);
                    }

                    // Applying the parameters makes the selector invalidate and redo its
                    // selection, so the change takes effect on the running player.
                    selector.setParameters(parametersBuilder);
                    // Stops after the first matching renderer. A second renderer of the same type
                    // keeps its previous parameters.
                    break;
                }
            }
        }
    }

    /**
     * Counts track groups, not the tracks inside them, for the first renderer of the given type
     * that has any groups. For example, an audio renderer mapped to 3 groups gives 3. It gives 0
     * when no such renderer exists or the selector, player or mapped info is missing.
     */
    public int getTrackCount(int rendererType) {

        int result = 0;

        DefaultTrackSelector selector = getDefaultTrackSelector();
        // The selector is checked up front here, while the player and mapped info are checked
        // together below. Both paths end with 0.
        if(selector == null) return 0;

        MappingTrackSelector.MappedTrackInfo mappedTrackInfo = selector.getCurrentMappedTrackInfo();
        if (getExoPlayer() != null && mappedTrackInfo != null) {
            for (int i = 0; i < mappedTrackInfo.getRendererCount(); i++) {
                TrackGroupArray trackGroups = mappedTrackInfo.getTrackGroups(i);
                if (trackGroups.length > 0 && getExoPlayer().getRendererType(i) == rendererType) {
                    result = trackGroups.length;
                    break;
                }
            }
        }

        return result;

    }

    /**
     * Returns the format of the first track in group groupIndex for the first renderer of the
     * given type that has groups, or null when nothing matches. Valid groupIndex values run from 0
     * to getTrackCount(rendererType) - 1.
     */
    public Format getTrackFormat(int rendererType, int groupIndex) {

        Format result = null;

        DefaultTrackSelector selector = getDefaultTrackSelector();
        MappingTrackSelector.MappedTrackInfo mappedTrackInfo = selector != null ? selector.getCurrentMappedTrackInfo() : null;
        if (getExoPlayer() != null && mappedTrackInfo != null) {
            for (int i = 0; i < mappedTrackInfo.getRendererCount(); i++) {
                TrackGroupArray trackGroups = mappedTrackInfo.getTrackGroups(i);
                if (trackGroups.length > 0 && getExoPlayer().getRendererType(i) == rendererType) {
                    // groupIndex is used directly as an index into this renderer's groups, so it
                    // must refer to the same renderer that getTrackCount and getSelectedTrack
                    // report on.
                    TrackGroup group = trackGroups.get(groupIndex);
                    if (group.length > 0) {
                        // Only track 0's format describes the group. Other tracks in a group with
                        // several tracks, such as different bitrates, are not looked at.
                        result = group.getFormat(0);
                    }
                    // Breaks even when the group is empty, leaving the result null instead of
                    // searching later renderers.
                    break;
                }
            }
        }

        return result;

    }

    // ===========================================================
    // Methods for/from SuperClass/Interfaces
    // ===========================================================

    public abstract DefaultTrackSelector getDefaultTrackSelector();

    /**
     * May return null at any time. Each method above checks it on every call, and a subclass can
     * clear it to turn the wrapper into a no-op.
     */
    public abstract ExoPlayer getExoPlayer();
}
