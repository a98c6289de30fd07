// Stand-in for the Kaltura SDK's PlayerInitOptions, written from MainActivity's callers: the partner
// a player is created for and whether it plays as soon as an entry is loaded.
package com.kaltura.tvplayer;

public class PlayerInitOptions {
    public final Integer partnerId;
    public boolean autoplay;

    public PlayerInitOptions(Integer partnerId) {
        this.partnerId = partnerId;
    }

    public PlayerInitOptions setAutoPlay(boolean autoplay) {
        this.autoplay = autoplay;
        return this;
    }
}
