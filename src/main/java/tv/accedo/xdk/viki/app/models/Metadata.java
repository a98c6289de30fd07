package tv.accedo.xdk.viki.app.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * Wraps the JSON list key as a list of LiveChannel. The getter returns the stored list itself,
 * which is null when the key is missing.
 */
public class Metadata implements Serializable {

    @SerializedName("list")
    @Expose
    private List<LiveChannel> list;

    public List<LiveChannel> getList() {
        return list;
    }
}
