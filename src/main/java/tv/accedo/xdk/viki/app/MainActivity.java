/*
 * Hosts a web front end in a WebView and layers a native Kaltura video player over it, switching
 * between the two. onPlayerRequested parses the JSON player data, applies branding assets once,
 * and posts togglePlayer. togglePlayer fades the web view out and builds the player, its listeners
 * and its controls through initKalturaPlayer and initControls. Back, end of playback, or the
 * episode buttons switch back: watch history goes to the page through EvaluateJavascript, the
 * player is destroyed and the shared state is reset. Remote keys go to an open EPG fragment or to
 * the player controls. The controls hide after five seconds through a Timer and stay shown while
 * paused.
 */
package tv.accedo.xdk.viki.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.kaltura.playkit.PlayerEvent;
import com.kaltura.playkit.player.AudioTrack;
import com.kaltura.playkit.player.MediaSupport;
import com.kaltura.playkit.player.PKTracks;
import com.kaltura.playkit.player.TextTrack;
import com.kaltura.tvplayer.KalturaOvpPlayer;
import com.kaltura.tvplayer.KalturaPlayer;
import com.kaltura.tvplayer.OVPMediaOptions;
import com.kaltura.tvplayer.PlayerInitOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import tv.accedo.xdk.ext.device.android.shared.XDKWebView;
import tv.accedo.xdk.viki.app.models.Assets;
import tv.accedo.xdk.viki.app.models.Icons;
import tv.accedo.xdk.viki.app.utils.GlideUtils;
import tv.accedo.xdk.viki.app.utils.StringUtils;
import tv.accedo.xdk.viki.app.view.BrandedSeekBarDrawable;
import tv.accedo.xdk.viki.app.view.BrandedStateDrawable;

public class MainActivity extends BaseActivity implements PlayerActivityInterface {

    private final String TAG = MainActivity.class.getSimpleName();

    private XDKWebView mWebView;
    private EvaluateJavascript mEvaluateJavascript;
    private LinearLayout mPlayerContainer;
    private ConstraintLayout mAudioContainer;
    private RecyclerView mRvAudio;
    private PlayerSettingsAdapter mAudioTrackItemAdapter;
    private PlayerSettingsAdapter mTextTrackItemAdapter;
    private ConstraintLayout mControlsView;
    private KalturaPlayer mPlayer;
    private SeekBar mSeekBar;
    private TextView mTimestampCurrent;
    private TextView mTimestampRemaining;
    private ImageButton mCcButton;
    private ImageButton mAudioButton;
    private ImageButton mAudioBackBtn;
    private ImageButton mPlayerBackBtn;

    private boolean mAccedoOneInitialized = false;
    private int mBackgroundColor;
    private int mHighlightColor;
    private Map<String, String> mImageAssetUrls = new HashMap<>();

    /**
     * Text tracks of the current media, in the player's order; the CC button indexes into this
     * list directly.
     */
    List<TrackItem> textTrackItems = new ArrayList<>();
    private String mNextId;
    private String mPrevId;

    /**
     * Watch-history checkpoint in seconds, seeded from the start time in onPlayerRequested;
     * saveWatchHistoryState compares progress against it.
     */
    private int lastSavedVideoPositionInSec = 0;

    private boolean mCCAvailable = false;
    private boolean mAudioAvailable = false;
    /**
     * CC on/off state flipped by the CC button; cleared when returning to the web view.
     */
    private boolean mCCEnabled = false;
    /**
     * Set in onPlayerRequested and cleared in togglePlayer when returning to the web view, so most
     * player methods expect it non-null while the player is shown.
     */
    private PlayerDataExtension mPlayerData = null;     // Player data from WebApp
    private boolean isControlsVisible = false;
    /**
     * Set by pause() so neither showControls nor hideControls changes the controls while paused;
     * play(), showEPG and togglePlayer clear it.
     */
    private boolean lockControlsVisibility = false;
    /**
     * Records isControlsVisible when the EPG opens, so onBackPressed can restore the controls when
     * the EPG closes.
     */
    private boolean controlsVisibilityBeforeEpg = false;
    /**
     * At most one pending auto-hide timer; autoHideControls replaces it and cancelAutoHideControls
     * clears it.
     */
    private Timer mHideControlsTimer;

    private long livePlaybackStaticPosition = 0;    // 0 = live edge, otherwise ms behind live

    /**
     * Pausing here shows the controls and locks them visible, so they are showing when the
     * activity returns.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if (mPlayer != null) {
            pause();
        }
    }

    /**
     * DRM is initialised before the web page loads. The page is loaded with JavaScript and DOM
     * storage enabled and with the "AndroidTV" JavaScript interface registered. EvaluateJavascript
     * wraps the same web view for the calls this activity makes into the page.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        initDrm();

        mWebView = findViewById(R.id.webview);
        mPlayerContainer = findViewById(R.id.playerContainer);
        mAudioContainer = findViewById(R.id.audioContainer);
        mRvAudio = findViewById(R.id.rvAudio);
        mControlsView = findViewById(R.id.controlsContainer);
        mCcButton = findViewById(R.id.ccBtn);
        mAudioButton = findViewById(R.id.audioBtn);
        mAudioBackBtn = findViewById(R.id.audioBackBtn);
        mPlayerBackBtn = findViewById(R.id.playerBackBtn);

        mWebView.clearCache(true);
        mWebView.getSettings().setJavaScriptEnabled(true);

        // The page can reach the WebInterface object under the global name "AndroidTV".
        mWebView.addJavascriptInterface(new WebInterface(MainActivity.this), "AndroidTV");

        // Load Default Website
        mWebView.loadUrl("https://webapp.example/prd/androidtv/index.html");
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Cancelling makes the WebView abandon any load that reports an SSL error instead
                // of continuing.
                handler.cancel();
            }
        });

        mEvaluateJavascript = new EvaluateJavascript(mWebView);
    }

    /**
     * Back is ignored so onBackPressed alone handles it. While the "epg" fragment exists, up and
     * down go to it and are consumed. Otherwise, with the player showing, any key re-shows the
     * controls and restarts the five-second hide timer. Media keys then map to player actions and
     * return false. Centre on the forward or rewind button seeks and still falls through to the
     * base class.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // ignore BACK here.
            // (handle BACK in onBackPressed)
        } else if (getSupportFragmentManager().findFragmentByTag("epg") != null) {

            if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                EpgFragment epgFragment = (EpgFragment) getSupportFragmentManager().findFragmentByTag("epg");
                epgFragment.onControllerKeyUp();
                return true;

            } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                EpgFragment epgFragment = (EpgFragment) getSupportFragmentManager().findFragmentByTag("epg");
                epgFragment.onControllerKeyDown();
                return true;
            }

        } else {

            if (mPlayerContainer.getVisibility() == View.VISIBLE) {
                showControls(true);

                if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                    playPause();
                    return false;
                } else if (keyCode == KeyEvent.KEYCODE_MEDIA_REWIND) {
                    rewind(findViewById(R.id.backwardBtn));
                    return false;
                } else if (keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) {
                    fastForward(findViewById(R.id.forwardBtn));
                    return false;
                } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
                    play();
                    return false;
                } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
                    pause();
                    return false;
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                    if (findViewById(R.id.forwardBtn).isFocused()) {
                        fastForward(findViewById(R.id.forwardBtn));
                    } else if (findViewById(R.id.backwardBtn).isFocused()) {
                        rewind(findViewById(R.id.backwardBtn));
                    }
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Handles three states in order: EPG open over the player, player showing without EPG, and the
     * audio-selection screen. With the EPG open, popping the back stack removes the fragment; the
     * controls come back without auto-hide only if they were visible when it opened. Without the
     * EPG, the page is told to go back and the view switches to the web app. On the audio screen,
     * the player is restored and playback resumes.
     */
    @Override
    public void onBackPressed() {
        if (mPlayerContainer.getVisibility() == View.VISIBLE) {
            if (getSupportFragmentManager().findFragmentByTag("epg") != null) {
                getSupportFragmentManager().popBackStack();

                if (controlsVisibilityBeforeEpg) {
                    showControls(false);
                }

            } else {
                mEvaluateJavascript.goBack();
                togglePlayer();
            }

        } else if (mAudioContainer.getVisibility() == View.VISIBLE) {
            showAudioSelection(false);
            play();
        }
    }


    @Override
    public void onPlayerRequested(String playerDataString) {
        Log.d(TAG, "Player requested.");
        Log.d(TAG, playerDataString);
        mPlayerData = new Gson().fromJson(playerDataString, PlayerDataExtension.class);

        Log.i("requestPlayer", mPlayerData.getContentTitle() + " | " + mPlayerData.getSubTitle() + " | " + mPlayerData.isLive());

        initPlayerUI();

        if (!mAccedoOneInitialized) {
            initAccedoOneAssets(mPlayerData.getAssets());
        }

        lastSavedVideoPositionInSec = mPlayerData.getStartTime();

        mNextId = mPlayerData.getNextEpisodeId();
        mPrevId = mPlayerData.getPreviousEpisodeId();

        // This may be called off the UI thread, so the view switch is posted to it.
        runOnUiThread(this::togglePlayer);
    }

    /**
     * This function is called when user picks/plays a program from EPG.
     */
    public void onPlayerReloaded(int channelId, String title, String kalturaVideoId) {
        mPlayer.destroy();
        mPlayer = null;
        controlsVisibilityBeforeEpg = false;

        mPlayerData.updatePlayerDataOnEPG(String.valueOf(channelId), title, kalturaVideoId);

        initKalturaPlayer(mPlayerData.getKalturaVideoId(), false);
    }


    /*** Accedo One stuff ***/

    private void initAccedoOneAssets(Assets assets) {
        Log.d(TAG, "Initializing Accedo One Assets");

        mBackgroundColor = StringUtils.getHex(assets.getInactiveColor());
        mHighlightColor = StringUtils.getHex(assets.getActiveColor());

        KalturaOvpPlayer.initialize(this, mPlayerData.getAssets().getPartnerId(), "https://cdnapisec.kaltura.com");

        Icons icons = assets.getIcons();
        mImageAssetUrls.put(Constants.ICON_CC, icons.getCcButton());
        mImageAssetUrls.put(Constants.ICON_NEXT_EPI, icons.getNextEpisodeBtn());
        mImageAssetUrls.put(Constants.ICON_FF, icons.getFfButton());
        mImageAssetUrls.put(Constants.ICON_PLAY, icons.getPlayButton());
        mImageAssetUrls.put(Constants.ICON_PAUSE, icons.getPauseButton());
        mImageAssetUrls.put(Constants.ICON_REW, icons.getRewButton());
        mImageAssetUrls.put(Constants.ICON_PREV_EPI, icons.getPrevEpisodeBtn());
        mImageAssetUrls.put(Constants.ICON_AUDIO, icons.getAudioButton());
        mImageAssetUrls.put(Constants.ICON_BACK, icons.getBackButton());
        mImageAssetUrls.put(Constants.ICON_EPG, icons.getEpgButton());

        mAccedoOneInitialized = true;
    }


    private void initPlayerUI() {
        // The timestamp views are first looked up in initKalturaPlayer, reached through
        // togglePlayer on the UI thread. This block runs 500 ms later, after that work has been
        // queued. Live and DVR streams swap the time labels for the live button and show the EPG
        // button only when EPG data exists.
        new Handler().postDelayed(() -> runOnUiThread(() -> {
            // Show or hide buttons
            if (mPlayerData.isLive() || mPlayerData.isDvr()) {
                mTimestampCurrent.setVisibility(View.GONE);
                mTimestampRemaining.setVisibility(View.GONE);
                findViewById(R.id.liveBtn).setVisibility(View.VISIBLE);
                findViewById(R.id.epgBtn).setVisibility(mPlayerData.getEpgData() == null ? View.GONE : View.VISIBLE);
            } else {
                mTimestampCurrent.setVisibility(View.VISIBLE);
                mTimestampRemaining.setVisibility(View.VISIBLE);
                findViewById(R.id.liveBtn).setVisibility(View.GONE);
                findViewById(R.id.epgBtn).setVisibility(View.GONE);
            }
        }), 500);
    }


    /*** KalturaPlayer init ***/

    private void initKalturaPlayer(String vid, boolean isFirstInit) {
        Log.d(TAG, "Initializing Kaltura Player");

        mPlayerContainer.removeAllViews();
        findViewById(R.id.loadingProgress).setVisibility(View.VISIBLE);

        mSeekBar = findViewById(R.id.playerSeekBar);
        mTimestampCurrent = findViewById(R.id.timestampCurrent);
        mTimestampRemaining = findViewById(R.id.timestampRemaining);

        mSeekBar.setProgressDrawable(BrandedSeekBarDrawable.INSTANCE.getProgressDrawable(mHighlightColor, mBackgroundColor));
        // Resets the seek bar and time labels to zero before any duration is known.
        setSeekBarPosition(0, 0);

        // Using Kaltura Player for OVP content
        PlayerInitOptions options = new PlayerInitOptions(mPlayerData.getAssets().getPartnerId());
        options.setAutoPlay(true);
        mPlayer = KalturaOvpPlayer.create(MainActivity.this, options);

        OVPMediaOptions mediaOptions = new OVPMediaOptions();
        mediaOptions.entryId = vid;
        mediaOptions.startPosition = mPlayerData.getStartTime().longValue();

        if (mPlayerData.isLive()) {
            // For live content a fixed offset constant is added to the requested start position.
            mediaOptions.startPosition += Constants.AMAZON_TIME_OFFSET;
        }

        mPlayer.loadMedia(mediaOptions, (entry, error) -> {
            if (error == null) {
                Log.d(TAG, "Entry load successful");
            } else {
                Log.d(TAG, "Entry load failed with error: " + error.toString());
            }
        });

        //Set Player view using LayoutParams
        mPlayer.setPlayerView(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mPlayerContainer.addView(mPlayer.getPlayerView());

        initControls(isFirstInit);

        // Listen for tracks available
        mPlayer.addListener(this, PlayerEvent.tracksAvailable, event -> {
            PKTracks tracks = event.tracksInfo;

            int audioTrackCount = tracks.getAudioTracks().size();
            int textTrackCount = tracks.getTextTracks().size();

            Log.d(TAG, "Player Event: TracksAvailable (" + audioTrackCount + " audio, " + textTrackCount + " text)");

            if (audioTrackCount > 1) {
                AudioTrack track = tracks.getAudioTracks().get(tracks.getDefaultAudioTrackIndex());
                Log.d(TAG, "Default Audio lang = " + track.getLanguage());
                mAudioAvailable = true;
            }

            if (textTrackCount > 0) {
                TextTrack track = tracks.getTextTracks().get(tracks.getDefaultTextTrackIndex());
                Log.d(TAG, "Default Text lang = " + track.getLanguage());
                mCCAvailable = true;
            }

            setPlayerSettingsBtnState();
            populateTrackInfoList(tracks);
        });

        mPlayer.addListener(this, PlayerEvent.canPlay, event -> {
            Log.d(TAG, "Player Event: CanPlay");

            // The seek bar is not updated while the audio-selection screen covers the player.
            // Duration is cast to int for the seek bar maximum.
            if (mAudioContainer.getVisibility() != View.VISIBLE) {
                mSeekBar.setMax((int) mPlayer.getDuration());
                updateSeekBarPosition();
            }

            autoHideControls();
        });

        mPlayer.addListener(this, PlayerEvent.play, event -> {
            Log.d(TAG, "Player Event: Play");
            findViewById(R.id.loadingProgress).setVisibility(View.GONE);
        });

        // Each playhead update refreshes the seek bar, only while the controls are visible, and
        // may send a watch-history checkpoint.
        mPlayer.addListener(this, PlayerEvent.Type.PLAYHEAD_UPDATED, event -> {
            updateSeekBarPosition();
            saveWatchHistoryState();
        });

        mPlayer.addListener(this, PlayerEvent.ended, event -> {
            Log.d(TAG, "Player Event: Ended");

            // Without a next episode, playback ends as if Back were pressed. Otherwise the view
            // returns to the web app and the page is asked to load the next episode.
            if (mNextId == null) {
                onBackPressed();

            } else {
                togglePlayer();
                mEvaluateJavascript.replaceEpisode(mNextId, null);
            }
        });
    }


    /**
     * Builds one adapter per track type with the player's default index and branding colours.
     * Picking an audio track changes it and calls onBackPressed. With the audio screen showing,
     * that takes the audio branch: it restores the player and resumes. The controls are then
     * hidden after 500 ms.
     */
    private void populateTrackInfoList(PKTracks tracks) {

        List<TrackItem> audioTrackItems = buildAudioTrackItems(tracks.getAudioTracks());
        mAudioTrackItemAdapter = new PlayerSettingsAdapter(audioTrackItems,
                tracks.getDefaultAudioTrackIndex(),
                mBackgroundColor,
                mHighlightColor,
                trackItem -> {
                    mPlayer.changeTrack(trackItem.getUniqueId());
                    onBackPressed();
                    new Handler().postDelayed(this::hideControls, 500);
                });

        textTrackItems = buildTextTrackItems(tracks.getTextTracks());
        mTextTrackItemAdapter = new PlayerSettingsAdapter(textTrackItems,
                tracks.getDefaultTextTrackIndex(),
                mBackgroundColor,
                mHighlightColor,
                trackItem -> {
                    mPlayer.changeTrack(trackItem.getUniqueId());
                    onBackPressed();
                    hideControls();
                });
    }

    private List<TrackItem> buildAudioTrackItems(List<AudioTrack> audioTracks) {
        List<TrackItem> trackItems = new ArrayList<>();

        // add(i, ...) appends, because the list size always equals i here; item positions
        // therefore match the player's track indices, which the adapters' default index relies on.
        for (int i = 0; i < audioTracks.size(); i++) {
            AudioTrack audioTrack = audioTracks.get(i);

            String trackName = "";
            // A missing track or language leaves an empty name.
            if (audioTrack != null && audioTrack.getLanguage() != null) {
                trackName = audioTrack.getLanguage();
            }

            trackItems.add(i, new TrackItem(extractLanguageName(trackName), audioTrack.getUniqueId()));
        }

        return trackItems;
    }

    private List<TrackItem> buildTextTrackItems(List<TextTrack> textTracks) {
        List<TrackItem> trackItems = new ArrayList<>();

        for (int i = 0; i < textTracks.size(); i++) {
            TextTrack textTrack = textTracks.get(i);

            String trackName = "";
            if (textTrack.getLanguage() != null) {
                trackName = textTrack.getLanguage();
            }

            trackItems.add(i, new TrackItem(extractLanguageName(trackName), textTrack.getUniqueId()));
        }

        return trackItems;
    }

    /**
     * Interprets the track language as a BCP 47 tag and returns its name in the device's default
     * locale, for example "en" gives "English".
     */
    private String extractLanguageName(String trackName) {
        Locale locale = Locale.forLanguageTag(trackName);
        return locale != null ? locale.getDisplayLanguage() : trackName;
    }

    /*** DRM stuff ***/

    private void initDrm() {
        // Registers a callback that only logs the provisioning outcome; playback setup does not
        // wait for it.
        MediaSupport.initializeDrm(this, (supportedSchemes, provisionSuccess, exception) -> {
            if (provisionSuccess) {
                if (exception != null) {
                    Log.e(TAG, "DRM Provisioning failed", exception);
                } else {
                    Log.d(TAG, "DRM Provisioning succeeded");
                }
            }
            Log.d(TAG, "DRM initialized; supported: $supportedDrmSchemes");
        });
    }


    /*** Player controls ***/

    private void hideControls() {
        // Returns early when locked or already hidden. Otherwise it fades the controls to
        // transparent over 200 ms and marks them GONE when the fade ends, so hidden controls
        // cannot take focus.
        if (lockControlsVisibility) {
            Log.d(TAG, "Can't hideControls because visibility is locked");
            return;
        }

        Log.d(TAG, "Hiding controls...");

        if (!isControlsVisible) return;
        isControlsVisible = false;

        if (mControlsView != null) {
            mControlsView.animate().alpha(0.0f)
                    .setDuration(200)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);

                            if (mControlsView != null)
                                mControlsView.setVisibility(View.GONE);
                            else
                                Log.w(TAG, "mControlsView is null!");
                        }
                    });
        } else {
            Log.w(TAG, "mControlsView is null!");
        }
    }

    private void showControls(boolean autohide) {
        showControls(autohide, findViewById(R.id.playPauseBtn));
    }

    /**
     * Applies the auto-hide choice before the visibility check, so a call on already visible
     * controls still restarts or cancels the timer. Only a real show fades in over 300 ms and
     * moves focus to focusedButton, which is play/pause by default. The view is made VISIBLE at
     * animation start because hideControls left it GONE.
     */
    private void showControls(boolean autohide, View focusedButton) {
        if (lockControlsVisibility) {
            Log.d(TAG, "Can't showControls because visibility is locked");
            return;
        }

        Log.d(TAG, "Showing controls...");

        if (autohide) autoHideControls();
        else cancelAutoHideControls();

        if (isControlsVisible) return;
        isControlsVisible = true;

        mControlsView.animate().alpha(1.0f)
                .setDuration(300)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                        mControlsView.setVisibility(View.VISIBLE);
                    }
                });

        if (focusedButton != null) {
            focusedButton.requestFocus();
        }
    }

    private void autoHideControls() {
        Log.d(TAG, "Hiding controls in 5 sec...");

        // Cancelling first means only the latest call's timer fires, so each call restarts the
        // full five seconds.
        cancelAutoHideControls();
        mHideControlsTimer = new Timer();

        final long delay = 5000L;        // 5 sec
        mHideControlsTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // the timer runs on a thread of its own; the views are touched on the UI thread
                runOnUiThread(() -> hideControls());
            }
        }, delay);
    }

    private void cancelAutoHideControls() {
        if (mHideControlsTimer != null) {
            mHideControlsTimer.cancel();
            mHideControlsTimer = null;
        }
    }

    /**
     * Sets the title and subtitle, brands every button background with the highlight colour, loads
     * icons from the asset URLs with bundled drawables passed alongside, and wires each button.
     * getSubTitle must not return null, since isEmpty is called on it.
     */
    private void initControls(boolean isFirstInit) {
        TextView titleTextView = findViewById(R.id.titleText);
        TextView subTitleTextView = findViewById(R.id.subTitleText);

        // Set title padding
        int titleTopPadding;
        if (mPlayerData.getSubTitle().isEmpty()) {
            // only one line of text
            titleTopPadding = (int) getResources().getDimension(R.dimen.player_title_padding_top);
        } else {
            // two lines of text
            titleTopPadding = (int) getResources().getDimension(R.dimen.player_title_padding_top_with_subtitle);
        }
        titleTextView.setPadding(0, titleTopPadding, 0, 0);

        titleTextView.setText(mPlayerData.getContentTitle());
        subTitleTextView.setText(mPlayerData.getSubTitle());

        ImageButton epgBtn = findViewById(R.id.epgBtn);
        ImageButton prevEpiBtn = findViewById(R.id.prevEpiBtn);
        ImageButton playPauseBtn = findViewById(R.id.playPauseBtn);
        ImageButton forwardBtn = findViewById(R.id.forwardBtn);
        ImageButton backwardBtn = findViewById(R.id.backwardBtn);
        ImageButton nextEpiBtn = findViewById(R.id.nextEpiBtn);
        Button liveBtn = findViewById(R.id.liveBtn);

        int buttonBackground = ResourcesCompat.getColor(getResources(), R.color.colorPlayerButtonBackground, null);
        epgBtn.setBackground(BrandedStateDrawable.INSTANCE.getButtonSelector(buttonBackground, mHighlightColor));
        prevEpiBtn.setBackground(BrandedStateDrawable.INSTANCE.getButtonSelector(buttonBackground, mHighlightColor));
        playPauseBtn.setBackground(BrandedStateDrawable.INSTANCE.getButtonSelector(buttonBackground, mHighlightColor));
        forwardBtn.setBackground(BrandedStateDrawable.INSTANCE.getButtonSelector(buttonBackground, mHighlightColor));
        backwardBtn.setBackground(BrandedStateDrawable.INSTANCE.getButtonSelector(buttonBackground, mHighlightColor));
        nextEpiBtn.setBackground(BrandedStateDrawable.INSTANCE.getButtonSelector(buttonBackground, mHighlightColor));
        liveBtn.setBackground(BrandedStateDrawable.INSTANCE.getButtonSelector(buttonBackground, mHighlightColor));
        mCcButton.setBackground(BrandedStateDrawable.INSTANCE.getButtonSelector(buttonBackground, mHighlightColor));
        mAudioButton.setBackground(BrandedStateDrawable.INSTANCE.getButtonSelector(buttonBackground, mHighlightColor));
        mPlayerBackBtn.setBackground(BrandedStateDrawable.INSTANCE.getButtonSelector(buttonBackground, mHighlightColor));
        mAudioBackBtn.setBackground(BrandedStateDrawable.INSTANCE.getButtonSelector(mBackgroundColor, mHighlightColor));

        // Play/Pause Button
        GlideUtils.load(this, mImageAssetUrls.get(Constants.ICON_PLAY), R.drawable.ic_play, playPauseBtn);
        // These listeners keep the play/pause icon in step with the player: it shows play while
        // paused and pause while playing.
        mPlayer.addListener(this, PlayerEvent.pause, event -> GlideUtils.load(this, mImageAssetUrls.get(Constants.ICON_PLAY), R.drawable.ic_play, playPauseBtn));
        mPlayer.addListener(this, PlayerEvent.play, event -> GlideUtils.load(this, mImageAssetUrls.get(Constants.ICON_PAUSE), R.drawable.ic_pause, playPauseBtn));
        playPauseBtn.setOnClickListener(v -> playPause());

        // Forward Button
        GlideUtils.load(this, mImageAssetUrls.get(Constants.ICON_FF), R.drawable.ic_forward, forwardBtn);
        forwardBtn.setOnClickListener(v -> fastForward(forwardBtn));

        // Rewind Button
        GlideUtils.load(this, mImageAssetUrls.get(Constants.ICON_REW), R.drawable.ic_rewind, backwardBtn);
        backwardBtn.setOnClickListener(v -> rewind(backwardBtn));

        // Live button
        String liveButtonTitle = mPlayerData.getAssets().getLiveButton();
        // The live button keeps its layout text unless the assets supply a non-empty label.
        if (!TextUtils.isEmpty(liveButtonTitle)) {
            liveBtn.setText(liveButtonTitle);
        }
        liveBtn.setOnClickListener(v -> goToLive(liveBtn));

        // Next Episode Button
        GlideUtils.load(this, mImageAssetUrls.get(Constants.ICON_NEXT_EPI), R.drawable.ic_skip_forward, nextEpiBtn);
        if (mNextId == null) {
            nextEpiBtn.setVisibility(View.GONE);
        } else {
            nextEpiBtn.setVisibility(View.VISIBLE);

            nextEpiBtn.setOnClickListener(v -> {
                togglePlayer();
                mEvaluateJavascript.replaceEpisode(mNextId, null);
            });
        }

        // Previous Episode Button
        GlideUtils.load(this, mImageAssetUrls.get(Constants.ICON_PREV_EPI), R.drawable.ic_skip_back, prevEpiBtn);
        // For a movie, the previous button restarts playback from zero and is hidden for live and
        // DVR. For other content it asks the page to load the previous episode, and is hidden when
        // there is none.
        if (mPlayerData.isMovie()) {
            // is movie
            prevEpiBtn.setVisibility(mPlayerData.isLive() || mPlayerData.isDvr() ? View.GONE : View.VISIBLE);
            prevEpiBtn.setOnClickListener(v -> mPlayer.seekTo(0));

        } else {
            // is episode or other
            if (mPrevId == null) {
                prevEpiBtn.setVisibility(View.GONE);
            } else {
                prevEpiBtn.setVisibility(View.VISIBLE);
                prevEpiBtn.setOnClickListener(v -> {
                    togglePlayer();
                    mEvaluateJavascript.replaceEpisode(mPrevId, null);
                });
            }
        }

        // Subtitle button
        GlideUtils.load(this, mImageAssetUrls.get(Constants.ICON_CC), R.drawable.ic_cc, mCcButton);
        mCcButton.setOnClickListener(v -> {
            mCCEnabled = !mCCEnabled;
            // Enabling picks the second text track item and disabling picks the first; with a
            // single text track item, both pick it.
            int defaultIndex = mCCEnabled && textTrackItems.size() > 1 ? 1 : 0;
            final TrackItem item = textTrackItems.get(defaultIndex);
            mPlayer.changeTrack(item.getUniqueId());
        });

        // Audio Button
        GlideUtils.load(this, mImageAssetUrls.get(Constants.ICON_AUDIO), R.drawable.ic_audio, mAudioButton);
        // Calls mPlayer.pause() directly rather than pause(), so the controls are not shown and
        // locked behind the audio screen. Back later resumes through play(), which clears the
        // lock.
        mAudioButton.setOnClickListener(v -> {
            mRvAudio.setAdapter(mAudioTrackItemAdapter);
            mPlayer.pause();
            showAudioSelection(true);
        });

        // Back buttons
        mPlayerBackBtn.setImageResource(R.drawable.ic_back);
        mPlayerBackBtn.setOnClickListener(v -> onBackPressed());
        mAudioBackBtn.setOnClickListener(v -> onBackPressed());
        mAudioBackBtn.setImageResource(R.drawable.ic_back);

        // EPG Button
        epgBtn.setImageResource(R.drawable.ic_epg);
        epgBtn.setOnClickListener(v -> {
            showEPG(epgBtn);
        });

        // OnShow
        if (isFirstInit) {
            showControls(false);
        }
    }

    /**
     * Shows the CC and audio buttons only when tracksAvailable reported usable tracks;
     * togglePlayer calls it after clearing both flags to hide them again.
     */
    private void setPlayerSettingsBtnState() {
        mCcButton.setVisibility(mCCAvailable ? View.VISIBLE : View.GONE);
        mAudioButton.setVisibility(mAudioAvailable ? View.VISIBLE : View.GONE);
    }

    /**
     * Uses INVISIBLE rather than GONE, so onBackPressed can tell the screens apart by which
     * container is VISIBLE.
     */
    private void showAudioSelection(boolean show) {
        if (show) {
            mPlayerContainer.setVisibility(View.INVISIBLE);
            mControlsView.setVisibility(View.INVISIBLE);
            mAudioContainer.setVisibility(View.VISIBLE);
        } else {
            mPlayerContainer.setVisibility(View.VISIBLE);
            mControlsView.setVisibility(View.VISIBLE);
            mAudioContainer.setVisibility(View.INVISIBLE);
        }
    }

    private void playPause() {
        if (mPlayer != null) {
            // Toggles on the player's current state; pause() and play() each also check it.
            if (mPlayer.isPlaying()) pause();
            else play();

        } else {
            Log.w(TAG, "mPlayer is null!");
        }
    }

    /**
     * Seeks forward by the configured interval from the current position. Example with a 10,000 ms
     * interval: an offset of 15,000 becomes 5,000 and then 0 on the next press.
     */
    private void fastForward(ImageButton btn) {
        // The live offset shrinks as playback moves toward the live edge, and stays at zero there.
        livePlaybackStaticPosition = Math.max(0, livePlaybackStaticPosition - mPlayerData.getSeekIntervalInMs());

        mPlayer.seekTo(mPlayer.getCurrentPosition() + mPlayerData.getSeekIntervalInMs());
        autoHideControls();

        btn.requestFocus();
    }

    /**
     * The live offset grows by one interval per press, so two presses with a 10,000 ms interval
     * make it 20,000. The seek bar then sits that far left of the live edge.
     */
    private void rewind(ImageButton btn) {
        livePlaybackStaticPosition += mPlayerData.getSeekIntervalInMs();

        mPlayer.seekTo(mPlayer.getCurrentPosition() - mPlayerData.getSeekIntervalInMs());
        autoHideControls();

        btn.requestFocus();
    }

    /**
     * Seeking to the duration jumps to the end of the stream window. The zero offset puts the seek
     * bar at its end, and the "behind live" time label is hidden.
     */
    private void goToLive(Button btn) {
        livePlaybackStaticPosition = 0;

        mPlayer.seekTo(mPlayer.getDuration());
        mTimestampCurrent.setVisibility(View.GONE);

        autoHideControls();

        btn.requestFocus();
    }


    /*** EPG stuff ***/

    private void showEPG(ImageButton epgBtn) {
        // Captures visibility before hiding, so onBackPressed can restore it. The lock is cleared
        // first, because hideControls refuses to act while paused controls are locked.
        controlsVisibilityBeforeEpg = isControlsVisible;

        cancelAutoHideControls();
        lockControlsVisibility = false;
        hideControls();

        EpgFragment epgFragment = EpgFragment.newInstance(mPlayerData);

        // The fragment is tagged "epg" so onKeyDown and onBackPressed can find it. It is added to
        // the back stack so popBackStack removes it.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.epg_container, epgFragment, "epg")
                .addToBackStack("epg")
                .commit();

    }


    private void play() {
        // Only acts when not already playing. Clearing the lock lets the scheduled hide take
        // effect.
        if (!mPlayer.isPlaying()) {
            mPlayer.play();

            lockControlsVisibility = false;
            autoHideControls();
        }
    }

    private void pause() {
        // showControls must run before the lock is set, because it returns early while locked. The
        // controls therefore appear first and then stay up until playback resumes.
        if (mPlayer.isPlaying()) {
            mPlayer.pause();

            showControls(false);
            lockControlsVisibility = true;
        }
    }


    /*** Toggle between player and webview ***/

    private void togglePlayer() {
        // Visibility of the web view decides the direction. Going to the player fades the web view
        // out over 300 ms, keeps the screen on, and creates a player only if none exists, since
        // onPlayerReloaded builds its own.
        if (mWebView.getVisibility() == View.VISIBLE) {
            // Switch to Player view
            Log.d(TAG, "Toggle: Web View => Player View");

            mWebView.animate().alpha(0.0f)
                    .setDuration(300)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            mWebView.setVisibility(View.GONE);
                        }
                    });

            mPlayerContainer.setVisibility(View.VISIBLE);

            keepScreenOn(true);

            // isFirstInit true makes initControls show the controls without auto-hide.
            if (mPlayer == null) {
                initKalturaPlayer(mPlayerData.getKalturaVideoId(), true);
            }

        } else {
            // Switch to Web view
            Log.d(TAG, "Toggle: Player View => Web View");

            if (mWebView != null) {
                mWebView.animate().alpha(1.0f)
                        .setDuration(300)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                                super.onAnimationStart(animation);

                                if (mWebView != null) {
                                    mWebView.setVisibility(View.VISIBLE);
                                    mWebView.requestFocus();
                                }
                            }
                        });
            }

            if (mPlayerContainer != null) {
                mPlayerContainer.setVisibility(View.INVISIBLE);
            }

            keepScreenOn(false);

            // Send WatchHistory before destroying player
            sendWatchHistory();

            mPlayer.destroy();
            mPlayer = null;
            mPlayerData = null;

            // Resets per-media state so the next request starts with hidden CC and audio buttons,
            // no adapters and a live offset of zero.
            mCCAvailable = false;
            mAudioAvailable = false;
            mCCEnabled = false;
            setPlayerSettingsBtnState();

            mAudioTrackItemAdapter = null;
            mTextTrackItemAdapter = null;
            livePlaybackStaticPosition = 0;

            cancelAutoHideControls();
            // The lock is cleared before hideControls, which would otherwise return early if
            // playback was paused when leaving.
            lockControlsVisibility = false;
            hideControls();

            mWebView.requestFocus();
        }
    }

    /**
     * Sends only when a player and a non-empty video id exist. The position is converted with the
     * same Constants.SECOND divisor that saveWatchHistoryState uses to get seconds.
     */
    private void sendWatchHistory() {
        if (mPlayer != null && mPlayerData.getKalturaVideoId() != null && !mPlayerData.getKalturaVideoId().isEmpty()) {
            mEvaluateJavascript.sendWatchHistory(mPlayerData.getKalturaVideoId(), mPlayer.getCurrentPosition() / Constants.SECOND, null);
        }
    }

    /**
     * The screen stays awake only while the player view is shown.
     */
    private void keepScreenOn(boolean keepOn) {
        if (keepOn) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /*** SeekBar stuff ***/

    private void updateSeekBarPosition() {
        // Skipped while the controls are hidden. The next playhead update after they reappear
        // brings the bar up to date.
        if (isControlsVisible) {
            setSeekBarPosition(mPlayer.getCurrentPosition(), mPlayer.getDuration());
        }
    }

    /**
     * For live and DVR, progress is the duration minus the live offset. For example, a duration of
     * 3,600,000 ms and an offset of 30,000 give 3,570,000. The label shows the offset with a minus
     * sign and only when behind live. For on-demand content, a duration of 600,000 and position
     * 150,000 show 150,000 elapsed and -450,000 remaining.
     */
    private void setSeekBarPosition(long currentPosition, long duration) {
        if (mPlayerData.isLive() || mPlayerData.isDvr()) {
            mSeekBar.setProgress((int) duration - (int) livePlaybackStaticPosition);
            mTimestampCurrent.setText("-" + StringUtils.getTimestamp(livePlaybackStaticPosition));
            mTimestampCurrent.setVisibility(livePlaybackStaticPosition > 0 ? View.VISIBLE : View.GONE);
        } else {
            mSeekBar.setProgress((int) currentPosition);
            mTimestampCurrent.setText(StringUtils.getTimestamp(currentPosition));
            mTimestampRemaining.setText("-" + StringUtils.getTimestamp(duration - currentPosition));
        }
    }


    /*** Watch History stuff ***/

    private void saveWatchHistoryState() {
        // A checkpoint is sent once progress is at least the interval away from the last one, in
        // either direction, so seeks back count too. With last 100 and interval 30, time 130 sends
        // and moves the checkpoint to 130. Time 70 also sends.
        if (mPlayer != null) {
            int timeInSec = (int) (mPlayer.getCurrentPosition() / Constants.SECOND);
            int watchHistoryInterval = mPlayerData.getAssets().getWatchHistoryInterval();

            if (lastSavedVideoPositionInSec + watchHistoryInterval <= timeInSec ||
                    lastSavedVideoPositionInSec - watchHistoryInterval >= timeInSec) {
                // record watch history every X sec of video progress
                lastSavedVideoPositionInSec = timeInSec;
                sendWatchHistory();
            }
        }
    }

    /**
     * Adds no behaviour beyond the base class.
     */
    @Override
    protected void onStop() {
        super.onStop();
    }

}
