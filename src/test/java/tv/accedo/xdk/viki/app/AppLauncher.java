/*
 * A single Robolectric test that asserts nothing: it fails only if resolving or starting the
 * launcher activity throws, and otherwise prints three lines.
 */
package tv.accedo.xdk.viki.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;
import java.util.TreeSet;

/**
 * The start command (see README): plays the Android host's part only. It starts the activity that
 * the manifest names as launcher, as a TV's launcher would, and prints what the web view loaded and
 * the bridges the page can call. Not part of the test suite (surefire runs it only by name).
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void start() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        // The launch intent comes from the manifest's launcher entry. If none is declared it is
        // null, and the next line throws.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> activityClass =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(activityClass, launch).setup().get();

        WebView webView = activity.findViewById(R.id.webview);
        // Reads the shadow's private "javascriptInterfaces" map by reflection, since the shadow
        // offers lookup by name only; the TreeSet prints the names sorted.
        Map<String, Object> bridges = ReflectionHelpers.getField(shadowOf(webView), "javascriptInterfaces");
        System.out.println("Started " + activity.getClass().getName());
        System.out.println("Web view loaded " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("Bridges " + new TreeSet<>(bridges.keySet()));
    }
}
