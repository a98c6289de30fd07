// Stand-in for ExoPlayer 2.9's TextOutput (written from the project's callers): gets the cues on
// screen whenever they change (empty clears them).
package com.google.android.exoplayer2.text;

import java.util.List;

public interface TextOutput {
    void onCues(List<Cue> cues);
}
