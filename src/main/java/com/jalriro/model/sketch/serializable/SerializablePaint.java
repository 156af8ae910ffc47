/*
 * Base for paints that can be written to JSON, keeping the Context that subclasses use for
 * resources. Its static helpers turn a color int into a '#' string and parse one back. Colors are
 * written as red, green, blue, then alpha, with two hex digits each. Reading is left to
 * EnDrawUtil.parseRgba, with a fallback color.
 */
package com.jalriro.model.sketch.serializable;

import android.content.Context;
import android.graphics.Color;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;

import com.jalriro.jsenv.JsEnv;
import com.jalriro.util.EnDrawUtil;
import com.jalriro.util.Hash;

import org.json.JSONObject;

public abstract class SerializablePaint {
    final Context context;

    SerializablePaint(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public static int extractColor(JSONObject obj, String key, int def) {
        String color = JsEnv.nullString(obj, key);
        // A missing key and an unparsable value both end up as def.
        return color == null ? def : colorFromString(color, def);
    }

    public static String colorToString(int color) {
        // The '#' plus four two-digit components makes nine characters.
        StringBuilder stringBuilder = new StringBuilder(9);
        stringBuilder.append('#');
        appendColor(stringBuilder, color);
        return stringBuilder.toString();
    }

    @ColorInt
    public static int colorFromString(@Nullable String color, @ColorInt int defaultColor) {
        Integer abgr = EnDrawUtil.parseRgba(color);
        return abgr == null ? defaultColor : abgr;
    }

    static void appendColor(StringBuilder sb, int color) {
        appendComponent(sb, Color.red(color));
        appendComponent(sb, Color.green(color));
        appendComponent(sb, Color.blue(color));
        appendComponent(sb, Color.alpha(color));
    }

    private static void appendComponent(StringBuilder sb, int component) {
        // Always emits two digits: values below 0x10 get a leading '0', and larger values emit the
        // high nibble first. For 200 that is the digit for 12, then the digit for 8.
        if (component < 0x10) {
            sb.append('0');
        } else {
            sb.append(Hash.singleHexChar(component / 0x10));
            component %= 0x10;
        }

        sb.append(Hash.singleHexChar(component));
    }

    /**
     * Serialize this paint to JSON.
     *
     * @return the JSON object serialized.
     */
    abstract JSONObject serialize();
}
