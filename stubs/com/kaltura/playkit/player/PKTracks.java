// Stand-in for the Kaltura SDK's PKTracks, written from MainActivity's callers: the audio and text
// tracks of the loaded entry and the index of each kind's default track.
package com.kaltura.playkit.player;

import java.util.List;

/**
 * No video tracks here; PlayKit's PKTracks also lists video tracks and their default index.
 */
public class PKTracks {
    private final List<AudioTrack> audioTracks;
    private final List<TextTrack> textTracks;
    private final int defaultAudioTrackIndex;
    private final int defaultTextTrackIndex;

    public PKTracks(List<AudioTrack> audioTracks, List<TextTrack> textTracks,
                    int defaultAudioTrackIndex, int defaultTextTrackIndex) {
        this.audioTracks = audioTracks;
        this.textTracks = textTracks;
        this.defaultAudioTrackIndex = defaultAudioTrackIndex;
        this.defaultTextTrackIndex = defaultTextTrackIndex;
    }

    public List<AudioTrack> getAudioTracks() {
        return audioTracks;
    }

    public List<TextTrack> getTextTracks() {
        return textTracks;
    }

    public int getDefaultAudioTrackIndex() {
        return defaultAudioTrackIndex;
    }

    public int getDefaultTextTrackIndex() {
        return defaultTextTrackIndex;
    }
}
