/*
 * Immutable pair of a display name and a track id, both fixed at construction and only read back
 * through the getters.
 */
package tv.accedo.xdk.viki.app;

/**
 * One entry of a player settings list: the name shown and the player's unique id of the track.
 */
public class TrackItem {
    private final String trackName;
    private final String uniqueId;

    public TrackItem(String trackName, String uniqueId) {
        this.trackName = trackName;
        this.uniqueId = uniqueId;
    }

    public String getTrackName() {
        return trackName;
    }

    public String getUniqueId() {
        return uniqueId;
    }
}
