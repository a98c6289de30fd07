// Stand-in for ExoPlayer 2.9's DrmSessionManager (written from the project's callers): what
// ExoPlayerView hands to ExoPlayerFactory for protected media.
package com.google.android.exoplayer2.drm;

import java.util.UUID;

/**
 * Only canAcquireSession, keyed by UUID here.
 */
public interface DrmSessionManager<T> {
    /** Whether a session for media protected with the given scheme can be opened. */
    boolean canAcquireSession(UUID schemeUuid);
}
