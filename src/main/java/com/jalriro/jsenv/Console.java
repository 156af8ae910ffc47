/*
 * Sends console text to the Android log, one log entry per line of a multi-line message; a null
 * message logs a fixed notice instead.
 */
package com.jalriro.jsenv;

import android.util.Log;

public class Console {
    void setRuntime(com.jalriro.en8.Runtime runtime) {
        this.runtime = runtime;
    }

    com.jalriro.en8.Runtime runtime = null;

    public static void log(String message) {
        if (message == null) {
            Log.i("jsenv.Console", "null or undefined log");
        }
        else {
            for (String line : message.split("\n")) {
                Log.i("jsenv.Console", line);
            }
        }
    }
}
