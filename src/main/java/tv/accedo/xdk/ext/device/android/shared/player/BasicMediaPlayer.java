/*
 * Wraps the platform android.media.MediaPlayer behind the player API that JavaScript calls,
 * drawing video on the holder of the SurfaceView given to setDisplay. load records the URL, tears
 * down the previous player and schedules openVideo after a delay. Until onPrepared clears
 * mIsLoading, play calls are kept in mLastCommand and replayed afterwards. Seeks made before the
 * first frame renders wait in mInitialSeekCommand and run from onInfo. Activity pause and resume
 * broadcasts save the position, release the player and reopen it once a surface holder is present
 * again, with state changes reported through requestStateChange.
 */
package tv.accedo.xdk.ext.device.android.shared.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.webkit.JavascriptInterface;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.Locale;

import tv.accedo.xdk.ext.device.android.shared.ApplicationEvent;

public class BasicMediaPlayer extends AbstractPlayer {
    private static final String LOG_TAG = BasicMediaPlayer.class.getName(),
            NOT_SUPPORTED_MSG = "This method is not supported.";
    /**
     * Delay in milliseconds between load and openVideo.
     */
    private static final int LOAD_DELAY = 1000;

    private SurfaceHolder mSurfaceHolder;
    private android.media.MediaPlayer mp;
    /**
     * mIsHLS is derived from the URL suffix in load; mShouldContinueOnResume is set by onPause and
     * cleared by load or onResume; mHasFinished is set on completion; mCanSeek is set by the first
     * rendered frame; mIsLoading runs from load until onPrepared or onError.
     */
    private boolean mIsHLS, mShouldContinueOnResume, mHasFinished, mCanSeek, mIsLoading;
    private String mUrl;
    /**
     * A single slot, so a later queued command replaces an earlier one; onPrepared runs it once
     * and clears it.
     */
    private Command mLastCommand;
    /**
     * Identity token for the newest scheduled open; older runnables compare unequal and do
     * nothing.
     */
    private Runnable mPendingOpen;
    /**
     * Seek requested before mCanSeek was true; executed from onInfo when rendering starts.
     */
    private PlayAtCommand mInitialSeekCommand;

    public BasicMediaPlayer(Context context) {
        super(context);
        // The handler replaces the one made by the superclass.
        registerSystemEventHandlers();
        mHandler = new Handler();
    }

    @Override
    public void setDisplay(SurfaceView surfaceView) {
        super.setDisplay(surfaceView);
        // openVideo returns early without a holder, so this is what lets a pending or resumed open
        // proceed.
        mSurfaceHolder = surfaceView.getHolder();
        // a new holder after an activity pause reopens the video
        onResume();
    }

    @JavascriptInterface
    @Override
    public void load(String url) {
        show();
        mShouldContinueOnResume = false;
        mLastCommand = null;
        mHasFinished = false;
        mCanSeek = false;
        mIsLoading = true;
        // Captured before mIsHLS is overwritten, because teardown depends on the type of the
        // previous stream, not the new one.
        boolean wasHLS = mIsHLS;
        mUrl = url;
        String lowerUrl = url.toLowerCase(Locale.ENGLISH);
        mIsHLS = lowerUrl.endsWith(".m3u") || lowerUrl.endsWith(".m3u8");

        if (mp != null) {
            if (wasHLS) {
                // A previous HLS player is released and nulled, so openVideo builds a fresh
                // instance; other players are kept, returned to idle and reused.
                reset();
            } else {
                // stop() is only taken by a prepared player, not in error or before opening
                if (mCurrentState != null && mCurrentState != State.Error) {
                    mp.stop();
                }
                mp.reset();
                // Going to the null state sends no event, so listeners hear nothing until the new
                // video is prepared.
                requestStateChange(null);
            }
        }

        // Opening is deferred by LOAD_DELAY ms. Commands arriving in the meantime are queued,
        // because mIsLoading is already true. Only the latest load opens.
        mPendingOpen = new Runnable() {
            @Override
            public void run() {
                // If load(A) and then load(B) arrive within 1000 ms, A's runnable finds
                // mPendingOpen replaced and only B opens.
                if (mPendingOpen == this) {
                    openVideo();
                }
            }
        };
        new Handler().postDelayed(mPendingOpen, LOAD_DELAY);
    }

    @JavascriptInterface
    @Override
    public void play() {
        // Error state blocks playback until a later load clears the state.
        if (mCurrentState == State.Error) {
            return;
        }
        if (mIsLoading) {
            mLastCommand = new PlayCommand();
            return;
        }
        // onCompletion released the HLS player, so the stream is reloaded; the recursive play then
        // hits the mIsLoading branch and is queued.
        if (mIsHLS && mHasFinished) {
            load(mUrl);
            // queued while the stream loads again
            play();
            return;
        } else {
            if(null == mp) {
                return;
            } 
        }
        // stop hides the view by zeroing its size, so the stored layout is reapplied before
        // starting.
        show();
        mp.start();
        requestStateChange(State.Playing);
    }

    @JavascriptInterface
    @Override
    public void play(int ms) {
        if (mCurrentState == State.Error) {
            return;
        }
        if (mIsLoading) {
            mLastCommand = new PlayAtCommand(ms);
            return;
        }
        if (mIsHLS && mHasFinished) {
            load(mUrl);
            // queued while the stream loads again
            play(ms);
            return;
        } else {
            if(null == mp){
                return;
            }
        }
        // The seek may itself be deferred into mInitialSeekCommand if no frame has rendered yet.
        play();
        seekTo(ms);
    }

    @JavascriptInterface
    @Override
    public void pause() {
        // Only a Playing player is paused; calls in any other state are ignored.
        if (mp == null || mCurrentState == State.Error || mCurrentState != State.Playing) {
            return;
        }
        mp.pause();
        requestStateChange(State.Paused);
    }

    @JavascriptInterface
    @Override
    public void stop() {
        if (mp == null || mCurrentState == State.Error) {
            return;
        }
        // seekTo runs while the state is not yet Stopped, so it seeks rather than taking its
        // restart branch; pausing instead of a native stop keeps the player prepared for a later
        // play.
        hide();
        seekTo(0);
        mp.pause();
        requestStateChange(State.Stopped);
    }

    @JavascriptInterface
    @Override
    public void seekTo(int ms) {
        if (mp == null || mCurrentState == State.Error) {
            return;
        }
        // Seeking a stopped player restarts playback at that position through play(ms).
        if (mCurrentState == State.Stopped) {
            play(ms);
            return;
        }
        if (mCanSeek) {
            int duration = getDuration();
            // Targets at or past the end are pulled back one second, e.g. duration 60000 and ms
            // 60000 give 59000.
            if (ms >= duration) {
                ms = duration - 1000;
            }
            mp.seekTo(ms);
        } else {
            // Kept as a PlayAtCommand, so when it runs it also calls play, not just seek.
            mInitialSeekCommand = new PlayAtCommand(ms);
        }
    }

    @JavascriptInterface
    @Override
    public void setSpeed(float scale) {
        throw new UnsupportedOperationException(NOT_SUPPORTED_MSG);
    }

    @JavascriptInterface
    @Override
    public int getDuration() {
        if (mp == null || mCurrentState == State.Error) {
            return 0;
        }
        return mp.getDuration();
    }

    @Override
    public int getVideoHeight() {
        // Video dimensions are not reported; always 0.
        return 0;
    }

    @Override
    public int getVideoWidth() {
        return 0;
    }

    @JavascriptInterface
    @Override
    public int getCurrentPosition() {
        if (mp == null || mCurrentState == State.Error) {
            return 0;
        }
        return mp.getCurrentPosition();
    }

    @JavascriptInterface
    @Override
    public void setVolume(float volume) {
        if (mp == null || mCurrentState == State.Error) {
            return;
        }
        mp.setVolume(volume, volume);
    }

    @JavascriptInterface
    @Override
    public void reset() {
        // Releases the native player, so the next openVideo must create a new one; the null state
        // change sends no event.
        if (mp != null) {
            mp.stop();
            mp.release();
            mp = null;
        }
        requestStateChange(null);
    }

    @JavascriptInterface
    @Override
    public void setAudioTrack(int index) {
        throw new UnsupportedOperationException(NOT_SUPPORTED_MSG);
    }

    @JavascriptInterface
    @Override
    public int getCurrentAudioTrackIndex() {
        throw new UnsupportedOperationException(NOT_SUPPORTED_MSG);
    }

    @JavascriptInterface
    @Override
    public String getAudioTracks() {
        throw new UnsupportedOperationException(NOT_SUPPORTED_MSG);
    }

    @JavascriptInterface
    @Override
    public void setDrmAttributes(String attributes) {
        throw new UnsupportedOperationException(NOT_SUPPORTED_MSG);
    }

    /**
     * Used for failures thrown by openVideo; reports both an Error state change and an Error event
     * with the message.
     */
    private void handleError(Exception e) {
        String ex = "Playback Error occurred: " + e.getMessage();
        Log.e(LOG_TAG, ex);
        requestStateChange(State.Error);
        PlayerEvent error = new PlayerEvent(PlayerEvent.EventType.Error);
        error.setErrorMessage(ex);
        dispatchEvent(error);
    }

    private android.media.MediaPlayer newMediaPlayerInstance() {
        // Looping is off so onCompletion fires at the end; one listener object receives every
        // callback.
        android.media.MediaPlayer mp = new android.media.MediaPlayer();
        mp.setLooping(false);
        MediaPlayerListener listener = new MediaPlayerListener();
        mp.setOnPreparedListener(listener);
        mp.setOnSeekCompleteListener(listener);
        mp.setOnCompletionListener(listener);
        mp.setOnErrorListener(listener);
        mp.setOnInfoListener(listener);
        return mp;
    }

    private void onPause() {
        // The position is read before reset releases the player, since getCurrentPosition returns
        // 0 afterwards.
        int position = getCurrentPosition();
        mShouldContinueOnResume = true;
        if (mCurrentState == State.Playing) {
            pause();
            // pause runs first so the state is Paused, and resuming later replays play-then-seek
            // at the saved position.
            mLastCommand = new PlayAtCommand(position);
        } else if (mCurrentState == State.Paused) {
            mLastCommand = new PauseAtFromPreparedCommand(position);
        } else {
            // Only a playing or paused session is restored on resume.
            mShouldContinueOnResume = false;
        }
        reset();
        // Clearing the holder makes onResume wait until setDisplay supplies a new one.
        mSurfaceHolder = null;

    }

    private void onResume() {
        // Either the RESUMED broadcast or setDisplay may arrive first; whichever comes second,
        // with both conditions met, reopens the video.
        if (mShouldContinueOnResume && mSurfaceHolder != null) {
            mShouldContinueOnResume = false;
            openVideo();
        }
    }

    private void openVideo() {
        if (mUrl == null || mSurfaceHolder == null) {
            return;
        }
        if (mp == null) {
            mp = newMediaPlayerInstance();
        }

        // Holder and display are set on each open because a released player loses them.
        mSurfaceHolder.setFormat(PixelFormat.UNKNOWN);
        mp.setDisplay(mSurfaceHolder);
        mp.setScreenOnWhilePlaying(true);

        try {
            mp.setDataSource(mUrl);
            // prepare is synchronous; once it returns the state becomes Prepared and a Load event
            // carries the duration.
            mp.prepare();
            requestStateChange(State.Prepared);
            PlayerEvent mainEvent = new PlayerEvent(PlayerEvent.EventType.Load);
            mainEvent.setDuration(mp.getDuration());
            dispatchEvent(mainEvent);
        } catch (IOException | IllegalStateException e) {
            // Failures from setDataSource or prepare leave the player in Error state until the
            // next load.
            handleError(e);
        }
    }

    private void registerSystemEventHandlers() {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts are ignored when there is neither a player nor a session waiting to
                // resume.
                if (mp == null && !mShouldContinueOnResume) {
                    return;
                }
                String stateString = intent.getStringExtra("state");
                ApplicationEvent.ActivityState state = ApplicationEvent.ActivityState.getState(stateString);
                switch (state) {
                    case RESUMED:
                        onResume();
                        break;
                    case PAUSED:
                        onPause();
                        break;
                    default:
                        Log.d(LOG_TAG, "Unexpected state");
                }
            }
        };
        LocalBroadcastManager.getInstance(mContext).registerReceiver(receiver, new IntentFilter(ApplicationEvent.ACTIVITY_STATUS_CHANGE));
    }

    private class MediaPlayerListener implements android.media.MediaPlayer.OnErrorListener, android.media.MediaPlayer.OnPreparedListener, android.media.MediaPlayer.OnCompletionListener, android.media.MediaPlayer.OnSeekCompleteListener, android.media.MediaPlayer.OnInfoListener {


        @Override
        public void onPrepared(android.media.MediaPlayer player) {
            // Cleared before running the queued command, otherwise play would queue it again
            // instead of acting.
            mIsLoading = false;
            if (mLastCommand != null) {
                mLastCommand.execute();
                mLastCommand = null;
            }
        }

        @Override
        public void onCompletion(android.media.MediaPlayer player) {
            // Completion after an error is ignored; onError returns false, which makes the
            // platform also call this listener.
            if (State.Error.equals(mCurrentState)) {
                return;
            }
            mHasFinished = true;
            if (mIsHLS) {
                // HLS players are released here; a later play sees mHasFinished and reloads the
                // URL.
                reset();
            } else {
                // A non-HLS player is started and paused to stay prepared, which emits playing and
                // paused state events before the stopped one below.
                play();
                pause();
            }
            // With the state Stopped, a later seekTo goes through play(ms) and restarts playback.
            requestStateChange(State.Stopped);
            PlayerEvent complete = new PlayerEvent(PlayerEvent.EventType.Complete);
            complete.setState("stopped");
            dispatchEvent(complete);
        }

        @Override
        public boolean onError(android.media.MediaPlayer player, int type, int extra) {
            mIsLoading = false;
            // Only the first error is reported; returning false lets the platform go on to
            // onCompletion.
            if (mCurrentState == State.Error) {
                return false;
            }
            requestStateChange(State.Error);
            PlayerEvent event = new PlayerEvent(PlayerEvent.EventType.Error);
            String errorMsg, errorType;
            // The message is chosen from the extra code, not the type; unknown codes use their
            // number as the error type.
            switch (extra) {
                case android.media.MediaPlayer.MEDIA_ERROR_IO:
                    errorType = "MEDIA_ERROR_IO";
                    errorMsg = "File or network related operation errors.";
                    break;
                case android.media.MediaPlayer.MEDIA_ERROR_MALFORMED:
                    errorType = "MEDIA_ERROR_MALFORMED";
                    errorMsg = "Bitstream is not conforming to the related coding standard or file spec.";
                    break;
                case android.media.MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
                    errorType = "MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK";
                    errorMsg = "The video is streamed and its container is not valid for progressive playback";
                    break;
                case android.media.MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                    errorType = "MEDIA_ERROR_SERVER_DIED";
                    errorMsg = "Media server died";
                    break;
                case android.media.MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                    errorType = "MEDIA_ERROR_TIMED_OUT";
                    errorMsg = "Some operation takes too long to complete";
                    break;
                case android.media.MediaPlayer.MEDIA_ERROR_UNKNOWN:
                    errorType = "MEDIA_ERROR_UNKNOWN";
                    errorMsg = "Unspecified media player error with TYPE:" + type + " EXTRA CODE: " + extra;
                    break;
                case android.media.MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                    errorType = "MEDIA_ERROR_UNSUPPORTED";
                    errorMsg = "Media framework does not support the feature";
                    break;
                default:
                    errorType = String.valueOf(extra);
                    errorMsg = "Playback Error occurred: TYPE: " + type + " EXTRA CODE: " + extra;
            }
            event.setErrorType(errorType);
            event.setErrorMessage(errorMsg);
            dispatchEvent(event);
            return false;
        }

        @Override
        public boolean onInfo(android.media.MediaPlayer mp, int what, int extra) {
            switch (what) {
                // The first rendered frame marks the stream seekable and runs any seek deferred by
                // seekTo.
                case android.media.MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                    mCanSeek = true;
                    if (mInitialSeekCommand != null) {
                        mInitialSeekCommand.execute();
                        mInitialSeekCommand = null;
                    }
                    break;
            }
            return false;
        }

        @Override
        public void onSeekComplete(android.media.MediaPlayer mp) {

        }
    }

    /**
     * Deferred action replayed after preparation or rendering starts.
     */
    private interface Command {
        void execute();
    }

    private class PlayCommand implements Command {
        @Override
        public void execute() {
            play();
        }
    }

    private class PauseCommand implements Command {
        @Override
        public void execute() {
            pause();
        }
    }

    /**
     * Plays, then seeks to the stored position; the seek may defer again if no frame has rendered.
     */
    private class PlayAtCommand extends PlayCommand {
        private final int pos;

        PlayAtCommand(int pos) {
            this.pos = pos;
        }

        @Override
        public void execute() {
            super.execute();
            seekTo(pos);
        }
    }

    /**
     * Seeks first, then pauses; the pause only takes effect if the state is Playing.
     */
    private class PauseAtCommand extends PauseCommand {
        private final int pos;

        PauseAtCommand(int pos) {
            this.pos = pos;
        }

        @Override
        public void execute() {
            seekTo(pos);
            super.execute();
        }
    }

    /**
     * Queued by onPause for a paused session, so the reopened player lands paused at the saved
     * position rather than left prepared.
     */
    private class PauseAtFromPreparedCommand extends PauseAtCommand {

        PauseAtFromPreparedCommand(int pos) {
            super(pos);
        }

        @Override
        public void execute() {
            // Starts the native player directly rather than through play(), so no Playing state
            // event is sent; the state is set so that the pause below applies.
            mp.start();
            mCurrentState = State.Playing;
            super.execute();
        }
    }
}
