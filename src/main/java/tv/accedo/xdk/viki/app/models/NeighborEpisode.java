package tv.accedo.xdk.viki.app.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Pairs a season and an episode, each holding only an id, to describe a neighbouring episode;
 * either can be null if its key is missing.
 */
public class NeighborEpisode implements Serializable {
    @SerializedName("season")
    @Expose
    private Season season;

    @SerializedName("episode")
    @Expose
    private Episode episode;

    public Season getSeason() {
        return season;
    }

    public Episode getEpisode() {
        return episode;
    }
}
