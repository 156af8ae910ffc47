/*
 * Stand-in for the native en8 runtime (liben8 can't be had): a Robolectric shadow of
 * com.jalriro.en8.Runtime that skips System.loadLibrary("en8") and implements the en8* natives
 * with Mozilla Rhino. The JS global names resolve to the public members of the object given to
 * en8Create (the EventLoop); localStorage is kept in the SQLite file at the given path.
 */
package en8.standin;

import com.jalriro.en8.Runtime;
import com.jalriro.en8.Thunk;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.debug.DebuggableScript;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeFunction;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.ScriptStackElement;
import org.mozilla.javascript.ScriptableObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Keeps each runtime as a State in a static map keyed by a token from one counter that also
 * numbers thunks, so no runtime token equals a thunk id. en8Create sets up the Rhino scope and
 * localStorage and must come before the other calls. On a disposed or unknown token,
 * en8InvokeThunk and en8DisposeThunk do nothing and en8RunScript returns "runtime disposed". Each
 * Rhino call enters and exits a Context on the calling thread, in interpreted mode.
 */
@Implements(value = Runtime.class, isInAndroidSdk = false)
public class ShadowRuntime {
    private static final AtomicLong tokens = new AtomicLong(1);
    private static final Map<Long, State> runtimes = new ConcurrentHashMap<>();

    /** One JS runtime: its global scope, its live thunks and its localStorage. */
    static class State {
        final long token;
        ScriptableObject scope;
        final Map<Long, Function> thunks = new ConcurrentHashMap<>();
        final Map<Thunk, Long> thunkIds = java.util.Collections.synchronizedMap(new java.util.WeakHashMap<>());
        final Bridge bridge = new Bridge(this);
        LocalStorage storage;

        State(long token) {
            this.token = token;
        }

        Thunk newThunk(Function f) {
            long id = tokens.getAndIncrement();
            thunks.put(id, f);
            String resource = "anonymous";
            long line = 0;
            if (f instanceof NativeFunction) {
                DebuggableScript d = ((NativeFunction) f).getDebuggableView();
                if (d != null) {
                    resource = String.valueOf(d.getSourceName());
                    int[] lines = d.getLineNumbers();
                    if (lines != null && lines.length > 0) {
                        line = lines[0];
                        for (int l : lines) line = Math.min(line, l);
                    }
                }
            }
            Thunk thunk = new Thunk(token, id, resource, line, 0);
            thunkIds.put(thunk, id);
            return thunk;
        }

        /** The function behind a Thunk that Java hands back to JS. */
        Function functionOf(Thunk t) {
            Long id = thunkIds.get(t);
            return id == null ? null : thunks.get(id);
        }

        /** Calls f with Java arguments, on the calling thread. */
        Object call(Function f, Object[] args) {
            Context cx = enter();
            try {
                Object[] js = new Object[args.length];
                for (int i = 0; i < args.length; i++) js[i] = bridge.toJs(args[i]);
                return f.call(cx, scope, scope, js);
            } finally {
                Context.exit();
            }
        }
    }

    static Context enter() {
        Context cx = Context.enter();
        cx.setLanguageVersion(Context.VERSION_ES6);
        cx.setOptimizationLevel(-1);
        return cx;
    }

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static long en8Create(Object activity, String path) {
        State state = new State(tokens.getAndIncrement());
        Context cx = enter();
        try {
            state.scope = cx.initStandardObjects();
            Bridge.JavaMembers globals = state.bridge.new JavaMembers(activity, activity.getClass());
            state.scope.setPrototype(globals);
            state.storage = new LocalStorage(path);
            ScriptableObject.putProperty(state.scope, "__localStorage", state.bridge.toJs(state.storage));
            cx.evaluateString(state.scope,
                    "var localStorage = (function (s) { return {"
                            + " getItem: function (k) { return s.getItem(String(k)); },"
                            + " setItem: function (k, v) { s.setItem(String(k), String(v)); },"
                            + " removeItem: function (k) { s.removeItem(String(k)); },"
                            + " clear: function () { s.clear(); },"
                            + " key: function (i) { return s.key(i); },"
                            + " get length() { return s.length(); } }; })(__localStorage);"
                            + " delete this.__localStorage;",
                    "en8", 1, null);
        } finally {
            Context.exit();
        }
        runtimes.put(state.token, state);
        return state.token;
    }

    @Implementation
    protected static void en8Dispose(long runtime_token) {
        State state = runtimes.remove(runtime_token);
        if (state != null) {
            state.thunks.clear();
            state.storage.close();
        }
    }

    @Implementation
    protected static String en8RunScript(long runtime_token, String script_path, String script) {
        State state = runtimes.get(runtime_token);
        if (state == null) return "runtime disposed";
        Context cx = enter();
        try {
            cx.evaluateString(state.scope, script, script_path == null ? "anonymous" : script_path, 1, null);
            return null;
        } catch (RhinoException e) {
            return errorText(e);
        } finally {
            Context.exit();
        }
    }

    /** The text that Runtime.logJNIErrorMessage parses: the message, then one "at" line a frame. */
    static String errorText(RhinoException e) {
        StringBuilder text = new StringBuilder(e.details());
        for (ScriptStackElement frame : e.getScriptStack()) {
            text.append("\n    at ").append(frame.functionName == null ? "<anonymous>" : frame.functionName)
                    .append(" (").append(frame.fileName).append(':').append(frame.lineNumber).append(":0)");
        }
        return text.toString();
    }

    @Implementation
    protected static void en8LowMemory(long runtime_token) {
        System.gc();
    }

    @Implementation
    protected static void en8InvokeThunk(long runtime_token, long thunk_token, Object[] args) {
        State state = runtimes.get(runtime_token);
        Function f = state == null ? null : state.thunks.get(thunk_token);
        if (f == null) return;
        try {
            state.call(f, args == null ? new Object[0] : args);
        } catch (RhinoException e) {
            Runtime.logJNIErrorMessage(null, errorText(e));
        }
    }

    @Implementation
    protected static void en8DisposeThunk(long runtime_token, long thunk_token) {
        State state = runtimes.get(runtime_token);
        if (state != null) state.thunks.remove(thunk_token);
    }
}
