// Stand-in for ExoPlayer 2.9's DataSource (written from the project's callers): only its Factory
// type (media facts come from the catalogue, not data sources).
package com.google.android.exoplayer2.upstream;

public interface DataSource {
    /**
     * No createDataSource here, unlike ExoPlayer's Factory.
     */
    interface Factory {
    }
}
