// Stand-in for ExoPlayer 2.9's PlaybackParameters (written from the project's callers): kept and
// returned by the player (whose clock runs at normal speed).
package com.google.android.exoplayer2;

public final class PlaybackParameters {
    public final float speed;

    public PlaybackParameters(float speed) { this.speed = speed; }
}
