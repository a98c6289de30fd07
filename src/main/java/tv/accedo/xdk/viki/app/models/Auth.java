/*
 * Carries the token and profile id from the auth object of the player JSON. It has only getters,
 * so the values change only through deserialization.
 */
package tv.accedo.xdk.viki.app.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Auth implements Serializable {
    @SerializedName("token")
    @Expose
    private String token;
    @SerializedName("profileId")
    @Expose
    private Integer profileId;

    public Integer getProfileId() {
        return profileId;
    }

    public String getToken() {
        return token;
    }
}
