// Stand-in for ExoPlayer 2.9's DefaultDrmSessionEventListener (written from the project's callers):
// told when a DRM session manager cannot be made or cannot open a session.
package com.google.android.exoplayer2.drm;

/**
 * Only the error callback exists here.
 */
public interface DefaultDrmSessionEventListener {
    void onDrmSessionManagerError(Exception e);
}
