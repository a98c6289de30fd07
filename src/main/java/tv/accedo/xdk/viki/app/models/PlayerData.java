package tv.accedo.xdk.viki.app.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Top-level model whose fields map to the keys of the player JSON. It holds content identity,
 * episode numbering, previous and next episodes, live and DVR flags, auth, EPG and live-channel
 * settings, and player Assets. Every nested object is a Serializable class, so the whole tree can
 * be written with Java serialization. Values are read through getters only, and only startTime
 * gets a substitute when it is missing.
 */
public class PlayerData implements Serializable {

    @SerializedName("titleId")
    @Expose
    private Integer titleId;

    /**
     * videoId, contentTitle and kalturaVideoId are protected, so subclasses and classes in this
     * package can read or set them directly.
     */
    @SerializedName("videoId")
    @Expose
    protected String videoId;

    @SerializedName("contentTitle")
    @Expose
    protected String contentTitle;

    @SerializedName("type")
    @Expose
    private String type;

    @SerializedName("kalturaVideoId")
    @Expose
    protected String kalturaVideoId;

    @SerializedName("startTime")
    @Expose
    private Integer startTime;

    @SerializedName("drmKey")
    @Expose
    private String drmKey;

    @SerializedName("seasonNumber")
    @Expose
    private Integer seasonNumber;

    @SerializedName("episodeTitle")
    @Expose
    private String episodeTitle;

    @SerializedName("episodeNumber")
    @Expose
    private Integer episodeNumber;

    @SerializedName("previousEpisode")
    @Expose
    private NeighborEpisode previousEpisode;

    @SerializedName("nextEpisode")
    @Expose
    private NeighborEpisode nextEpisode;

    @SerializedName("assets")
    @Expose
    private Assets assets;

    /**
     * Primitive booleans, so a missing isLive or isDvr key reads as false rather than null.
     */
    @SerializedName("isLive")
    @Expose
    private boolean isLive;

    @SerializedName("isDvr")
    @Expose
    private boolean isDvr;

    @SerializedName("auth")
    @Expose
    private Auth auth;

    @SerializedName("epgData")
    @Expose
    private EpgData epgData;

    @SerializedName("liveChannelsData")
    @Expose
    private LiveChannelsData liveChannelsData;

    public Integer getTitleId() {
        return titleId;
    }

    public String getVideoId() {
        return videoId;
    }

    public String getContentTitle() {
        return contentTitle;
    }

    public String getType() {
        return type;
    }

    public String getKalturaVideoId() {
        return kalturaVideoId;
    }

    public Integer getStartTime() {
        // A missing or null startTime reads as 0, so callers can unbox without a null check. For
        // example, JSON without the key gives 0, while a value of 95 gives 95.
        return startTime == null ? 0 : startTime;
    }

    public String getDrmKey() {
        return drmKey;
    }

    public Integer getSeasonNumber() {
        return seasonNumber;
    }

    public String getEpisodeTitle() {
        return episodeTitle;
    }

    public Integer getEpisodeNumber() {
        return episodeNumber;
    }

    public NeighborEpisode getPreviousEpisode() {
        return previousEpisode;
    }

    public NeighborEpisode getNextEpisode() {
        return nextEpisode;
    }

    public Assets getAssets() {
        return assets;
    }

    public boolean isLive() {
        return isLive;
    }

    public boolean isDvr() {
        return isDvr;
    }

    public Auth getAuth() {
        return auth;
    }

    public EpgData getEpgData() {
        return epgData;
    }

    public LiveChannelsData getLiveChannelsData() {
        return liveChannelsData;
    }
}
