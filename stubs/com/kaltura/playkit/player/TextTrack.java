// Stand-in for the Kaltura SDK's TextTrack, written from MainActivity's callers: a track's language
// (null for the "off" track) and the unique id that KalturaPlayer.changeTrack takes.
package com.kaltura.playkit.player;

/**
 * Only the id and language; PlayKit's TextTrack adds a label.
 */
public class TextTrack {
    private final String uniqueId;
    private final String language;

    public TextTrack(String uniqueId, String language) {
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
