/*
 * Drives MainActivity under Robolectric as the page and the remote control would. start builds it
 * once and request hands a JSON fixture to the WebView's AndroidTV interface. Small helpers press
 * keys and views and read back visibility, text, drawables, the WebView's evaluated scripts and
 * ShadowLog entries. The view helpers need start to have run first, which request does on first
 * use. All waiting goes through idle, which steps the paused main looper and Choreographer so
 * timed tasks and frames run in their order.
 */
package tv.accedo.xdk.viki.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** Starts MainActivity and drives it as the page and the remote control do. */
abstract class PlayerTestBase {
    ActivityController<MainActivity> controller;
    MainActivity activity;
    ShadowWebView web;

    void start() {
        // Frames run when the test moves the clock, so they don't move it on by themselves.
        ShadowChoreographer.setPaused(true);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        web = shadowOf((WebView) activity.findViewById(R.id.webview));
    }

    /** The page asks for the player with a fixture from src/test/resources/playerdata. */
    void request(String fixture) throws Exception {
        if (activity == null) start();
        // getResourceAsStream gives null for a missing fixture, so a wrong name fails here with a
        // NullPointerException.
        byte[] json = getClass().getResourceAsStream("/playerdata/" + fixture + ".json").readAllBytes();
        ((WebInterface) web.getJavascriptInterface("AndroidTV")).requestPlayer(new String(json, StandardCharsets.UTF_8));
        // Lets the work the request posted run before the test goes on.
        idle(600);
    }

    /** Moves the main looper's clock on, stopping at each task and frame (idleFor alone runs all at its end). */
    void idle(long ms) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long now = SystemClock.uptimeMillis(), end = now + ms;
        do {
            // Example: now 1000, ms 50, a task at 1005. The first step stops at 1005, the next at
            // the next frame or at 1021, and so on until 1050, so each task sees the clock at its
            // own time.
            long step = Math.min(end, now + 16);    // at least one frame each 16 ms
            for (long t : new long[] {looper.getNextScheduledTaskTime().toMillis(), ShadowChoreographer.getNextVsyncTime()}) {
                // Times at or before now are skipped, so a task already due cannot hold the step
                // at zero.
                if (t > now && t < step) step = t;
            }
            looper.idleFor(step - now, TimeUnit.MILLISECONDS);
            now = step;
        } while (now < end);
    }

    void key(int code) {
        // Both halves of a press, in the order a remote sends them.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    void click(int id) {
        activity.findViewById(id).performClick();
    }

    int vis(int id) {
        return activity.findViewById(id).getVisibility();
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The resource the button's drawable (the icon placeholder) came from. */
    int icon(int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** Every script MainActivity sent to the page so far (EvaluateJavascript logs each one it sends). */
    List<String> scripts() {
        List<String> list = new ArrayList<>();
        // Every such script since the test started, in the order logged.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("EvaluateJavascript")) list.add(item.msg);
        return list;
    }

    String lastScript() {
        // Only the most recent script; after several calls a test sees just the last.
        return web.getLastEvaluatedJavascript();
    }

    /** What the player was last told by changeTrack. */
    String tracks() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("KalturaPlayer");
        // Null when nothing has been logged under that tag yet.
        return logs.isEmpty() ? null : logs.get(logs.size() - 1).msg;
    }

    static final int VISIBLE = View.VISIBLE, GONE = View.GONE, INVISIBLE = View.INVISIBLE;
}
