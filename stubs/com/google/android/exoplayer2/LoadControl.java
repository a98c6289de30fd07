// Stand-in for ExoPlayer 2.9's LoadControl (written from the project's callers): a type handed to
// ExoPlayerFactory.
package com.google.android.exoplayer2;

public interface LoadControl {
}
