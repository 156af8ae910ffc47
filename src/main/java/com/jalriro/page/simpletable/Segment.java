/*
 * Holds one segment's type, color and value read from a JSON object, passing "transparent" as the
 * color fallback argument.
 */
package com.jalriro.page.simpletable;

import com.jalriro.jsenv.JsEnv;

import org.json.JSONObject;

public class Segment {
    public final String type;
    public final String color;
    public final double value;

    public Segment(JSONObject jsonObject){
        type = JsEnv.nonNullString(jsonObject, "type");
        color = JsEnv.nonNullString(jsonObject, "color", "transparent");
        // optDouble yields NaN when "value" is absent or not numeric.
        value = jsonObject.optDouble("value");
    }
}
