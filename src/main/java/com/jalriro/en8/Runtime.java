/*
 * Wraps one native en8 script runtime, held as an opaque token, and forwards script runs,
 * low-memory signals and disposal to native code. A null token marks the runtime as disposed;
 * afterwards each public operation logs a skip instead of calling native code. Error text returned
 * from native code becomes a Throwable with stack frames parsed from the script's trace, reported
 * as nonfatal. Thunk reaches the static helpers with its stored token.
 */
package com.jalriro.en8;

import android.util.Log;

import com.jalriro.util.JalriroError;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Runtime {
    private static final String TAG = "en8.Runtime";

    static {
        // The library loads when the class is first initialised, before any native method can run.
        System.loadLibrary("en8");
    };

    public static void logJNIErrorMessage(String script_path, String error_string) {
        if (script_path == null) script_path = "Anonymous Function";
        Throwable error = getJSThrowable(error_string);

        JalriroError.nonfatal(TAG, script_path + ": " + error_string, error);
    }

    private static Throwable getJSThrowable(String error_string) {
        String[] error_lines = error_string.split("\n");

        // The first line becomes the message and each later line one frame, so a single-line error
        // gets an empty stack.
        StackTraceElement[] stack_elements = new StackTraceElement[error_lines.length - 1];
        for (int i = 1; i < error_lines.length; i++) {
            stack_elements[i - 1] = getJSStackTraceElement(error_lines[i]);
        }

        Throwable error = new Throwable("JS Error: " + error_lines[0]);
        error.setStackTrace(stack_elements);

        return error;
    }

    private static StackTraceElement getJSStackTraceElement(String ste) {
        // regex to parse ste
        String regex_str = "\\s*at\\s*" + // ignore leading whitespace and "at"
                "(\\S+)\\s*" + // catch the variable name or "<anonymous>"
                "\\(.*?" + // ignore the filepath, we need a meaningful name
                "([^/:]+)" + // catch the file name
                ":" +
                "(\\d+)" + // catch the line number
                ":" +
                "(\\d+)" + // catch the column number
                "\\)";

        Pattern ste_pattern = Pattern.compile(regex_str);

        // get the JS stack trace element.
        Matcher m = ste_pattern.matcher(ste);

        if (!m.matches()) {
            return unparseableElement(ste);
        }

        try {
            String methodname = m.group(1);
            String fname = m.group(2);
            String line = m.group(3);

            if (methodname == null || fname == null || line == null) {
                return unparseableElement(ste);
            }

            return new StackTraceElement("", methodname, fname, Integer.parseInt(line));
        }
        catch(IllegalArgumentException e) {
            return unparseableElement(ste);
        }
    }

    private static StackTraceElement unparseableElement(String s) {
        return new StackTraceElement("JsUnparseable", s, "None", 0);
    }

    /**
     * The token is boxed so that null can mark a disposed runtime.
     */
    protected Long runtime_token;

    public Runtime(Object activity, String path) {
        runtime_token = en8Create(activity, path);
    }

    public boolean isRunning() {
        return runtime_token != null;
    }

    public void lowMemory() {
        if (isRunning()) {
            en8LowMemory(runtime_token);
        }
        else Log.i(TAG, "skip Runtime::lowMemory");
    }
    public void dispose() {
        if (isRunning()) {
            en8Dispose(runtime_token);

            // Once the token is cleared, later calls, including a second dispose, log and skip.
            runtime_token = null;
        }
        else Log.i(TAG, "skip Runtime::dispose");
    }

    public void runScript(String script_path, String script) {
        if (isRunning()) {
            String basepath = "/Users/devuser/jalriro/android/app/src/uphelpRelease/assets/js/";
            // A null script_path stays null and appears as "Anonymous Function" in the log;
            // otherwise it is appended to a fixed directory prefix. A non-null return holds the
            // script's error text.
            String error = en8RunScript(runtime_token, script_path == null ? null : basepath + script_path, script);

            if (error != null) logJNIErrorMessage(script_path, error);
        }
        else Log.e(TAG, "skip Runtime::runScript => " + script_path);
    }

    protected static void invokeThunk(long runtime_token, long thunk_token, Object[] args) { en8InvokeThunk(runtime_token, thunk_token, args); }
    protected static void disposeThunk(long runtime_token, long thunk_token) { en8DisposeThunk(runtime_token, thunk_token); }

    private static native long en8Create(Object activity, String path);
    private static native void en8Dispose(long runtime_token);
    private static native String en8RunScript(long runtime_token, String script_path, String script);
    private static native void en8LowMemory(long runtime_token);
    private static native void en8InvokeThunk(long runtime_token, long thunk_token, Object[] args);
    private static native void en8DisposeThunk(long runtime_token, long thunk_token);

}
