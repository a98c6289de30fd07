package tv.accedo.xdk.ext.device.android.shared;

import android.webkit.JavascriptInterface;

public interface Network {

    /**
     * @return Get the device's IP address (IPv4)
     */
    @JavascriptInterface
    String getIP();

    /**
     * @return Get the device's IP address (IPv6)
     */
    @JavascriptInterface
    String getIPv6();

    /**
     * @return Get the device's MAC address
     */
    @JavascriptInterface
    String getMAC();

    /**
     * -1 when disconnected; otherwise a ConnectivityManager TYPE_* value.
     */
    @JavascriptInterface
    int getNetworkType();

    @JavascriptInterface
    String getSSId();

    @JavascriptInterface
    String getSignalStrength();

    /**
     * @return true if the Internet is connected on this device, false otherwise
     */
    @JavascriptInterface
    boolean isNetworkConnected();
}
