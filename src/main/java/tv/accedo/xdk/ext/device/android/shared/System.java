/*
 * Declares the device queries and controls that a web page reaches through the WebView JavaScript
 * bridge, each method marked with @JavascriptInterface so that an implementing object can answer
 * calls from script. Getters report device facts, the is...Supported methods report capabilities,
 * and the action methods hand a boolean result back to the caller. The nested Resolution type
 * turns a width and a height into JSON text for the page.
 */
package tv.accedo.xdk.ext.device.android.shared;

import android.webkit.JavascriptInterface;

/**
 * XDKWebView registers the object returned by its device package's getSystem() under the
 * JavaScript name AndroidSystem, and that object's getNetwork() result under AndroidNetwork, so
 * pages call these methods through those names.
 */
public interface System {

    /**
     * @return String containing brand information of this devices
     */
    @JavascriptInterface
    String getDeviceType();

    /**
     * @return String containing the build ID of this devices e.g. firmware, production line
     */
    @JavascriptInterface
    String getFirmwareVersion();

    /**
     * @return String containing brand and model information of this devices
     */
    @JavascriptInterface
    String getModel();

    /**
     * @return String containing the device's country where the TV is purchased from, not changeable by the user.
     */
    @JavascriptInterface
    String getCountry();

    /**
     * @return String containing the device's country where the TV is used, not changeable by the user.
     */
    @JavascriptInterface
    String getLocation();

    /**
     * @return the index of a specific year
     */
    @JavascriptInterface
    int getDeviceYear();

    /**
     * @return String containing the device's resolution
     */
    @JavascriptInterface
    String getDeviceResolution();

    /**
     * @return Object containing network type, e.g. ethernet/WIFI/etc.
     */
    @JavascriptInterface
    Network getNetwork();

    /**
     * @return String containing a unique ID for this device.
     */
    @JavascriptInterface
    String getUniqueId();

    /**
     * @param forceLaunch kill the existing host application in the background before starting
     */
    @JavascriptInterface
    boolean exit(boolean forceLaunch);

    /**
     * The boolean reaches the calling script as a JavaScript boolean; true or false is set by the
     * implementation.
     */
    @JavascriptInterface
    boolean resume();

    // Suspends the JavaScript application - the host application (when managed by XDK) should not be accessible at any time and any XDK applets should be controlled by the host.
    @JavascriptInterface
    boolean suspend();

    // Turns off the LCD panel of the TV but keeps sound playing. This reduces the power consumption of the TV.
    @JavascriptInterface
    boolean powerOffScreen();

    // mute current media playback and voices from micro and movements from devices.
    @JavascriptInterface
    boolean mute();

    // unmute current media playback and the system sounds from devices.
    @JavascriptInterface
    boolean unmute();

    @JavascriptInterface
    boolean volumeUp();

    @JavascriptInterface
    boolean volumeDown();

    @JavascriptInterface
    boolean launchApp();

    /**
     *
     * @return Whether SSL secure connection is allowed. This is a static value.
     */
    @JavascriptInterface
    boolean isSSLSupported();

    /**
     *
     * @return is 3D supported. This is a static value
     */
    @JavascriptInterface
    boolean is3DSupported();

    /**
     *
     * @return Whether volume change is allowed. This is a static value.
     */
    @JavascriptInterface
    boolean isVolumeChangeSupported();

    /**
     *
     * @return Whether mute is allowed. This is a static value.
     */
    @JavascriptInterface
    boolean isMuteSupported();

    /**
     * The capability queries from here on only report support; the matching actions, such as
     * suspend, resume, launchApp and the screen saver calls, are separate methods.
     */
    @JavascriptInterface
    boolean isHDRTVSupported();

    @JavascriptInterface
    boolean isUHD();

    @JavascriptInterface
    boolean isSuspendSupported();

    @JavascriptInterface
    boolean isResumeSupported();

    @JavascriptInterface
    boolean isLaunchAppSupported();

    @JavascriptInterface
    boolean isScreenSaverSupported();

    @JavascriptInterface
    boolean screenSaverOn();

    @JavascriptInterface
    boolean screenSaverOff();

    @JavascriptInterface
    boolean isHardwareKeyboardSupported();

    @JavascriptInterface
    boolean isMultiscreenSupported();

    @JavascriptInterface
    boolean isSOPSupported();

    @JavascriptInterface
    boolean isMouseSupported();

    /**
     * Nested in an interface, so it is implicitly public and static; the package-private
     * constructor lets only code in this package create one, and both values are fixed once set.
     */
    public class Resolution {
        private final int width;
        private final int height;

        Resolution(int width, int height) {
            this.width = width;
            this.height = height;
        }

        @Override
        public String toString() {
            // Builds JSON object text, e.g. width 1920 and height 1080 give { "width" : 1920 ,
            // "height" : 1080 } with a trailing space, which JSON.parse accepts because
            // surrounding whitespace is allowed.
            return "{ " +
                "\"width\" : " + this.width + " , " +
                "\"height\" : " + this.height + " " +
            "} ";
        }
    }
}
