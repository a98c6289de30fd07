/*
 * Drives BasicMediaPlayer through the page-facing MediaPlayer bridge in a HostActivity, using
 * Robolectric's fake media player. It checks the events the page receives, the seek held until the
 * first frame, release and reopening when the activity goes to the background, completion, errors,
 * reloads and how the surface is sized. The create hook keeps mp pointing at the latest native
 * player.
 */
package tv.accedo.xdk.ext.device.android.shared.player;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.SurfaceHolder;
import android.widget.FrameLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import tv.accedo.xdk.ext.device.android.shared.HostActivity;

@RunWith(RobolectricTestRunner.class)
public class BasicMediaPlayerTest {
    private static final String URL = "http://localhost/vod/movie.mp4";
    private ActivityController<HostActivity> ctl;
    private HostActivity act;
    private MediaPlayer page;
    private android.media.MediaPlayer mp;

    @Before
    public void start() {
        // Registers the source the shadow plays, with a 120000 ms duration.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), new MediaInfo(120000, 0));
        // Each newly created native player replaces mp, so after a reopen mp is the new one.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> mp = player);
        ctl = Robolectric.buildActivity(HostActivity.class).setup();
        act = ctl.get();
        // Registered under its class name, which is the name the lookup below uses.
        act.webView.addPlayer(new BasicMediaPlayer(act));
        // Signals surface creation to the callbacks registered on the holder.
        surface(true);
        page = (MediaPlayer) shadowOf(act.webView).getJavascriptInterface("BasicMediaPlayer");
    }

    private void surface(boolean created) {
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(act.surface).getFakeSurfaceHolder();
        // Iterates a copy, because a callback may add or remove callbacks while the list is being
        // walked.
        for (SurfaceHolder.Callback cb : new ArrayList<>(holder.getCallbacks())) {
            if (created) cb.surfaceCreated(holder); else cb.surfaceDestroyed(holder);
        }
    }

    private static void idle(long ms) {
        shadowOf(getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
    }

    /** The player events the page got since the last call. */
    private List<String> events() {
        List<String> out = new ArrayList<>();
        for (String s : act.scripts) {
            int at = s.indexOf("}(onAndroidPlayerEvent, ");
            // 24 is the marker's length, so the substring is the event JSON without the script's
            // last two characters.
            if (at >= 0) out.add(s.substring(at + 24, s.length() - 2));
        }
        act.scripts.clear();
        return out;
    }

    private static List<String> list(String... events) {
        List<String> out = new ArrayList<>();
        // Lets the expected JSON be written with single quotes.
        for (String e : events) out.add(e.replace('\'', '"'));
        return out;
    }

    @Test
    public void playerRegisteredByClassNameSendsEventsToPage() {
        page.load(URL);
        page.play();
        idle(1000);
        assertEquals(list("{'type':'Load','duration':120000}", "{'type':'StateChange','state':'playing'}"), events());
        assertTrue(mp.isPlaying());
    }

    @Test
    public void basicMediaPlayerPlaysAsThePageAsks() {
        page.load(URL);
        idle(1000);
        page.play(30000);
        // A zero-length idle runs the messages already posted without moving the clock.
        idle(0);
        assertTrue(page.getCurrentPosition() < 1000); // held until the first frame
        // Fakes the first video frame; only then is the held seek to 30000 carried out.
        shadowOf(mp).invokeInfoListener(android.media.MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
        idle(0);
        assertEquals(30000, page.getCurrentPosition());
        idle(5000);
        assertEquals(35000, page.getCurrentPosition());
        assertEquals(120000, page.getDuration());
        page.pause();
        // A seek past the end is clamped: 125000 on a 120000 ms source lands at 119000, one second
        // before the end.
        page.seekTo(125000);
        idle(0);
        assertEquals(119000, page.getCurrentPosition());
        page.setVolume(0.5f);
        assertEquals(0.5f, shadowOf(mp).getLeftVolume(), 0f);
        page.stop();
        idle(0);
        assertEquals(0, page.getCurrentPosition());
        assertFalse(mp.isPlaying());
        assertEquals(list("{'type':'Load','duration':120000}", "{'type':'StateChange','state':'playing'}",
                "{'type':'StateChange','state':'paused'}", "{'type':'StateChange','state':'stopped'}"), events());
        // reset forgets the loaded source, so the duration reads 0.
        page.reset();
        assertEquals(0, page.getDuration());
    }

    /** Activity to the background and back, as a device does it: the surface goes after the pause, comes after the resume. */
    private void backgroundAndBack() {
        ctl.pause().stop();
        idle(0);
        surface(false);
        ctl.start().resume();
        idle(0);
        surface(true);
        idle(0);
    }

    @Test
    public void activityPauseReleasesAndResumeReopensAtSavedPosition() {
        page.load(URL);
        page.play(10000); // made while loading: replayed once prepared, the seek held until the first frame
        idle(1000);
        shadowOf(mp).invokeInfoListener(android.media.MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
        // Two seconds from 10000 give about 12000, the position the reopened player must return
        // to.
        idle(2000);
        android.media.MediaPlayer first = mp;
        backgroundAndBack();
        // The first native player is released (END) and a new one is created, playing again near
        // 12000.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        assertNotSame(first, mp);
        assertTrue(mp.isPlaying());
        assertEquals(12000, page.getCurrentPosition(), 100);
        // paused before: paused after
        page.pause();
        backgroundAndBack();
        // Extra time shows that a player paused before the background stays paused.
        idle(1000);
        assertFalse(mp.isPlaying());
        assertEquals(12000, page.getCurrentPosition(), 100);
        page.play();
        assertTrue(mp.isPlaying());
    }

    @Test
    public void completionErrorAndReplay() {
        String bad = "http://localhost/vod/missing.mp4";
        // Loading this source fails with the given IOException, whose message ends up in the Error
        // event.
        ShadowMediaPlayer.addException(DataSource.toDataSource(bad), new java.io.IOException("not found"));
        page.load(bad);
        page.play();
        idle(1000);
        assertEquals(list("{'type':'Error','errorMessage':'Playback Error occurred: not found'}"), events());
        page.load(URL);
        page.play();
        idle(1000);
        events();
        // Running past the 120000 ms end gives paused, then stopped, then a Complete event
        // carrying state stopped.
        idle(120000);
        assertEquals(list("{'type':'StateChange','state':'paused'}", "{'type':'StateChange','state':'stopped'}",
                "{'type':'Complete','state':'stopped'}"), events());
        // An error reported during playback gives an error state and an Error event naming the
        // extra code.
        shadowOf(mp).invokeErrorListener(android.media.MediaPlayer.MEDIA_ERROR_UNKNOWN, android.media.MediaPlayer.MEDIA_ERROR_IO);
        assertEquals(list("{'type':'StateChange','state':'error'}", "{'type':'Error','errorType':'MEDIA_ERROR_IO',"
                + "'errorMessage':'File or network related operation errors.'}"), events());
        // after an error the page loads again and plays
        String hls = "http://localhost/live/index.m3u8";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(hls), new MediaInfo(60000, 0));
        page.load(hls);
        page.play();
        idle(1000);
        assertTrue(mp.isPlaying());
        idle(60000);
        assertTrue(events().contains(list("{'type':'Complete','state':'stopped'}").get(0)));
        // an ended HLS stream is loaded again by play
        page.play();
        idle(1000);
        assertTrue(mp.isPlaying());
        // and by play at a position, which it then plays from
        idle(60000);
        // A position given after the end reloads the stream and, once the first frame shows, plays
        // from 20000.
        page.play(20000);
        idle(1000);
        shadowOf(mp).invokeInfoListener(android.media.MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
        idle(0);
        assertTrue(mp.isPlaying());
        assertEquals(20000, page.getCurrentPosition());
    }

    @Test
    public void loadsInQuickSuccessionOpenOnlyTheLastSource() {
        String trailer = "http://localhost/vod/trailer.mp4";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(trailer), new MediaInfo(30000, 0));
        page.load(URL);
        page.play();
        idle(1000);
        // every call in a state that does not take it fails
        shadowOf(mp).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
        events();
        // Loads come 500 ms apart; only the last source's Load and playing events may reach the
        // page, and no call may reach the native player in a wrong state.
        page.load(trailer);
        idle(500);
        page.load(URL);
        page.play();
        idle(1000);
        assertEquals(list("{'type':'Load','duration':120000}", "{'type':'StateChange','state':'playing'}"), events());
        assertTrue(mp.isPlaying());
    }

    @Test
    public void errorMessageWithDollarAndQuotesReachesPageWhole() throws Exception {
        String bad = "http://localhost/vod/locked$1.mp4";
        // A dollar sign and double quotes in the message must arrive unchanged and keep the event
        // valid JSON, which the parse below checks.
        ShadowMediaPlayer.addException(DataSource.toDataSource(bad), new java.io.IOException("Couldn't open \"locked$1.mp4\""));
        page.load(bad);
        idle(1000);
        List<String> got = events();
        assertEquals(1, got.size());
        assertEquals("Playback Error occurred: Couldn't open \"locked$1.mp4\"",
                new org.json.JSONObject(got.get(0)).getString("errorMessage"));
    }

    private String box() {
        // Runs posted layout changes first, then reads the surface's size and margins.
        idle(0);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) act.surface.getLayoutParams();
        return lp.width + "x" + lp.height + " top " + lp.topMargin + " left " + lp.leftMargin;
    }

    @Test
    public void sizePositionFullscreenShowHide() {
        BasicMediaPlayer player = (BasicMediaPlayer) page;
        page.setVideoSizeAndPosition(640, 360, 50, 100);
        assertEquals("640x360 top 50 left 100", box());
        // hide sets the size to 0x0 but keeps the margins, so show brings back the last box.
        player.hide();
        assertEquals("0x0 top 50 left 100", box());
        player.show();
        assertEquals("640x360 top 50 left 100", box());
        // Fullscreen spans the whole display with no margins.
        page.setFullscreen();
        android.util.DisplayMetrics dm = act.getResources().getDisplayMetrics();
        assertEquals(dm.widthPixels + "x" + dm.heightPixels + " top 0 left 0", box());
        // a player with no display yet keeps the size for later
        BasicMediaPlayer detached = new BasicMediaPlayer(act);
        // This player never got a display, so its calls leave the activity's surface as it was.
        detached.setVideoSizeAndPosition(320, 180, 0, 0);
        detached.hide();
        assertEquals(dm.widthPixels + "x" + dm.heightPixels + " top 0 left 0", box());
    }
}
