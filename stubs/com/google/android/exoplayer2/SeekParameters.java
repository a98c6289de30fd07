// Stand-in for ExoPlayer 2.9's SeekParameters (written from the project's callers): kept and
// returned by the player, which always seeks exactly.
package com.google.android.exoplayer2;

public final class SeekParameters {
}
