// Stand-in for the Kaltura SDK's KalturaPlayer, written from MainActivity's callers: loadMedia,
// listeners, play/pause/seekTo, position and duration, changeTrack, the player view and destroy.
// It renders nothing: a playback clock on the main looper moves the position while playing.
package com.kaltura.tvplayer;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.kaltura.playkit.PlayerEvent;
import com.kaltura.playkit.player.AudioTrack;
import com.kaltura.playkit.player.PKTracks;
import com.kaltura.playkit.player.TextTrack;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public abstract class KalturaPlayer {
    private static final String TAG = "KalturaPlayer";
    /** PLAYHEAD_UPDATED fires this often while playing. */
    static final long PLAYHEAD_UPDATE_MS = 500;

    /** An entry as the platform describes it. */
    public static class MediaEntry {
        public final String id;
        public final long durationMs;
        public final boolean live;
        public final List<String> audioLanguages;
        public final List<String> textLanguages;

        public MediaEntry(String id, long durationMs, boolean live, List<String> audioLanguages, List<String> textLanguages) {
            this.id = id;
            this.durationMs = durationMs;
            this.live = live;
            this.audioLanguages = audioLanguages;
            this.textLanguages = textLanguages;
        }
    }

    public interface OnEntryLoadListener {
        void onEntryLoadComplete(MediaEntry entry, Exception error);
    }

    protected final Context context;
    protected final PlayerInitOptions options;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<PlayerEvent.Type, List<PlayerEvent.Listener<?>>> listeners = new EnumMap<>(PlayerEvent.Type.class);
    private final Runnable tick = this::onTick;
    private View playerView;
    private MediaEntry entry;
    private long position;      // ms, at clockBase while playing
    private long clockBase;
    private long loadedAt;
    private boolean playing;
    private boolean destroyed;
    private String audioTrackId;
    private String textTrackId;

    protected KalturaPlayer(Context context, PlayerInitOptions options) {
        this.context = context;
        this.options = options;
    }

    /** Asks the platform for the entry; throws when it cannot give it. */
    protected abstract MediaEntry fetchEntry(String entryId) throws Exception;

    public void loadMedia(OVPMediaOptions mediaOptions, OnEntryLoadListener listener) {
        handler.post(() -> {
            MediaEntry loaded;
            try {
                loaded = fetchEntry(mediaOptions.entryId);
            } catch (Exception e) {
                listener.onEntryLoadComplete(null, e);
                return;
            }
            listener.onEntryLoadComplete(loaded, null);
            if (destroyed) return;
            entry = loaded;
            loadedAt = SystemClock.uptimeMillis();
            position = Math.max(0, Math.min(mediaOptions.startPosition * 1000, loaded.durationMs));

            List<AudioTrack> audio = new ArrayList<>();
            for (String lang : loaded.audioLanguages) audio.add(new AudioTrack("audio:" + audio.size(), lang));
            // Text track 0 is "off" (the CC button picks 1 to turn text on, 0 to turn it off);
            // the entry's languages follow it.
            List<TextTrack> text = new ArrayList<>();
            if (!loaded.textLanguages.isEmpty()) text.add(new TextTrack("text:0", null));
            for (String lang : loaded.textLanguages) text.add(new TextTrack("text:" + text.size(), lang));
            audioTrackId = audio.isEmpty() ? null : audio.get(0).getUniqueId();
            textTrackId = text.isEmpty() ? null : text.get(0).getUniqueId();

            fire(new PlayerEvent.TracksAvailable(new PKTracks(audio, text, 0, 0)));
            fire(new PlayerEvent(PlayerEvent.Type.CAN_PLAY));
            if (options.autoplay) play();
        });
    }

    public <E extends PlayerEvent> void addListener(Object groupId, PlayerEvent.Kind<E> kind, PlayerEvent.Listener<E> listener) {
        addListener(kind.type, listener);
    }

    public void addListener(Object groupId, PlayerEvent.Type type, PlayerEvent.Listener<PlayerEvent> listener) {
        addListener(type, (PlayerEvent.Listener<?>) listener);
    }

    private void addListener(PlayerEvent.Type type, PlayerEvent.Listener<?> listener) {
        if (destroyed) return;
        List<PlayerEvent.Listener<?>> list = listeners.get(type);
        if (list == null) listeners.put(type, list = new ArrayList<>());
        list.add(listener);
    }

    @SuppressWarnings("unchecked")
    private void fire(PlayerEvent event) {
        List<PlayerEvent.Listener<?>> list = listeners.get(event.type);
        if (list == null) return;
        for (PlayerEvent.Listener<?> l : new ArrayList<>(list)) {
            if (destroyed) return;      // a listener may destroy the player
            ((PlayerEvent.Listener<PlayerEvent>) l).onEvent(event);
        }
    }

    public void setPlayerView(int width, int height) {
        if (playerView == null) {
            playerView = new View(context);
            playerView.setBackgroundColor(Color.BLACK);
        }
        playerView.setLayoutParams(new ViewGroup.LayoutParams(width, height));
    }

    public View getPlayerView() {
        return playerView;
    }

    public boolean isPlaying() {
        return playing;
    }

    /** A live entry's duration is its edge, which moves on with the clock. */
    public long getDuration() {
        if (entry == null) return 0;
        return entry.live ? entry.durationMs + SystemClock.uptimeMillis() - loadedAt : entry.durationMs;
    }

    public long getCurrentPosition() {
        if (!playing) return position;
        return Math.min(position + SystemClock.uptimeMillis() - clockBase, getDuration());
    }

    public void play() {
        if (entry == null || destroyed || playing) return;
        playing = true;
        clockBase = SystemClock.uptimeMillis();
        fire(new PlayerEvent(PlayerEvent.Type.PLAY));
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, PLAYHEAD_UPDATE_MS);
    }

    public void pause() {
        if (!playing) return;
        position = getCurrentPosition();
        playing = false;
        handler.removeCallbacks(tick);
        fire(new PlayerEvent(PlayerEvent.Type.PAUSE));
    }

    public void seekTo(long positionMs) {
        // Raises no seek events here; PlayKit's player reports seeking and seeked.
        position = Math.max(0, Math.min(positionMs, getDuration()));
        clockBase = SystemClock.uptimeMillis();
    }

    private void onTick() {
        if (!playing || destroyed) return;
        long now = getCurrentPosition();
        fire(new PlayerEvent(PlayerEvent.Type.PLAYHEAD_UPDATED));
        if (destroyed || !playing) return;
        // A live entry stays at its edge; anything else ends at its duration.
        if (now >= getDuration() && !entry.live) {
            position = getDuration();
            playing = false;
            fire(new PlayerEvent(PlayerEvent.Type.ENDED));
        } else {
            handler.postDelayed(tick, PLAYHEAD_UPDATE_MS);
        }
    }

    public void changeTrack(String uniqueId) {
        if (uniqueId.startsWith("audio:")) audioTrackId = uniqueId;
        else if (uniqueId.startsWith("text:")) textTrackId = uniqueId;
        else {
            Log.w(TAG, "changeTrack: no track " + uniqueId);
            return;
        }
        Log.i(TAG, "changeTrack: audio " + audioTrackId + ", text " + textTrackId);
    }

    public void destroy() {
        destroyed = true;
        playing = false;
        handler.removeCallbacksAndMessages(null);
        listeners.clear();
    }
}
