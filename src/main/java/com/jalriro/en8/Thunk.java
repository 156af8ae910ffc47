/*
 * Handle to a callable that lives inside a native runtime, identified by the runtime token it came
 * from and its own thunk token. invoke and dispose first check that the given Runtime is running
 * and holds the same token, then forward to Runtime's static helpers. After a dispose, any later
 * invoke or dispose logs an error with a stack trace instead of calling native code.
 */
package com.jalriro.en8;

import android.util.Log;

import androidx.annotation.NonNull;

import java.util.Calendar;

public class Thunk {
    private static final String TAG = "Thunk";

    private boolean disposed = false;

    private long runtime_token;
    private long thunk_token;

    final String resource;
    final long line;
    final long col;

    public Thunk(long runtime_token, long thunk_token) {
        this.runtime_token = runtime_token;
        this.thunk_token = thunk_token;

        this.resource = null;
        this.line = 0;
        this.col = 0;
    }

    public Thunk(long runtime_token, long thunk_token, String resource, long line, long col) {
        this.runtime_token = runtime_token;
        this.thunk_token = thunk_token;
        this.resource = resource;
        this.line = line;
        this.col = col;
    }

    boolean validateRuntime(Runtime runtime, String skipmsg) {
        if (!runtime.isRunning()) {
            Log.e(TAG, "Runtime not running: " + skipmsg);
            return false;
        }

        // Compares the boxed token against this long by unboxing; the isRunning check above
        // ensures it is non-null.
        if (runtime.runtime_token != runtime_token) {
            Log.e(TAG, String.format("Runtime token %x != Thunk token %x, %s", runtime.runtime_token, runtime_token, skipmsg));
            return false;
        }

        return true;
    }

    public void dispose(Runtime runtime) {
        if (!validateRuntime(runtime, "skip dispose for " + toString()))
            return;

        if (disposed) Log.e(TAG, toString() + " disposed twice", new Throwable());
        else {
            Runtime.disposeThunk(runtime_token, thunk_token);

            // This is set only after validation passes and the native dispose runs, so a dispose
            // skipped for a stopped runtime leaves the flag false.
            disposed = true;

        }

    }


    public void invoke(Runtime runtime, Object... args) {
        if (!validateRuntime(runtime, "skip invoke for " + toString()))
            return;

        if (disposed) Log.e(TAG, "Cannot invoke " + toString() + ", already disposed", new Throwable());
        else {
            long start = Calendar.getInstance().getTimeInMillis();
            Runtime.invokeThunk(runtime_token, thunk_token, args);
            long end = Calendar.getInstance().getTimeInMillis();
        }

    }

    @Override
    @NonNull
    public String toString() {
        if (resource == null) return super.toString();

        return "Thunk@" + resource + ":" + line + ":" + col;
    }
}
