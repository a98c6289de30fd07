// Stand-in for the Kaltura SDK's PlayerEvent, written from MainActivity's callers: the event kinds
// it listens to (tracksAvailable, canPlay, play, pause, ended, Type.PLAYHEAD_UPDATED) and the tracks
// event's tracksInfo.
package com.kaltura.playkit;

import com.kaltura.playkit.player.PKTracks;

public class PlayerEvent {

    public enum Type { TRACKS_AVAILABLE, CAN_PLAY, PLAY, PAUSE, PLAYHEAD_UPDATED, ENDED }

    /** An event kind whose listeners receive events of class E. */
    public static final class Kind<E extends PlayerEvent> {
        public final Type type;

        private Kind(Type type) {
            this.type = type;
        }
    }

    public static final Kind<TracksAvailable> tracksAvailable = new Kind<>(Type.TRACKS_AVAILABLE);
    public static final Kind<PlayerEvent> canPlay = new Kind<>(Type.CAN_PLAY);
    public static final Kind<PlayerEvent> play = new Kind<>(Type.PLAY);
    public static final Kind<PlayerEvent> pause = new Kind<>(Type.PAUSE);
    public static final Kind<PlayerEvent> ended = new Kind<>(Type.ENDED);

    public interface Listener<E extends PlayerEvent> {
        void onEvent(E event);
    }

    public final Type type;

    public PlayerEvent(Type type) {
        this.type = type;
    }

    /** Raised once the loaded entry's tracks are known. */
    public static class TracksAvailable extends PlayerEvent {
        public final PKTracks tracksInfo;

        public TracksAvailable(PKTracks tracksInfo) {
            super(Type.TRACKS_AVAILABLE);
            this.tracksInfo = tracksInfo;
        }
    }
}
