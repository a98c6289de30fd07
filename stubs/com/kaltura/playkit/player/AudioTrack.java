// Stand-in for the Kaltura SDK's AudioTrack, written from MainActivity's callers: a track's language
// and the unique id that KalturaPlayer.changeTrack takes.
package com.kaltura.playkit.player;

/**
 * Only the id and language; PlayKit's AudioTrack adds a label and bitrate.
 */
public class AudioTrack {
    private final String uniqueId;
    private final String language;

    public AudioTrack(String uniqueId, String language) {
        this.uniqueId = uniqueId;
        this.language = language;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public String getLanguage() {
        return language;
    }
}
