// Stand-in for ExoPlayer 2.9's TextRenderer (written from the project's callers): only its
// deprecated Output type.
package com.google.android.exoplayer2.text;

public final class TextRenderer {
    @Deprecated
    public interface Output extends TextOutput {
    }

    /**
     * Not constructible here, unlike ExoPlayer's renderer.
     */
    private TextRenderer() {
    }
}
