/*
 * Base activity that runs full screen, holds music audio focus while started, and announces its
 * lifecycle to the rest of the app. onPause, onResume, onStart and onDestroy each send a local
 * ACTIVITY_STATUS_CHANGE broadcast that carries the state's callback name, which the network
 * monitor listens for. Audio focus is requested in onStart and abandoned in onStop, and focus
 * changes reach two hooks that subclasses can override.
 */
package tv.accedo.xdk.ext.device.android.shared;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class BaseActivity extends Activity {

    protected static final String LOG_TAG = BaseActivity.class.getSimpleName();

    protected Context mContext;

    protected AudioManager.OnAudioFocusChangeListener mAudioFocusListener = new CustomOnAudioFocusChangeListener();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;

        // requestWindowFeature only takes effect before content is added, so a subclass must call
        // super.onCreate before setting its layout.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    protected void onPause() {
        // The pause event goes out before super.onPause, while onResume sends its event only after
        // super.onResume has returned.
        dispatchLifeCycleEvent(ApplicationEvent.ActivityState.PAUSED);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        dispatchLifeCycleEvent(ApplicationEvent.ActivityState.RESUMED);
    }

    @Override
    protected void onDestroy() {
        // STOPPED is sent from onDestroy, not onStop, and BaseNetwork removes its lifecycle
        // listener when it receives it.
        dispatchLifeCycleEvent(ApplicationEvent.ActivityState.STOPPED);
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        final AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int result = am.requestAudioFocus(mAudioFocusListener,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);
        // The hook runs here only when the request result equals AUDIOFOCUS_GAIN; focus that is
        // granted later arrives through the listener instead.
        if (result == AudioManager.AUDIOFOCUS_GAIN) {
            onAudioFocusGain();
        }
        dispatchLifeCycleEvent(ApplicationEvent.ActivityState.STARTED);
    }

    @Override
    protected void onStop() {
        final AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        am.abandonAudioFocus(mAudioFocusListener);

        super.onStop();
    }

    protected void dispatchLifeCycleEvent(final ApplicationEvent.ActivityState state) {
        // Use LocalBroadcastManager to notify the components within this app of the activity status change.
        final Intent intent = new Intent(ApplicationEvent.ACTIVITY_STATUS_CHANGE);
        // The extra holds the callback name, so PAUSED becomes "onPause", which
        // ActivityState.getState maps back to the enum.
        intent.putExtra("state", state.toString());
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    protected void onAudioFocusGain() {
        Log.v(LOG_TAG, "Audio focus gain.");
    }

    protected void onAudioFocusLoss() {
        Log.v(LOG_TAG, "Audio focus loss.");
        final AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        am.abandonAudioFocus(mAudioFocusListener);
    }

    protected class CustomOnAudioFocusChangeListener implements AudioManager.OnAudioFocusChangeListener {

        public void onAudioFocusChange(final int focusChange) {
            // Only full gain and permanent loss are handled; transient losses and ducking fall
            // through with no action.
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    onAudioFocusGain();
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    onAudioFocusLoss();
                    break;
            }
        }
    }
}
