/*
 * Runs the live guide fragment against an EpgServer on loopback. The server reads a JSON schedule
 * written into a temporary folder before each test, along with a catalogue file whose path is
 * passed through the "kaltura.catalogue" system property. Each test starts MainActivity, hands the
 * AndroidTV interface a live player request whose guide URLs name the server's port, and clicks
 * the guide button. OkHttp answers on its own threads, so await sleeps and idles the main looper
 * until the expected texts show. Eight channels, 201 to 208, each have a previous, current and
 * next programme. The after hook stops the server and restores the property.
 */
package tv.accedo.xdk.viki.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.IntUnaryOperator;

import epgserver.EpgServer;
import tv.accedo.xdk.ext.device.android.shared.XDKWebView;

/** The live guide opened from the player, against the EPG server stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
public class EpgFragmentTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private EpgServer server;
    private File data;
    private MainActivity activity;
    // The current programme of every channel started 30 min ago and ends at 00:45 after its own
    // day; the next one is dated the following day.
    private LocalDateTime start;
    /**
     * Read when the test instance is built, so stop() can put back whatever value the JVM had.
     */
    private final String savedCatalogue = System.getProperty("kaltura.catalogue");

    @Before
    public void writeData() throws Exception {
        // Truncated to minutes because programme times are written as HH:mm. Going back 30 minutes
        // puts now half-way into the first hour of the current programme.
        start = LocalDateTime.now().truncatedTo(ChronoUnit.MINUTES).minusMinutes(30);
        LocalDateTime end = start.toLocalDate().plusDays(1).atTime(0, 45);
        // Length of the current programme in minutes. For example, start 14:30 and end 00:45 the
        // next day give d = 615, written "10:15".
        long d = Duration.between(start, end).toMinutes();
        StringBuilder channels = new StringBuilder();
        StringBuilder catalogue = new StringBuilder("{");
        for (int c = 201; c <= 208; c++) {
            // Programme ids are c*10, c*10+1 and c*10+2, so channel 203's next programme is 2032,
            // which a test removes by its text. The previous programme ends where the current
            // starts. The next starts at the current one's end, so it runs 00:45 to 01:45.
            channels.append(c == 201 ? "" : ",").append(String.format(
                    "{\"id\":%d,\"image\":\"http://localhost/logo%d.png\",\"programs\":[%s,%s,%s]}", c, c,
                    prog(c * 10, "Antes " + c, start.minusHours(1), "01:00"),
                    prog(c * 10 + 1, "Ahora " + c, start, String.format("%02d:%02d", d / 60, d % 60)),
                    prog(c * 10 + 2, "Luego " + c, end, "01:00")));
            // Keys match each channel's entry_id "0_ch<c>", and durationMs is c*1000, so switching
            // to 203 gives a seek bar maximum of 203000.
            catalogue.append(c == 201 ? "" : ",").append(String.format("\"0_ch%d\":{\"durationMs\":%d,\"live\":true}", c, c * 1000));
        }
        // The server and the guide request are built only after this hook, so every test,
        // including the one that edits the file, sees this data.
        data = tmp.newFile("epg.json");
        Files.write(data.toPath(), ("{\"channels\":[" + channels + "]}").getBytes(StandardCharsets.UTF_8));
        File kaltura = tmp.newFile("kaltura.json");
        Files.write(kaltura.toPath(), (catalogue + "}").getBytes(StandardCharsets.UTF_8));
        System.setProperty("kaltura.catalogue", kaltura.getPath());
    }

    private static String prog(int id, String title, LocalDateTime at, String duration) {
        // %tR formats the time as HH:mm; the date is the ISO form of LocalDate.toString.
        return String.format("{\"id\":%d,\"titleFull\":\"%s\",\"date\":\"%s\",\"time\":\"%tR\",\"duration\":\"%s\"}",
                id, title, at.toLocalDate(), at, duration);
    }

    @After
    public void stop() {
        if (server != null) server.stop();
        if (savedCatalogue == null) System.clearProperty("kaltura.catalogue");
        else System.setProperty("kaltura.catalogue", savedCatalogue);
    }

    /** Starts the app, requests the live player for channel `videoId` and opens the guide. */
    private void openGuide(int port, String videoId, FragmentManager.FragmentLifecycleCallbacks callbacks) throws Exception {
        // c - 192 maps 201 to 9 and 208 to 16. Since the list is written from 208 down, 201 comes
        // first only if the guide sorts by order.
        openGuide(port, videoId, callbacks, c -> c - 192);  // order, not list position, decides; order 9 must come first
    }

    /** The same, with each channel's order given by `order`; the list names the channels from 208 down to 201. */
    private void openGuide(int port, String videoId, FragmentManager.FragmentLifecycleCallbacks callbacks, IntUnaryOperator order) throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Registered before the request and the click, with recursive false, so the callback sees
        // the guide fragment before it attaches to the activity.
        if (callbacks != null) activity.getSupportFragmentManager().registerFragmentLifecycleCallbacks(callbacks, false);
        StringBuilder list = new StringBuilder();
        for (int c = 208; c >= 201; c--) {
            list.append(c == 208 ? "" : ",").append(String.format("{\"id\":%d,\"title\":\"Canal %d\",\"order\":%d,\"entry_id\":\"0_ch%d\"}", c, c, order.applyAsInt(c), c));
        }
        String url = "http://127.0.0.1:" + port + "/";
        // The player request. Its epgData URLs point at the chosen port, and kalturaVideoId uses
        // the same 0_ch key as the catalogue.
        String json = "{\"videoId\":\"" + videoId + "\",\"contentTitle\":\"Canal " + videoId + "\",\"kalturaVideoId\":\"0_ch" + videoId
                + "\",\"startTime\":0,\"isLive\":true,\"assets\":{\"partnerId\":77,\"activeColor\":\"rgba(255,0,0,1)\","
                + "\"inactiveColor\":\"rgba(0,0,0,0.5)\",\"watchHistoryInterval\":30,\"seekInterval\":10,\"icons\":{}},"
                + "\"auth\":{\"token\":\"tok\",\"profileId\":5},\"epgData\":{\"getScheduleUrl\":\"" + url + "schedule\","
                + "\"getProgramUrl\":\"" + url + "program\",\"hoursAhead\":24},\"liveChannelsData\":{\"metadata\":{\"list\":[" + list + "]}}}";
        XDKWebView webView = activity.findViewById(R.id.webview);
        ((WebInterface) shadowOf(webView).getJavascriptInterface("AndroidTV")).requestPlayer(json);
        // One second of looper time lets the player open before the guide button is clicked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        activity.findViewById(R.id.epgBtn).performClick();
        // Runs the fragment transaction the click committed, so guide() can find the "epg"
        // fragment.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private EpgFragment guide() {
        return (EpgFragment) activity.getSupportFragmentManager().findFragmentByTag("epg");
    }

    /** Lets OkHttp's threads answer and runs what they posted to the main looper. */
    private void await(BooleanSupplier done) throws InterruptedException {
        // Up to 1000 rounds of 10 ms, about ten seconds of real time. Each round runs what
        // OkHttp's callbacks posted to the main looper.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The failure message lists the three current titles so a timed-out wait shows what the
        // guide was showing.
        assertTrue(text(R.id.now_1_title) + "|" + text(R.id.now_2_title) + "|" + text(R.id.now_3_title), done.getAsBoolean());
    }

    private void key(int code) throws InterruptedException {
        activity.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
        // A key counts as handled once the middle row shows a title other than the loading text.
        await(() -> !text(R.id.now_2_title).isEmpty() && !text(R.id.now_2_title).equals(activity.getString(R.string.loading)));
    }

    @Test
    public void guideShowsChannelsAroundTheCurrentOneAndSwitches() throws Exception {
        server = new EpgServer(0, data.toPath());
        openGuide(server.port(), "202", null);
        // next_3 is filled last here, so waiting for it means the whole window around 202 is in.
        await(() -> text(R.id.next_3_title).equals("Luego 203"));

        assertEquals("Ahora 201", text(R.id.now_1_title));
        assertEquals("Luego 201", text(R.id.next_1_title));
        assertEquals("Ahora 202", text(R.id.now_2_title));
        assertEquals("Luego 202", text(R.id.next_2_title));
        assertEquals("Ahora 203", text(R.id.now_3_title));
        // Across midnight, and the next programme taken from the following day.
        assertEquals(String.format("%tR - 00:45", start), text(R.id.now_2_time));
        assertEquals("00:45 - 01:45", text(R.id.next_2_time));
        long total = Duration.between(start, start.toLocalDate().plusDays(1).atTime(0, 45)).toMillis();
        // Expected percent is elapsed over total, times 100. For example, 30 minutes into 615
        // gives 4. A tolerance of 1 covers time passing and rounding.
        long expected = Duration.between(start, LocalDateTime.now()).toMillis() * 100 / total;
        int progress = ((ProgressBar) activity.findViewById(R.id.currentProgress)).getProgress();
        assertTrue(progress + " vs " + expected, progress > 0 && Math.abs(progress - expected) <= 1);
        assertEquals("http://localhost/logo202.png", guide().channelLogos.get(202));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.logo_1).getVisibility());

        key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("Ahora 203", text(R.id.now_2_title));
        assertEquals("Ahora 204", text(R.id.now_3_title));
        // Preloaded, outside the first batch; its titles are in before the guide is closed below.
        await(() -> guide().channelLogos.containsKey(208) && guide().okHttpClient.dispatcher().runningCallsCount() == 0);

        activity.findViewById(R.id.gotoButton).performClick();  // the player switches to 0_ch203
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Canal 203", text(R.id.titleText));
        // 203 * 1000 from the catalogue entry of 0_ch203.
        assertEquals(203000, ((SeekBar) activity.findViewById(R.id.playerSeekBar)).getMax());
        // The switch leaves the guide open, so it still answers keys.
        key(KeyEvent.KEYCODE_DPAD_UP);
        assertEquals("Ahora 202", text(R.id.now_2_title));

        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // Back removes the guide, so no fragment is left under the "epg" tag.
        assertNull(guide());
    }

    @Test
    public void channelWindowStopsAtBothEndsOfTheList() throws Exception {
        server = new EpgServer(0, data.toPath());
        openGuide(server.port(), "201", null);
        await(() -> text(R.id.now_3_title).equals("Ahora 202"));
        // At the first channel there is no row above, so row 1 is hidden and up stays on 201.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.now_1).getVisibility());
        key(KeyEvent.KEYCODE_DPAD_UP);
        assertEquals("Ahora 201", text(R.id.now_2_title));
        for (int c = 202; c <= 208; c++) {
            key(KeyEvent.KEYCODE_DPAD_DOWN);
            int current = c;
            await(() -> text(R.id.now_2_title).equals("Ahora " + current));
        }
        // At the last channel row 3 is hidden, and a further down stays on 208.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.now_3).getVisibility());
        assertEquals("Ahora 207", text(R.id.now_1_title));
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("Ahora 208", text(R.id.now_2_title));
    }

    @Test
    public void channelsSharingAnOrderStayAndAnUnlistedChannelOpensAboveTheList() throws Exception {
        server = new EpgServer(0, data.toPath());
        // 208 to 205 share order 100 and the others keep 12 down to 9. The channels sharing an
        // order keep their list order 208, 207, 206, 205, so 208 follows 204.
        openGuide(server.port(), "204", null, c -> c >= 205 ? 100 : c - 192);  // 208, 207, 206, 205 share one
        await(() -> text(R.id.now_3_title).equals("Ahora 208"));
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("Ahora 208", text(R.id.now_2_title));
        await(() -> text(R.id.now_3_title).equals("Ahora 207"));

        // A new activity on the same server. "299" is not in the list, so the middle row stays
        // loading with 201 below it and no row above.
        openGuide(server.port(), "299", null);
        await(() -> text(R.id.now_3_title).equals("Ahora 201"));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.now_1).getVisibility());
        assertEquals(activity.getString(R.string.loading), text(R.id.now_2_title));
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("Ahora 201", text(R.id.now_2_title));
        assertEquals("Ahora 202", text(R.id.now_3_title));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.now_1).getVisibility());
    }

    @Test
    public void aChannelWithoutNextProgrammeLeavesTheOthersOfItsBatch() throws Exception {
        LocalDateTime end = start.toLocalDate().plusDays(1).atTime(0, 45);
        String json = new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8);
        // Removes channel 203's next programme, with its leading comma, from the file before the
        // server is started on it.
        Files.write(data.toPath(), json.replace("," + prog(2032, "Luego 203", end, "01:00"), "").getBytes(StandardCharsets.UTF_8));
        server = new EpgServer(0, data.toPath());
        openGuide(server.port(), "202", null);
        await(() -> text(R.id.now_2_title).equals("Ahora 202") && text(R.id.now_1_title).equals("Ahora 201"));
        // 203's row stays loading with its logo hidden, while 201 and 202 of the same batch still
        // show.
        assertEquals(activity.getString(R.string.loading), text(R.id.now_3_title));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.logo_3).getVisibility());
    }

    @Test
    public void silentServerTimesOutToNoDataAndReloadLoadsAgain() throws Exception {
        // Port 0 picks a free port on loopback, with a backlog of 50. The socket accepts
        // connections but is never read or answered, so the guide's reads time out.
        ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());  // accepts, never answers
        int port = silent.getLocalPort();
        openGuide(port, "202", new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentPreAttached(@NonNull FragmentManager fm, @NonNull Fragment f, @NonNull Context context) {
                // The guide's own 60 s read timeout, shortened so the test does not wait a minute.
                if (!(f instanceof EpgFragment)) return;
                EpgFragment epg = (EpgFragment) f;
                // Replaced before attach so even the fragment's first requests use the one-second
                // timeout.
                epg.okHttpClient = epg.okHttpClient.newBuilder().readTimeout(1, TimeUnit.SECONDS).build();
            }
        });
        // After the timeout the middle row shows no_data and the go button turns into reload.
        await(() -> text(R.id.now_2_title).equals(activity.getString(R.string.no_data)));
        assertEquals(activity.getString(R.string.reload), text(R.id.gotoButton));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.now_1).getVisibility());

        // Closing the silent socket frees its port so EpgServer can bind the same one the guide
        // URLs already name.
        silent.close();
        server = new EpgServer(port, data.toPath());
        activity.findViewById(R.id.gotoButton).performClick();
        await(() -> text(R.id.next_2_title).equals("Luego 202"));
        assertEquals("Ahora 201", text(R.id.now_1_title));
        // After a successful reload the button shows go again.
        assertEquals(activity.getString(R.string.go_button), text(R.id.gotoButton));
    }
}
