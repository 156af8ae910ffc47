// Stand-in for Fabric (io.fabric.sdk.android), which is not served by any registry.
// Written from the project's callers: with() keeps the kits so that their static calls reach them.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class Fabric {
    private static final List<Kit> kits = new ArrayList<>();

    public static synchronized void with(Context context, Kit... given) {
        for (Kit kit : given) kits.add(kit);
    }

    /** The last kit of this type given to with(), or null. */
    public static synchronized <T extends Kit> T getKit(Class<T> type) {
        for (int i = kits.size() - 1; i >= 0; i--) {
            if (type.isInstance(kits.get(i))) return type.cast(kits.get(i));
        }
        return null;
    }
}
