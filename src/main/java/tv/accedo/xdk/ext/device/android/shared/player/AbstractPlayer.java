package tv.accedo.xdk.ext.device.android.shared.player;

import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Base for players driven from a web page through JavascriptInterface calls. It holds the
 * listeners, the current state and the last requested layout. The Handler is bound to the thread
 * that constructs the player, and layout changes are posted to it.
 */
public abstract class AbstractPlayer implements MediaPlayer {
    private static final String LOG_TAG = AbstractPlayer.class.getSimpleName();
    static final String NOT_SUPPORTED = "Function not supported";
    protected SurfaceView mSurfaceView;
    protected Context mContext;
    protected Handler mHandler;
    protected State mCurrentState;
    protected List<EventListener> eventListeners;
    private FrameLayout.LayoutParams mLayoutParam;
    protected AbstractPlayer(Context context) {
        this.mContext = context;
        mHandler = new Handler();
        eventListeners = new ArrayList<>();
        final Point screenSize = getScreenSize();
        // Until setVideoSizeAndPosition is called, show() restores a full-screen layout at the
        // top-left corner.
        mLayoutParam = newFrameLayoutParams(screenSize.x, screenSize.y, 0, 0);
    }


    /**
     * Provide the player instance with the view to place video.
     * For most of the player, the instance will need the view to display video.
     *
     * @param view this parameter could be null
     */
    @Override
    public void setDisplay(SurfaceView view) {
        this.mSurfaceView = view;
    }


    /**
     * If the player is instantiated, the app could request to apply the size and position
     * properties immediately.
     *
     * @param w   The width of the video in pixels
     * @param h   The height of the video in pixels
     * @param t   The top margin of the video in pixels
     * @param l   The left margin of the video in pixels
     */
    @JavascriptInterface
    @Override
    public void setVideoSizeAndPosition(final int w, final int h, final int t, final int l) {
        mLayoutParam = newFrameLayoutParams(w, h, t, l);
        applyLayoutParamsOnUiThread(mLayoutParam);
    }

    /**
     * Make the player fullscreen
     */
    @JavascriptInterface
    @Override
    public void setFullscreen() {
        Point screenSize = getScreenSize();
        setVideoSizeAndPosition(screenSize.x, screenSize.y, 0, 0);
    }


    /**
     * Add an event listener to listen to video playback events,
     * for e.g - playing, seeking, etc.
     *
     * @param listener the listener to receive media player events.
     */
    @Override
    public void addEventListener(EventListener listener) {
        // Duplicate registrations are ignored, so a listener added twice still receives each event
        // once.
        if (eventListeners.contains(listener)) {
            return;
        }
        eventListeners.add(listener);
    }

    /**
     * Remove an event listener.
     *
     * @param listener the listener to received media player events.
     */
    @Override
    public void removeEventListener(EventListener listener) {
        eventListeners.remove(listener);
    }

    /**
     * Dispatch a media player event to all listeners.
     *
     * @param event an PlayerEvent to be dispatched by the player.
     */
    protected void dispatchEvent(PlayerEvent event) {
        // Listeners run synchronously, in registration order. A listener must not add or remove
        // listeners inside onEvent, because the ArrayList iterator would throw
        // ConcurrentModificationException.
        for (EventListener listener : eventListeners) {
            listener.onEvent(event);
        }
    }

    /**
     * Dispatch a stateChange event for the internal state.
     * Stored in {@link AbstractPlayer#mCurrentState} variable.
     */
    protected void dispatchCurrentStateAsStateChangeEvent() {
        if (mCurrentState == null) {
            return;
        }
        PlayerEvent event = new PlayerEvent(PlayerEvent.EventType.StateChange);
        // Preparing and Prepared are reported as "stopped". Other states use the lower-case enum
        // name, for example Buffering becomes "buffering". Locale.ENGLISH keeps this independent
        // of the device locale.
        switch (mCurrentState) {
            case Preparing:
            case Prepared:
                event.setState("stopped");
                break;
            default:
                event.setState(mCurrentState.toString().toLowerCase(Locale.ENGLISH));
        }
        dispatchEvent(event);
    }


    /**
     * Enumeration that presents all possible player instance state.
     */
    protected enum State {
        Preparing, Prepared, Connecting, Buffering,
        Playing, Paused, Stopped, Error
    }

    /**
     * Mark the player's state and fire event to notify listeners if it's necessary.
     *
     * @param newState of type State
     */
    protected void requestStateChange(State newState) {
        Log.d(LOG_TAG, "State change from [" + mCurrentState + "] to [" + newState + "]");
        boolean skipDispatch = false;
        // Setting the same state again does nothing, so no duplicate event is sent.
        if(mCurrentState == null || !mCurrentState.equals(newState)) {
            skipDispatch = (mCurrentState == null || newState == null);
            this.mCurrentState = newState;
            // no event when leaving or entering the unset state
            if(skipDispatch) {
                return;
            }
            dispatchCurrentStateAsStateChangeEvent();
        }
    }

    /**
     * Without a display set through setDisplay nothing is laid out; show() applies the size later.
     */
    protected void applyLayoutParamsOnUiThread(final FrameLayout.LayoutParams layoutParams) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mSurfaceView != null) {
                    mSurfaceView.setLayoutParams(layoutParams);
                }
            }
        });
    }

    /**
     * Arguments are width, height, top, left, while setMargins takes left, top, right, bottom. For
     * example, (1280, 720, 50, 100) gives a 1280x720 view 100 px from the left and 50 px from the
     * top.
     */
    protected FrameLayout.LayoutParams newFrameLayoutParams(final int w, final int h, final int t, final int l) {
        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(w, h);
        params.setMargins(l, t, 0, 0);
        return params;
    }

    /**
     * Show the player instance view
     */
    @JavascriptInterface
    public void show() {
        applyLayoutParamsOnUiThread(mLayoutParam);
    }

    /**
     * Hide the player instance view
     */
    @JavascriptInterface
    public void hide() {
        // Hiding collapses the view to 0x0 but keeps its margins. mLayoutParam is left unchanged,
        // so show() restores the previous size.
        FrameLayout.LayoutParams params = newFrameLayoutParams(0, 0, mLayoutParam.topMargin, mLayoutParam.leftMargin);
        applyLayoutParamsOnUiThread(params);
    }

    protected Point getScreenSize() {
        final WindowManager wm = (WindowManager) mContext.
                getSystemService(Context.WINDOW_SERVICE);
        final Point size = new Point();
        Display display = wm.getDefaultDisplay();
        display.getSize(size);
        return size;
    }
}
