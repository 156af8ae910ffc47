// Stand-in for Answers (com.crashlytics.android.answers), which is not served by any registry.
// Written from the project's callers: the kit keeps and logs the custom events it is given.
package com.crashlytics.android.answers;

import android.util.Log;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

import java.util.ArrayList;
import java.util.List;

public class Answers extends Kit {
    private static final String TAG = "Answers";

    public final List<CustomEvent> events = new ArrayList<>();

    /** The kit given to Fabric.with, or a new one that is not kept anywhere. */
    public static Answers getInstance() {
        final Answers kit = Fabric.getKit(Answers.class);
        return kit != null ? kit : new Answers();
    }

    public synchronized void logCustom(CustomEvent event) {
        events.add(event);
        Log.i(TAG, event.toString());
    }
}
