// Stand-in for ExoPlayer 2.9's FrameworkMediaCrypto (written from the project's callers): the
// crypto type parameter of the DRM session managers.
package com.google.android.exoplayer2.drm;

public final class FrameworkMediaCrypto {
    /**
     * Uninstantiable here, unlike ExoPlayer's.
     */
    private FrameworkMediaCrypto() {
    }
}
