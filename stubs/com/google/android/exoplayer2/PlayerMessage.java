// Stand-in for ExoPlayer 2.9's PlayerMessage (written from the project's callers): send() hands
// type and payload to the target on the player's looper.
package com.google.android.exoplayer2;

import android.os.Handler;
import android.util.Log;

public final class PlayerMessage {
    public interface Target {
        void handleMessage(int messageType, Object payload) throws ExoPlaybackException;
    }

    private final Target target;
    private final Handler handler;
    private int type;
    private Object payload;

    public PlayerMessage(Target target, Handler handler) {
        this.target = target;
        this.handler = handler;
    }

    public PlayerMessage setType(int type) {
        this.type = type;
        return this;
    }

    public PlayerMessage setPayload(Object payload) {
        this.payload = payload;
        return this;
    }

    public PlayerMessage send() {
        handler.post(() -> deliver(target, type, payload));
        return this;
    }

    /**
     * A failing target is only logged here; in ExoPlayer that error would stop playback.
     */
    static void deliver(Target target, int type, Object payload) {
        try {
            target.handleMessage(type, payload);
        } catch (ExoPlaybackException e) { Log.e("PlayerMessage", "Message " + type + " failed", e); }
    }
}
