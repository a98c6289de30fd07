package tv.accedo.xdk.viki.app;

import org.json.JSONException;

/**
 * Lets the player screen be opened from the page's player data JSON; callers must handle
 * JSONException.
 */
public interface PlayerActivityInterface {
    void onPlayerRequested(String playerDataString) throws JSONException;
}
