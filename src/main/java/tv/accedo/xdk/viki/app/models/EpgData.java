/*
 * Holds programme-guide settings from JSON: a schedule URL, a program URL, a default message
 * string and an hoursAhead count. All of them are read-only once Gson fills them.
 */
package tv.accedo.xdk.viki.app.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class EpgData implements Serializable {
    @SerializedName("defaultMessage")
    @Expose
    private String defaultMessage;
    @SerializedName("getProgramUrl")
    @Expose
    private String getProgramUrl;
    @SerializedName("getScheduleUrl")
    @Expose
    private String getScheduleUrl;
    /**
     * Long wrapper, so a missing key yields null rather than 0.
     */
    @SerializedName("hoursAhead")
    @Expose
    private Long hoursAhead;

    public String getGetScheduleUrl() {
        return getScheduleUrl;
    }

    public String getGetProgramUrl() {
        return getProgramUrl;
    }

    public Long getHoursAhead() {
        return hoursAhead;
    }

    public String getDefaultMessage() {
        return defaultMessage;
    }
}
