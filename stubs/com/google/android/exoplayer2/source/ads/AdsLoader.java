// Stand-in for ExoPlayer 2.9's AdsLoader (written from the project's callers): no ad server is
// reachable here, so no ads are loaded.
package com.google.android.exoplayer2.source.ads;

/**
 * Empty here; ExoPlayer's AdsLoader declares methods to start, stop and release it.
 */
public interface AdsLoader {
}
