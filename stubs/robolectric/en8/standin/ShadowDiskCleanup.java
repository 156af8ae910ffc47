/*
 * Stand-in for the two natives that DiskCleanup takes from the en8 library (which can't be had):
 * a Robolectric shadow that skips System.loadLibrary("en8") and reads the sync queue that the JS
 * keeps in localStorage (see LocalStorage for its keys).
 */
package en8.standin;

import com.jalriro.util.DiskCleanup;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.HashMap;

@Implements(value = DiskCleanup.class, isInAndroidSdk = false)
public class ShadowDiskCleanup {
    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static HashMap<String, String> getSyncQueueItems(String dbAbsolutePath) {
        return LocalStorage.syncQueueItems(dbAbsolutePath);
    }

    @Implementation
    protected static String getSyncQueue(String dbAbsolutePath) {
        return LocalStorage.syncQueue(dbAbsolutePath);
    }
}
