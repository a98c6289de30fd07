/*
 * Holds player configuration that Gson fills from the JSON keys named in each @SerializedName. It
 * covers partner and UI config ids, two color strings, timing intervals, button icons and a
 * live-button value. Fields whose key is missing stay null, except the two seek intervals, which
 * keep their default of 10. The class and its nested Icons are Serializable, so the whole tree can
 * be written with Java serialization.
 */
package tv.accedo.xdk.viki.app.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Assets implements Serializable {
    @SerializedName("partnerId")
    @Expose
    private Integer partnerId;

    @SerializedName("uiConfId")
    @Expose
    private Integer uiConfId;

    @SerializedName("activeColor")
    @Expose
    private String activeColor;

    @SerializedName("inactiveColor")
    @Expose
    private String inactiveColor;

    /**
     * Integer rather than int, so a missing key reads as null and callers must check before
     * unboxing.
     */
    @SerializedName("watchHistoryInterval")
    @Expose
    private Integer watchHistoryInterval;

    @SerializedName("icons")
    @Expose
    private Icons icons;

    /**
     * Default used when the JSON has no seekInterval key.
     */
    @SerializedName("seekInterval")
    @Expose
    private Integer seekInterval = 10;

    /**
     * An absent key keeps this default of 10, because the implicit no-arg constructor runs the
     * initializer. seekInterval has the same default; other Integer fields have none.
     */
    @SerializedName("dvrSeekInterval")
    @Expose
    private Integer dvrSeekInterval = 10;

    @SerializedName("liveButton")
    @Expose
    private String liveButton;

    public Integer getPartnerId() {
        return partnerId;
    }

    public void setPartnerId(Integer partnerId) {
        this.partnerId = partnerId;
    }

    public Integer getUiConfId() {
        return uiConfId;
    }

    public void setUiConfId(Integer uiConfId) {
        this.uiConfId = uiConfId;
    }

    public String getActiveColor() {
        return activeColor;
    }

    public void setActiveColor(String activeColor) {
        this.activeColor = activeColor;
    }

    public String getInactiveColor() {
        return inactiveColor;
    }

    public void setInactiveColor(String inactiveColor) {
        this.inactiveColor = inactiveColor;
    }

    public Integer getWatchHistoryInterval() {
        return watchHistoryInterval;
    }

    public void setWatchHistoryInterval(Integer watchHistoryInterval) {
        this.watchHistoryInterval = watchHistoryInterval;
    }

    public Integer getSeekInterval() {
        return seekInterval;
    }

    public void setSeekInterval(Integer seekInterval) {
        this.seekInterval = seekInterval;
    }

    public void setDvrSeekInterval(Integer dvrSeekInterval) {
        this.dvrSeekInterval = dvrSeekInterval;
    }

    public Integer getDvrSeekInterval() {
        return dvrSeekInterval;
    }

    public void setLiveButton(String liveButton) {
        this.liveButton = liveButton;
    }

    public String getLiveButton() {
        return liveButton;
    }

    public Icons getIcons() {
        return icons;
    }

    public void setIcons(Icons icons) {
        this.icons = icons;
    }
}
