/*
 * Tests the native player screen as the page opens it, through request, and as the remote control
 * drives it, through key events, using the helpers of PlayerTestBase. Checks go through view
 * visibility, texts, icons, seek bar colours and the scripts the activity evaluates in the web
 * view. Those scripts are how the player answers the page: replaceUrl for the neighbouring
 * episode, goBack, sendWatchHistory and system lifecycle events. Time passes only through idle, so
 * positions and intervals below are exact.
 */
package tv.accedo.xdk.viki.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.widget.SeekBar;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The player's jobs, started as the page and the remote control start them. */
@RunWith(RobolectricTestRunner.class)
public class PlayerJobsTest extends PlayerTestBase {

    /**
     * Layer 0 of the seek bar's LayerDrawable is the background GradientDrawable. Layer 1 is a
     * ClipDrawable wrapping the progress GradientDrawable. The default colour of the layer's
     * ColorStateList is returned.
     */
    private int progressColor(int layer) {
        LayerDrawable d = (LayerDrawable) ((SeekBar) activity.findViewById(R.id.playerSeekBar)).getProgressDrawable();
        GradientDrawable g = (GradientDrawable) (layer == 0 ? d.getDrawable(0) : ((ClipDrawable) d.getDrawable(1)).getDrawable());
        return g.getColor().getDefaultColor();
    }

    @Test
    public void playerRequestOpensThePlayerForTheContent() throws Exception {
        request("series");
        idle(400);
        assertEquals(VISIBLE, vis(R.id.playerContainer));
        assertEquals(GONE, vis(R.id.webview));
        assertEquals(GONE, vis(R.id.loadingProgress));
        assertEquals("La Serie", text(R.id.titleText));
        assertEquals("Temporada 1 | Episodio 2 | El regreso", text(R.id.subTitleText));
        // ARGB ints of the progress layer (1) and the background layer (0).
        assertEquals(0xffe50914, progressColor(1));
        assertEquals(0x7f141414, progressColor(0));
        assertEquals(R.drawable.ic_pause, icon(R.id.playPauseBtn));
        int[] shown = {R.id.timestampCurrent, R.id.timestampRemaining, R.id.nextEpiBtn, R.id.prevEpiBtn, R.id.ccBtn, R.id.audioBtn};
        for (int id : shown) assertEquals(VISIBLE, vis(id));
        assertEquals(GONE, vis(R.id.liveBtn));
        assertEquals(GONE, vis(R.id.epgBtn));

        // A movie asked for next: colours stay those of the first request; previous restarts it.
        activity.onBackPressed();
        idle(400);
        request("movie");
        assertEquals("La Pelicula", text(R.id.titleText));
        assertEquals("", text(R.id.subTitleText));
        assertEquals(0xffe50914, progressColor(1));
        assertEquals(GONE, vis(R.id.nextEpiBtn));
        assertEquals(GONE, vis(R.id.audioBtn));
        assertEquals(VISIBLE, vis(R.id.prevEpiBtn));
        click(R.id.prevEpiBtn);
        idle(500);
        // Previous on a movie restarts it from zero rather than asking the page.
        assertEquals("0:00:00", text(R.id.timestampCurrent));
    }

    @Test
    public void controlsMoveThePlayhead() throws Exception {
        // Playback starts at 60 s; the playhead ticks every 500 ms; seekInterval is 10 s.
        request("series");
        SeekBar bar = activity.findViewById(R.id.playerSeekBar);
        // 1500000 ms, the 25 minute episode.
        assertEquals(1500000, bar.getMax());
        assertEquals("0:01:00", text(R.id.timestampCurrent));
        assertEquals("-0:23:59", text(R.id.timestampRemaining));
        click(R.id.forwardBtn);
        idle(650);
        // Forward adds the 10 s seekInterval to a playhead at 60 s, and the ticks while idling
        // bring the shown time to 71 s.
        assertEquals("0:01:11", text(R.id.timestampCurrent));
        assertEquals(71, bar.getProgress() / 1000);
        key(KeyEvent.KEYCODE_MEDIA_REWIND);
        idle(500);
        // Rewind takes the 10 s off again.
        assertEquals("0:01:01", text(R.id.timestampCurrent));
        key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertEquals(R.drawable.ic_play, icon(R.id.playPauseBtn));
        idle(10000);
        // While paused, ten seconds of idling leave the time unchanged.
        assertEquals("0:01:01", text(R.id.timestampCurrent));
        click(R.id.playPauseBtn);
        assertEquals(R.drawable.ic_pause, icon(R.id.playPauseBtn));
        idle(2000);
        // Playing again, 2 s of ticks move it from 61 to 63 s.
        assertEquals("0:01:03", text(R.id.timestampCurrent));
        assertEquals("-0:23:56", text(R.id.timestampRemaining));
    }

    @Test
    public void episodesAskThePageForTheNeighbour() throws Exception {
        request("series");
        click(R.id.nextEpiBtn);
        // The next episode is asked of the page; after 400 ms the web view is back and the player
        // hidden.
        assertEquals("window.replaceUrl('/player/12/101/1003');", lastScript());
        idle(400);
        assertEquals(VISIBLE, vis(R.id.webview));
        assertEquals(INVISIBLE, vis(R.id.playerContainer));
        request("series");
        click(R.id.prevEpiBtn);
        assertEquals("window.replaceUrl('/player/12/101/1001');", lastScript());
        idle(400);
        request("series");
        idle(1440000);                  // to the end of the 25 min episode
        assertEquals("window.replaceUrl('/player/12/101/1003');", lastScript());
        idle(400);
        request("movie");               // 5 s before its end, no next episode
        idle(5000);
        // goBack is second to last, so one more script follows it.
        assertEquals("window.goBack();", scripts().get(scripts().size() - 2));
        assertEquals(VISIBLE, vis(R.id.webview));
    }

    @Test
    public void backLeavesThePlayerOrTheAudioList() throws Exception {
        request("series");
        click(R.id.audioBtn);
        assertEquals(VISIBLE, vis(R.id.audioContainer));
        assertEquals(R.drawable.ic_play, icon(R.id.playPauseBtn));
        click(R.id.audioBackBtn);
        assertEquals(INVISIBLE, vis(R.id.audioContainer));
        assertEquals(VISIBLE, vis(R.id.playerContainer));
        assertEquals(R.drawable.ic_pause, icon(R.id.playPauseBtn));
        // Marks the script count so goBack must be the first script sent after back, followed last
        // by watch history at 60 s.
        int before = scripts().size();
        activity.onBackPressed();
        assertEquals("window.goBack();", scripts().get(before));
        assertEquals("window.sendWatchHistory('1_ser0102', '60');", lastScript());
        idle(400);
        assertEquals(VISIBLE, vis(R.id.webview));
        assertEquals(INVISIBLE, vis(R.id.playerContainer));
    }

    @Test
    public void watchHistoryEveryInterval() throws Exception {
        request("series");              // starts at 60 s, interval 30 s
        // 29150 ms is just short of the 30 s interval. The next 500 ms crosses it, giving 60 + 30
        // = 90, and 30 s later 120.
        idle(29150);
        assertFalse(String.valueOf(lastScript()).contains("sendWatchHistory"));
        idle(500);
        assertEquals("window.sendWatchHistory('1_ser0102', '90');", lastScript());
        idle(30000);
        assertEquals("window.sendWatchHistory('1_ser0102', '120');", lastScript());
    }

    @Test
    public void audioChoiceChangesTheTrackAndResumes() throws Exception {
        request("series");
        click(R.id.audioBtn);
        assertEquals(R.drawable.ic_play, icon(R.id.playPauseBtn));
        idle(100);
        RecyclerView list = activity.findViewById(R.id.rvAudio);
        // Two audio tracks, listed in order. Choosing the second selects audio:1 and leaves text
        // at 0, hides the list, and after 800 ms playback resumes with the controls gone.
        assertEquals(2, list.getChildCount());
        assertEquals("Spanish", ((android.widget.TextView) list.getChildAt(0).findViewById(R.id.settingName)).getText().toString());
        assertEquals("English", ((android.widget.TextView) list.getChildAt(1).findViewById(R.id.settingName)).getText().toString());
        list.getChildAt(1).findViewById(R.id.settingName).performClick();
        assertEquals("changeTrack: audio audio:1, text text:0", tracks());
        assertEquals(INVISIBLE, vis(R.id.audioContainer));
        idle(800);
        assertEquals(R.drawable.ic_pause, icon(R.id.playPauseBtn));
        assertEquals(GONE, vis(R.id.controlsContainer));
    }

    @Test
    public void ccTogglesTheTextTrack() throws Exception {
        request("series");
        click(R.id.ccBtn);
        // Each cc click toggles the text track between 1 and 0, leaving audio at 0.
        assertEquals("changeTrack: audio audio:0, text text:1", tracks());
        click(R.id.ccBtn);
        assertEquals("changeTrack: audio audio:0, text text:0", tracks());
        click(R.id.ccBtn);
        activity.onBackPressed();       // closed with subtitles on
        idle(400);
        request("series");              // the new session starts with them off
        click(R.id.ccBtn);
        assertEquals("changeTrack: audio audio:0, text text:1", tracks());
    }

    @Test
    public void toastShowsTheText() {
        // Starts the activity without a player request.
        start();
        ((WebInterface) web.getJavascriptInterface("AndroidTV")).showToast("Hola");
        assertEquals("Hola", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void lifecycleReachesThePlayerAndThePage() throws Exception {
        start();
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // Audio focus is requested at start, and the page is told onStart.
        assertNotNull(shadowOf(audio).getLastAudioFocusRequest());
        assertTrue(lastScript().endsWith("(onAndroidSystemEvent, { \"type\": \"onStart\" });"));
        request("series");
        // Pausing the activity pauses playback, shown by the play icon, and tells the page
        // onPause.
        controller.pause();
        idle(1);
        assertEquals(R.drawable.ic_play, icon(R.id.playPauseBtn));
        assertTrue(lastScript().endsWith("(onAndroidSystemEvent, { \"type\": \"onPause\" });"));
        controller.resume();
        idle(100);
        assertTrue(lastScript().endsWith("(onAndroidSystemEvent, { \"type\": \"onResume\" });"));
        // Stopping abandons audio focus; onStop reaches the page once the looper runs after
        // destroy.
        controller.pause().stop();
        assertNotNull(shadowOf(audio).getLastAbandonedAudioFocusListener());
        controller.destroy();
        idle(1);
        assertTrue(lastScript().endsWith("(onAndroidSystemEvent, { \"type\": \"onStop\" });"));
    }
}
