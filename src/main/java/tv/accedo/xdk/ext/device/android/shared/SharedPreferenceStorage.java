/*
 * Key-value string storage for web content, backed by the app's default shared preferences.
 * setContext must be called first, because every method uses the preferences it loads.
 */
package tv.accedo.xdk.ext.device.android.shared;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.webkit.JavascriptInterface;

public class SharedPreferenceStorage implements Storage {

    private SharedPreferences sharedPreferences;

    @JavascriptInterface
    public void set(final String key, final String value) {
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        // apply updates memory at once and writes to disk in the background, so a following get
        // already sees the value.
        editor.apply();
    }

    @JavascriptInterface
    public String get(final String key) {
        // A missing key gives the four-letter string "null", not a Java null.
        return sharedPreferences.getString(key, "null");
    }

    @JavascriptInterface
    public void unset(final String key) {
        // The literal key "null" is never removed by this method.
        if (!"null".equals(key)) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.remove(key);
            editor.apply();
        }
    }

    @JavascriptInterface
    public void clear() {
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.clear();
        editor.apply();
    }

    public void setContext(Context context) {
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }
}
