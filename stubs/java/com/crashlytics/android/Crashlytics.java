// Stand-in for Crashlytics (com.crashlytics.android), which is not served by any registry.
// Written from the project's callers: the kit given to Fabric.with keeps and logs the keys, the
// user and the exceptions it is given, and does nothing when its core was built disabled (or when
// no kit was given).
package com.crashlytics.android;

import android.util.Log;

import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Crashlytics extends Kit {
    private static final String TAG = "Crashlytics";

    public final CrashlyticsCore core;
    public final Map<String, String> strings = new HashMap<>();
    public final List<Throwable> exceptions = new ArrayList<>();
    public String userIdentifier;

    Crashlytics(CrashlyticsCore core) {
        this.core = core;
    }

    private static Crashlytics enabled() {
        final Crashlytics kit = Fabric.getKit(Crashlytics.class);
        return kit == null || kit.core.disabled ? null : kit;
    }

    public static void setString(String key, String value) {
        final Crashlytics kit = enabled();
        if (kit == null) return;
        synchronized (kit) { kit.strings.put(key, value); }
        Log.i(TAG, key + " = " + value);
    }

    public static void setUserIdentifier(String identifier) {
        final Crashlytics kit = enabled();
        if (kit == null) return;
        kit.userIdentifier = identifier;
        Log.i(TAG, "user = " + identifier);
    }

    public static void logException(Throwable throwable) {
        final Crashlytics kit = enabled();
        if (kit == null) return;
        synchronized (kit) { kit.exceptions.add(throwable); }
        Log.w(TAG, "non-fatal exception", throwable);
    }

    public static class Builder {
        private CrashlyticsCore core = new CrashlyticsCore.Builder().build();

        public Builder core(CrashlyticsCore core) {
            this.core = core;
            return this;
        }

        public Crashlytics build() {
            return new Crashlytics(core);
        }
    }
}
