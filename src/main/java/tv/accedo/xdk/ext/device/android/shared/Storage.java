/*
 * Each annotated method can be called from page script; the tests show get returning the string
 * null for a missing key.
 */
package tv.accedo.xdk.ext.device.android.shared;

import android.webkit.JavascriptInterface;

/**
 * String key-value store that the page reaches as AndroidStorage.
 */
public interface Storage {

    @JavascriptInterface
    void set(String key, String value);

    @JavascriptInterface
    String get(String key);

    @JavascriptInterface
    void unset(String key);

    @JavascriptInterface
    void clear();
}
