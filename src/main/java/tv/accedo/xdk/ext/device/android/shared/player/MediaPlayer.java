/*
 * Sets out what a native player offers the page. Annotated methods can be called from page script,
 * while setDisplay and the listener methods stay on the Java side. Playback events go to the
 * registered EventListeners as PlayerEvent objects, and their JSON string is what the page
 * receives.
 */
package tv.accedo.xdk.ext.device.android.shared.player;

import android.view.SurfaceView;
import android.webkit.JavascriptInterface;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A player that the web page drives through the JavaScript bridge that XDKWebView.addPlayer
 * registers under the player's class name.
 */
public interface MediaPlayer {

    /**
     * Not callable from the page; gives the player the SurfaceView whose layout the size and
     * position calls change.
     */
    void setDisplay(SurfaceView view);

    /**
     * Size first, then top and left offsets: (640, 360, 50, 100) gives a 640x360 box at top 50 and
     * left 100 in the tests.
     */
    @JavascriptInterface
    void setVideoSizeAndPosition(int w, int h, int t, int l);

    @JavascriptInterface
    void setFullscreen();

    void addEventListener(EventListener listener);

    void removeEventListener(EventListener listener);

    @JavascriptInterface
    void load(String url);

    @JavascriptInterface
    void play();

    /**
     * Plays from ms; in the tests play(30000) reports position 30000 once the first frame shows.
     */
    @JavascriptInterface
    void play(int ms);

    @JavascriptInterface
    void pause();

    @JavascriptInterface
    void stop();

    @JavascriptInterface
    void seekTo(int ms);

    @JavascriptInterface
    void setSpeed(float scale);

    @JavascriptInterface
    int getDuration();

    @JavascriptInterface
    int getVideoHeight();

    @JavascriptInterface
    int getVideoWidth();

    @JavascriptInterface
    int getCurrentPosition();

    @JavascriptInterface
    void setVolume(float volume);

    @JavascriptInterface
    void reset();

    @JavascriptInterface
    void setAudioTrack(int index);

    @JavascriptInterface
    int getCurrentAudioTrackIndex();

    @JavascriptInterface
    String getAudioTracks();

    /**
     * Declares JSONException, so a failure to read the attributes as JSON can reach the caller.
     */
    @JavascriptInterface
    void setDrmAttributes(String attributes) throws JSONException;

    interface EventListener {
        void onEvent(PlayerEvent event);
    }

    /**
     * A playback event. toString gives the JSON object that the page's onAndroidPlayerEvent
     * receives: the type and each field that was set.
     */
    class PlayerEvent {
        public enum EventType {
            StateChange, Load, Complete, Error
        }

        private final EventType eventType;
        /**
         * Collects the event's fields; each setter adds or replaces one key.
         */
        private final JSONObject json = new JSONObject();

        public PlayerEvent(EventType eventType) {
            this.eventType = eventType;
            // Put first, so the type leads the JSON text, which the tests compare exactly.
            put("type", eventType.toString());
        }

        public EventType getEventType() {
            return eventType;
        }

        public void setState(String state) {
            put("state", state);
        }

        public void setDuration(int duration) {
            put("duration", duration);
        }

        public void setErrorType(String errorType) {
            put("errorType", errorType);
        }

        public void setErrorMessage(String errorMessage) {
            put("errorMessage", errorMessage);
        }

        /**
         * Turns the checked JSONException into an unchecked one, so the setters need no throws
         * clause.
         */
        private void put(String key, Object value) {
            try {
                json.put(key, value);
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        }

        @Override
        public String toString() {
            return json.toString();
        }
    }
}
