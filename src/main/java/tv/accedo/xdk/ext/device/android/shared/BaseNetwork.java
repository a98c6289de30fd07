/*
 * Answers network queries from web content through JavaScript interface methods and reports
 * connectivity changes as local broadcasts. setContext must run first, because every query reads
 * the context it stores. When the network-state permission is granted, setContext also records the
 * current connection state and starts listening for the lifecycle events BaseActivity sends. A
 * resume registers a system connectivity receiver, a pause removes it, and a stop removes the
 * lifecycle listener itself. The connectivity receiver compares each reading with the stored state
 * and broadcasts SYSTEM_NETWORK_STATUS_CHANGE only when they differ.
 */
package tv.accedo.xdk.ext.device.android.shared;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

public class BaseNetwork implements Network {

    private static final String LOG_TAG = BaseNetwork.class.getSimpleName();

    /**
     * Fallbacks that getIP and getIPv6 return when no matching address is found or the interfaces
     * cannot be listed.
     */
    private static final String DEFAULT_IP = "0.0.0.0";
    private static final String DEFAULT_IPv6= "::/0";

    private Context mContext;

    private Activity mActivity;

    /**
     * The last connection state seen, which each connectivity broadcast is compared against so
     * that only real changes are passed on. It stays false when the permission check in setContext
     * fails.
     */
    private boolean currentNetworkStatus;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Created in registerBroadcast and registerNetworkReceiver; the unregister methods use these
     * references to remove the same instances.
     */
    private BroadcastReceiver networkStatusReceiver, activityStatusChangeReceiver;

    /**
     * Get the device's IP address (IPv4)
     */
    @JavascriptInterface
    public String getIP() {
        return getIPAddress(true);
    }

    /**
     * Get the device's IP address (IPv6)
     */
    @JavascriptInterface
    public String getIPv6() {
        return getIPAddress(false);
    }

    /**
     * @return Get the device's MAC address
     */
    @JavascriptInterface
    public String getMAC() {
        try {
            // Only the first interface, in the order the system lists them, that passes the name
            // filter and reports a hardware address is used.
            final List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            final NetworkInfo ni = getNetworkInfo();
            for (NetworkInterface intf : interfaces) {
                final String currentName = intf.getName();
                // -1 with no active network, so no interface is skipped
                final int type = ni != null ? ni.getType() : -1;
                // Skip interfaces that do not match the active WIFI or Ethernet connection.
                if (!((type == ConnectivityManager.TYPE_WIFI && !currentName.contains("wlan")) ||
                        (type == ConnectivityManager.TYPE_ETHERNET && !currentName.contains("eth")))) {
                    // This branch runs when the active connection is neither Wi-Fi nor Ethernet,
                    // or when the name matches it. A Wi-Fi connection only accepts names
                    // containing "wlan", Ethernet only accepts "eth", and with no active network
                    // every interface is tried.
                    byte[] mac;
                    StringBuilder macAddress = new StringBuilder();
                    try {
                        mac = intf.getHardwareAddress();
                    }
                    catch(java.net.SocketException se) {
                        // An interface whose hardware address cannot be read is treated like one
                        // with no address and is skipped.
                        mac = null;
                        Log.e(LOG_TAG, se.getClass() + ": " + se.getMessage() + ": " + se.getCause(), se);
                    }

                    if (mac != null) {
                        for (final byte b : mac) {
                            // Each byte becomes two upper-case hex digits and a colon: the bytes
                            // 0x00, 0x1A, 0xFF build "00:1A:FF:", and the trailing colon is then
                            // dropped.
                            macAddress.append(String.format("%02X:", b));
                        }
                        if (macAddress.length() > 0) {
                            macAddress.deleteCharAt(macAddress.length() - 1);
                        }

                        // An interface that reports an empty address array still returns here,
                        // with an empty string.
                        return macAddress.toString();
                    }
                }
            }
        } catch (final SocketException se) {
            Log.e(LOG_TAG, se.getClass() + ": " + se.getMessage() + ": " + se.getCause(), se);
        }
        // Null when no interface qualifies or the interface list cannot be read.
        return null;
    }

    @JavascriptInterface
    public int getNetworkType() {
        final NetworkInfo networkInfo = getNetworkInfo();
        // -1 when there is no active network or it is neither connected nor connecting; otherwise
        // a ConnectivityManager type constant such as TYPE_WIFI.
        int networkType = -1;
        if(networkInfo !=null && networkInfo.isConnectedOrConnecting()){
            networkType = networkInfo.getType();
        }
        return networkType;
    }

    @JavascriptInterface
    public String getSSId() {
        final NetworkInfo networkInfo = getNetworkInfo();
        // Stays empty unless the active network is Wi-Fi and the connection info reports a
        // non-empty SSID.
        String SSId = "";
        if (networkInfo == null) {
            Log.i(LOG_TAG, "No active network connection.");
        } else if (networkInfo.getType() != ConnectivityManager.TYPE_WIFI) {
            Log.i(LOG_TAG, "Not connecting to the WIFI.");
        } else {
            final WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
            final WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo == null || TextUtils.isEmpty(wifiInfo.getSSID())) {
                SSId = "";
            } else {
                SSId = wifiInfo.getSSID();
                Log.i(LOG_TAG, "SSID found: " + SSId);
            }
        }

        return SSId;
    }

    @JavascriptInterface
    public String getSignalStrength() {
        final NetworkInfo networkInfo = getNetworkInfo();
        // The signal level is calculated in the range 0 to 100.
        int level = 0;

        final WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);

        // The reading used when the active network is not Wi-Fi, so the mapping below still runs
        // and reports the bottom level, 0.
        int rssi = -100; // Set the default RSS as -100

        if (networkInfo == null || networkInfo.getType() != ConnectivityManager.TYPE_WIFI) {
            Log.i(LOG_TAG,"Not connecting to the WIFI...");
        } else {
            rssi = wifiManager.getConnectionInfo().getRssi();
            Log.i(LOG_TAG,"Connecting to the WIFI...");
        }
        // Asking for 101 levels spreads the reading over 0 to 100, which is returned as a decimal
        // string.
        level = wifiManager.calculateSignalLevel(rssi, 101);
        Log.i(LOG_TAG,"RSSI: " + rssi + "; Signal Level: " + level);
        return Integer.toString(level);
    }

    /**
     * @return true if the Internet is connected on this device, false otherwise
     */
    @JavascriptInterface
    public boolean isNetworkConnected(){
        // Also true while a connection is still being set up, because connecting counts as
        // connected.
        boolean isConnected = false;

        final NetworkInfo networkInfo = getNetworkInfo();
        if(networkInfo != null){
            isConnected = networkInfo.isConnectedOrConnecting();
        }

        return isConnected;
    }

    private NetworkInfo getNetworkInfo() {
        final ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        // Null when there is no default network; every caller in this class checks for that.
        return connectivityManager.getActiveNetworkInfo();
    }

    private String getIPAddress(final boolean useIPv4) {
        try {
            final Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                final NetworkInterface intf = interfaces.nextElement();
                final String currentName = intf.getName();
                // Only Ethernet and Wi-Fi style interface names are scanned, and within them the
                // first non-loopback address of the requested family is returned.
                if (currentName.contains("eth") || currentName.contains("wlan")) {
                    final Enumeration<InetAddress> addrs = intf.getInetAddresses();
                    while (addrs.hasMoreElements()) {
                        final InetAddress address = addrs.nextElement();
                        if (!address.isLoopbackAddress()) {
                            final String sipAddress = address.getHostAddress();
                            // A colon marks an IPv6 literal, so an address without one is taken as
                            // IPv4.
                            final boolean isIPv4 = !sipAddress.contains(":");
                            if(useIPv4) {
                                if(isIPv4) {
                                    return sipAddress;
                                }
                            } else {
                                if(!isIPv4) {
                                    // Drop the zone index, if any.
                                    final int delim = sipAddress.indexOf('%');
                                    // For example, "fe80::1a2b%wlan0" becomes "FE80::1A2B".
                                    return (delim < 0) ? sipAddress.toUpperCase() : sipAddress.substring(0, delim).toUpperCase();
                                }
                            }
                        }
                    }
                } else {
                    Log.d(LOG_TAG, "Only Ethernet or Wireless LAN Interface are concerned, passed Interface: " + currentName);
                }
            }
        } catch (final SocketException se) {
            Log.e(LOG_TAG, se.getClass() + ": " + se.getMessage() + ": " + se.getCause(), se);
        }

        return useIPv4 ? DEFAULT_IP : DEFAULT_IPv6;
    }

    public void setContext(Context context) {
        mContext = context;
        // The context is cast to Activity, so it must be one; the connectivity receiver is later
        // registered on it.
        mActivity = (Activity) context;
        
        // Get the current network status and set it to the instance variable.
        // If permission is denied, we skip all steps and fail silently except for the logging.
        if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
            // On this path no receiver is registered, so this instance never sends a network
            // change event.
            Log.i(LOG_TAG, "Access network state permission is denied and fail to get the network status.");
        } else {
            currentNetworkStatus = isNetworkConnected();
            registerBroadcast();
        }
    }

    private void registerBroadcast() {
        localBroadcastManager = LocalBroadcastManager.getInstance(mContext);
        activityStatusChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // getState needs the "state" extra to be present, and
                // BaseActivity.dispatchLifeCycleEvent always adds it. STARTED and UNKNOWN states
                // are ignored.
                final ApplicationEvent.ActivityState activityState = ApplicationEvent.ActivityState.getState(intent.getStringExtra("state"));
                if(activityState.equals(ApplicationEvent.ActivityState.PAUSED)) {
                    // Unregister the network status changing receiver when the app is not run in the foreground.
                    unregisterNetworkReceiver();
                } else if (activityState.equals(ApplicationEvent.ActivityState.RESUMED)) {
                    // Only register the network status changing receiver when the app is run in the foreground.
                    registerNetworkReceiver();
                } else if (activityState.equals(ApplicationEvent.ActivityState.STOPPED)) {
                    // Unregister the broadcast receiver that detects the activity status changing.
                    unregisterBroadcast();
                }
            }
        };
        localBroadcastManager.registerReceiver(activityStatusChangeReceiver, new IntentFilter(ApplicationEvent.ACTIVITY_STATUS_CHANGE));
    }

    private void registerNetworkReceiver() {
        networkStatusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final boolean networkStatus = isNetworkConnected();
                // CONNECTIVITY_ACTION is a sticky broadcast, so registering delivers the last one
                // at once. This check keeps that delivery, and any other repeat, from producing an
                // event when the state has not changed.
                if (networkStatus == currentNetworkStatus) {
                    // No change needed.
                    return;
                }

                currentNetworkStatus = networkStatus;
                final Intent changeIntent = new Intent(ApplicationEvent.SYSTEM_NETWORK_STATUS_CHANGE);
                // Listeners receive the new state as a boolean "state" extra, which is true when
                // connected or connecting.
                changeIntent.putExtra("state", currentNetworkStatus);
                localBroadcastManager.sendBroadcast(changeIntent);
            }
        };
        // Registered with the system through the activity, not with the local manager, because
        // connectivity broadcasts come from outside the app.
        mActivity.registerReceiver(networkStatusReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private void unregisterNetworkReceiver() {
        mActivity.unregisterReceiver(networkStatusReceiver);
    }

    private void unregisterBroadcast() {
        localBroadcastManager.unregisterReceiver(activityStatusChangeReceiver);
    }
}
