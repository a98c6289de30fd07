/*
 * Holds the icon strings for the player controls, one field per JSON key, nested under Assets as
 * icons. Every field is a String that stays null when its key is missing, so any getter can return
 * null. The back and EPG icons have getters only. The other eight also have setters, so code can
 * replace those icons after parsing.
 */
package tv.accedo.xdk.viki.app.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Icons implements Serializable {
    /**
     * Field names follow their keys exactly, including the Btn ending on the previous and next
     * episode entries.
     */
    @SerializedName("playButton")
    @Expose
    private String playButton;

    @SerializedName("pauseButton")
    @Expose
    private String pauseButton;

    @SerializedName("backButton")
    @Expose
    private String backButton;

    @SerializedName("epgButton")
    @Expose
    private String epgButton;

    @SerializedName("prevEpisodeBtn")
    @Expose
    private String prevEpisodeBtn;

    @SerializedName("nextEpisodeBtn")
    @Expose
    private String nextEpisodeBtn;

    @SerializedName("rewButton")
    @Expose
    private String rewButton;

    @SerializedName("ffButton")
    @Expose
    private String ffButton;

    @SerializedName("ccButton")
    @Expose
    private String ccButton;

    /**
     * audioButton comes last in field order, but Gson matches fields by key, so the order of keys
     * in the JSON does not matter.
     */
    @SerializedName("audioButton")
    @Expose
    private String audioButton;

    public String getCcButton() {
        return ccButton;
    }

    public void setCcButton(String ccButton) {
        this.ccButton = ccButton;
    }

    public String getFfButton() {
        return ffButton;
    }

    public void setFfButton(String ffButton) {
        this.ffButton = ffButton;
    }

    public String getNextEpisodeBtn() {
        return nextEpisodeBtn;
    }

    public void setNextEpisodeBtn(String nextEpisodeBtn) {
        this.nextEpisodeBtn = nextEpisodeBtn;
    }

    public String getPauseButton() {
        return pauseButton;
    }

    public void setPauseButton(String pauseButton) {
        this.pauseButton = pauseButton;
    }

    public String getPlayButton() {
        return playButton;
    }

    public void setPlayButton(String playButton) {
        this.playButton = playButton;
    }

    public String getPrevEpisodeBtn() {
        return prevEpisodeBtn;
    }

    public void setPrevEpisodeBtn(String prevEpisodeBtn) {
        this.prevEpisodeBtn = prevEpisodeBtn;
    }

    public String getRewButton() {
        return rewButton;
    }

    public void setRewButton(String rewButton) {
        this.rewButton = rewButton;
    }

    public void setAudioButton(String audioButton) {
        this.audioButton = audioButton;
    }

    public String getAudioButton() {
        return audioButton;
    }

    /**
     * Read-only, like epgButton below: a new value can come only from deserialization.
     */
    public String getBackButton() {
        return backButton;
    }

    public String getEpgButton() {
        return epgButton;
    }
}
