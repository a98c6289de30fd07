/*
 * Hosts a web application in a WebView and bridges it to native code. Initialisation sets the user
 * agent and web settings, installs logging clients, exposes this view, the device package's
 * system, network and storage objects and any added players to JavaScript, and registers local
 * broadcast receivers. Native events such as player events, activity state and network status
 * reach the page as a guarded call to a named global handler. Each key-down is sent to the page,
 * and the UI thread then waits up to 200 ms for an answer through superOnKeyDown before deciding
 * whether to consume the key. Players draw on a SurfaceView behind the transparent WebView once
 * its surface exists.
 */
package tv.accedo.xdk.ext.device.android.shared;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.ConditionVariable;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.RequiresApi;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import tv.accedo.xdk.ext.device.android.shared.player.MediaPlayer;

/**
 * Construct it with an Activity context, because the player listener casts mContext to Activity;
 * every constructor runs initWebView right after the WebView super constructor.
 */
public class XDKWebView extends WebView {
    private static final String LOG_TAG = XDKWebView.class.getSimpleName();

    protected static final int VK_BACK     = KeyEvent.KEYCODE_BACK;

    protected SurfaceHolder mSurfaceHolder;
    protected SurfaceView mSurfaceView;
    protected Context mContext;
    protected BaseDevicePackage mDevicePackage;
    protected LocalBroadcastManager mLocalBroadcastManager;
    protected BroadcastReceiver mActivityStatusChangeReceiver;
    protected BroadcastReceiver mNetworkStatusChangeReceiver;
    /**
     * Player events may arrive on any thread, but evaluateJavascript must run on the WebView's UI
     * thread, so the call is reposted there; the event's toString text becomes the argument to
     * onAndroidPlayerEvent.
     */
    protected final MediaPlayer.EventListener mPlayerEventListener = new MediaPlayer.EventListener() {
        @Override
        public void onEvent(final MediaPlayer.PlayerEvent event) {
            Log.d(LOG_TAG, "Received player event: " + event.getEventType() + ": \n" + event.toString());
            // run on ui thread.
            ((Activity)mContext).runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        tellWebView("onAndroidPlayerEvent", event );
                    }
                }
            );
        }
    };

    /**
     * Every player passed to addPlayer, in order of addition; setPlayerDisplay walks this list
     * when the surface is created.
     */
    protected final List<MediaPlayer> mPlayerList = new ArrayList<>();
    /**
     * Handshake between dispatchKeyEvent on the UI thread and superOnKeyDown called from script;
     * while closed, no answer has come for the current key.
     */
    protected final ConditionVariable mEventHandled = new ConditionVariable();
    /**
     * Milliseconds that dispatchKeyEvent waits for the page's answer before keeping the
     * shouldBlockKey default.
     */
    protected static final int KEY_DOWN_CB_TIMEOUT = 200;
    /**
     * Set to the default by dispatchKeyEvent and overwritten by superOnKeyDown when the page
     * answers; it is read after the wait to decide whether the key is consumed.
     */
    protected boolean mBlockKey;
    /**
     * Set by a PAUSED broadcast and cleared by the next RESUMED, so only a resume that follows a
     * pause is forwarded to the page.
     */
    protected boolean mIsPaused = false;

    /**
     * The handler is passed in as an argument and is called only when it evaluates to a function,
     * so a name bound to anything else does nothing.
     */
    private static final String COMMAND_TEMPLATE =
            "!function(fn, param) {" +
                    "'function' == typeof fn && fn(param)" +
            "}(<xDKWebViewEventHandler>, <parameters>);";

    private void evalJS(String js) {
        evaluateJavascript(js, null);
    }

    /**
     * Inserts the handler and arg.toString() as raw script text, so arg must already be valid
     * JavaScript such as a number or JSON text; for onJavaKeyHandler and 4 the script ends with
     * }(onJavaKeyHandler, 4);.
     */
    private <T> void tellWebView(final String handler, final T arg) {
        String js = COMMAND_TEMPLATE
                .replace(  "<xDKWebViewEventHandler>", handler)
                .replace( "<parameters>",  arg.toString());
        Log.d(LOG_TAG, "Tell WebView: " + js);
        evalJS(js);
    }

    /**
     * Only logs page and error events; loading behaviour stays that of the base WebViewClient.
     */
    protected static class XDKWebViewClient extends WebViewClient {
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // The two onReceivedError overloads are split at API level 23, so each loading error
            // is logged by only one of them.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // DO NOT drop through when the Android API level is 23 or greater
                return;
            }
            List<String> s = new ArrayList<>();
            s.add("[WebViewClient] Web resource loading error:");
            s.add("["+Integer.toString(errorCode)+"]");
            s.add(description);
            s.add(failingUrl);

            Log.e(LOG_TAG, TextUtils.join(" ", s));
        }

        @RequiresApi(api = Build.VERSION_CODES.M)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                // DO NOT drop through when the Android API level is smaller than 23
                return;
            }
            List<String> s = new ArrayList<>();
            s.add("[WebViewClient] Web resource loading error:");
            s.add("["+Integer.toString(error.getErrorCode())+"]");
            s.add(error.getDescription().toString());
            s.add("REQ:");
            s.add(request.getMethod());
            s.add(request.getUrl().toString());

            Log.e(LOG_TAG, TextUtils.join(" ", s));
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Log.d(LOG_TAG, "[WebViewClient] Page finished loading: " + url);
            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.d(LOG_TAG, "[WebViewClient] Page started loading: " + url);
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onScaleChanged(WebView view, float oldScale, float newScale) {
            Log.d(LOG_TAG, "[WebViewClient] Scale applied to WebView changed from " + Float.toString(oldScale) + " to " + Float.toString(newScale));
            super.onScaleChanged(view, oldScale, newScale);
        }
    }

    protected static class XDKWebChromeClient extends WebChromeClient {
        @Override
        public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
            Log.d(LOG_TAG, "[WebChromeClient] A new WebView window is going to be created.");
            return true;
        }

        @Override
        public void onProgressChanged (WebView view, int newProgress) {
            Log.d(LOG_TAG, "[WebChromeClient] Page loading progress: " + newProgress + "%.");
        }

        @Override
        public void onCloseWindow(WebView window) {
            Log.d(LOG_TAG, "[WebChromeClient] A WebView window is going to be closed.");
        }

        @Override
        public void onHideCustomView() {
            Log.d(LOG_TAG, "[WebChromeClient] Current page has exited full screen mode.");
        }

        /**
         * Confirming the result lets the page navigate away without showing a beforeunload dialog.
         */
        @Override
        public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
            Log.d(LOG_TAG, "[WebChromeClient] Going to navigate away from the current page.");
            result.confirm();
            return true;
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            Log.d(LOG_TAG, "[WebChromeClient] onGeolocationPermissionsShowPrompt origin: " + origin);
            // Grants the requesting origin for this request only; retain is false, so the grant is
            // not remembered.
            callback.invoke(origin, true, false);
        }
    }

    /**
     * Holds the view weakly and keeps its mSurfaceHolder in step with the surface's lifetime,
     * which is what addPlayer checks before attaching a player.
     */
    protected final class SurfaceHolderCallback implements SurfaceHolder.Callback {

        private final WeakReference<XDKWebView> mViewReference;

        public SurfaceHolderCallback(XDKWebView view) {
            mViewReference = new WeakReference<>(view);
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            XDKWebView view = mViewReference.get();
            if (null != view) {
                // keep the surface holder on the referenced view
                view.mSurfaceHolder = holder;
                // Attaches every player added so far to mSurfaceView; players added after this
                // attach in addPlayer, because mSurfaceHolder is now set.
                setPlayerDisplay();
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            XDKWebView view = mViewReference.get();
            if (null != view) {
                // set surface holder instance to null
                view.mSurfaceHolder = null;
            }
        }
    }

    public XDKWebView(Context context) {
        super(context);
        initWebView(context);
    }

    public XDKWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initWebView(context);
    }

    public XDKWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initWebView(context);
    }

    /**
     * Order matters: mContext must be set before setDevicePackage passes it on, and the device
     * package must exist before setWebViewDefault registers its objects with JavaScript.
     */
    protected void initWebView(Context context) {
        mContext = context;
        // set webview settings
        setWebSettingsDefault(getSettings());
        // set webview chrome client
        setWebChromeClient(new XDKWebChromeClient());
        // set webview client
        setWebViewClient(new XDKWebViewClient());

        // setup JavaScript environment
        setDevicePackage(new BaseDevicePackage());

        // add required javascript interface to webview objects
        setWebViewDefault();
        // Register broadcast
        registerBroadcast();
    }

    /**
     * Interfaces are bound to the objects present at this point; a later setDevicePackage replaces
     * mDevicePackage but leaves these JavaScript names on the old objects.
     */
    private void setWebViewDefault() {
        // by default the alias "Android" should be available in JS
        addJavascriptInterface(this, "Android");
        // add default api of the device package
        addJavascriptInterface(mDevicePackage.getSystem(), "AndroidSystem");
        addJavascriptInterface(mDevicePackage.getSystem().getNetwork(), "AndroidNetwork");
        addJavascriptInterface(mDevicePackage.getStorage(), "AndroidStorage");

        // scale the web content into the original size
        setInitialScale(100);
        // set background transparent to show surface view behind
        setBackgroundColor(Color.TRANSPARENT);
        // The transparent background set above is what lets the video surface behind show through
        // this hardware-layered view.
        setLayerType(View.LAYER_TYPE_HARDWARE, null);
    }

    private void setWebSettingsDefault(WebSettings wsets) {
        List<String> s = new ArrayList<>();
        s.add(wsets.getUserAgentString());
        // Extends the default user agent with this marker and build values joined by "; ", so the
        // page can recognise this host from navigator.userAgent.
        s.add("XDKAndroidWebView/3.0.1/XDKWebView");
        s.add(android.os.Build.BRAND);
        s.add(android.os.Build.FINGERPRINT);
        s.add(android.os.Build.MANUFACTURER);
        s.add(android.os.Build.MODEL);
        String userAgent = TextUtils.join("; ", s);
        wsets.setUserAgentString(userAgent);
        Log.d(LOG_TAG, "User Agent is: " + userAgent);

        // enable JavaScript by default
        wsets.setJavaScriptEnabled(true);
        // allow local files to access each others
        wsets.setAllowFileAccessFromFileURLs(true);
        wsets.setAllowUniversalAccessFromFileURLs(true);
        // allow DOM storage in WebStorage API
        wsets.setDomStorageEnabled(true);
        // set geolocation enabled
        wsets.setGeolocationEnabled(true);
        wsets.setLayoutAlgorithm(android.webkit.WebSettings.LayoutAlgorithm.NORMAL);

        wsets.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    }


    /**
     * Must be given a non-null view before players can draw; the callback keeps mSurfaceHolder
     * current and attaches the stored players once the surface is created.
     */
    public void setSurfaceView(SurfaceView surfaceView) {
        mSurfaceView = surfaceView;

        mSurfaceView.getHolder().addCallback(new SurfaceHolderCallback(this));
    }

    public void setDevicePackage(BaseDevicePackage pkg) {
        mDevicePackage = pkg;
        mDevicePackage.setContext(mContext);
    }

    /**
     * Exposes the player to script under its class's simple name, so a second player of the same
     * class replaces the first under that name; it is attached now only if a surface already
     * exists.
     */
    public void addPlayer(MediaPlayer player) {
        mPlayerList.add(player);
        player.addEventListener(mPlayerEventListener);
        addJavascriptInterface(player, player.getClass().getSimpleName());

        if (null != mSurfaceHolder) {
            player.setDisplay(mSurfaceView);
        }
    }

    protected void setPlayerDisplay() {
        for (MediaPlayer player : mPlayerList) {
            player.setDisplay(mSurfaceView);
        }
    }

    /**
     * Both receivers listen on the app-local LocalBroadcastManager and forward what they receive
     * to the page as JSON text.
     */
    protected void registerBroadcast() {
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(mContext);
        mActivityStatusChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Example sequence: a first RESUMED is dropped, PAUSED is forwarded and sets
                // mIsPaused, and the next RESUMED is forwarded and clears it.
                String status = intent.getStringExtra("state");
                if (status.equals(ApplicationEvent.ActivityState.PAUSED.toString())) {
                    mIsPaused = true;
                }
                // do nothing before onPause history event
                if (status.equals(ApplicationEvent.ActivityState.RESUMED.toString())) {
                    if (!mIsPaused) {
                        return;
                    } else {
                        mIsPaused = false;
                    }
                }
                // STOPPED unregisters both receivers, but this STOPPED event is still forwarded
                // below; later broadcasts no longer reach the page.
                if (status.equals(ApplicationEvent.ActivityState.STOPPED.toString())) {
                    unregisterBroadcast();
                }
                Log.d(LOG_TAG, "Application state changed to: " + status);

                // The state text goes between quotes without escaping, giving { "type": "<state>"
                // } to onAndroidSystemEvent.
                tellWebView("onAndroidSystemEvent", "{ \"type\": \"" + status + "\" }");
            }
        };

        mNetworkStatusChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing extra counts as true; for false the page receives { "state": false }.
                boolean status = intent.getBooleanExtra("state", true);
                Log.d(LOG_TAG, "Network status changed to: " + status);

                tellWebView("onAndroidNetworkStatusChange", "{ \"state\": " + status + " }");
            }
        };

        mLocalBroadcastManager.registerReceiver(mActivityStatusChangeReceiver,
                new IntentFilter(ApplicationEvent.ACTIVITY_STATUS_CHANGE));
        mLocalBroadcastManager.registerReceiver(mNetworkStatusChangeReceiver,
                new IntentFilter(ApplicationEvent.SYSTEM_NETWORK_STATUS_CHANGE));
    }

    protected void unregisterBroadcast() {
        mLocalBroadcastManager.unregisterReceiver(mActivityStatusChangeReceiver);
        mLocalBroadcastManager.unregisterReceiver(mNetworkStatusChangeReceiver);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        final int keyCode = event.getKeyCode();
        // Only key-down events go through the page handshake; key-up and other actions pass
        // straight through, so a blocked key's up event is still dispatched.
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
           return super.dispatchKeyEvent(event);
        }
        // an answer that came after an earlier key's timeout does not count for this key
        mEventHandled.close();
        // Default decision, kept if the page does not answer within the timeout.
        mBlockKey = shouldBlockKey(keyCode, event);
        handleKeyEventOnJsSide(keyCode);
        // WARNING: this is a synchronous blocking call
        mEventHandled.block(KEY_DOWN_CB_TIMEOUT);
        // Closed again so that the condition starts closed for the next key even when the page
        // answered.
        mEventHandled.close();

        // A consumed key returns true and never reaches the WebView's own handling; by default
        // only the back key is consumed.
        if (mBlockKey) {
            Log.d(LOG_TAG, "the key " + keyCode + " is blocked");
            return true;
        }

        return super.dispatchKeyEvent(event);
    }

    /**
     * Sends the Android key code as a number to the page's onJavaKeyHandler, e.g. 4 for back.
     */
    protected void handleKeyEventOnJsSide(int keyCode) {
        Log.d(LOG_TAG, "KeyDown: " + keyCode);
        tellWebView("onJavaKeyHandler", keyCode);
    }

    /**
     * Called by the page as Android.superOnKeyDown(block) on the bridge thread; true consumes the
     * key being waited on, and an answer after the timeout is overwritten when the next key
     * begins.
     */
    @JavascriptInterface
    public void superOnKeyDown(boolean block) {
        mBlockKey = block;
        mEventHandled.open();
    }

    /**
     * Override to change the default; only KEYCODE_BACK is blocked here, so the back key is
     * consumed unless the page answers false in time.
     */
    protected boolean shouldBlockKey(int keyCode, KeyEvent e) {

        if (keyCode == VK_BACK) {
            return true;
        }
        return false;
    }
}
