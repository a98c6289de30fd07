// Stand-in for ExoPlayer 2.9's ExoPlaybackException (written from the project's callers): an error
// with a type (source, renderer, unexpected) and a cause.
package com.google.android.exoplayer2;

import java.io.IOException;

public final class ExoPlaybackException extends Exception {
    /** Loading or reading the medium failed. */
    public static final int TYPE_SOURCE = 0;
    /** A renderer failed, e.g. protected content without a matching DRM session. */
    public static final int TYPE_RENDERER = 1;
    public static final int TYPE_UNEXPECTED = 2;

    public final int type;

    private ExoPlaybackException(int type, Throwable cause) {
        super(cause);
        this.type = type;
    }

    public static ExoPlaybackException createForSource(IOException cause) {
        return new ExoPlaybackException(TYPE_SOURCE, cause);
    }

    /**
     * No renderer index in this stub, unlike ExoPlayer, which also records which renderer failed.
     */
    public static ExoPlaybackException createForRenderer(Exception cause) {
        return new ExoPlaybackException(TYPE_RENDERER, cause);
    }
}
