package tv.accedo.xdk.viki.app.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Describes one live channel from the channel list: a numeric id, a title, an order value and an
 * entry id string. All are read-only once Gson fills them.
 */
public class LiveChannel implements Serializable {
    @SerializedName("id")
    @Expose
    private Integer id;
    @SerializedName("title")
    @Expose
    private String title;
    @SerializedName("order")
    @Expose
    private Integer order;
    @SerializedName("entry_id")
    @Expose
    private String entryId;

    public Integer getOrder() {
        return order;
    }

    public Integer getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getEntryId() {
        return entryId;
    }
}
