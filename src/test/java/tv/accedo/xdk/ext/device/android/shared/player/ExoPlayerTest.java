/*
 * Drives the ExoPlayer bridge the way the web page does, through the object the XDKWebView exposes
 * under the interface name "ExoPlayer", and lets time pass only by advancing Robolectric's paused
 * main looper by hand. Each test loads media, calls bridge methods, then checks getters and
 * events. Events reach the test twice: as strings in a listener list, and as the JavaScript last
 * evaluated in the web view, which pageEvent cuts out. AppPlayerView exposes the DRM callback a
 * load configured, so licence URL and headers can be checked without any network.
 */
package tv.accedo.xdk.ext.device.android.shared.player;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.drm.DefaultDrmSessionManager;
import com.google.android.exoplayer2.drm.HttpMediaDrmCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import hu.sydator.commons.widgets.exowrapper.ExoPlayerView;
import tv.accedo.xdk.ext.device.android.shared.XDKWebView;

/** The XDK ExoPlayer as the page drives it (media from stubs/exoplayer-catalogue.json). */
@RunWith(RobolectricTestRunner.class)
public class ExoPlayerTest {
    /**
     * One URL for each stream kind the tests pick: DASH, DASH needing DRM, smooth streaming and
     * HLS; the durations asserted later (60 s, 30 s, 45 s, 20 s) belong to these URLs.
     */
    private static final String MOVIE = "https://media.example/films/harbour/manifest.mpd";
    private static final String PROTECTED = "https://media.example/films/harbour/protected.mpd";
    private static final String SMOOTH = "https://media.example/films/harbour/Harbour.ism/Manifest";
    private static final String HLS = "https://media.example/live/news/index.m3u8";

    /** The view of an app, here also showing the DRM factory a load set up. */
    static class AppPlayerView extends ExoPlayerView {
        AppPlayerView(Context context) {
            super(context);
        }

        /**
         * Reads the drmSessionFactory of ExoPlayerView that the last DRM load set up; the cast
         * assumes that factory builds a DefaultDrmSessionManager, whose callback carries the
         * licence URL and key request properties.
         */
        HttpMediaDrmCallback licenceRequest() {
            return ((DefaultDrmSessionManager<?>) drmSessionFactory.getDrmSessionManager(getContext())).getCallback();
        }
    }

    private XDKWebView web;
    private AppPlayerView view;
    private ExoPlayer page;
    /**
     * Every event the bridge emitted, in order, as its toString; events() drains it.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void start() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        view = new AppPlayerView(activity);
        web = new XDKWebView(activity);
        root.addView(view);
        root.addView(web);
        activity.setContentView(root);
        // The view and web view are attached before the player is added. The player is then
        // fetched back by name so the tests call the very object the page would call.
        web.addPlayer(new ExoPlayer(view));
        page = (ExoPlayer) shadowOf(web).getJavascriptInterface("ExoPlayer");
        page.addEventListener(e -> events.add(e.toString()));
    }

    private static void idle(long ms) {
        // idleFor advances the looper clock and runs everything due in that span. Playback time
        // moves only through this, so 3000 ms of idling while playing from 0 gives position 3000.
        shadowOf(getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
    }

    private static String state(String state) {
        // The exact JSON of a StateChange event, e.g. state("paused") gives
        // {"type":"StateChange","state":"paused"}.
        return "{\"type\":\"StateChange\",\"state\":\"" + state + "\"}";
    }

    /** The event of the page's last onAndroidPlayerEvent call. */
    private String pageEvent() {
        String js = shadowOf(web).getLastEvaluatedJavascript();
        // "(onAndroidPlayerEvent, " is 23 characters, so the substring starts at the event's
        // opening brace; dropping the last two characters removes the closing of the call.
        return js.substring(js.indexOf("(onAndroidPlayerEvent, ") + 23, js.length() - 2);
    }

    /** Events since the last call. */
    private List<String> events() {
        // Copies, then clears, so each call returns only the events since the previous call.
        List<String> out = new ArrayList<>(events);
        events.clear();
        return out;
    }

    @Test
    public void pagePlaysThroughExoPlayer() throws Exception {
        page.load(MOVIE, "dash");
        // 100 ms lets preparation finish; duration and video size are 0 before that.
        idle(100);
        assertEquals(60000, page.getDuration());
        assertEquals(1920, page.getVideoWidth());
        assertEquals(1080, page.getVideoHeight());
        page.play();
        idle(3000);
        assertEquals(state("playing"), pageEvent());
        assertEquals(3000, page.getCurrentPosition());
        page.pause();
        // pause reports its state at once, with no idling needed.
        assertEquals(state("paused"), pageEvent());
        page.setAudioTrack(1);
        assertEquals(1, page.getCurrentAudioTrackIndex());
        page.setVolume(0.5f);
        assertEquals(0.5f, view.getVolume(), 0);
        page.seekTo(20000);
        assertEquals(20000, page.getCurrentPosition());
        // Seeks to 58 s and plays; 2500 ms runs past the 60 s end, so Complete is the last event
        // and the position stops at the duration, 60000.
        page.play(58000);
        idle(2500);
        assertEquals("{\"type\":\"Complete\"}", pageEvent());
        assertEquals(60000, page.getCurrentPosition());
        page.stop();
        assertEquals(state("stopped"), pageEvent());
        assertEquals(0, page.getCurrentPosition());
        // reset clears the medium as well: duration and audio track index both go back to 0.
        page.reset();
        assertEquals(0, page.getDuration());
        assertEquals(0, page.getCurrentAudioTrackIndex());
    }

    @Test
    public void protocolAndDrmNamesPickStreamKindAndScheme() throws Exception {
        // The protocol name is matched regardless of case.
        page.load(HLS, "HLS");
        idle(100);
        assertEquals(20000, page.getDuration());
        page.load(HLS, "no-such-protocol"); // kind from the URL
        idle(100);
        assertEquals(Collections.emptyList(), errors());
        // Forcing "dash" on an HLS URL makes the load fail with a SOURCE error. Every errors()
        // call drains all events, so each sees only what happened since the previous call.
        page.load(HLS, "dash");
        idle(100);
        assertTrue(errors().get(0).contains("\"errorType\":\"SOURCE\""));

        page.setDrmAttributes("{\"drmURL\":\"https://licence.example/pr\"}");
        page.load(SMOOTH, null, "playready"); // PlayReady without a protocol is smooth streaming
        idle(100);
        assertEquals(45000, page.getDuration());
        page.load(PROTECTED, "dash", "playready"); // a Widevine medium: no session
        idle(100);
        // Exactly one error event for the mismatched scheme.
        assertEquals(1, errors().size());
        page.load(PROTECTED, "dash", "widevine");
        idle(100);
        assertEquals(30000, page.getDuration());
        page.reset(); // forgets the licence URL, so no DRM
        page.load(PROTECTED, "dash", "widevine");
        idle(100);
        // Without a licence URL the DRM load fails at the renderer, not at the source.
        assertTrue(errors().get(0).contains("\"errorType\":\"RENDERER\""));
    }

    /**
     * Keeps only Error events; it still drains the whole list, non-error events included.
     */
    private List<String> errors() {
        List<String> out = new ArrayList<>();
        for (String e : events()) {
            if (e.contains("\"Error\"")) out.add(e);
        }
        return out;
    }

    @Test
    public void httpHeaderIsSplitAtTheFirstHashIntoOneLicenceRequestHeader() throws Exception {
        // In JSON, \\n becomes a newline in the header value. Splitting "X-Token#ab#c\n" at the
        // first '#' gives the name X-Token. The expected value "abc" shows the later '#' and the
        // newline are removed from the value.
        page.setDrmAttributes("{\"drmURL\":\"https://licence.example/wv\",\"httpHeader\":\"X-Token#ab#c\\n\"}");
        page.load(PROTECTED, "dash", "widevine");
        // No idling: the licence callback exists as soon as load returns.
        assertEquals("https://licence.example/wv", view.licenceRequest().getLicenseUrl());
        assertEquals(Collections.singletonMap("X-Token", "abc"), view.licenceRequest().getKeyRequestProperties());
        page.setDrmAttributes("{\"drmURL\":\"https://licence.example/wv\",\"httpHeader\":\"X-Empty\"}");
        page.load(PROTECTED, "dash", "widevine");
        // A header with no '#' becomes a name with an empty value.
        assertEquals(Collections.singletonMap("X-Empty", ""), view.licenceRequest().getKeyRequestProperties());
    }

    @Test
    public void stateEventsFollowWhatThePageAskedFor() throws Exception {
        page.load(MOVIE, "dash");
        idle(100);
        assertEquals(Collections.nCopies(3, state("buffering")), events()); // the pause of the load is not told
        page.play();
        page.stop();
        page.play();
        page.pause();
        // Four calls in a row, with no idling, give exactly one state event each, in call order.
        assertEquals(Arrays.asList(state("playing"), state("stopped"), state("playing"), state("paused")), events());
        page.play(59000);
        idle(1000);
        // 1000 ms from 59 s reaches the end: playing, then stopped, then Complete.
        assertEquals(Arrays.asList(state("playing"), state("stopped"), "{\"type\":\"Complete\"}"), events());
        page.load("https://media.example/nowhere.mpd", "dash");
        idle(100);
        List<String> failed = events();
        // A failed load ends with the SOURCE error, then a stopped state.
        assertTrue(failed.get(failed.size() - 2).startsWith("{\"type\":\"Error\",\"errorType\":\"SOURCE\""));
        assertEquals(state("stopped"), failed.get(failed.size() - 1));
    }

    @Test
    public void positionsAndVolumeAreClamped() throws Exception {
        page.load(HLS, "hls");
        page.play(15000); // before the medium is loaded: kept, not cut to the unknown duration
        assertEquals(0, page.getDuration());
        idle(100);
        // The 15 s start kept before loading, plus the 100 ms played while idling, gives 15100.
        assertEquals(15100, page.getCurrentPosition());
        page.play(-500);
        assertEquals(0, page.getCurrentPosition());
        // A seek past the 20 s duration stops at the duration; a negative play position becomes 0.
        // Volume is kept within 0 to 1.
        page.seekTo(90000);
        assertEquals(20000, page.getCurrentPosition());
        page.setVolume(1.5f);
        assertEquals(1f, view.getVolume(), 0);
        page.setVolume(-0.2f);
        assertEquals(0f, view.getVolume(), 0);
    }
}
