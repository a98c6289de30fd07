package tv.accedo.xdk.viki.app;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import tv.accedo.xdk.ext.device.android.shared.ApplicationEvent;

public class BaseActivity extends FragmentActivity {
	protected static final String LOG_TAG = BaseActivity.class.getSimpleName();

	/**
	 * The activity context
	 */
	protected Context mContext;

	/**
	 * Custom {@link android.media.AudioManager.OnAudioFocusChangeListener}
	 */
	protected OnAudioFocusChangeListener mAudioFocusListener = new CustomOnAudioFocusChangeListener();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	/**
	 * Dispatch activity pause lifecycle events.
	 */
	@Override
	protected void onPause() {
		// Dispatched before super.onPause() so listeners hear about the pause first.
		dispatchLifeCycleEvent(ApplicationEvent.ActivityState.PAUSED);
		super.onPause();
	}

	/**
	 * Dispatch activity resume lifecycle events.
	 */
	@Override
	protected void onResume() {
		// Dispatched after super.onResume(), once the activity has resumed.
		super.onResume();
		dispatchLifeCycleEvent(ApplicationEvent.ActivityState.RESUMED);
	}

	/**
	 * Dispatch activity destroy lifecycle events.
	 */
	@Override
	protected void onDestroy() {
		// STOPPED is sent on destroy, not from onStop.
		dispatchLifeCycleEvent(ApplicationEvent.ActivityState.STOPPED);
		super.onDestroy();
	}

	/**
	 * Request audio focus and dispatch activity start lifecycle events.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		// Focus granted at once does not reach the listener, so the gain hook is called here
		// directly.
		AudioManager manager = (AudioManager)getSystemService(AUDIO_SERVICE);
		int result = manager.requestAudioFocus(mAudioFocusListener,
				AudioManager.STREAM_MUSIC,
				AudioManager.AUDIOFOCUS_GAIN);
		if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
			onAudioFocusGain();
		}
		dispatchLifeCycleEvent(ApplicationEvent.ActivityState.STARTED);
	}

	/**
	 * Abandon audio focus when the activity stops.
	 */
	@Override
	protected void onStop() {
		// Releases the focus requested in onStart.
		AudioManager manager = (AudioManager)getSystemService(AUDIO_SERVICE);
		manager.abandonAudioFocus(mAudioFocusListener);
		super.onStop();
	}

	/**
	 * The custom implementation of the
	 * {@link android.media.AudioManager.OnAudioFocusChangeListener}.
	 */
	protected class CustomOnAudioFocusChangeListener implements OnAudioFocusChangeListener {
		@Override
		public void onAudioFocusChange(int focusChange) {
			// Only full gain and full loss are handled; transient loss and ducking are ignored.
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

	/**
	 * Called on an {@link AudioManager#AUDIOFOCUS_GAIN} event.
	 */
	protected void onAudioFocusGain() {
		Log.v(LOG_TAG, "Audio focus gain.");
	}

	/**
	 * Called on an {@link AudioManager#AUDIOFOCUS_LOSS} event.
	 */
	protected void onAudioFocusLoss() {
		Log.v(LOG_TAG, "Audio focus loss.");
		// On permanent loss focus is given up; it is requested again only in the next onStart.
		AudioManager manager = (AudioManager) mContext.getSystemService(AUDIO_SERVICE);
		manager.abandonAudioFocus(mAudioFocusListener);
	}

	/**
	 * Dispatch activity lifecycle events.
	 *
	 * @param state the event to use. Possible states are: {@link ApplicationEvent.ActivityState#STARTED},
	 *              {@link ApplicationEvent.ActivityState#STOPPED}, {@link ApplicationEvent.ActivityState#PAUSED} and
	 *              {@link ApplicationEvent.ActivityState#RESUMED}.
	 */
	protected void dispatchLifeCycleEvent(ApplicationEvent.ActivityState state) {
		// Receivers must register for this exact action. The state is sent as its enum name in the
		// "state" extra, via local broadcast only.
		Intent i = new Intent(ApplicationEvent.ACTIVITY_STATUS_CHANGE);
		i.putExtra("state", state.toString());
		LocalBroadcastManager.getInstance(this).sendBroadcast(i);
	}
}
