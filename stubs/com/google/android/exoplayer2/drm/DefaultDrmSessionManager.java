// Stand-in for ExoPlayer 2.9's DefaultDrmSessionManager (written from the project's callers): keeps
// scheme and licence callback; no DRM device here, so no licence is fetched and a session opens for
// media of the same scheme.
package com.google.android.exoplayer2.drm;

import android.os.Handler;
import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class DefaultDrmSessionManager<T> implements DrmSessionManager<T> {
    private final UUID uuid;
    private final HttpMediaDrmCallback callback;
    private final List<Pair<Handler, DefaultDrmSessionEventListener>> listeners = new ArrayList<>();

    /**
     * mediaDrm and optionalKeyRequestParameters are ignored here, and no licence is ever
     * requested.
     */
    public DefaultDrmSessionManager(UUID uuid, FrameworkMediaDrm mediaDrm, HttpMediaDrmCallback callback,
            HashMap<String, String> optionalKeyRequestParameters) {
        this.uuid = uuid;
        this.callback = callback;
    }

    public void addListener(Handler handler, DefaultDrmSessionEventListener listener) {
        listeners.add(Pair.create(handler, listener));
    }

    public UUID getSchemeUuid() { return uuid; }
    public HttpMediaDrmCallback getCallback() { return callback; }

    @Override
    public boolean canAcquireSession(UUID schemeUuid) {
        if (uuid.equals(schemeUuid)) {
            return true;
        }
        Exception error = new IllegalStateException("Media protected with " + schemeUuid + ", session manager for " + uuid);
        for (Pair<Handler, DefaultDrmSessionEventListener> listener : listeners) {
            listener.first.post(() -> listener.second.onDrmSessionManagerError(error));
        }
        return false;
    }
}
