/*
 * Adds helpers to PlayerData: overwriting the video id, title and video entry id after a channel
 * switch, and building slash-separated ids for the next and previous episode. It also builds a
 * Spanish season and episode subtitle, provides type checks in which live content is never a
 * series or a movie, and gives the seek step in milliseconds.
 */
package tv.accedo.xdk.viki.app;

import java.util.Locale;

import tv.accedo.xdk.viki.app.models.PlayerData;

public class PlayerDataExtension extends PlayerData {

    /**
     * Writes the inherited fields directly and takes the three values as given, without checks.
     */
    public void updatePlayerDataOnEPG(String videoId, String contentTitle, String kalturaVideoId) {
        this.videoId = videoId;
        this.contentTitle = contentTitle;
        this.kalturaVideoId = kalturaVideoId;
    }

    /**
     * Example: title 10 with next season 2 and episode 7 gives "10/2/7". Non-series content, or no
     * next episode, gives null.
     */
    public String getNextEpisodeId() {
        String format = "%1$s/%2$s/%3$s";
        if (isSeries()) {
            if (getNextEpisode() == null) {
                return null;
            } else {
                return String.format(
                        Locale.ENGLISH,
                        format, getTitleId(), getNextEpisode().getSeason().getId().toString(),
                        getNextEpisode().getEpisode().getId().toString()
                );
            }
        }
        return null;
    }

    public String getPreviousEpisodeId() {
        String format = "%1$s/%2$s/%3$s";
        if (isSeries()) {
            if (getPreviousEpisode() == null) {
                return null;
            } else {
                return String.format(
                        Locale.ENGLISH,
                        format, getTitleId(), getPreviousEpisode().getSeason().getId().toString(),
                        getPreviousEpisode().getEpisode().getId().toString()
                );
            }
        }
        return null;
    }

    /**
     * Example: season 1, episode 3 gives "Temporada 1 | Episodio 3 | " followed by the episode
     * title; any other content gives an empty string.
     */
    public String getSubTitle() {
        if (isSeries()) {
            return "Temporada " + getSeasonNumber() + " | Episodio " + getEpisodeNumber() + " | " + getEpisodeTitle();
        } else return "";
    }

    /**
     * Live is checked first, so getType is read only for non-live content.
     */
    public boolean isSeries() {
        if (isLive()) {
            return false;
        } else {
            return getType().equals(Constants.TYPE_SERIES);
        }
    }

    public boolean isMovie() {
        if (isLive()) {
            return false;
        } else {
            return getType().equals(Constants.TYPE_MOVIE);
        }
    }

    /**
     * Live or DVR content uses the DVR interval. For example, 10 seconds gives 10000; the long
     * Constants.SECOND keeps the multiplication in long.
     */
    public long getSeekIntervalInMs() {
        int seekIntervalInSec = (!isLive() && !isDvr()) ?
                getAssets().getSeekInterval() :
                getAssets().getDvrSeekInterval()
        ;
        return seekIntervalInSec * Constants.SECOND;
    }

}
