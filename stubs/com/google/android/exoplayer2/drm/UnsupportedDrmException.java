// Stand-in for ExoPlayer 2.9's UnsupportedDrmException (written from the project's callers): thrown
// for a DRM scheme this device does not have.
package com.google.android.exoplayer2.drm;

public final class UnsupportedDrmException extends Exception {
    /**
     * ExoPlayer also has REASON_INSTANTIATION_ERROR, absent here.
     */
    public static final int REASON_UNSUPPORTED_SCHEME = 1;

    public final int reason;

    public UnsupportedDrmException(int reason) {
        super("Unsupported DRM scheme (reason " + reason + ")");
        this.reason = reason;
    }
}
