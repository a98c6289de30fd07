/*
 * Runs named window functions in the page loaded in the XDK web view. Each method formats a
 * one-line script, logs it under the class name and evaluates it, passing the script's result to
 * any callback given.
 */
package tv.accedo.xdk.viki.app;

import android.util.Log;
import android.webkit.ValueCallback;

import tv.accedo.xdk.ext.device.android.shared.XDKWebView;

public class EvaluateJavascript {
    private XDKWebView mWebView;
    private final String TAG = EvaluateJavascript.class.getSimpleName();

    EvaluateJavascript(XDKWebView webView) {
        mWebView = webView;
    }

    /**
     * Example: the id "42" runs window.replaceUrl('/player/42');.
     */
    void replaceEpisode(String episodeId, ValueCallback<String> callback) {
        String rawReplaceRoute = "window.replaceUrl('/player/%s');";
        String evaluateReplaceRoute = String.format(rawReplaceRoute, episodeId);
        Log.i(TAG, evaluateReplaceRoute);
        mWebView.evaluateJavascript(evaluateReplaceRoute, callback);
    }

    /**
     * Both values reach the page as quoted strings; for example, "abc" and 30 give
     * window.sendWatchHistory('abc', '30');.
     */
    void sendWatchHistory(String kalturaVideoId, Long positionInSec, ValueCallback<String> callback) {
        String rawWatchHistory = "window.sendWatchHistory('%s', '%s');";
        // A null positionInSec is formatted as the text "null".
        String evaluateWatchHistory = String.format(rawWatchHistory, kalturaVideoId, positionInSec);
        Log.i(TAG, evaluateWatchHistory);
        mWebView.evaluateJavascript(evaluateWatchHistory, callback);
    }

    void goBack() {
        // No callback is passed, so the script's result is discarded.
        goBack(null);
    }

    void goBack(ValueCallback<String> callback) {
        String rawGoBack = "window.goBack();";
        Log.i(TAG, rawGoBack);
        mWebView.evaluateJavascript(rawGoBack, callback);
    }


}
