/*
 * A FrameLayout that hosts a SurfaceView or TextureView with a SubtitleView on top, and drives a
 * SimpleExoPlayer behind the MediaController.MediaPlayerControl interface. preparePlayer builds
 * the player lazily from the MediaSourceFactory and the optional DrmSessionFactory. releasePlayer
 * tears it down whenever the window is hidden, the factory is replaced or reload runs. A State
 * object, also parcelled by ExoPlayerViewSavedState, carries position, window, track choices,
 * volume, play flag and scale type across those rebuilds. savePlayerState must therefore run
 * before releasePlayer, and restorePlayerState and restoreTrackState after preparePlayer;
 * listeners given to the view are kept in sets and attached again to every new player.
 */
package hu.sydator.commons.widgets.exowrapper;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.MediaController;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.drm.FrameworkMediaCrypto;
import com.google.android.exoplayer2.metadata.MetadataOutput;
import com.google.android.exoplayer2.metadata.MetadataRenderer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.text.TextOutput;
import com.google.android.exoplayer2.text.TextRenderer;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.SubtitleView;
import com.google.android.exoplayer2.video.VideoRendererEventListener;

import hu.sydator.commons.widgets.exowrapper.components.AspectAwareDelegate;
import hu.sydator.commons.widgets.exowrapper.components.AspectAwareSurfaceView;
import hu.sydator.commons.widgets.exowrapper.components.AspectAwareTextureView;
import hu.sydator.commons.widgets.exowrapper.mediasource.DrmBuilder;
import hu.sydator.commons.widgets.exowrapper.mediasource.MediaSourceBuilder;
import hu.sydator.commons.widgets.exowrapper.mediasource.Utils;
import hu.sydator.commons.widgets.exowrapper.wrappers.TrackSelectingExoPlayer;

import java.util.HashSet;
import java.util.List;

/**
 * An ExoPlayer wrapper android view.
 * In essence, it's a ready <code>MediaPlayerControl</code> implementation with support for various
 * <code>Surface</code>s, tracks and subtitles.
 */
public class ExoPlayerView extends FrameLayout implements MediaController.MediaPlayerControl {
    //region static
    /**
     * Content scaling
     */
    public enum ScaleType {
        /**
         * Passed with each computed aspect ratio to the render view's AspectAwareDelegate; a fresh
         * State starts at FIT_CENTER.
         */
        FIT_XY, FIT_CENTER, CENTER_CROP
    }

	/**
	 * Values of the epv_surface_type attribute read in init; 0 (also the default) picks a
	 * SurfaceView, and any other value picks a TextureView.
	 */
	private static final int SURFACE_TYPE_SURFACE_VIEW = 0;
	private static final int SURFACE_TYPE_TEXTURE_VIEW = 1;
    //endregion

    public static abstract class DrmSessionFactory {
        /**
         * Called in preparePlayer each time a new player is built, and its result is handed
         * straight to ExoPlayerFactory.
         */
        public abstract DrmSessionManager<FrameworkMediaCrypto> getDrmSessionManager(Context context);
    }

    /**
     * Equality and hashCode rest only on the int given to the constructor, so two factories built
     * with the same number count as the same source. That number is stored in
     * State.mediaSourceFactoryHash, and onRestoreInstanceState adopts saved state only when it
     * matches the current factory.
     */
    public static abstract class MediaSourceFactory {
        private int mediaSourceHash;

        public MediaSourceFactory(int mediaSourceHash) {
            this.mediaSourceHash = mediaSourceHash;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }

            if (!(o instanceof MediaSourceFactory)) {
                return false;
            }

            MediaSourceFactory that = (MediaSourceFactory) o;
            return mediaSourceHash == that.mediaSourceHash;
        }

        @Override
        public int hashCode() {
            return mediaSourceHash;
        }

        /**
         * Called in preparePlayer for every new player, before getMediaSource.
         */
        public abstract LoadControl getLoadControl(Context context);

        /**
         * Called once per player creation; the result goes straight to player.prepare.
         */
        public abstract MediaSource getMediaSource(Context context);
    }

    /**
     * These sets outlive any one player: preparePlayer adds every entry to each newly built
     * player, and being sets, a listener added twice is stored once.
     */
    private HashSet<Player.EventListener> eventListeners = new HashSet<>();
    private HashSet<AnalyticsListener> analyticsListeners = new HashSet<>();
    private HashSet<TextOutput> textOutputs = new HashSet<>();
    private HashSet<MetadataOutput> metadataOutputs = new HashSet<>();
    /**
     * Single renderer debug listeners, set rather than added, and passed to each new player in
     * preparePlayer.
     */
    private VideoRendererEventListener videoRendererEventListener;
    private AudioRendererEventListener audioRendererEventListener;

    /**
     * Null before the first preparePlayer with a factory, and again after each releasePlayer.
     */
    protected SimpleExoPlayer player;
    protected MediaSourceFactory mediaSourceFactory;
	protected DrmSessionFactory drmSessionFactory;
	protected View view;
	protected AspectAwareDelegate aspectAwareDelegate;
	protected DefaultTrackSelector trackSelector;
	protected SubtitleView subtitleView;
	/**
	 * Last reported video size; both stay 0 until the player reports a size or a video format.
	 */
	protected int videoWidth;
	protected int videoHeight;

	//region state handling
    protected State state = new State();

    /**
     * Defaults used for a fresh factory: window 0, position C.TIME_UNSET, audio track 0, text
     * track -1, full volume, play when ready, FIT_CENTER, and factory hash -1 until a factory is
     * set.
     */
    static class State {
        long playerPosition = C.TIME_UNSET;
        int windowIndex = 0;
		int selectedAudioTrack = 0;
		int selectedTextTrack = -1;

		int mediaSourceFactoryHash = -1;

        float audioVolume = 1;
        boolean playWhenReady = true;
        ScaleType scaleType = ScaleType.FIT_CENTER;
    }

    /**
     * When true, aspect-ratio changes and subtitle cues are posted to the UI thread with View.post
     * instead of running on the thread that delivers the player callback.
     */
    protected boolean threadSafe = false;
    //endregion

    private void setAspectRatio(final float aspectRatio, final ScaleType scaleType) {
	    // The delegate changes the render view, so with threadSafe on, the call is deferred to the
	    // UI thread queue.
	    if (threadSafe) {
	        post(() -> aspectAwareDelegate.setAspectRatio(aspectRatio, scaleType));
        } else {
            aspectAwareDelegate.setAspectRatio(aspectRatio, scaleType);
        }
    }

	//region Listeners
	private SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			// Attaches the surface whenever it is (re)created, covering a player that was prepared
			// before the SurfaceView's surface existed.
			if (player != null) {
				player.setVideoSurface(holder.getSurface());
			}
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			// ignore
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			// Detaches the player so it stops rendering into a surface that is going away.
			if (player != null) {
				player.clearVideoSurface();
			}
		}
	};
	/**
	 * Internal text output that feeds cues to the overlaid SubtitleView; it is added to every
	 * player in preparePlayer.
	 */
	private TextOutput textOutputSubtitleView = new TextOutput() {

		@Override
		public void onCues(final List<Cue> cues) {
			if (threadSafe) {
				post(new Runnable() {
					@Override
					public void run() {
						subtitleView.onCues(cues);
					}
				});
			} else {
				subtitleView.onCues(cues);
			}
		}
	};
	/**
	 * Track selection can change when the player reports new tracks, for example after prepare.
	 * Each time, the audio and text indices remembered in State are applied again wherever they
	 * differ from what is selected. The wrapper's setSelectedTrack also writes State, with the
	 * same value.
	 */
	private Player.EventListener trackChangeListener = new Player.EventListener() {
		@Override
		public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
			if (exoPlayerWrapper.getSelectedTrack(C.TRACK_TYPE_AUDIO) != state.selectedAudioTrack) {
				exoPlayerWrapper.setSelectedTrack(C.TRACK_TYPE_AUDIO, state.selectedAudioTrack);
			}

			if (exoPlayerWrapper.getSelectedTrack(C.TRACK_TYPE_TEXT) != state.selectedTextTrack) {
				exoPlayerWrapper.setSelectedTrack(C.TRACK_TYPE_TEXT, state.selectedTextTrack);
			}
		}
	};
	/**
	 * The ratio is width divided by height, so 1920x1080 gives about 1.78; a height of 0 falls
	 * back to 1 to avoid dividing by zero.
	 */
	private AnalyticsListener videoSizeListener = new AnalyticsListener() {

	    @Override
        public void onVideoSizeChanged(EventTime eventTime, int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
            videoWidth = width;
            videoHeight = height;
            setAspectRatio(videoHeight == 0 ? 1 : (float) videoWidth / (float) videoHeight, state.scaleType);
        }

		@Override
		public void onDecoderInputFormatChanged(EventTime eventTime, int trackType, Format format) {
		    // Only video formats update the size, so audio or text format changes leave the ratio
		    // alone.
		    if (trackType == C.TRACK_TYPE_VIDEO) {
                videoWidth = format.width;
                videoHeight = format.height;
                setAspectRatio(videoHeight == 0 ? 1 : (float) videoWidth / (float) videoHeight, state.scaleType);
            }
		}
	};
	//endregion

	private TrackSelectingExoPlayer exoPlayerWrapper = new TrackSelectingExoPlayer() {

		// The player and selector are read at call time rather than captured, so this single
		// wrapper follows each recreated player and sees null while none exists.
		@Override
		public ExoPlayer getExoPlayer() {
			return player;
		}

		@Override
		public DefaultTrackSelector getDefaultTrackSelector() {
			return trackSelector;
		}

		// Routed through the view so the listener lands in eventListeners and is attached again
		// after the player is recreated.
		@Override
		public void addListener(Player.EventListener listener) {
			ExoPlayerView.this.addListener(listener);
		}

		@Override
		public void removeListener(Player.EventListener listener) {
			ExoPlayerView.this.removeListener(listener);
		}

		@Override
		public void setPlayWhenReady(boolean playWhenReady) {
			// Mirrored into State so a later rebuild of the player keeps the same play or pause
			// choice.
			super.setPlayWhenReady(playWhenReady);
			state.playWhenReady = playWhenReady;
		}

		@Override
		public void seekTo(long positionMs) {
			// Stored so restorePlayerState seeks back here after a rebuild.
			super.seekTo(positionMs);
            state.playerPosition = positionMs;
        }

        @Override
        public void seekTo(int windowIndex, long positionMs) {
			super.seekTo(windowIndex, positionMs);
            state.windowIndex = windowIndex;
            state.playerPosition = positionMs;
        }

        @Override
		public void setSelectedTrack(int type, int index) {
			// Only audio and text indices are remembered in State; other track types pass straight
			// to the superclass.
			switch (type) {
				case C.TRACK_TYPE_AUDIO: {
					state.selectedAudioTrack = index;
					break;
				}
				case C.TRACK_TYPE_TEXT: {
					state.selectedTextTrack = index;
					break;
				}
			}
			super.setSelectedTrack(type, index);
		}
	};

	/**
	 * Every constructor ends in init, which builds the child views unless in edit mode.
	 */
	public ExoPlayerView(Context context) {
		super(context);
		init(context, null);
	}

	public ExoPlayerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public ExoPlayerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	public ExoPlayerView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init(context, attrs);
	}

	/**
	 * Returns the wrapper, not the SimpleExoPlayer, so callers keep a stable handle while the
	 * underlying player is released and rebuilt.
	 */
	public TrackSelectingExoPlayer getExoPlayer() {
		return exoPlayerWrapper;
	}

	/**
	 * 0 until the player has reported a video size.
	 */
	public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    public boolean isThreadSafe() {
		return threadSafe;
	}

	/**
	 * Whether to handle view state changing operations in the UI thread (e.g. on media change, track selection change etc.).
	 * false by default. Can be set in xml too.
	 *
	 * @param threadSafe true to enable postponing state changes to the UI thread
	 */
	public void setThreadSafe(boolean threadSafe) {
		// Affects only later callbacks; work already run directly is not re-posted.
		this.threadSafe = threadSafe;
	}

    public ScaleType getScaleType() {
        return state.scaleType;
    }

	public View getRenderView() {
		return view;
	}

	public SubtitleView getSubtitleView() {
		return subtitleView;
	}

    public void setScaleType(ScaleType scaleType) {
        if (scaleType == null) {
            throw new IllegalArgumentException("ScaleType cannot be null.");
        }
        state.scaleType = scaleType;
        // With no known size yet, nothing is applied now; the next size callback reads
        // state.scaleType and applies it then.
        if (videoHeight > 0 && videoWidth > 0) {
            setAspectRatio((float) videoWidth / (float) videoHeight, state.scaleType);
        }
    }

	//region configuration methods
    /**
     * Sets the volume of the player.
     *
     * @param audioVolume Linear output gain to apply to the renderer. Clamped to between 0 and 1.
     */
    public void setVolume(float audioVolume) {
        // Clamped into [0, 1], so 1.5 becomes 1 and -0.2 becomes 0; keeping it in State lets
        // restorePlayerState apply it to a new player.
        state.audioVolume = Math.max(0, Math.min(audioVolume, 1));

        if (player != null) {
            player.setVolume(state.audioVolume);
        }
    }

    public float getVolume() {
        return state.audioVolume;
    }

	/**
	 * Registers an optional listener for analytics events.
	 *
	 * @param listener The listener to register.
	 * @return this
	 */
	public ExoPlayerView addAnalyticsListener(AnalyticsListener listener) {
        // Null is ignored; the listener is kept in the set so a rebuilt player receives it too.
        if (listener != null) {
            analyticsListeners.add(listener);

            if (player != null) {
                player.addAnalyticsListener(listener);
            }
        }

		return this;
	}

	/**
	 * Unregister an analytics listener.
	 *
	 * @param listener The listener to unregister.
	 * @return this
	 */
	public ExoPlayerView removeAnalyticsListener(AnalyticsListener listener) {
        // Removed from the set first, so a later rebuild of the player will not add it again.
        analyticsListeners.remove(listener);

        if (player != null) {
            player.removeAnalyticsListener(listener);
        }

		return this;
	}

	/**
	 * Sets an optional {@link VideoRendererEventListener}.
	 *
	 * @param videoRendererEventListener The listener.
	 * @return this
	 * @deprecated
	 */
	@Deprecated
	public ExoPlayerView setVideoRendererEventListener(VideoRendererEventListener videoRendererEventListener) {
	    // Stored as well as applied, because preparePlayer passes it to every player it builds.
	    this.videoRendererEventListener = videoRendererEventListener;

	    if (player != null) {
	        player.setVideoDebugListener(videoRendererEventListener);
        }

		return this;
	}

	/**
	 * Sets an optional {@link AudioRendererEventListener}.
	 *
	 * @param audioRendererEventListener The listener.
	 * @return this
	 * @deprecated
	 */
	@Deprecated
	public ExoPlayerView setAudioRendererEventListener(AudioRendererEventListener audioRendererEventListener) {
        this.audioRendererEventListener = audioRendererEventListener;

        if (player != null) {
            player.setAudioDebugListener(audioRendererEventListener);
        }

		return this;
	}

    /**
     * Adds an optional listener to receive output text.
     *
     * @param output The output.
     * @return this
     */
    public ExoPlayerView addTextOutput(TextOutput output) {
        if (output != null) {
            textOutputs.add(output);

            if (player != null) {
                player.addTextOutput(output);
            }
        }

        return this;
    }

    /**
     * Removes a listener of output text.
     *
     * @param output The output.
     * @return this
     */
    public ExoPlayerView removeTextOutput(TextOutput output) {
        textOutputs.remove(output);

        if (player != null) {
            player.removeTextOutput(output);
        }

        return this;
    }

    /**
     * Sets an optional {@link TextRenderer.Output} to receive text events.
     *
     * @param output The output.
     * @return this
     * @deprecated Use {@link #addTextOutput(TextOutput)}
     */
    @Deprecated
    public ExoPlayerView setTextRendererOutput(TextRenderer.Output output) {
        // Treated exactly like addTextOutput: kept and attached to every player.
        return addTextOutput(output);
    }

    /**
     * Adds an optional listener to receive metadata events.
     *
     * @param output The output.
     * @return this
     */
    public ExoPlayerView addMetadataOutput(MetadataOutput output) {
        if (output != null) {
            metadataOutputs.add(output);

            if (player != null) {
                player.addMetadataOutput(output);
            }
        }

        return this;
    }

    /**
     * Removes a listener of meta data output.
     *
     * @param output The output.
     * @return this
     */
    public ExoPlayerView removeMetadataOutput(MetadataOutput output) {
        metadataOutputs.remove(output);

        if (player != null) {
            player.removeMetadataOutput(output);
        }

        return this;
    }

    /**
     * Sets an optional {@link MetadataRenderer.Output} to receive metadata events.
     *
     * @param output The output.
     * @return this
     * @deprecated Use {@link #addMetadataOutput(MetadataOutput)}
     */
    @Deprecated
    public ExoPlayerView setMetadataRendererOutput(MetadataRenderer.Output output) {
        // Treated exactly like addMetadataOutput.
        return addMetadataOutput(output);
    }

    /**
     * Registers an optional listener for playback status events.
     *
     * @param listener The listener to register.
     * @return this
     */
    public ExoPlayerView addListener(Player.EventListener listener) {
        if (listener != null) {
            eventListeners.add(listener);

            if (player != null) {
                player.addListener(listener);
            }
        }

        return this;
    }

    /**
     * Unregister an playback status listener.
     *
     * @param listener The listener to unregister.
     * @return this
     */
    public ExoPlayerView removeListener(Player.EventListener listener) {
        eventListeners.remove(listener);

        if (player != null) {
            player.removeListener(listener);
        }

        return this;
    }

	/**
	 * Used only when the next player is built; a player already running keeps its DRM setup.
	 */
	public ExoPlayerView setDrmSessionFactory(DrmSessionFactory drmSessionFactory) {
		this.drmSessionFactory = drmSessionFactory;

		return this;
	}

    /**
     * Replaces the whole State with defaults, so position, tracks, volume, play flag and even
     * scale type are reset, then records the new factory's hash. The current player is released
     * without saving. A new one is built on the next preparePlayer from visibility, reload or
     * instance restore. A null factory leaves the hash at -1 and stops preparePlayer early.
     */
    public ExoPlayerView setMediaSourceFactory(MediaSourceFactory mediaSourceFactory) {
        this.mediaSourceFactory = mediaSourceFactory;
        state = new State();

        if (mediaSourceFactory != null) {
            state.mediaSourceFactoryHash = this.mediaSourceFactory.hashCode();
        }

        releasePlayer();

        return this;
    }
    //endregion

	//region builder functions
	public DrmBuilder setupDrm() {
		// Each call returns a new builder bound to this view.
		return new DrmBuilder(this);
	}

    public MediaSourceBuilder createPlaylist() {
        return new MediaSourceBuilder(this);
    }
	//endregion

	private void init(Context context, AttributeSet attrs) {
		// In the layout editor no child views are created, and onWindowVisibilityChanged also
		// returns early.
		if (isInEditMode()) {
			return;
		}

		// configuration
		if (attrs != null) {
			// Thread handling defaults to off when the attribute is absent.
			TypedArray att = context.obtainStyledAttributes(attrs, R.styleable.ExoPlayerView, 0, 0);
			threadSafe = att.getBoolean(R.styleable.ExoPlayerView_epv_threadsafe, false);
			att.recycle();
		}

		// setup self
		setKeepScreenOn(true);
		setBackgroundColor(Color.BLACK);

		int surfaceType = SURFACE_TYPE_SURFACE_VIEW;
		if (attrs != null) {
			// Any value other than SURFACE_TYPE_SURFACE_VIEW, including unknown ones, selects the
			// TextureView branch below.
			TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ExoPlayerView, 0, 0);
			surfaceType = a.getInt(R.styleable.ExoPlayerView_epv_surface_type, SURFACE_TYPE_SURFACE_VIEW);
			a.recycle();
		}

		// setup video renderer view
		// by default we use surface view, alternatively texture view can be used.
		if (surfaceType == SURFACE_TYPE_SURFACE_VIEW) { // surface view
			final AspectAwareSurfaceView surface = new AspectAwareSurfaceView(context);
			// Only the SurfaceView needs the holder callback; the TextureView is handed to the
			// player as a whole in setSurfaceOrTexture.
			surface.getHolder().addCallback(surfaceCallback);
			view = surface;
			aspectAwareDelegate = surface.getAspectAwareDelegate();
		} else { // texture view
			final AspectAwareTextureView texture = new AspectAwareTextureView(context);
			view = texture;
			aspectAwareDelegate = texture.getAspectAwareDelegate();
		}
		// The render view is added before the SubtitleView, so subtitles are drawn above the
		// video.
		addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));

		// setup subtitle renderer
		subtitleView = new SubtitleView(context);
		subtitleView.setUserDefaultStyle();
		subtitleView.setUserDefaultTextSize();
		addView(subtitleView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

    /**
     * Try to save player state when leaving the screen where view sits and destroy the player to release resources.
     * Try to restore player state when entering the screen where view sits and recreate the player.
     */
    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        if (isInEditMode()) {
            return;
        }

        // When shown, the player is rebuilt and then fed State; when hidden, State is read from
        // the live player before it is released, since savePlayerState reads nothing once player
        // is null.
        if (visibility == VISIBLE) {
            preparePlayer();
            restorePlayerState();
            restoreTrackState();
        } else {
            savePlayerState();
            releasePlayer();
        }

        super.onWindowVisibilityChanged(visibility);
    }

    /**
     * Rebuilds the player from the same factory while keeping position, play flag, volume and
     * tracks, following the same save, release, prepare, restore order as a visibility change.
     */
    public void reload() {
        savePlayerState();
        releasePlayer();
        preparePlayer();
        restorePlayerState();
        restoreTrackState();
    }

    /*
     * Lifecycle management
     */
    protected void preparePlayer() {
        // Without a factory there is nothing to play, and no player or surface is touched.
        if (mediaSourceFactory == null) {
            return;
        }

        // An existing player is kept as is; only the render surface is attached again below.
        if (player == null) {
            // create ExoPlayer
            DrmSessionManager<FrameworkMediaCrypto> drmSessionManager = null;

            if (drmSessionFactory != null) {
                // create DRM session
                drmSessionManager = drmSessionFactory.getDrmSessionManager(getContext());
            }

            // Allows adaptive track selection
            AdaptiveTrackSelection.Factory videoTrackSelectionFactory =
                new AdaptiveTrackSelection.Factory();
            // Each player gets its own selector, which the wrapper reads for track queries and
            // changes.
            trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);
            player = ExoPlayerFactory.newSimpleInstance(getContext(), new DefaultRenderersFactory(getContext()), trackSelector,
                    mediaSourceFactory.getLoadControl(getContext()),
                    drmSessionManager,
                    Utils.BANDWIDTH_METER);
            // Internal listeners go on first, then everything registered on the view while no
            // player existed.
            player.addAnalyticsListener(videoSizeListener);
            player.addListener(trackChangeListener);
            player.addTextOutput(textOutputSubtitleView);
            player.setAudioDebugListener(audioRendererEventListener);
            player.setVideoDebugListener(videoRendererEventListener);

            for (Player.EventListener listener : eventListeners) {
                player.addListener(listener);
            }

            for (AnalyticsListener listener : analyticsListeners) {
                player.addAnalyticsListener(listener);
            }

            for (TextOutput listener : textOutputs) {
                player.addTextOutput(listener);
            }

            for (MetadataOutput listener : metadataOutputs) {
                player.addMetadataOutput(listener);
            }

            // create MediaSource
            MediaSource mediaSource = mediaSourceFactory.getMediaSource(getContext());

            // set player source
            player.prepare(mediaSource);
        }

        // Runs whether or not the player was just created, so the render view is attached every
        // time.
        setSurfaceOrTexture(view);
    }

    protected void releasePlayer() {
        // remove the Video Player instance, if any
        if (player != null) {
            // The surface is detached before release, and both references are cleared so later
            // calls see no player.
            setSurfaceOrTexture(null);
            player.release();
            player = null;
            trackSelector = null;
        }
    }

    protected void restorePlayerState() {
        if (player != null) {
            // For a fresh State the position is C.TIME_UNSET, which ExoPlayer treats as the
            // window's default position.
            player.seekTo(state.windowIndex, state.playerPosition);
            player.setPlayWhenReady(state.playWhenReady);
            player.setVolume(state.audioVolume);
        }
    }

	/**
	 * Goes through the wrapper so State is written back with the same indices; if tracks are not
	 * known yet, trackChangeListener applies them again when they arrive.
	 */
	protected void restoreTrackState() {
		// restore track selection
		exoPlayerWrapper.setSelectedTrack(C.TRACK_TYPE_AUDIO, state.selectedAudioTrack);
		exoPlayerWrapper.setSelectedTrack(C.TRACK_TYPE_TEXT, state.selectedTextTrack);
	}

    protected void savePlayerState() {
        if (player != null) {
            // Snapshot from the live player; with no player, State keeps whatever it already
            // holds.
            state.playerPosition = player.getCurrentPosition();
            state.windowIndex = player.getCurrentWindowIndex();
            state.playWhenReady = player.getPlayWhenReady();
            state.audioVolume = player.getVolume();

            // Track indices are read only once the selector has mapped tracks, so releasing a
            // player before tracks load keeps the earlier choices.
            if (trackSelector != null && trackSelector.getCurrentMappedTrackInfo() != null) {
				state.selectedAudioTrack = exoPlayerWrapper.getSelectedTrack(C.TRACK_TYPE_AUDIO);
				state.selectedTextTrack = exoPlayerWrapper.getSelectedTrack(C.TRACK_TYPE_TEXT);
			}
        }
    }

    private void setSurfaceOrTexture(View view) {
        if (view instanceof SurfaceView) {
            // The holder's surface may not exist yet; in that case surfaceCallback attaches it on
            // creation.
            player.setVideoSurface(((SurfaceView) view).getHolder().getSurface());
        } else if (view instanceof TextureView) {
            player.setVideoTextureView((TextureView) view);
        } else if (view == null) {
            // A null view detaches both surface and texture, as releasePlayer requires before
            // release.
            player.setVideoSurface(null);
            player.setVideoTextureView(null);
        }
    }

    /*
     * Instance save/restore
     */
    @Override
    public Parcelable onSaveInstanceState() {
        // Takes the live values first so the parcel carries the current position and tracks.
        savePlayerState();

        return new ExoPlayerViewSavedState(super.onSaveInstanceState(), state);
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // The cast relies on the parcelable having come from onSaveInstanceState above.
        ExoPlayerViewSavedState savedState = (ExoPlayerViewSavedState) state;
        State savedViewState = savedState.getState();

        if (mediaSourceFactory != null) {
            // Saved values are adopted only for the same media source, matched by factory hash;
            // otherwise, or with no factory set, the current State stays.
            if (savedViewState != null && mediaSourceFactory.hashCode() == savedViewState.mediaSourceFactoryHash) {
                this.state = savedViewState;
            }
        }

        super.onRestoreInstanceState(savedState.getSuperState());

        // Restoring instance state also rebuilds the player and reapplies State, as becoming
        // visible does.
        preparePlayer();
        restorePlayerState();
        restoreTrackState();
    }

	@Override
	public void start() {
	    // Stored first so a player created later starts in the requested mode.
	    state.playWhenReady = true;

		if (player != null) {
            player.setPlayWhenReady(state.playWhenReady);
		}
	}

	@Override
	public void pause() {
	    state.playWhenReady = false;

        if (player != null) {
            player.setPlayWhenReady(state.playWhenReady);
        }
	}

	@Override
	public int getDuration() {
		// 0 while there is no player or the duration is still C.TIME_UNSET.
		return player != null && player.getDuration() != C.TIME_UNSET ? (int) player.getDuration() : 0;
	}

	@Override
	public int getCurrentPosition() {
		return player != null ? (int) player.getCurrentPosition() : 0;
	}

	@Override
	public void seekTo(int positionMs) {
		// Without a player the raw value is stored. With one, it is clamped to [0, duration], or
		// only to 0 while the duration is not known yet (loading).
		// Example: -500 gives 0, and 90000 with a 60000 duration gives 60000.
		state.playerPosition = positionMs;

		if (player != null) {
		    state.playerPosition = player.getDuration() == C.TIME_UNSET ? Math.max(0, positionMs) : Math.min(Math.max(0, positionMs), getDuration());
            player.seekTo(state.playerPosition);
        }
	}

	@Override
	public boolean isPlaying() {
		// Reports the play-when-ready flag, so it is true while buffering as well as while frames
		// advance.
		return player != null ? player.getPlayWhenReady() : false;
	}

	@Override
	public int getBufferPercentage() {
		return player != null ? player.getBufferedPercentage() : 0;
	}

	@Override
	public int getAudioSessionId() {
		return player != null ? player.getAudioSessionId() : 0;
	}

	@Override
	public boolean canPause() {
		// Pause and both seek directions are always reported as allowed, whatever the media.
		return true;
	}

	@Override
	public boolean canSeekBackward() {
		return true;
	}

	@Override
	public boolean canSeekForward() {
		return true;
	}
}
