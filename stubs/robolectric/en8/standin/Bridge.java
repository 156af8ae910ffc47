/*
 * Stand-in for the native en8 runtime's Java bridge (the en8 library can't be had): it hands the
 * JavaScript to Mozilla Rhino. This file converts values between JS and Java as en8's callers
 * expect: functions become com.jalriro.en8.Thunk, objects org.json.JSONObject, arrays JSONArray,
 * numbers the parameter's type; other Java objects and classes are wrapped with their public
 * members.
 */
package en8.standin;

import com.jalriro.en8.Thunk;

import org.json.JSONArray;
import org.json.JSONObject;
import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.Wrapper;

import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class Bridge {
    private static final int NO = Integer.MAX_VALUE;

    final ShadowRuntime.State state;

    Bridge(ShadowRuntime.State state) {
        this.state = state;
    }

    // ---------------------------------------------------------------- Java -> JS

    Object toJs(Object value) {
        if (value == null || value == JSONObject.NULL) return null;
        if (value instanceof CharSequence) return value.toString();
        if (value instanceof Boolean) return value;
        if (value instanceof Character) return value.toString();
        if (value instanceof Number) return ((Number) value).doubleValue();
        if (value instanceof Thunk) {
            Function f = state.functionOf((Thunk) value);
            if (f != null) return f;
        }
        Context cx = Context.getCurrentContext();
        if (value instanceof JSONObject) {
            JSONObject o = (JSONObject) value;
            Scriptable js = cx.newObject(state.scope);
            for (Iterator<String> keys = o.keys(); keys.hasNext(); ) {
                String key = keys.next();
                js.put(key, js, toJs(o.opt(key)));
            }
            return js;
        }
        if (value instanceof JSONArray) {
            JSONArray a = (JSONArray) value;
            Object[] items = new Object[a.length()];
            for (int i = 0; i < items.length; i++) items[i] = toJs(a.opt(i));
            return cx.newArray(state.scope, items);
        }
        if (value instanceof Class) return new JavaClass((Class<?>) value);
        return new JavaMembers(value, value.getClass());
    }

    // ---------------------------------------------------------------- JS -> Java

    /** How well a JS value fits a Java type: 0 is best, NO means it can't be converted. */
    static int fit(Object v, Class<?> type) {
        if (v == null || v instanceof Undefined) return type.isPrimitive() ? NO : 1;
        if (v instanceof Wrapper) {
            Object u = ((Wrapper) v).unwrap();
            if (u instanceof Class && type == Class.class) return 0;
            if (u != null && box(type).isInstance(u)) return type == Object.class ? 2 : 0;
            return NO;
        }
        if (v instanceof Number) {
            if (type == double.class || type == Double.class) return 0;
            if (isNumeric(type)) return 1;
            if (type == Object.class || type == Number.class) return 2;
            if (type == String.class) return 5;
            return NO;
        }
        if (v instanceof CharSequence) {
            if (type == String.class || type == CharSequence.class) return 0;
            return type == Object.class ? 2 : NO;
        }
        if (v instanceof Boolean) {
            if (type == boolean.class || type == Boolean.class) return 0;
            if (type == Object.class) return 2;
            return type == String.class ? 5 : NO;
        }
        if (v instanceof Function) {
            if (type == Thunk.class) return 0;
            if (type.isInterface() && singleAbstract(type) != null) return 1;
            return type == Object.class ? 2 : NO;
        }
        if (v instanceof NativeArray) {
            if (type == JSONArray.class) return 0;
            return type == Object.class ? 2 : NO;
        }
        if (v instanceof Scriptable) {
            if (type == JSONObject.class) return 0;
            return type == Object.class ? 2 : NO;
        }
        return NO;
    }

    Object toJava(Object v, Class<?> type) {
        if (v == null || v instanceof Undefined) return null;
        if (v instanceof Wrapper) return ((Wrapper) v).unwrap();
        if (v instanceof Number) {
            double d = ((Number) v).doubleValue();
            Class<?> t = box(type);
            if (t == Integer.class) return (int) d;
            if (t == Long.class) return (long) d;
            if (t == Float.class) return (float) d;
            if (t == Short.class) return (short) d;
            if (t == Byte.class) return (byte) d;
            if (t == String.class) return Context.toString(v);
            if (t == Double.class) return d;
            return jsonNumber(d);
        }
        if (v instanceof CharSequence) return v.toString();
        if (v instanceof Boolean) return type == String.class ? v.toString() : v;
        if (v instanceof Function) {
            if (type.isInterface() && type != Thunk.class && singleAbstract(type) != null) {
                return proxy((Function) v, type);
            }
            return state.newThunk((Function) v);
        }
        if (v instanceof NativeArray) {
            NativeArray a = (NativeArray) v;
            JSONArray json = new JSONArray();
            for (int i = 0; i < a.getLength(); i++) json.put(toJson(a.get(i, a)));
            return json;
        }
        if (v instanceof Scriptable) {
            Scriptable s = (Scriptable) v;
            JSONObject json = new JSONObject();
            for (Object id : s.getIds()) {
                String key = String.valueOf(id);
                Object item = id instanceof Integer ? s.get((Integer) id, s) : s.get(key, s);
                try {
                    // put(key, null) would remove the key; JSON null keeps it, as a parsed JSON text does
                    Object j = toJson(item);
                    json.put(key, j == null ? JSONObject.NULL : j);
                } catch (org.json.JSONException e) {
                    throw Context.throwAsScriptRuntimeEx(e);
                }
            }
            return json;
        }
        return v;
    }

    private Object toJson(Object v) {
        if (v == null || v instanceof Undefined) return JSONObject.NULL;
        return toJava(v, Object.class);
    }

    /** Whole numbers become Long and the others Double, as the form fields expect of JS numbers. */
    private static Object jsonNumber(double d) {
        if (d == Math.rint(d) && Math.abs(d) < 9.007199254740992E15) return (long) d;
        return d;
    }

    private Object proxy(Function f, Class<?> type) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, m, args) -> {
            if (m.getDeclaringClass() == Object.class) {
                switch (m.getName()) {
                    case "equals": return p == args[0];
                    case "hashCode": return System.identityHashCode(p);
                    default: return "JSFunction:" + type.getName();
                }
            }
            Object r = state.call(f, args == null ? new Object[0] : args);
            return m.getReturnType() == void.class ? null : toJava(r, m.getReturnType());
        });
    }

    private static Method singleAbstract(Class<?> type) {
        Method found = null;
        for (Method m : type.getMethods()) {
            if (!Modifier.isAbstract(m.getModifiers())) continue;
            if (found != null && !found.getName().equals(m.getName())) return null;
            found = m;
        }
        return found;
    }

    private static boolean isNumeric(Class<?> t) {
        t = box(t);
        return t == Integer.class || t == Long.class || t == Float.class || t == Short.class || t == Byte.class;
    }

    static Class<?> box(Class<?> t) {
        if (!t.isPrimitive()) return t;
        if (t == int.class) return Integer.class;
        if (t == long.class) return Long.class;
        if (t == double.class) return Double.class;
        if (t == float.class) return Float.class;
        if (t == boolean.class) return Boolean.class;
        if (t == short.class) return Short.class;
        if (t == byte.class) return Byte.class;
        if (t == char.class) return Character.class;
        return Void.class;
    }

    // ---------------------------------------------------------------- calls

    /** Picks the overload that the arguments fit best, by count and convertibility. */
    <T extends Executable> T choose(List<T> candidates, Object[] args) {
        T best = null;
        int bestScore = NO;
        for (T e : candidates) {
            Class<?>[] params = e.getParameterTypes();
            int score = 0;
            if (e.isVarArgs() && args.length >= params.length - 1) {
                Class<?> item = params[params.length - 1].getComponentType();
                for (int i = 0; i < args.length && score != NO; i++) {
                    int f = fit(args[i], i < params.length - 1 ? params[i] : item);
                    score = f == NO ? NO : score + f;
                }
                if (score != NO) score += 10;
            } else if (params.length >= args.length) {
                // arguments left out arrive as null, as undefined ones do
                for (int i = 0; i < params.length && score != NO; i++) {
                    int f = fit(i < args.length ? args[i] : null, params[i]);
                    score = f == NO ? NO : score + f + (i < args.length ? 0 : 5);
                }
            } else {
                score = NO;
            }
            if (score < bestScore) {
                best = e;
                bestScore = score;
            }
        }
        return best;
    }

    Object[] javaArgs(Executable e, Object[] args) {
        Class<?>[] params = e.getParameterTypes();
        Object[] out = new Object[params.length];
        int fixed = e.isVarArgs() ? params.length - 1 : params.length;
        for (int i = 0; i < fixed; i++) out[i] = i < args.length ? toJava(args[i], params[i]) : null;
        if (e.isVarArgs()) {
            Class<?> item = params[fixed].getComponentType();
            Object rest = java.lang.reflect.Array.newInstance(item, Math.max(0, args.length - fixed));
            for (int i = fixed; i < args.length; i++) java.lang.reflect.Array.set(rest, i - fixed, toJava(args[i], item));
            out[fixed] = rest;
        }
        return out;
    }

    private static RuntimeException jsError(String message) {
        return Context.reportRuntimeError(message);
    }

    // ---------------------------------------------------------------- wrappers

    /**
     * A Java object (target != null) or a class (target == null) seen from JS: its public fields
     * and methods, static ones through instances too; `new` on a class calls its constructors.
     */
    class JavaMembers extends ScriptableObject implements Wrapper {
        final Object target;
        final Class<?> type;

        JavaMembers(Object target, Class<?> type) {
            this.target = target;
            this.type = type;
            setParentScope(state.scope);
        }

        @Override
        public Object unwrap() {
            return target != null ? target : type;
        }

        @Override
        public String getClassName() {
            return "JavaObject";
        }

        private Field field(String name) {
            try {
                Field f = type.getField(name);
                return target != null || Modifier.isStatic(f.getModifiers()) ? f : null;
            } catch (NoSuchFieldException e) {
                return null;
            }
        }

        private List<Method> methods(String name) {
            List<Method> out = new ArrayList<>();
            for (Method m : type.getMethods()) {
                if (m.getName().equals(name) && (target != null || Modifier.isStatic(m.getModifiers()))) {
                    m.setAccessible(true);
                    out.add(m);
                }
            }
            return out;
        }

        @Override
        public boolean has(String name, Scriptable start) {
            return field(name) != null || !methods(name).isEmpty();
        }

        @Override
        public Object get(String name, Scriptable start) {
            Field f = field(name);
            if (f != null) {
                try {
                    return toJs(f.get(target));
                } catch (IllegalAccessException e) {
                    throw Context.throwAsScriptRuntimeEx(e);
                }
            }
            List<Method> ms = methods(name);
            if (!ms.isEmpty()) return new JavaMethod(target, name, ms);
            if (name.equals("toString")) return new JavaMethod(target, name, methods("toString"));
            return NOT_FOUND;
        }

        @Override
        public void put(String name, Scriptable start, Object value) {
            Field f = field(name);
            if (f == null) {
                // names the object lacks are kept on the JS side, as on any object
                if (start != this) start.put(name, start, value);
                return;
            }
            try {
                f.set(target, toJava(value, f.getType()));
            } catch (IllegalAccessException e) {
                throw Context.throwAsScriptRuntimeEx(e);
            }
        }

        @Override
        public Object getDefaultValue(Class<?> hint) {
            return String.valueOf(unwrap());
        }
    }

    /** A class seen from JS: its static members, and `new` calls its constructors. */
    class JavaClass extends JavaMembers implements Function {
        JavaClass(Class<?> type) {
            super(null, type);
        }

        @Override
        public String getTypeOf() {
            return "function";
        }

        @Override
        public Scriptable construct(Context cx, Scriptable scope, Object[] args) {
            List<Constructor<?>> cs = new ArrayList<>();
            for (Constructor<?> c : type.getConstructors()) cs.add(c);
            Constructor<?> c = choose(cs, args);
            if (c == null) throw jsError("no constructor of " + type.getName() + " takes these arguments");
            try {
                return new JavaMembers(c.newInstance(javaArgs(c, args)), type);
            } catch (ReflectiveOperationException e) {
                throw Context.throwAsScriptRuntimeEx(e instanceof java.lang.reflect.InvocationTargetException ? e.getCause() : e);
            }
        }

        @Override
        public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
            throw jsError(type.getName() + " is not a function");
        }
    }

    /** The overloads of one method name, bound to their object. */
    class JavaMethod extends BaseFunction {
        final Object target;
        final String name;
        final List<Method> overloads;

        JavaMethod(Object target, String name, List<Method> overloads) {
            this.target = target;
            this.name = name;
            this.overloads = overloads;
            setParentScope(state.scope);
            ScriptRuntime.setFunctionProtoAndParent(this, state.scope);
        }

        @Override
        public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
            Method m = choose(overloads, args);
            if (m == null) throw jsError("no method " + name + " takes these arguments");
            try {
                Object r = m.invoke(Modifier.isStatic(m.getModifiers()) ? null : target, javaArgs(m, args));
                return m.getReturnType() == void.class ? Undefined.instance : toJs(r);
            } catch (ReflectiveOperationException e) {
                throw Context.throwAsScriptRuntimeEx(e instanceof java.lang.reflect.InvocationTargetException ? e.getCause() : e);
            }
        }
    }
}
