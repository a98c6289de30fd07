/*
 * Starts the library's BaseActivity through HostActivity and calls the objects registered on its
 * web view the way page script would. It checks the system, network and storage bridges, key
 * forwarding with its 200 ms answer wait, the before-unload handling, and how lifecycle events
 * reach the page and steer audio focus. Calls that touch the UI run on another thread and the main
 * looper is idled afterwards, matching how bridge calls arrive. What the page was sent is read
 * back through HostActivity.last.
 */
package tv.accedo.xdk.ext.device.android.shared;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.webkit.JsResult;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class DeviceBridgesTest {
    private ActivityController<HostActivity> ctl;
    private HostActivity act;

    @Before
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE); // as installed from the manifest
        ctl = Robolectric.buildActivity(HostActivity.class).setup();
        act = ctl.get();
    }

    /**
     * Looks up the object registered under name on the web view; the cast is unchecked, so the
     * caller's declared type must match the registered object.
     */
    private <T> T bridge(String name) {
        return (T) shadowOf(act.webView).getJavascriptInterface(name);
    }

    /**
     * A 1920x1080 dp landscape screen at mdpi, where one dp is one pixel, so the resolution reads
     * 1920 by 1080.
     */
    @Test
    @Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
    public void systemBridge() throws Exception {
        // The unique id read back below comes from the secure ANDROID_ID setting.
        Settings.Secure.putString(act.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        System sys = bridge("AndroidSystem");
        assertEquals(Build.MODEL, sys.getModel());
        assertEquals(Build.VERSION.RELEASE, sys.getFirmwareVersion());
        assertEquals("a1b2c3", sys.getUniqueId());
        JSONObject res = new JSONObject(sys.getDeviceResolution());
        assertEquals(1920, res.getInt("width"));
        assertEquals(1080, res.getInt("height"));
        assertEquals("", ((BaseSystem) sys).getAdvertisingId());
        assertTrue(sys.isVolumeChangeSupported() && sys.isMuteSupported() && sys.isScreenSaverSupported());
        assertSame(bridge("AndroidNetwork"), sys.getNetwork());

        AudioManager am = act.getSystemService(AudioManager.class);
        // The music stream starts at 5: one step up gives 6, and two steps down give 4.
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        assertTrue(sys.volumeUp());
        assertEquals(6, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        sys.volumeDown();
        sys.volumeDown();
        assertEquals(4, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(sys.mute());
        assertTrue(am.isStreamMute(AudioManager.STREAM_MUSIC));
        assertTrue(sys.unmute());
        assertFalse(am.isStreamMute(AudioManager.STREAM_MUSIC));

        int keepOn = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        // The window flag is changed on the UI thread, so the call goes through onPageThread and
        // is checked after the looper runs.
        onPageThread(sys::screenSaverOff);
        assertEquals(keepOn, act.getWindow().getAttributes().flags & keepOn);
        onPageThread(sys::screenSaverOn);
        assertEquals(0, act.getWindow().getAttributes().flags & keepOn);

        // exit(false) only moves the task to the back; exit(true) also kills the process, which
        // the shadow records instead of doing.
        assertTrue(sys.exit(false));
        assertTrue(shadowOf(act).isTaskMovedToBack());
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        sys.exit(true);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    /** JavaScript bridge calls arrive on a thread of their own; then the UI thread runs what they post. */
    private void onPageThread(Runnable call) throws InterruptedException {
        // join makes sure the call has finished posting before idle runs what it posted.
        Thread t = new Thread(call);
        t.start();
        t.join();
        idle();
    }

    private static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void networkBridgeAndStatusChanges() {
        Network net = bridge("AndroidNetwork");
        ConnectivityManager cm = act.getSystemService(ConnectivityManager.class);
        // A Wi-Fi network named home at -55 dBm, made the active connected network.
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("home");
        shadowOf(wifi).setRssi(-55);
        shadowOf(act.getSystemService(WifiManager.class)).setConnectionInfo(wifi);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(net.isNetworkConnected());
        assertEquals(ConnectivityManager.TYPE_WIFI, net.getNetworkType());
        // The SSID comes back wrapped in double quotes.
        assertEquals("\"home\"", net.getSSId());
        // The bridge reports the host's level as a percentage string, so 0.5 gives "50"; the level
        // is then set back to 1.
        ShadowWifiManager.setSignalLevelInPercent(0.5f); // the host's level for the RSSI
        assertEquals("50", net.getSignalStrength());
        ShadowWifiManager.setSignalLevelInPercent(1f);
        // Addresses depend on the host machine, so only their shape is checked, and the MAC may be
        // null.
        assertTrue(net.getIP().matches("\\d+\\.\\d+\\.\\d+\\.\\d+"));
        assertTrue(net.getIPv6(), net.getIPv6().matches("[0-9A-F:]+|::/0"));
        String mac = net.getMAC();
        assertTrue(mac, mac == null || mac.matches("([0-9A-F]{2}:)*[0-9A-F]{2}"));

        // resumed: a lost connection reaches the page
        shadowOf(cm).setActiveNetworkInfo(null);
        // With no active network, a connectivity broadcast makes the page receive state false, and
        // the type and SSID fall back to -1 and the empty string.
        act.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertEquals("{ \"state\": false }", act.last("onAndroidNetworkStatusChange"));
        assertEquals(-1, net.getNetworkType());
        assertEquals("", net.getSSId());
        mac = net.getMAC();
        assertTrue(mac, mac == null || mac.matches("([0-9A-F]{2}:)*[0-9A-F]{2}"));

        // paused: nothing reaches the page; resumed again: the change does
        ctl.pause();
        idle();
        // While the activity is paused the broadcast is not passed on, so the last status the page
        // got stays false; after resume a new broadcast carries true.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTED));
        act.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertEquals("{ \"state\": false }", act.last("onAndroidNetworkStatusChange"));
        ctl.resume();
        idle();
        act.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertEquals("{ \"state\": true }", act.last("onAndroidNetworkStatusChange"));
    }

    @Test
    public void storageBridge() {
        Storage st = bridge("AndroidStorage");
        // A missing key reads as the string null, not as a Java null.
        assertEquals("null", st.get("lang"));
        st.set("lang", "es");
        st.set("user", "u1");
        assertEquals("es", st.get("lang"));
        st.unset("lang");
        assertEquals("null", st.get("lang"));
        assertEquals("u1", st.get("user"));
        // kept for the next start of the page
        HostActivity nextStart = Robolectric.buildActivity(HostActivity.class).setup().get();
        // A second activity's storage bridge sees the first one's values, and clearing through the
        // first empties it too, so both read one store that outlives the activity.
        Storage next = (Storage) shadowOf(nextStart.webView).getJavascriptInterface("AndroidStorage");
        assertEquals("u1", next.get("user"));
        st.clear();
        assertEquals("null", next.get("user"));
    }

    /** Presses a key while the page answers (or, with null, lets the 200 ms pass). */
    private boolean press(int code, Boolean block) throws InterruptedException {
        // Cleared so that last sees only this key's script.
        act.scripts.clear();
        Thread ui = Thread.currentThread();
        AtomicBoolean returned = new AtomicBoolean();
        // Stands in for the page. It waits until the key code has been sent, then until the UI
        // thread sits in its timed wait for the answer or has already returned, and then either
        // answers or moves the clock 200 ms so the wait runs out.
        Thread page = new Thread(() -> {
            while (!String.valueOf(code).equals(act.last("onJavaKeyHandler"))) Thread.yield();
            // answers while the key waits (or, where it did not wait, after it)
            while (ui.getState() != Thread.State.TIMED_WAITING && !returned.get()) Thread.yield();
            if (block != null) act.webView.superOnKeyDown(block);
            else ShadowSystemClock.advanceBy(Duration.ofMillis(200));
        });
        page.start();
        boolean blocked = act.webView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        // Set after dispatch, so the page thread stops spinning when dispatch returned without
        // waiting.
        returned.set(true);
        page.join();
        return blocked;
    }

    @Test
    public void keysGoToPageWhichBlocksOrPasses() throws Exception {
        // An answer of true blocks the key and false passes it, for BACK as well.
        assertTrue(press(KeyEvent.KEYCODE_DPAD_UP, true));
        assertFalse(press(KeyEvent.KEYCODE_DPAD_UP, false));
        assertFalse(press(KeyEvent.KEYCODE_BACK, false));
        // no answer: BACK blocked, others passed
        assertTrue(press(KeyEvent.KEYCODE_BACK, null));
        assertFalse(press(KeyEvent.KEYCODE_ENTER, null));
        // an answer that comes after the 200 ms is not taken for the next key
        act.webView.superOnKeyDown(false);
        // The stray answer above came with no key waiting; this press must still wait for its own
        // answer.
        assertTrue(press(KeyEvent.KEYCODE_DPAD_UP, true));
        // key up is not sent
        act.scripts.clear();
        act.webView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        assertNull(act.last("onJavaKeyHandler"));
    }

    @Test
    public void leavingAPageWithABeforeUnloadHandlerGoesOn() {
        List<Boolean> answers = new ArrayList<>();
        // Collects what the handler answers; a single true means leaving was confirmed.
        JsResult result = new JsResult(r -> answers.add(r.getResult()));
        shadowOf(act.webView).getWebChromeClient().onJsBeforeUnload(act.webView, "http://localhost/", "Leave?", result);
        assertEquals(Collections.singletonList(true), answers);
    }

    @Test
    public void baseActivity_lifecycleReachesPageAndAudioFocusFollowsStartStop() {
        ShadowAudioManager am = shadowOf(act.getSystemService(AudioManager.class));
        // Setup requested lasting music-stream focus with the activity's own listener, and made
        // the window fullscreen.
        assertEquals(AudioManager.STREAM_MUSIC, am.getLastAudioFocusRequest().streamType);
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, am.getLastAudioFocusRequest().durationHint);
        assertSame(act.mAudioFocusListener, am.getLastAudioFocusRequest().listener);
        int full = WindowManager.LayoutParams.FLAG_FULLSCREEN;
        assertEquals(full, act.getWindow().getAttributes().flags & full);
        assertEquals("{ \"type\": \"onStart\" }", act.last("onAndroidSystemEvent"));
        ctl.pause();
        idle();
        assertEquals("{ \"type\": \"onPause\" }", act.last("onAndroidSystemEvent"));
        ctl.resume();
        idle();
        assertEquals("{ \"type\": \"onResume\" }", act.last("onAndroidSystemEvent"));
        // Stopping abandons focus with the same listener; after destroy and idling, onStop is
        // still the last system event, so destroy sends none after it.
        ctl.pause().stop();
        assertSame(act.mAudioFocusListener, am.getLastAbandonedAudioFocusListener());
        ctl.destroy();
        idle();
        assertEquals("{ \"type\": \"onStop\" }", act.last("onAndroidSystemEvent"));
    }
}
