/*
 * Runs an ExoPlayerView in a Robolectric activity and checks, on the main looper's fake clock,
 * that playback, track choices, volume and scale type survive the window being hidden and shown
 * and a saved-state round trip. It also checks that each scale type sizes the render view. Each
 * test starts from the view that start builds; show replaces the activity's content with a new
 * view, so the last view shown is the one on screen.
 */
package hu.sydator.commons.widgets.exowrapper;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.C;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import hu.sydator.commons.widgets.exowrapper.mediasource.MediaSourceBuilder;
import hu.sydator.commons.widgets.exowrapper.wrappers.TrackSelectingExoPlayer;

/** ExoPlayerView in an activity (media from stubs/exoplayer-catalogue.json). */
@RunWith(RobolectricTestRunner.class)
public class ExoPlayerViewTest {
    private static final String MOVIE = "https://media.example/films/harbour/manifest.mpd";
    private static final String PROTECTED = "https://media.example/films/harbour/protected.mpd";

    private ActivityController<Activity> controller;
    private ExoPlayerView view;

    @Before
    public void start() {
        // setup drives the activity through create, start and resume before any view is added.
        controller = Robolectric.buildActivity(Activity.class).setup();
        view = show(new ExoPlayerView(controller.get()), MOVIE);
    }

    /** Puts a view playing the playlist in the activity, 1000x1000, and shows the window. */
    private ExoPlayerView show(ExoPlayerView v, String... playlist) {
        // A fixed id lets saveHierarchyState store the view's state, and lets
        // restoreHierarchyState find it again in a new view with the same id.
        v.setId(7);
        MediaSourceBuilder builder = v.createPlaylist();
        for (String url : playlist) {
            builder.addAutomatic(url);
        }
        builder.apply();
        FrameLayout root = new FrameLayout(controller.get());
        // The 1000x1000 box gives the sizes that the scale-type checks compare.
        root.addView(v, new FrameLayout.LayoutParams(1000, 1000));
        controller.get().setContentView(root);
        window(true);
        return v;
    }

    /** What the window manager tells the app when its window is shown or hidden. */
    private void window(boolean visible) {
        // Idling 100 ms after the visibility change lets the view's posted work run before the
        // next assertion.
        controller.get().getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(visible);
        idle(100);
    }

    private static void idle(long ms) {
        // Advances the looper's clock by ms and runs every message due by then, which also moves
        // playback forward.
        shadowOf(getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
    }

    private TrackSelectingExoPlayer exo() {
        return view.getExoPlayer();
    }

    @Test
    public void playbackCarriesOverHideAndShow() {
        // Replaces the view from start with a two-entry playlist, so playback can move into the
        // protected entry.
        view = show(new ExoPlayerView(controller.get()), MOVIE, PROTECTED);
        view.setupDrm().setWidevine().setLicenseUrl("https://licence.example/wv").apply();
        view.reload();
        idle(100);
        assertEquals(60000, view.getDuration());
        assertTrue(view.isPlaying());
        exo().setSelectedTrack(C.TRACK_TYPE_AUDIO, 1);
        exo().setSelectedTrack(C.TRACK_TYPE_TEXT, 0);
        view.setVolume(0.4f);
        idle(1500);
        assertEquals("Where is the harbour?", view.getSubtitleView().getText().toString());
        view.pause();
        int at = view.getCurrentPosition();

        // Stopping the activity and hiding the window releases the player and clears the subtitle;
        // the pause position and the choices must come back once the window shows again.
        controller.pause().stop();
        window(false);
        assertNull(view.player);
        assertEquals("", view.getSubtitleView().getText().toString());
        controller.restart().start().resume();
        window(true);
        assertEquals(at, view.getCurrentPosition());
        assertFalse(view.isPlaying());
        assertEquals(1, exo().getSelectedTrack(C.TRACK_TYPE_AUDIO));
        assertEquals(0, exo().getSelectedTrack(C.TRACK_TYPE_TEXT));
        assertEquals(0.4f, view.player.getVolume(), 0);

        // Playback was paused near 1600 ms into the 60000 ms first entry, so 60 s more carries it
        // past that end into entry 1, whose duration is 30000.
        view.start();
        idle(60000); // into the protected second entry, opened with the DRM builder's session
        assertEquals(1, exo().getCurrentWindowIndex());
        assertEquals(30000, view.getDuration());
    }

    @Test
    public void savedInstanceStateCarriesPlaybackToTheSamePlaylistOnly() {
        exo().setSelectedTrack(C.TRACK_TYPE_AUDIO, 1);
        view.setVolume(0.3f);
        view.setScaleType(ExoPlayerView.ScaleType.CENTER_CROP);
        idle(2000);
        view.pause();
        int at = view.getCurrentPosition();
        SparseArray<Parcelable> saved = new SparseArray<>();
        ((View) view.getParent()).saveHierarchyState(saved);
        // Writing to a Parcel and reading it back checks that the saved state survives being
        // marshalled, not only being held as objects.
        Parcel parcel = Parcel.obtain(); // as the system keeps it
        parcel.writeSparseArray(saved);
        parcel.setDataPosition(0);
        SparseArray<Parcelable> restored = parcel.readSparseArray(getClass().getClassLoader(), Parcelable.class);

        // Same id and same playlist: the saved position, paused state, audio track, volume and
        // CENTER_CROP are taken back, and CENTER_CROP gives 1778x1000.
        ExoPlayerView same = show(new ExoPlayerView(controller.get()), MOVIE);
        ((View) same.getParent()).restoreHierarchyState(restored);
        idle(100);
        assertEquals(at, same.getCurrentPosition());
        assertFalse(same.isPlaying());
        assertEquals(1, same.getExoPlayer().getSelectedTrack(C.TRACK_TYPE_AUDIO));
        assertEquals(0.3f, same.getVolume(), 0);
        assertEquals("1778x1000", size(same));

        // Same id but another playlist: the saved state is ignored, so volume and scale type keep
        // their defaults.
        ExoPlayerView other = show(new ExoPlayerView(controller.get()), PROTECTED);
        ((View) other.getParent()).restoreHierarchyState(restored);
        assertEquals(1f, other.getVolume(), 0);
        assertEquals(ExoPlayerView.ScaleType.FIT_CENTER, other.getScaleType());
    }

    @Test
    public void tracksAreChosenPerRendererType() {
        ExoPlayerView idleView = new ExoPlayerView(controller.get());
        // Before any player exists, the wrapper answers 0 for a selected track and null for a
        // format.
        assertEquals(0, idleView.getExoPlayer().getSelectedTrack(C.TRACK_TYPE_AUDIO)); // no player yet
        assertNull(idleView.getExoPlayer().getTrackFormat(C.TRACK_TYPE_AUDIO, 0));
        view.reload();
        exo().setSelectedTrack(C.TRACK_TYPE_AUDIO, 1); // before the tracks are known: applied when they are
        idle(100);
        assertEquals(1, exo().getCurrentTrackSelections().get(1));
        // The stream has two audio tracks; the one at index 1 is tagged with language es.
        assertEquals(2, exo().getTrackCount(C.TRACK_TYPE_AUDIO));
        assertEquals("es", exo().getTrackFormat(C.TRACK_TYPE_AUDIO, 1).language);
        assertEquals(-1, exo().getSelectedTrack(C.TRACK_TYPE_TEXT)); // subtitles start off
        exo().setSelectedTrack(C.TRACK_TYPE_TEXT, 1);
        idle(1000);
        assertEquals("¿Dónde está el puerto?", view.getSubtitleView().getText().toString());
        // Selecting -1 turns text off: the selection reads -1 and the shown cue is cleared.
        exo().setSelectedTrack(C.TRACK_TYPE_TEXT, -1);
        idle(10);
        assertEquals(-1, exo().getSelectedTrack(C.TRACK_TYPE_TEXT));
        assertEquals("", view.getSubtitleView().getText().toString());
    }

    @Test
    public void scaleTypesSizeTheSurfaceAndTextureViews() {
        assertEquals("1000x563", size(view)); // 16:9 video, FIT_CENTER by default
        view.setScaleType(ExoPlayerView.ScaleType.CENTER_CROP);
        idle(10);
        assertEquals("1778x1000", size(view));
        view.setScaleType(ExoPlayerView.ScaleType.FIT_XY);
        idle(10);
        assertEquals("1000x1000", size(view));
        // The epv_surface_type attribute set to texture_view makes the view render into a
        // TextureView, which the delegate sizes the same way.
        ExoPlayerView texture = show(new ExoPlayerView(controller.get(), Robolectric.buildAttributeSet()
                .addAttribute(R.attr.epv_surface_type, "texture_view").build()), MOVIE);
        texture.setScaleType(ExoPlayerView.ScaleType.CENTER_CROP);
        idle(10);
        assertTrue(texture.getRenderView() instanceof TextureView);
        assertEquals("1778x1000", size(texture));
    }

    /**
     * The render view's measured size as WIDTHxHEIGHT.
     */
    private static String size(ExoPlayerView v) {
        return v.getRenderView().getMeasuredWidth() + "x" + v.getRenderView().getMeasuredHeight();
    }
}
