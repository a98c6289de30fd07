/*
 * Starts MainActivity from the package's launch intent and checks what a TV launcher would get: a
 * full-screen window with no title, a web view loading the web app with JavaScript and DOM storage
 * on, the bridges registered under their interface names, and SSL errors answered by cancelling.
 */
package tv.accedo.xdk.viki.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import tv.accedo.xdk.ext.device.android.shared.BaseNetwork;
import tv.accedo.xdk.ext.device.android.shared.BaseSystem;
import tv.accedo.xdk.ext.device.android.shared.SharedPreferenceStorage;
import tv.accedo.xdk.ext.device.android.shared.XDKWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {

    @Test
    public void launcherStartsFullScreenWebAppWithItsBridges() {
        Context context = RuntimeEnvironment.getApplication();
        // Built with the manifest's launch intent so the activity receives the same intent a
        // launcher sends.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())).setup().get();

        assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

        XDKWebView webView = activity.findViewById(R.id.webview);
        ShadowWebView shadow = shadowOf(webView);
        assertEquals("https://webapp.example/prd/androidtv/index.html", shadow.getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());

        assertTrue(shadow.getJavascriptInterface("AndroidTV") instanceof WebInterface);
        // Under "Android" the page reaches the web view object itself.
        assertEquals(webView, shadow.getJavascriptInterface("Android"));
        assertTrue(shadow.getJavascriptInterface("AndroidSystem") instanceof BaseSystem);
        assertTrue(shadow.getJavascriptInterface("AndroidNetwork") instanceof BaseNetwork);
        assertTrue(shadow.getJavascriptInterface("AndroidStorage") instanceof SharedPreferenceStorage);

        boolean[] cancelled = {false};
        // The SslError argument is null. The assertion holds only if the client calls cancel on
        // the handler it is given.
        shadow.getWebViewClient().onReceivedSslError(webView, new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        }, null);
        assertTrue(cancelled[0]);
    }
}
