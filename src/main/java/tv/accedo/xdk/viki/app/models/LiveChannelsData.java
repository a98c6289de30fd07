package tv.accedo.xdk.viki.app.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Groups the URL for fetching live channels with a metadata object that holds the channel list;
 * each is null if its key is missing.
 */
public class LiveChannelsData implements Serializable {
    @SerializedName("getLiveChannelsUrl")
    @Expose
    private String getLiveChannelsUrl;

    @SerializedName("metadata")
    @Expose
    private Metadata metadata;

    public String getGetLiveChannelsUrl() {
        return getLiveChannelsUrl;
    }

    public Metadata getMetadata() {
        return metadata;
    }
}
