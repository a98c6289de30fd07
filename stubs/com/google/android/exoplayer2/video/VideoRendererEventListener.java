// Stand-in for ExoPlayer 2.9's VideoRendererEventListener (written from the project's callers): a
// listener type; the stand-in's video renderer has no decoder to report on.
package com.google.android.exoplayer2.video;

/**
 * Declares no callbacks, unlike ExoPlayer's listener.
 */
public interface VideoRendererEventListener {
}
