/*
 * Bridges a WebView's JavaScript player API onto an ExoPlayerView. The @JavascriptInterface
 * methods take load, transport, volume, track and DRM calls and forward them to the view. The
 * private listener turns ExoPlayer callbacks into PlayerEvent objects sent through dispatchEvent.
 * setDrmAttributes must run before load for DRM to be set up, because handleLoad reads the license
 * URL and header from the stored JSON. The State field is shared by both sides: commands write it,
 * and the listener reads it to decide whether a ready-but-not-playing callback is reported as a
 * pause.
 */
package tv.accedo.xdk.ext.device.android.shared.player;

import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.util.Util;

import hu.sydator.commons.widgets.exowrapper.ExoPlayerView;
import hu.sydator.commons.widgets.exowrapper.mediasource.DrmBuilder;

import org.json.JSONException;
import org.json.JSONObject;

public class ExoPlayer extends AbstractPlayer {
    private static final String LOG_TAG = ExoPlayer.class.getSimpleName();

    private static final String APPLICATION_NAME = "XDK3";

    public enum State {
        NONE,
        LOAD,
        PLAY,
        PAUSE,
        STOP
    }

    /**
     * Last command issued from JavaScript; read by onPlayerStateChanged, not derived from
     * ExoPlayer's own playback state.
     */
    private State state = State.NONE;
    private int seekTime = -1;
    /**
     * Parsed in setDrmAttributes; null until the first call and an empty object after reset, so
     * getDrmAttribute returns null in both cases.
     */
    private JSONObject drmAttributes;

    private ExoPlayerView mExoPlayerView;

    /**
     * Constructor for the {@link ExoPlayer}.
     *
     * @param exoPlayerView Instance of the {@link ExoPlayerView} used for the video exoPlayerView.
     */
    public ExoPlayer(ExoPlayerView exoPlayerView) {
        super(exoPlayerView.getContext());

        mContext = exoPlayerView.getContext();

        mExoPlayerView = exoPlayerView;
        mExoPlayerView.setThreadSafe(true);

        // Registered once here, so every callback from the view reaches exoPlayerListener for the
        // life of this object.
        mExoPlayerView.addListener(exoPlayerListener);
    }

    /**
     * Load the video to the player
     */
    @JavascriptInterface
    @Override
    public void load(String url) {
        Log.d(LOG_TAG, "Going to load: " + url);
        handleLoad(url);
    }

    @JavascriptInterface
    public void load(String url, String protocol) {
        Log.d(LOG_TAG, "Going to load: " + url + " Protocol:" + protocol);
        handleLoad(url, protocol);
    }

    @JavascriptInterface
    public void load(String url, String protocol, String drm) {
        Log.d(LOG_TAG, "Going to load: " + url + " Protocol:" + protocol + " with DRM: " + drm);
        handleLoad(url, protocol, drm);
    }

    /**
     * Shared by the three load overloads: params[0] is the protocol and params[1] the DRM scheme;
     * load(url) passes an empty array, so both stay null and format stays -1.
     */
    private void handleLoad(String url, String... params) {
        // Set first so that the READY callback caused by the pause at the end is dropped by the
        // listener instead of being reported as paused.
        state = State.LOAD;
        int format = -1;
        String drm = null;
        String protocol = null;

        if (params != null) {
            if (params.length > 0) {
                protocol = params[0];
            }
            if (params.length > 1) {
                drm = params[1];
            }
        }

        Log.d(LOG_TAG, ">>>>DRM: " + drm);

        String drmURL = getDrmAttribute("drmURL");
        Log.d(LOG_TAG, ">>>>DRMURL: " + drmURL);

        String httpHeader = getDrmAttribute("httpHeader");

        // DRM is configured only when both a scheme and a drmURL attribute are present; otherwise
        // the stream is added without a license setup.
        if (!TextUtils.isEmpty(drm) && !TextUtils.isEmpty(drmURL)) {
            DrmBuilder drmBuilder = mExoPlayerView.setupDrm();
            // Matched case-sensitively here, unlike the lower-cased match further down; an
            // unrecognised scheme is only logged, and the license URL is still applied.
            switch (drm) {
                case "playready":
                    drmBuilder.setPlayready();
                    break;
                case "widevine":
                    drmBuilder.setWidevine();
                    break;
                default:
                    Log.w(LOG_TAG, "Unknown DRM scheme: " + drm);
            }
            drmBuilder.setLicenseUrl(drmURL);

            if (httpHeader != null) {
                // Splits the header at '#' into name and value, e.g. "X-Token#abc" gives name
                // X-Token and value abc; the value then has Unicode control and format characters
                // (\p{C}) stripped.
                String[] headers = getHeaderKeyValue(httpHeader);
                Log.d(LOG_TAG, ">>>>HEADER0: " + headers[0]);
                drmBuilder.addKeyRequestProperty(headers[0], headers[1].replaceAll("\\p{C}", ""));
            }
            drmBuilder.apply();
        }

        // Maps the protocol name, case-insensitively, to an ExoPlayer content type; any other name
        // leaves -1.
        if (protocol != null) {
            switch (protocol.toLowerCase()) {
                case "dash":
                    format = C.TYPE_DASH;
                    break;
                case "smooth-streaming":
                    format = C.TYPE_SS;
                    break;
                case "hls":
                    format = C.TYPE_HLS;
                    break;
                case "progressive":
                    format = C.TYPE_OTHER;
                    break;
                default:
                    format = -1;
                    break;
            }
        }
        // Falls back to the DRM scheme when the protocol gave no type, e.g. protocol "" with drm
        // "playready" yields C.TYPE_SS; other schemes keep -1.
        if (format == -1 && drm != null) {
            switch (drm.toLowerCase()) {
                case "playready":
                    // Smooth streaming
                    format = C.TYPE_SS;
                    break;
                case "aes128":
                    // HLS
                    format = C.TYPE_HLS;
                    break;
                default:
                    break;
            }
        }

        // Builds a one-item playlist and starts it, then reloads and pauses, so after load the
        // media sits paused until play() is called.
        mExoPlayerView.createPlaylist()
                .setUserAgent(Util.getUserAgent(mContext, APPLICATION_NAME))
                .add(url, format)
                .play();
        mExoPlayerView.reload();
        mExoPlayerView.pause();
    }

    /**
     * Start the video after loading
     */
    @JavascriptInterface
    @Override
    public void play() {
        state = State.PLAY;
        mExoPlayerView.start();
    }

    /**
     * Starts the video from provided seek time.
     *
     * @param time Time in milliseconds from where the video should play
     */
    @JavascriptInterface
    @Override
    public void play(int time) {
        // Negative times are clamped to 0, e.g. play(-500) seeks to 0.
        time = Math.max(time, 0);
        state = State.PLAY;
        // Seeks before start so that playback begins at the requested position.
        mExoPlayerView.seekTo(time);

        mExoPlayerView.start();
    }

    /**
     * Pause the video
     */
    @JavascriptInterface
    @Override
    public void pause() {
        state = State.PAUSE;
        mExoPlayerView.pause();
    }

    /**
     * Stop the video
     */
    @JavascriptInterface
    @Override
    public void stop() {
        // Stop is emulated by pausing and rewinding to 0; the STOP state makes the listener report
        // "stopped" instead of "paused" for the resulting READY callback.
        state = State.STOP;
        mExoPlayerView.pause();
        mExoPlayerView.seekTo(0);
    }

    /**
     * Seek to a certain time in milliseconds
     *
     * @param time Time in milliseconds to set the player head
     */
    @JavascriptInterface
    @Override
    public void seekTo(int time) {
        // Unlike play(int), the time is passed through without clamping.
        mExoPlayerView.seekTo(time);
    }

    /**
     * Playback speed not available in {@link ExoPlayer}.
     */
    @JavascriptInterface
    @Override
    public void setSpeed(float rate) {
        throw new UnsupportedOperationException(NOT_SUPPORTED);
    }

    /**
     * Get the duration of the current video
     *
     * @return A Duration of the video in milliseconds
     */
    @JavascriptInterface
    @Override
    public int getDuration() {
        return mExoPlayerView.getDuration();
    }

    /**
     * Get the current position of the current video
     *
     * @return The current position of the video in milliseconds
     */
    @JavascriptInterface
    @Override
    public int getCurrentPosition() {
        return mExoPlayerView.getCurrentPosition();
    }

    /**
     * Set the volume of the current video
     */
    @JavascriptInterface
    @Override
    public void setVolume(float volume) {
        mExoPlayerView.setVolume(volume);
    }

    /**
     * Sets the audio track
     *
     * @param index The index of the desired audio track that is provided by the
     *              effectively getter functions of this class.
     */
    @JavascriptInterface
    @Override
    public void setAudioTrack(int index) {
        // The index refers to the view's audio track list and is not bounds-checked here.
        mExoPlayerView.getExoPlayer().setSelectedTrack(C.TRACK_TYPE_AUDIO, index);
    }

    /**
     * Get the index of the current audio track of the {@link ExoPlayerView}.
     *
     * @return The current index of the playing audio track.
     */
    @JavascriptInterface
    @Override
    public int getCurrentAudioTrackIndex() {
        return mExoPlayerView.getExoPlayer().getSelectedTrack(C.TRACK_TYPE_AUDIO);
    }

    /**
     * Gets the available audio tracks.
     * <strong>Not supported</strong> by {@link ExoPlayer}.
     *
     * @return nothing.
     */
    @JavascriptInterface
    @Override
    public String getAudioTracks() {
        throw new UnsupportedOperationException(NOT_SUPPORTED);
    }

    @JavascriptInterface
    @Override
    public void setDrmAttributes(String drmAttributes) throws JSONException {
        // Replaces any earlier attributes; invalid JSON throws JSONException before the
        // assignment, so the previous object stays in place.
        this.drmAttributes = new JSONObject(drmAttributes);
    }

    /**
     * Removes the resource to play a new media source
     */
    @JavascriptInterface
    @Override
    public void reset() {
        state = State.NONE;
        Log.d(LOG_TAG, "Reset is called.");
        try {
            // Parsing the literal "{}" cannot fail, so the catch only logs.
            setDrmAttributes("{}");
        } catch (JSONException e) {
            Log.d(LOG_TAG, "This should not cause error.");
        }
        // Both factories on the view are set to null together with the DRM attributes, before a
        // new source is loaded.
        mExoPlayerView.setMediaSourceFactory(null);
        mExoPlayerView.setDrmSessionFactory(null);
    }

    @JavascriptInterface
    @Override
    public int getVideoWidth() {
        return mExoPlayerView.getVideoWidth();
    }

    @JavascriptInterface
    @Override
    public int getVideoHeight() {
        return mExoPlayerView.getVideoHeight();
    }

    @Override
    protected void applyLayoutParamsOnUiThread(final FrameLayout.LayoutParams layoutParams) {
        // Posted to mHandler rather than applied directly, so the change runs later on that
        // handler's thread; layoutParams is final so the Runnable can capture it.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mExoPlayerView.setLayoutParams(layoutParams);
            }
        });
    }

    /**
     * Returns null when no attributes were set, the key is absent, or the value cannot be read as
     * a string; read errors are logged, not thrown.
     */
    private String getDrmAttribute(String attribute) {
        if (drmAttributes == null || !drmAttributes.has(attribute)) {
            return null;
        }

        try {
            return drmAttributes.getString(attribute);
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Failed to retrieve " + attribute + " from drmAttributes", e);
        }

        return null;
    }

    /**
     * Returns a name/value pair: the text before the first '#' and all remaining pieces joined
     * without separators, e.g. "a#b#c" gives ["a", "bc"], and empty or null input gives ["", ""].
     */
    private String[] getHeaderKeyValue(String headers) {
        String[] keyValue = new String[]{"", ""};
        if (!TextUtils.isEmpty(headers)) {
            String[] vals = headers.split("#");
            keyValue[0] = vals[0];
            StringBuilder sb = new StringBuilder();
            if (vals.length > 1) {
                for (int i = 1; i < vals.length; i++) {
                    sb.append(vals[i]);
                }
            }
            keyValue[1] = sb.toString();
        }
        return keyValue;
    }

    /**
     * Only state changes and errors are forwarded to JavaScript; the other callbacks just log.
     */
    private final Player.EventListener exoPlayerListener = new Player.DefaultEventListener() {
        @Override
        public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
            Log.d(LOG_TAG, "onTimelineChanged.");
        }

        @Override
        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
            Log.d(LOG_TAG, "onTracksChanged.");
        }

        @Override
        public void onLoadingChanged(boolean isLoading) {
            Log.d(LOG_TAG, "onLoadingChanged.");
        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            MediaPlayer.PlayerEvent event = new MediaPlayer.PlayerEvent(MediaPlayer.PlayerEvent.EventType.StateChange);
            // Default label, kept for STATE_ENDED, any state not listed, and the STOP case below.
            String state = "stopped";

            switch (playbackState) {
                case Player.STATE_BUFFERING:
                    state = "buffering";
                    break;

                case Player.STATE_ENDED:
                    state = "stopped";
                    break;

                case Player.STATE_READY:
                    if (playWhenReady) {
                        state = "playing";
                    } else {
                        // With playWhenReady false, the last JavaScript command decides the label:
                        // LOAD suppresses the event entirely, STOP keeps "stopped", and NONE,
                        // PAUSE and PLAY fall through to "paused".
                        switch (ExoPlayer.this.state) {
                            case LOAD:
                                Log.d(LOG_TAG, "Ignoring pause event while loading the video.");
                                // Ignore pause event when triggered during load.
                                return;
                            case STOP:
                                Log.d(LOG_TAG, "Ignoring pause event while stopping the video.");
                                break;
                            case NONE:
                            case PAUSE:
                                // Pause event is expected when the video state is PAUSE or NONE.
                            default:
                                state = "paused";
                                Log.d(LOG_TAG, "Pause the video.");
                        }
                    }
                    break;

                default:
                    state = "stopped";
                    break;
            }

            event.setState(state);
            dispatchEvent(event);

            // When playback reaches the end, a Complete event follows the "stopped" state event,
            // in that order.
            if (playbackState == Player.STATE_ENDED) {
                dispatchEvent(new MediaPlayer.PlayerEvent(MediaPlayer.PlayerEvent.EventType.Complete));
            }
        }

        @Override
        public void onPlayerError(ExoPlaybackException e) {
            MediaPlayer.PlayerEvent event = new MediaPlayer.PlayerEvent(MediaPlayer.PlayerEvent.EventType.Error);
            String message = e.toString();
            // Kept for any exception type outside the three listed.
            String type = "MEDIA_ERROR_UNKNOWN";

            switch (e.type) {
                case ExoPlaybackException.TYPE_SOURCE:
                    type = "SOURCE";
                    break;
                case ExoPlaybackException.TYPE_RENDERER:
                    type = "RENDERER";
                    break;
                case ExoPlaybackException.TYPE_UNEXPECTED:
                    type = "UNEXPECTED";
                    break;
            }
            event.setErrorType(type);
            event.setErrorMessage(message);
            dispatchEvent(event);
        }

        @Override
        public void onPositionDiscontinuity(int reason) {
            Log.d(LOG_TAG, "onPositionDiscontinuity. Reason: " + reason);
        }
    };
}
