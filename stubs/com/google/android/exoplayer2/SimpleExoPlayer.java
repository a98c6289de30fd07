// Stand-in for ExoPlayer 2.9's SimpleExoPlayer (written from the project's callers, ExoPlayerView
// and TrackSelectingExoPlayer). No media engine here: what a medium holds (duration, frame size,
// DRM scheme, audio and text tracks, subtitle cues) comes from a JSON catalogue keyed by URI, whose
// path the system property "exoplayer.catalogue" gives (default stubs/exoplayer-catalogue.json,
// relative to the working directory). prepare goes to buffering, reads the catalogue on the next
// turn of the main looper, selects tracks and goes to ready. A clock on the main looper moves the
// position while ready and playWhenReady, shows cues and goes to the next window or ends at the
// duration.
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;
import android.view.TextureView;

import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.drm.FrameworkMediaCrypto;
import com.google.android.exoplayer2.metadata.MetadataOutput;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.text.TextOutput;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.video.VideoRendererEventListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class SimpleExoPlayer implements ExoPlayer, Player.AudioComponent, Player.VideoComponent, Player.TextComponent {
    /** Renderer 0 plays video, 1 audio, 2 text. */
    private static final int[] RENDERER_TYPES = {C.TRACK_TYPE_VIDEO, C.TRACK_TYPE_AUDIO, C.TRACK_TYPE_TEXT};
    private static final long TICK_MS = 100;

    /**
     * Loading, the clock, cues and messages all run on the main looper in this stub. ExoPlayer
     * plays on a thread of its own, and its getPlaybackLooper returns that thread's looper, not
     * the main one.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable loader = this::onLoaded;
    private final Runnable clockTick = this::onClockTick;
    private final DefaultTrackSelector trackSelector;
    private final DrmSessionManager<FrameworkMediaCrypto> drmSessionManager;
    private final List<Player.EventListener> listeners = new CopyOnWriteArrayList<>();
    private final List<AnalyticsListener> analyticsListeners = new CopyOnWriteArrayList<>();
    private final List<TextOutput> textOutputs = new CopyOnWriteArrayList<>();
    private final List<MetadataOutput> metadataOutputs = new CopyOnWriteArrayList<>();
    private AudioRendererEventListener audioDebugListener;
    private VideoRendererEventListener videoDebugListener;

    private MediaSource mediaSource;
    private List<MediaSource> windows = Collections.emptyList();
    private Medium[] media; // one per window; null until loaded
    private Timeline timeline = new Timeline(new long[0]);
    private int playbackState = STATE_IDLE;
    private boolean playWhenReady;
    private boolean loading;
    private ExoPlaybackException playbackError;
    private int windowIndex;
    private long positionMs; // when the clock last stopped or started
    private long clockStartMs = -1; // SystemClock.uptimeMillis() when it started; -1 while it stands
    private TrackSelectionArray trackSelections = new TrackSelectionArray();
    private List<Cue> cues = Collections.emptyList();
    private float volume = 1;
    private Surface surface;
    private TextureView textureView;
    private int repeatMode;
    private boolean shuffleModeEnabled;
    private PlaybackParameters playbackParameters = new PlaybackParameters(1f);
    private SeekParameters seekParameters = new SeekParameters();

    SimpleExoPlayer(DefaultTrackSelector trackSelector, DrmSessionManager<FrameworkMediaCrypto> drmSessionManager) {
        this.trackSelector = trackSelector;
        this.drmSessionManager = drmSessionManager;
        trackSelector.init(this::onSelectorInvalidated);
    }

    private void tell(Consumer<Player.EventListener> event) {
        for (Player.EventListener l : listeners) {
            event.accept(l);
        }
    }

    @Override public void prepare(MediaSource mediaSource) { prepare(mediaSource, true, true); }

    @Override
    public void prepare(MediaSource mediaSource, boolean resetPosition, boolean resetState) {
        handler.removeCallbacks(loader);
        freezeClock();
        this.mediaSource = mediaSource;
        windows = mediaSource.getWindows();
        media = null;
        playbackError = null;
        trackSelections = new TrackSelectionArray();
        if (resetPosition) {
            windowIndex = 0;
            positionMs = 0;
        }
        setLoading(true);
        setPlaybackState(STATE_BUFFERING);
        handler.post(loader);
    }

    private void onLoaded() {
        Medium[] loaded = new Medium[windows.size()];
        long[] durations = new long[loaded.length];
        for (int i = 0; i < loaded.length; i++) {
            MediaSource window = windows.get(i);
            try {
                loaded[i] = Medium.read(window);
            } catch (IOException e) {
                window.notifyLoadError(i, e);
                fail(ExoPlaybackException.createForSource(e));
                return;
            }
            UUID scheme = loaded[i].drmScheme;
            // Only whether a session could be acquired is checked; no licence is requested,
            // whereas ExoPlayer's DRM session manager fetches keys before protected media plays.
            if (scheme != null && (drmSessionManager == null || !drmSessionManager.canAcquireSession(scheme))) {
                fail(ExoPlaybackException.createForRenderer(
                        new IllegalStateException("No DRM session for " + window.getUri() + " (" + scheme + ")")));
                return;
            }
            durations[i] = loaded[i].durationMs;
        }
        media = loaded;
        windowIndex = Math.min(windowIndex, media.length - 1);
        positionMs = Math.min(positionMs, media[windowIndex].durationMs);
        timeline = new Timeline(durations);
        tell(l -> l.onTimelineChanged(timeline, null, 0));
        selectTracks();
        setLoading(false);
        setPlaybackState(STATE_READY);
        updateClock();
    }

    private void fail(ExoPlaybackException error) {
        playbackError = error;
        setLoading(false);
        tell(l -> l.onPlayerError(error));
        setPlaybackState(STATE_IDLE);
    }

    private void selectTracks() {
        trackSelections = trackSelector.selectTracks(media[windowIndex].rendererTrackGroups);
        onTracksSelected();
    }

    private void onSelectorInvalidated() {
        TrackSelectionArray selections = media == null ? null : trackSelector.selectTracks(media[windowIndex].rendererTrackGroups);
        if (selections != null && !selections.equals(trackSelections)) {
            trackSelections = selections;
            onTracksSelected();
        }
    }

    /** Tells the listeners the tracks and the selected formats, then shows the cues. */
    private void onTracksSelected() {
        tell(l -> l.onTracksChanged(getCurrentTrackGroups(), trackSelections));
        AnalyticsListener.EventTime time = new AnalyticsListener.EventTime(SystemClock.elapsedRealtime(), windowIndex,
                getCurrentPosition());
        // Format and video size events go out at track selection here, with the size from the
        // catalogue entry, rotation 0 and pixel ratio 1. In ExoPlayer they follow the decoders,
        // when a format reaches one and when a frame is output.
        for (int r = 0; r < RENDERER_TYPES.length; r++) {
            int group = trackSelections.get(r);
            Format format = group < 0 ? null : media[windowIndex].rendererTrackGroups[r].get(group).getFormat(0);
            for (AnalyticsListener l : format == null ? Collections.<AnalyticsListener>emptyList() : analyticsListeners) {
                l.onDecoderInputFormatChanged(time, RENDERER_TYPES[r], format);
                if (RENDERER_TYPES[r] == C.TRACK_TYPE_VIDEO) {
                    l.onVideoSizeChanged(time, format.width, format.height, 0, 1f);
                }
            }
        }
        updateCues();
    }

    private void updateCues() {
        int textGroup = trackSelections.length > 2 ? trackSelections.get(2) : -1;
        List<Cue> now = media == null || textGroup < 0 || playbackState == STATE_IDLE
                ? Collections.<Cue>emptyList() : media[windowIndex].cuesAt(textGroup, getCurrentPosition());
        if (!now.equals(cues)) {
            cues = now;
            for (TextOutput output : textOutputs) {
                output.onCues(now);
            }
        }
    }

    /**
     * Position follows SystemClock.uptimeMillis at normal speed, capped at the duration, whatever
     * the playback parameters; ExoPlayer takes it from the renderers' media clock. Example: saved
     * 60000, started at uptime 1000, now 1500 gives 60500.
     */
    private long clockPosition() {
        return clockStartMs < 0 ? positionMs
                : Math.min(positionMs + SystemClock.uptimeMillis() - clockStartMs, media[windowIndex].durationMs);
    }

    private void freezeClock() {
        positionMs = clockPosition();
        clockStartMs = -1;
        handler.removeCallbacks(clockTick);
    }

    /** Runs the clock while ready and playWhenReady, ticking every TICK_MS and at the window's end. */
    private void updateClock() {
        freezeClock();
        if (playbackState == STATE_READY && playWhenReady) {
            clockStartMs = SystemClock.uptimeMillis();
            handler.postDelayed(clockTick, Math.max(1, Math.min(TICK_MS, media[windowIndex].durationMs - positionMs)));
        }
        updateCues();
    }

    /**
     * Repeat mode and shuffle are never read: after the last window the player ends, where
     * ExoPlayer would loop with REPEAT_MODE_ONE or REPEAT_MODE_ALL.
     */
    private void onClockTick() {
        if (clockPosition() < media[windowIndex].durationMs) {
            updateClock();
        } else if (windowIndex + 1 < media.length) {
            windowIndex++;
            positionMs = 0;
            clockStartMs = -1;
            tell(l -> l.onPositionDiscontinuity(0)); // the next window
            selectTracks();
            updateClock();
        } else {
            freezeClock();
            setPlaybackState(STATE_ENDED);
        }
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady != playWhenReady) {
            this.playWhenReady = playWhenReady;
            updateClock();
            tell(l -> l.onPlayerStateChanged(playWhenReady, playbackState));
        }
    }

    private void setPlaybackState(int state) {
        if (playbackState != state) {
            playbackState = state;
            tell(l -> l.onPlayerStateChanged(playWhenReady, state));
        }
    }

    private void setLoading(boolean loading) {
        if (this.loading != loading) {
            this.loading = loading;
            tell(l -> l.onLoadingChanged(loading));
        }
    }

    /** C.TIME_UNSET seeks to the window's start; positions are clamped to [0, duration]. */
    @Override
    public void seekTo(int windowIndex, long positionMs) {
        // An index outside the windows is ignored here; ExoPlayer throws
        // IllegalSeekPositionException when the timeline is not empty and has no such window.
        if (windowIndex < 0 || windowIndex >= windows.size()) {
            return;
        }
        freezeClock();
        boolean otherWindow = windowIndex != this.windowIndex;
        this.windowIndex = windowIndex;
        this.positionMs = positionMs == C.TIME_UNSET ? 0 : Math.max(0, positionMs);
        if (media != null) {
            this.positionMs = Math.min(this.positionMs, media[windowIndex].durationMs);
        }
        tell(l -> l.onPositionDiscontinuity(1)); // a seek
        if (media != null && otherWindow) {
            selectTracks();
        }
        if (playbackState == STATE_ENDED) {
            setPlaybackState(STATE_READY);
        }
        updateClock();
    }

    @Override public void seekTo(long positionMs) { seekTo(windowIndex, positionMs); }
    @Override public void seekToDefaultPosition() { seekTo(windowIndex, C.TIME_UNSET); }
    @Override public void seekToDefaultPosition(int windowIndex) { seekTo(windowIndex, C.TIME_UNSET); }
    @Override public void stop() { stop(false); }

    /** Goes idle; reset also forgets the source and the position. */
    @Override
    public void stop(boolean reset) {
        handler.removeCallbacks(loader);
        freezeClock();
        setLoading(false);
        playbackError = null;
        if (reset) {
            mediaSource = null;
            windows = Collections.emptyList();
            media = null;
            windowIndex = 0;
            positionMs = 0;
            trackSelections = new TrackSelectionArray();
        }
        setPlaybackState(STATE_IDLE);
        updateCues();
    }

    /** Stops everything, clears the cues and drops the listeners; the player is not used again. */
    @Override
    public void release() {
        freezeClock();
        playbackState = STATE_IDLE;
        updateCues();
        handler.removeCallbacksAndMessages(null);
        trackSelector.init(null);
        listeners.clear();
        analyticsListeners.clear();
        textOutputs.clear();
        metadataOutputs.clear();
        surface = null;
        textureView = null;
    }

    @Override
    public void retry() {
        if (playbackState == STATE_IDLE && playbackError != null && mediaSource != null) {
            prepare(mediaSource, false, false);
        }
    }

    @Override public void addListener(Player.EventListener listener) { listeners.add(listener); }
    @Override public void removeListener(Player.EventListener listener) { listeners.remove(listener); }
    @Override public int getPlaybackState() { return playbackState; }
    @Override public ExoPlaybackException getPlaybackError() { return playbackError; }
    @Override public boolean getPlayWhenReady() { return playWhenReady; }
    @Override public boolean isLoading() { return loading; }
    @Override public void setRepeatMode(int repeatMode) { this.repeatMode = repeatMode; }
    @Override public int getRepeatMode() { return repeatMode; }
    @Override public void setShuffleModeEnabled(boolean enabled) { shuffleModeEnabled = enabled; }
    @Override public boolean getShuffleModeEnabled() { return shuffleModeEnabled; }
    @Override public void setPlaybackParameters(PlaybackParameters parameters) { playbackParameters = parameters; }
    @Override public PlaybackParameters getPlaybackParameters() { return playbackParameters; }
    @Override public void setSeekParameters(SeekParameters parameters) { seekParameters = parameters; }
    @Override public SeekParameters getSeekParameters() { return seekParameters; }
    @Override public int getRendererCount() { return RENDERER_TYPES.length; }
    @Override public int getRendererType(int index) { return RENDERER_TYPES[index]; }

    /** All groups of the current window, video then audio then text. */
    @Override
    public TrackGroupArray getCurrentTrackGroups() {
        List<TrackGroup> groups = new ArrayList<>();
        for (TrackGroupArray rendererGroups : media == null ? new TrackGroupArray[0] : media[windowIndex].rendererTrackGroups) {
            for (int i = 0; i < rendererGroups.length; i++) {
                groups.add(rendererGroups.get(i));
            }
        }
        return new TrackGroupArray(groups.toArray(new TrackGroup[0]));
    }

    @Override public TrackSelectionArray getCurrentTrackSelections() { return trackSelections; }
    @Override public Object getCurrentManifest() { return null; } // no manifests are read here
    @Override public Timeline getCurrentTimeline() { return timeline; }
    @Override public int getCurrentPeriodIndex() { return windowIndex; } // one period per window
    @Override public int getCurrentWindowIndex() { return windowIndex; }
    @Override public int getNextWindowIndex() { return windowIndex + 1 < windows.size() ? windowIndex + 1 : -1; }
    @Override public int getPreviousWindowIndex() { return windowIndex > 0 ? windowIndex - 1 : -1; }
    @Override public Object getCurrentTag() { return null; } // no source factory here takes a tag
    @Override public long getDuration() { return media == null ? C.TIME_UNSET : media[windowIndex].durationMs; }
    @Override public long getCurrentPosition() { return clockPosition(); }
    @Override public long getBufferedPosition() { return media == null ? 0 : media[windowIndex].durationMs; } // held whole
    @Override public int getBufferedPercentage() { return media == null ? 0 : 100; }
    @Override public long getTotalBufferedDuration() { return getBufferedPosition() - getCurrentPosition(); }
    /**
     * Always false, even for live streams; ExoPlayer reports true for a window whose timeline may
     * still change, as a live one does.
     */
    @Override public boolean isCurrentWindowDynamic() { return false; }
    @Override public boolean isCurrentWindowSeekable() { return media != null; }
    @Override public boolean isPlayingAd() { return false; } // no ads are loaded here
    @Override public int getCurrentAdGroupIndex() { return -1; }
    @Override public int getCurrentAdIndexInAdGroup() { return -1; }
    @Override public long getContentDuration() { return getDuration(); }
    @Override public long getContentPosition() { return getCurrentPosition(); }
    @Override public long getContentBufferedPosition() { return getBufferedPosition(); }
    @Override public Looper getPlaybackLooper() { return handler.getLooper(); }
    @Override public Looper getApplicationLooper() { return handler.getLooper(); }
    @Override public PlayerMessage createMessage(PlayerMessage.Target target) { return new PlayerMessage(target, handler); }
    @Override public AudioComponent getAudioComponent() { return this; }
    @Override public VideoComponent getVideoComponent() { return this; }
    @Override public TextComponent getTextComponent() { return this; }

    @Override
    public void sendMessages(ExoPlayerMessage... messages) {
        for (ExoPlayerMessage m : messages) {
            createMessage(m.target).setType(m.messageType).setPayload(m.message).send();
        }
    }

    @Override
    public void blockingSendMessages(ExoPlayerMessage... messages) {
        for (ExoPlayerMessage m : messages) {
            // Delivered at once on the caller's thread; ExoPlayer's blocking form waits while the
            // playback thread delivers them.
            PlayerMessage.deliver(m.target, m.messageType, m.message);
        }
    }

    public void addAnalyticsListener(AnalyticsListener listener) { analyticsListeners.add(listener); }
    public void removeAnalyticsListener(AnalyticsListener listener) { analyticsListeners.remove(listener); }
    public void addTextOutput(TextOutput output) { textOutputs.add(output); }
    public void removeTextOutput(TextOutput output) { textOutputs.remove(output); }
    public void addMetadataOutput(MetadataOutput output) { metadataOutputs.add(output); }
    public void removeMetadataOutput(MetadataOutput output) { metadataOutputs.remove(output); }
    @Deprecated public void setAudioDebugListener(AudioRendererEventListener listener) { audioDebugListener = listener; }
    @Deprecated public void setVideoDebugListener(VideoRendererEventListener listener) { videoDebugListener = listener; }
    public void setVideoSurface(Surface surface) { this.surface = surface; }
    public void clearVideoSurface() { surface = null; }
    public void setVideoTextureView(TextureView textureView) { this.textureView = textureView; }
    public void setVolume(float volume) { this.volume = volume; } // linear gain, 0 to 1
    public float getVolume() { return volume; }
    public int getAudioSessionId() { return 0; } // no audio output is opened here

    /**
     * A catalogue entry, e.g. {"type": "dash", "duration": 60000, "width": 1920, "height": 1080, "drm":
     * "widevine", "audio": ["en", "es"], "text": [{"language": "en", "cues": [[1000, 4000, "Hi"]]}]}. All but
     * duration are optional; drm is widevine, playready or a UUID; a stream of another type (dash, ss, hls,
     * other) than the source's fails like an unreadable manifest.
     */
    private static final class Medium {
        final long durationMs;
        final UUID drmScheme;
        final TrackGroupArray[] rendererTrackGroups;
        final List<JSONArray> cues = new ArrayList<>(); // per text group

        private Medium(JSONObject entry) throws JSONException {
            durationMs = entry.getLong("duration");
            String drm = entry.optString("drm", null);
            drmScheme = drm == null ? null : "widevine".equals(drm) ? C.WIDEVINE_UUID
                    : "playready".equals(drm) ? C.PLAYREADY_UUID : UUID.fromString(drm);
            TrackGroup[] video = entry.has("width") ? new TrackGroup[] {new TrackGroup(
                    new Format("video", entry.getInt("width"), entry.getInt("height"), null))} : new TrackGroup[0];
            JSONArray audio = entry.optJSONArray("audio");
            TrackGroup[] audioGroups = new TrackGroup[audio == null ? 0 : audio.length()];
            for (int i = 0; i < audioGroups.length; i++) {
                audioGroups[i] = new TrackGroup(new Format("audio" + i, -1, -1, audio.getString(i)));
            }
            JSONArray text = entry.optJSONArray("text");
            TrackGroup[] textGroups = new TrackGroup[text == null ? 0 : text.length()];
            for (int i = 0; i < textGroups.length; i++) {
                JSONObject track = text.getJSONObject(i);
                textGroups[i] = new TrackGroup(new Format("text" + i, -1, -1, track.getString("language")));
                cues.add(track.has("cues") ? track.getJSONArray("cues") : new JSONArray());
            }
            rendererTrackGroups = new TrackGroupArray[] {new TrackGroupArray(video), new TrackGroupArray(audioGroups),
                    new TrackGroupArray(textGroups)};
        }

        static Medium read(MediaSource window) throws IOException {
            String path = System.getProperty("exoplayer.catalogue", "stubs/exoplayer-catalogue.json");
            String uri = String.valueOf(window.getUri());
            try {
                JSONObject entry = new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8))
                        .optJSONObject(uri);
                if (entry == null) {
                    throw new FileNotFoundException("No medium at " + uri + " (catalogue " + path + ")");
                }
                // dash, ss, hls, other are C.TYPE_DASH (0) to C.TYPE_OTHER (3)
                int type = Arrays.asList("dash", "ss", "hls", "other").indexOf(entry.optString("type", null));
                if (type >= 0 && type != window.getType()) {
                    throw new IOException("Cannot read " + uri + " as stream type " + window.getType() + ": it is " + type);
                }
                return new Medium(entry);
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException("Bad catalogue entry for " + uri + " in " + path, e);
            }
        }

        List<Cue> cuesAt(int textGroup, long positionMs) {
            List<Cue> shown = new ArrayList<>();
            JSONArray all = cues.get(textGroup);
            for (int i = 0; i < all.length(); i++) {
                JSONArray cue = all.optJSONArray(i);
                // A cue shows while start <= position < end, as text alone with no position or
                // style: [1000, 4000, "Hi"] shows from 1000 to 3999 ms. Cues change only when the
                // clock ticks, up to TICK_MS late, where ExoPlayer's text renderer follows the
                // media clock.
                if (cue.optLong(0) <= positionMs && positionMs < cue.optLong(1)) {
                    shown.add(new Cue(cue.optString(2)));
                }
            }
            return shown;
        }
    }
}
