/*
 * Helpers that read optional values from org.json objects and arrays, treating a missing key, an
 * out-of-range index and JSON null alike.
 */
package com.jalriro.jsenv;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalriro.en8.Thunk;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsEnv {
    @Nullable
    public static String nullString(JSONObject o, String key) {
        String ret = null;
        // isNull is true for a missing key or JSONObject.NULL. Other values are converted to text,
        // so {"n":5} gives "5".
        if(!o.isNull(key)) {
            ret = o.optString(key);
        }
        return ret;
    }

    @NonNull
    public static String nonNullString(JSONObject o, String key) {
        return nonNullString(o, key, "");
    }

    @NonNull
    public static String nonNullString(JSONObject o, String key, String default_value) {
        String ret = default_value;
        if(!o.isNull(key)) {
            // The default applies only to a missing or null value; a present value is converted,
            // so an empty string stays empty.
            ret = o.optString(key, ret);
        }
        return ret;
    }

    @Nullable
    public static String nullString(JSONArray a, int index_) {
        String ret = null;
        if(!a.isNull(index_)) {
            ret = a.optString(index_);
        }
        return ret;
    }

    @NonNull
    public static String nonNullString(JSONArray a, int index_) {
        return nonNullString(a, index_, "");
    }

    @NonNull
    public static String nonNullString(JSONArray a, int index_, String default_value) {
        String ret = default_value;
        if(!a.isNull(index_)) {
            ret = a.optString(index_, ret);
        }
        return ret;
    }

    @Nullable
    public static Integer nullInt(JSONObject o, String key) {
        Integer ret = null;
        if(!o.isNull(key)) {
            // optInt coerces values: {"n":"12"} gives 12, while a non-numeric string such as "x"
            // gives 0 rather than null.
            ret = o.optInt(key);
        }
        return ret;
    }

    @Nullable
    public static Thunk nullThunk(JSONObject o, String key) {
        Thunk ret = null;
        if(!o.isNull(key)) {
            Object value = o.opt(key);
            // Only a value stored as a Thunk is returned; any other type gives null.
            if(value instanceof Thunk) {
                ret = (Thunk) value;
            }
        }
        return ret;
    }
}
