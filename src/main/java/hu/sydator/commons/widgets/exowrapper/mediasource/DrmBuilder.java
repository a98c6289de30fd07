/*
 * Collects DRM settings through chained setters and turns them into an
 * ExoPlayerView.DrmSessionFactory whose getDrmSessionManager builds a DefaultDrmSessionManager
 * when asked. The factory is an inner class that reads this builder's fields each time it runs, so
 * setters called after apply still change the sessions it builds later. The license request goes
 * through Utils.buildHttpMediaDrmCallback with the stored user agent, URL, headers and redirect
 * flag. When a view was given to the constructor, apply also installs the factory on it.
 */
package hu.sydator.commons.widgets.exowrapper.mediasource;

import android.content.Context;
import android.os.Build;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.drm.DefaultDrmSessionEventListener;
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.drm.FrameworkMediaCrypto;
import com.google.android.exoplayer2.drm.FrameworkMediaDrm;
import com.google.android.exoplayer2.drm.HttpMediaDrmCallback;
import com.google.android.exoplayer2.drm.UnsupportedDrmException;
import com.google.android.exoplayer2.util.Util;

import hu.sydator.commons.widgets.exowrapper.ExoPlayerView;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class DrmBuilder {
    private ExoPlayerView exoPlayerView;

    /**
     * Stays null until one of the scheme setters runs; getDrmSessionManager passes it as is to
     * FrameworkMediaDrm.newInstance and the session manager.
     */
    private UUID drmSchemeUuid;
    private String licenseUrl;
    /**
     * Owned copy of the license request headers: setKeyRequestProperties copies entries in, so
     * later changes to the caller's map are not seen here.
     */
    private HashMap<String, String> keyRequestProperties = new HashMap<>();
    private String userAgent;
    private boolean allowCrossProtocolRedirects = false;
    /**
     * Optional; it receives session manager events and is also handed the UnsupportedDrmException
     * when the scheme cannot be created.
     */
    private DefaultDrmSessionEventListener eventListener;

    public DrmBuilder () {
    }

    /**
     * With a view, apply installs the factory on it; the no-argument constructor leaves that to
     * the caller.
     */
    public DrmBuilder(ExoPlayerView exoPlayerView) {
        this.exoPlayerView = exoPlayerView;
    }

    public DrmBuilder setWidevine() {
        drmSchemeUuid = C.WIDEVINE_UUID;
        return this;
    }

    public DrmBuilder setPlayready() {
        drmSchemeUuid = C.PLAYREADY_UUID;
        return this;
    }

    public DrmBuilder setCustomDrmSchemeUuid(UUID drmSchemeUuid) {
        this.drmSchemeUuid = drmSchemeUuid;
        return this;
    }

    public DrmBuilder setLicenseUrl(String licenseUrl) {
        this.licenseUrl = licenseUrl;
        return this;
    }

    public DrmBuilder setKeyRequestProperties(Map<String, String> keyRequestProperties) {
        // Replaces rather than merges: old headers are dropped first, and a null map leaves the
        // set empty.
        this.keyRequestProperties.clear();
        if (keyRequestProperties != null) {
            this.keyRequestProperties.putAll(keyRequestProperties);
        }
        return this;
    }

    public DrmBuilder addKeyRequestProperty(String name, String value) {
        // Null names are ignored; a repeated name overwrites the earlier value because it is a
        // HashMap key.
        if (name != null) {
            keyRequestProperties.put(name, value);
        }
        return this;
    }

    public DrmBuilder setUserAgent(String userAgent) {
        this.userAgent = userAgent;
        return this;
    }

    public DrmBuilder setAllowCrossProtocolRedirects(boolean allowCrossProtocolRedirects) {
        this.allowCrossProtocolRedirects = allowCrossProtocolRedirects;
        return this;
    }

    public DrmBuilder setEventListener(DefaultDrmSessionEventListener eventListener) {
        this.eventListener = eventListener;
        return this;
    }

    /**
     * Each call creates a new factory, and every one of them reads this builder's current fields
     * when getDrmSessionManager runs.
     */
    public ExoPlayerView.DrmSessionFactory apply() {
        ExoPlayerView.DrmSessionFactory drmSessionFactory = new ExoPlayerView.DrmSessionFactory() {
            @Override
            public DrmSessionManager<FrameworkMediaCrypto> getDrmSessionManager(Context context) {
                // DRM is only supported from API 18
                if (Util.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    // Callers get null both here and after an UnsupportedDrmException, so null
                    // means no usable DRM manager.
                    return null;
                }

                try {
                    HttpMediaDrmCallback drmCallback = Utils.buildHttpMediaDrmCallback(context, userAgent, licenseUrl,
                            keyRequestProperties, allowCrossProtocolRedirects);
                    // FrameworkMediaDrm.newInstance is the call here that can throw
                    // UnsupportedDrmException, which the catch below turns into a null result.
                    DefaultDrmSessionManager<FrameworkMediaCrypto> drmSessionManager = new DefaultDrmSessionManager<>(drmSchemeUuid,
                            FrameworkMediaDrm.newInstance(drmSchemeUuid), drmCallback, null);
                    if (eventListener != null) {
                        // Events arrive on the main thread through the shared Utils.mainHandler.
                        drmSessionManager.addListener(Utils.mainHandler, eventListener);
                    }
                    return drmSessionManager;
                } catch (UnsupportedDrmException e) {
                    if (eventListener != null) {
                        // The exception is only reported when a listener is set; otherwise it is
                        // dropped and null is returned.
                        eventListener.onDrmSessionManagerError(e);
                    }
                    return null;
                }
            }
        };
        if (exoPlayerView != null) {
            exoPlayerView.setDrmSessionFactory(drmSessionFactory);
        }
        return drmSessionFactory;
    }
}
