/*
 * Hosts the page for the bridge and player tests: a SurfaceView under an XDKWebView in one
 * FrameLayout. Every evaluated script is recorded before it runs, and last pulls a handler's
 * argument back out of those scripts.
 */
package tv.accedo.xdk.ext.device.android.shared;

import android.os.Bundle;
import android.view.SurfaceView;
import android.webkit.ValueCallback;
import android.widget.FrameLayout;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Test-only app on the library's BaseActivity: the page's web view over a SurfaceView; keeps every script the page gets. */
public class HostActivity extends BaseActivity {
    /**
     * Copy-on-write because the UI thread adds scripts while test threads standing in for the page
     * read them through last.
     */
    public final List<String> scripts = new CopyOnWriteArrayList<>();
    public XDKWebView webView;
    public SurfaceView surface;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        surface = new SurfaceView(this);
        webView = new XDKWebView(this) {
            @Override
            public void evaluateJavascript(String script, ValueCallback<String> callback) {
                scripts.add(script);
                super.evaluateJavascript(script, callback);
            }
        };
        root.addView(surface);
        root.addView(webView);
        setContentView(root);
        // Called after both views are in the layout, giving the web view the surface that the
        // player tests resize.
        webView.setSurfaceView(surface);
    }

    /** The argument of the last call of the page's handler, or null. */
    public String last(String handler) {
        for (int i = scripts.size() - 1; i >= 0; i--) {
            String s = scripts.get(i);
            int at = s.indexOf("}(" + handler + ", ");
            // Skips the marker, which is the handler name plus four characters, and drops the
            // script's last two characters; for onJavaKeyHandler the argument starts 20 characters
            // after the match.
            if (at >= 0) return s.substring(at + handler.length() + 4, s.length() - 2);
        }
        return null;
    }
}
