// Stand-in for ExoPlayer 2.9's ExoPlayer (written from the project's callers): Player plus
// preparing, messages, seek parameters and the playback looper.
package com.google.android.exoplayer2;

import android.os.Looper;

import com.google.android.exoplayer2.source.MediaSource;

public interface ExoPlayer extends Player {

    /** The older message form: messageType and message go to target.handleMessage. */
    @Deprecated
    final class ExoPlayerMessage {
        public final PlayerMessage.Target target;
        public final int messageType;
        public final Object message;

        public ExoPlayerMessage(PlayerMessage.Target target, int messageType, Object message) {
            this.target = target;
            this.messageType = messageType;
            this.message = message;
        }
    }

    Looper getPlaybackLooper();
    void retry();
    void prepare(MediaSource mediaSource);
    void prepare(MediaSource mediaSource, boolean resetPosition, boolean resetState);

    /** Delivered later, on the playback looper. */
    void sendMessages(ExoPlayerMessage... messages);

    /** Delivered before returning. */
    void blockingSendMessages(ExoPlayerMessage... messages);
    PlayerMessage createMessage(PlayerMessage.Target target);
    void setSeekParameters(SeekParameters seekParameters);
    SeekParameters getSeekParameters();
}
