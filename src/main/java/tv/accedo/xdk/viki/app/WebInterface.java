/*
 * Lets JavaScript in a WebView call native code: a page can ask MainActivity to open the player
 * with a data string, or show a short toast.
 */
package tv.accedo.xdk.viki.app;

import android.content.Context;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import org.json.JSONException;

public class WebInterface {
    private Context mContext;
    WebInterface(Context c) {
        mContext = c;
    }

    @JavascriptInterface
    public void requestPlayer(String data) throws JSONException {
        // Requests from any other Context are dropped silently.
        if (!(mContext instanceof MainActivity))
            return;
        ((MainActivity)mContext).onPlayerRequested(data);
    }

    @JavascriptInterface
    public void showToast(String toast) {
        Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
    }
}
