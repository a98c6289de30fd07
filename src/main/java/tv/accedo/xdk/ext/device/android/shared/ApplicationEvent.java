/*
 * Defines the action names for the app's local broadcasts, and an enum that maps activity
 * lifecycle states to their callback names. Senders put a state in an intent as a string, and
 * receivers turn it back into the enum.
 */
package tv.accedo.xdk.ext.device.android.shared;

final public class ApplicationEvent {
    private static final String NAMESPACE = "tv.accedo.xdk.ext.device.android";
    public static final String ACTIVITY_STATUS_CHANGE = NAMESPACE + ".activity.STATUS_CHANGE";
    public static final String SYSTEM_NETWORK_STATUS_CHANGE = NAMESPACE + ".system.NETWORK_STATUS_CHANGE";

    private ApplicationEvent() {}

    public enum ActivityState {
        STARTED("onStart"),
        PAUSED("onPause"),
        RESUMED("onResume"),
        STOPPED("onStop"),
        UNKNOWN("");

        private final String mState;

        ActivityState(final String state) {
            mState = state;
        }

        @Override
        public String toString() {
            return mState;
        }

        /**
         * The inverse of toString: "onPause" gives PAUSED, and any other name, such as "onCreate",
         * gives UNKNOWN. A null argument throws, because a String switch dereferences it.
         */
        public static ActivityState getState(final String state) {
            switch(state) {
                case "onStart" :
                    return STARTED;
                case "onPause" :
                    return PAUSED;
                case "onResume" :
                    return RESUMED;
                case "onStop" :
                    return STOPPED;
                default:
                    return UNKNOWN;
            }
        }
    }
}
