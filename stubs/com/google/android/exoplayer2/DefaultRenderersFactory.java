// Stand-in for ExoPlayer 2.9's DefaultRenderersFactory (written from the project's callers): the
// stand-in player always has a video, an audio and a text renderer.
package com.google.android.exoplayer2;

import android.content.Context;

public class DefaultRenderersFactory {
    /**
     * The context is ignored here; ExoPlayer's factory uses it to build the renderers.
     */
    public DefaultRenderersFactory(Context context) {
    }
}
