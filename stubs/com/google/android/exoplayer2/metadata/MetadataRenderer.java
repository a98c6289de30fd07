// Stand-in for ExoPlayer 2.9's MetadataRenderer (written from the project's callers): only its
// deprecated Output type.
package com.google.android.exoplayer2.metadata;

public final class MetadataRenderer {
    @Deprecated
    public interface Output extends MetadataOutput {
    }

    /**
     * Not a renderer here, and uninstantiable.
     */
    private MetadataRenderer() {
    }
}
