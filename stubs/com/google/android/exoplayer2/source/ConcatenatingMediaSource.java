// Stand-in for ExoPlayer 2.9's ConcatenatingMediaSource (written from the project's callers): plays
// the given sources one after another (a playlist).
package com.google.android.exoplayer2.source;

import java.util.ArrayList;
import java.util.List;

/**
 * Fixed list here; ExoPlayer's allows adding and removing sources.
 */
public final class ConcatenatingMediaSource extends MediaSource {
    private final MediaSource[] mediaSources;

    public ConcatenatingMediaSource(MediaSource... mediaSources) {
        super(null, -1);
        this.mediaSources = mediaSources.clone();
    }

    @Override
    public List<MediaSource> getWindows() {
        List<MediaSource> windows = new ArrayList<>();
        for (MediaSource source : mediaSources) {
            windows.addAll(source.getWindows());
        }
        return windows;
    }
}
