/*
 * Checks player rules two ways: PlayerDataExtension getters on JSON parsed straight with Gson, and
 * MainActivity driven as the page and the remote would drive it. Each activity test calls request,
 * which builds the activity on first use and passes a playerdata fixture to the AndroidTV
 * interface. Clicks and keys then act, and results are read from views and from the last script
 * the WebView evaluated. Time moves only through idle, which steps the main looper's clock, except
 * where real sleeps are needed.
 */
package tv.accedo.xdk.viki.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.KeyEvent;
import android.widget.SeekBar;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the player jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlayerRulesTest extends PlayerTestBase {

    /**
     * Gson leaves a field at its default when its key is missing or misspelt, so a typo in these
     * strings shows up as a wrong value rather than a parse error.
     */
    private static PlayerDataExtension data(String json) {
        return new Gson().fromJson(json, PlayerDataExtension.class);
    }

    @Test
    public void playerDataExtension_episodeIdsSubtitleAndSeekInterval() {
        String ep = "\"previousEpisode\": {\"season\": {\"id\": 7}, \"episode\": {\"id\": 70}},"
                + "\"nextEpisode\": {\"season\": {\"id\": 8}, \"episode\": {\"id\": 80}},";
        PlayerDataExtension series = data("{\"titleId\": 5, \"type\": \"TYPE_SERIES\", " + ep
                + "\"seasonNumber\": 2, \"episodeNumber\": 3, \"episodeTitle\": \"Fin\", \"assets\": {\"seekInterval\": 15}}");
        // Ids join titleId, season id and episode id with slashes: 5, 8 and 80 give 5/8/80.
        assertEquals("5/8/80", series.getNextEpisodeId());
        assertEquals("5/7/70", series.getPreviousEpisodeId());
        assertEquals("Temporada 2 | Episodio 3 | Fin", series.getSubTitle());
        assertEquals(15000L, series.getSeekIntervalInMs());

        // Live is never a series, whatever its type; DVR uses dvrSeekInterval, 10 s when absent.
        PlayerDataExtension live = data("{\"titleId\": 5, \"type\": \"TYPE_SERIES\", " + ep + "\"isLive\": true, \"assets\": {\"seekInterval\": 15}}");
        assertNull(live.getNextEpisodeId());
        assertEquals("", live.getSubTitle());
        // The live object sets seekInterval 15 but no isDvr, and still gets 10000, so seekInterval
        // is not used for live.
        assertEquals(10000L, live.getSeekIntervalInMs());
        assertEquals(45000L, data("{\"type\": \"TYPE_MOVIE\", \"isDvr\": true, \"assets\": {\"dvrSeekInterval\": 45}}").getSeekIntervalInMs());

        PlayerDataExtension movie = data("{\"titleId\": 5, \"type\": \"TYPE_MOVIE\", " + ep + "\"assets\": {}}");
        assertNull(movie.getNextEpisodeId());
        assertNull(movie.getPreviousEpisodeId());
        assertEquals(10000L, movie.getSeekIntervalInMs());   // 10 s when absent too
        assertNull(data("{\"titleId\": 5, \"type\": \"TYPE_SERIES\"}").getNextEpisodeId());
    }

    @Test
    public void watchHistory_sentOneIntervalAwayInEitherDirection() throws Exception {
        request("series");              // at 60.6 s, interval 30 s, last saved 60
        for (int i = 0; i < 4; i++) click(R.id.backwardBtn);
        idle(650);                      // 21 s
        // The page call carries the id and whole seconds. 21 s is over one 30 s interval behind
        // the last save at 60, and that gap is what sends it.
        assertEquals("window.sendWatchHistory('1_ser0102', '21');", lastScript());
        for (int i = 0; i < 3; i++) click(R.id.forwardBtn);
        idle(500);                      // 51.5 s: 30 s on from 21
        // 51.5 s is one interval on from the save at 21 and goes out as '51', so seconds are cut
        // down, not rounded, and forward moves count too.
        assertEquals("window.sendWatchHistory('1_ser0102', '51');", lastScript());
    }

    @Test
    public void liveOffsets_followDvrSeeksAndGoToLive() throws Exception {
        request("live");                // 4 h further than startTime 0: the live edge
        SeekBar bar = activity.findViewById(R.id.playerSeekBar);
        assertEquals(VISIBLE, vis(R.id.liveBtn));
        assertEquals("EN VIVO", text(R.id.liveBtn));
        assertEquals(VISIBLE, vis(R.id.epgBtn));
        assertEquals(GONE, vis(R.id.timestampRemaining));
        assertEquals(GONE, vis(R.id.prevEpiBtn));
        click(R.id.backwardBtn);
        click(R.id.backwardBtn);        // dvrSeekInterval 30 s, twice
        idle(500);
        assertEquals(VISIBLE, vis(R.id.timestampCurrent));
        // 60 s behind the edge shows as -0:01:00, a negative H:MM:SS offset.
        assertEquals("-0:01:00", text(R.id.timestampCurrent));
        // The 2000 ms delta absorbs how far the edge and the bar's max move on while idle runs.
        assertEquals(bar.getMax() - 60000, bar.getProgress(), 2000);   // the live edge moves on
        click(R.id.liveBtn);
        idle(500);
        assertEquals(GONE, vis(R.id.timestampCurrent));
        // At the edge a fast-forward cannot move on, so one rewind is 30 s behind again.
        click(R.id.forwardBtn);
        click(R.id.backwardBtn);
        idle(500);
        assertEquals("-0:00:30", text(R.id.timestampCurrent));
        assertEquals(VISIBLE, vis(R.id.timestampCurrent));
        activity.onBackPressed();
        // About 2 s were idled since the request, so the edge sits near 14402 s; 14402 s less the
        // 30 s rewind gives 14372. History holds the position from startTime, not the offset
        // shown, and it is sent during onBackPressed itself, before any idle.
        assertEquals("window.sendWatchHistory('1_live001', '14372');", lastScript());
        idle(400);
        request("live");                // a new live session starts at the edge
        // The 30 s offset of the closed session is not carried into the new one.
        assertEquals(GONE, vis(R.id.timestampCurrent));
    }

    @Test
    public void autoHide_afterFiveSecondsUnlessPaused() throws Exception {
        request("series");
        key(KeyEvent.KEYCODE_MEDIA_PAUSE);
        // Closing while paused checks that a paused earlier session does not keep the next one's
        // controls from hiding.
        activity.onBackPressed();       // closed while paused
        idle(400);
        request("series");
        // The hide timer is a java.util.Timer: it runs on its own thread after 5 s of real time.
        Thread.sleep(5300);
        // Idle then lets the main looper run what waited while the thread slept.
        idle(500);
        assertEquals(GONE, vis(R.id.controlsContainer));
        key(KeyEvent.KEYCODE_DPAD_UP);
        idle(500);
        assertEquals(VISIBLE, vis(R.id.controlsContainer));
        key(KeyEvent.KEYCODE_MEDIA_PAUSE);
        Thread.sleep(5300);
        idle(500);
        assertEquals(VISIBLE, vis(R.id.controlsContainer));

        // Hidden after an audio pick, then paused by the lifecycle: the controls come up and stay.
        key(KeyEvent.KEYCODE_MEDIA_PLAY);
        click(R.id.audioBtn);
        idle(100);
        ((RecyclerView) activity.findViewById(R.id.rvAudio)).getChildAt(0).findViewById(R.id.settingName).performClick();
        idle(800);
        assertEquals(GONE, vis(R.id.controlsContainer));
        // Only the activity lifecycle pauses here, through the controller; no key is pressed.
        controller.pause().resume();
        idle(500);
        assertEquals(VISIBLE, vis(R.id.controlsContainer));
    }
}
