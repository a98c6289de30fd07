package tv.accedo.xdk.viki.app;

import org.json.JSONException;

/**
 * Lets the player screen be opened from a target string; callers must handle JSONException.
 */
public interface PlayerActivityInterface {
    void onPlayerRequested(String targetUlrString) throws JSONException;
}
