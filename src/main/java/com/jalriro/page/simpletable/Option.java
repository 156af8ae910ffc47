/*
 * Holds one option as a value and label, each read from the same-named key of a JSON object
 * through JsEnv.nonNullString.
 */
package com.jalriro.page.simpletable;

import com.jalriro.jsenv.JsEnv;

import org.json.JSONObject;

public class Option {

    public final String value;
    public final String label;

    public Option(JSONObject jsonObject){
        value = JsEnv.nonNullString(jsonObject, "value");
        label = JsEnv.nonNullString(jsonObject, "label");
    }
}
