// Stand-in for ExoPlayer 2.9's AudioRendererEventListener (written from the project's callers): a
// listener type; the stand-in's audio renderer has no decoder to report on.
package com.google.android.exoplayer2.audio;

/**
 * Has none of ExoPlayer's callbacks.
 */
public interface AudioRendererEventListener {
}
