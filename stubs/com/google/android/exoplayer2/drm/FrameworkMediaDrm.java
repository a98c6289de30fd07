// Stand-in for ExoPlayer 2.9's FrameworkMediaDrm (written from the project's callers): the platform
// DRM of a scheme; the stand-in knows Widevine and PlayReady.
package com.google.android.exoplayer2.drm;

import com.google.android.exoplayer2.C;

import java.util.UUID;

public final class FrameworkMediaDrm {
    private final UUID uuid;

    private FrameworkMediaDrm(UUID uuid) { this.uuid = uuid; }

    public static FrameworkMediaDrm newInstance(UUID uuid) throws UnsupportedDrmException {
        // Accepts exactly Widevine and PlayReady, whatever the device supports.
        if (!C.WIDEVINE_UUID.equals(uuid) && !C.PLAYREADY_UUID.equals(uuid)) {
            throw new UnsupportedDrmException(UnsupportedDrmException.REASON_UNSUPPORTED_SCHEME);
        }
        return new FrameworkMediaDrm(uuid);
    }

    public UUID getUuid() { return uuid; }
}
