/*
 * Exposes device facts and controls to web content through JavaScript interface methods: build
 * details, identifiers, display size, fixed capability flags, keeping the screen on, volume and
 * mute, and exiting. setContext must be called before any method that reads the context or the
 * activity. It also passes the same activity on to the network object built in the constructor,
 * which getNetwork returns. Window changes are posted to the UI thread, and the audio calls act on
 * the music stream through AudioManager.
 */
package tv.accedo.xdk.ext.device.android.shared;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

public class BaseSystem implements System {

    private final String LOG_TAG = BaseSystem.class.getSimpleName();

    private Context mContext;

    private Activity mActivity;

    /**
     * Created once per instance; setContext casts it to BaseNetwork to hand over the context.
     */
    protected final Network network;

    public BaseSystem() {
        this.network = new BaseNetwork();
    }
    /**
     * @return The current board model e.g. iMac, SHV-E110S, etc.
     */
    @JavascriptInterface
    public String getModel() {
        return android.os.Build.MODEL;
    }
    
    /**
     * @return A device unique ID similar to Apple's UDID.
     */
    @JavascriptInterface
    public String getUniqueId() {
        // Reads ANDROID_ID from the secure settings, which needs mContext, so setContext must have
        // run.
        return Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * This ID is an option for obtaining a resettable device unique ID. In most cases, we should still consider to use getUniqueId() first. 
     *
     * Remember to use async task for the call since it is a blocking call.
     *
     * @return A resettable advertising ID
     */
    @JavascriptInterface
    public String getAdvertisingId() {
        // Availability is checked first, so a device without usable Play Services returns an empty
        // string without attempting the lookup.
        final int connectionStatus = GoogleApiAvailabilityLight.getInstance().isGooglePlayServicesAvailable(mContext);
        if (connectionStatus != ConnectionResult.SUCCESS) {
            Log.w(LOG_TAG, "Google Play Service is not available or is not up-to-date on this device. Try calling getUniqueId instead. Connection result: "
                    + connectionStatus);
            return "";
        }

        AdvertisingIdClient.Info adInfo = null;
        try {
            adInfo = AdvertisingIdClient.getAdvertisingIdInfo(mContext);
        } catch (final IOException e) {
            Log.e(LOG_TAG, "Fail to connect to Google Play Service.");
        } catch (final GooglePlayServicesNotAvailableException gpsnae) {
            Log.e(LOG_TAG, "Google Play is not installed on this device.");
        } catch (final GooglePlayServicesRepairableException gpsre) {
            Log.e(LOG_TAG, "Recoverable error happened during the connection to Google Play Service.");
        }

        // Each caught failure leaves adInfo null, which also yields an empty string.
        return adInfo != null ? adInfo.getId() : "";
    }
    
    /**
     * @return The current platform version e.g. 4.1, 4.2, 5.0, etc.
     */
    @JavascriptInterface
    public String getFirmwareVersion() {
        return android.os.Build.VERSION.RELEASE;
    }

    @JavascriptInterface
    public String getBuildDevice() {
        return android.os.Build.DEVICE;
    }

    /**
     * @return The device resolution e.g. "1920x1080"
     */
    @JavascriptInterface
    public String getDeviceResolution() {
        // Width and height in pixels come from the default display's metrics and are formatted by
        // Resolution.
        final DisplayMetrics metrics = new DisplayMetrics();
        final WindowManager wm = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        return new Resolution(metrics.widthPixels, metrics.heightPixels).toString();
    }

    @JavascriptInterface
    public String getCountry() {
        // Returns a constant; every method from here to suspend also returns a fixed value, except
        // isHardwareKeyboardSupported.
        return "";
    }

    @JavascriptInterface
    public String getDeviceType() {
        return "";
    }

    @JavascriptInterface
    public int getDeviceYear() {
        return 0;
    }

    @JavascriptInterface
    public String getLocation() {
        return "";
    }

    @JavascriptInterface
    public boolean is3DSupported() {
        return false;
    }

    @JavascriptInterface
    public boolean isHDRTVSupported() {
        return false;
    }

    /**
     * @return Returns true if the current device reports a defined keyboard type
     */
    @JavascriptInterface
    public boolean isHardwareKeyboardSupported() {
        // Any keyboard type other than KEYBOARD_UNDEFINED counts, including KEYBOARD_NOKEYS.
        return mContext.getResources().getConfiguration().keyboard != Configuration.KEYBOARD_UNDEFINED;
    }

    @JavascriptInterface
    public boolean isLaunchAppSupported() {
        return false;
    }

    @JavascriptInterface
    public boolean isMouseSupported() {
        return true;
    }

    @JavascriptInterface
    public boolean isMultiscreenSupported() {
        return false;
    }

    @JavascriptInterface
    public boolean isMuteSupported() {
        return true;
    }

    @JavascriptInterface
    public boolean isResumeSupported() {
        return false;
    }

    @JavascriptInterface
    public boolean isSOPSupported() {
        return true;
    }

    @JavascriptInterface
    public boolean isSSLSupported() {
        return true;
    }

    @JavascriptInterface
    public boolean isScreenSaverSupported() {
        return true;
    }

    @JavascriptInterface
    public boolean isSuspendSupported() {
        return false;
    }

    @JavascriptInterface
    public boolean isUHD() {
        return false;
    }

    @JavascriptInterface
    public boolean isVolumeChangeSupported() {
        return true;
    }

    @JavascriptInterface
    public boolean launchApp() {
        return false;
    }

    @JavascriptInterface
    public boolean powerOffScreen() {
        return false;
    }

    @JavascriptInterface
    public boolean resume() {
        return false;
    }

    @JavascriptInterface
    public boolean suspend() {
        return false;
    }

    /**
     * Allow the screen saver by no longer keeping the screen on (default action)
     */
    @JavascriptInterface
    public boolean screenSaverOn() {
        // JavaScript interface calls do not run on the UI thread, so the window flag change is
        // posted there, and true is returned before it takes effect.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });
        return true;
    }

    /**
     * Prevent the screen saver by keeping the screen on
     */
    @JavascriptInterface
    public boolean screenSaverOff() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });
        return true;
    }

    /**
     * Mute the system
     */
    @JavascriptInterface
    public boolean mute() {
        Log.d(LOG_TAG, "Mute is called...");

        final AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        // Below API 23 (M) the older setStreamMute is used; from M on, ADJUST_MUTE goes through
        // adjustStreamVolume. Flags 0 shows no volume UI and plays no sound.
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Log.d(LOG_TAG, "... using setStreamMute");

            audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
        } else {
            Log.d(LOG_TAG, "... using adjustStreamVolume");
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_MUTE, 0);
        }

        // True is returned whatever the audio manager did.
        return true;
    }

    /**
     * Disable mute
     */
    @JavascriptInterface
    public boolean unmute() {
        Log.d(LOG_TAG, "Unmute is called...");

        final AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        // Uses the same API split as mute, undoing it with false or ADJUST_UNMUTE.
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Log.d(LOG_TAG, "... using setStreamMute");
            audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
        } else {
            Log.d(LOG_TAG, "... using adjustStreamVolume");
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0);
        }

        return true;
    }

    /**
     * Raise the volume level by 1
     */
    @JavascriptInterface
    public boolean volumeUp() {
        Log.d(LOG_TAG, "Volume up is called");

        final AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        // Moves the music stream up one step of its own volume scale, with no on-screen indicator.
        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, 0);

        return true;
    }

    /**
     * Decrease the volume level by 1
     */
    @JavascriptInterface
    public boolean volumeDown() {
        Log.d(LOG_TAG, "Volume down is called");

        final AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        // Moves the music stream down one step, with no on-screen indicator.
        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, 0);

        return true;
    }

    @JavascriptInterface
    public boolean exit(final boolean kill) {
        if (kill) {
            // kill ends the whole process at once without finishing the activity; otherwise
            // moveTaskToBack(true) sends the task to the background whether or not this activity
            // is its root.
            android.os.Process.killProcess(android.os.Process.myPid());
        } else {
            mActivity.moveTaskToBack(true);
        }
        return true;
    }

    @JavascriptInterface
    public Network getNetwork() {
        return network;
    }

    public void setContext(Context context){
        mContext = context;
        // The context must be an Activity because of this cast, and the same object is forwarded
        // to the network so both use it.
        mActivity = (Activity) context;
        ((BaseNetwork)network).setContext(context);
    }
}
