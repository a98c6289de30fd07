// Stand-in for the Kaltura SDK's MediaSupport, written from MainActivity's callers: initializeDrm
// reports once, per call, that provisioning is done and which DRM schemes the device supports.
// This machine has no DRM module, so the set is empty.
package com.kaltura.playkit.player;

import android.content.Context;

import java.util.Collections;
import java.util.Set;

public class MediaSupport {

    public interface DrmInitCallback {
        void onDrmInitComplete(Set<String> supportedSchemes, boolean provisionPerformed, Exception provisionError);
    }

    public static void initializeDrm(Context context, DrmInitCallback callback) {
        callback.onDrmInitComplete(Collections.<String>emptySet(), true, null);
    }
}
