// Stand-in for ExoPlayer 2.9's AdaptiveMediaSourceEventListener (written from the project's
// callers): the older name of a MediaSourceEventListener.
package com.google.android.exoplayer2.source;

@Deprecated
public interface AdaptiveMediaSourceEventListener extends MediaSourceEventListener {
}
