/*
 * Bundles one system object and one preference-backed storage object. setContext casts each to its
 * concrete class and gives it the context, which both need before any query.
 */
package tv.accedo.xdk.ext.device.android.shared;

import android.content.Context;

public class BaseDevicePackage {

    protected final System system;

    protected final Storage storage;

    public BaseDevicePackage() {
        this.system = new BaseSystem();
        this.storage = new SharedPreferenceStorage();
    }

    public System getSystem() {
        return system;
    }

    public Storage getStorage() {
        return storage;
    }

    /**
     * Set the context for the system and storage objects.
     */
    public void setContext(Context context) {
        ((BaseSystem)system).setContext(context);
        ((SharedPreferenceStorage)storage).setContext(context);
    }

}
