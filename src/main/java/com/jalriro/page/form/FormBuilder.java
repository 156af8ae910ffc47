/*
 * Builds a form inside a LinearLayout from a JSON array of part configs, and keeps the created
 * input fields by save key. Once both the body and the configs are set, the form is rebuilt.
 * During a rebuild, fields already in the map are reused and keyed fields are linked in order
 * through setNextField. Configurations queued per key are applied once their field exists, and
 * serialize reads one value per key.
 */
package com.jalriro.page.form;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.jalriro.jsenv.JsEnv;
import com.jalriro.page.form.part.Field;
import com.jalriro.page.form.part.FormPart;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FormBuilder {
    /**
     * Maps every save key to its field, so a composite field appears under each of its keys. The
     * map survives rebuilds, so existing fields are reused instead of being created again.
     */
    private final HashMap<String, Field> save_map = new HashMap<>();
    /**
     * Holds configurations for each key until that key's field exists; updateConfiguration applies
     * and empties them.
     */
    private final HashMap<String, ArrayList<JSONObject>> configurations = new HashMap<>();
    private FormFragmentInterface form;
    private LinearLayout body = null;
    private JSONArray fields = null;
    public FormBuilder(FormFragmentInterface form) {
        this.form = form;
    }
    public void setBody(LinearLayout body)
    {
        this.body = body;
        update();
    }
    public void setFields(JSONArray fields)
    {
        this.fields = fields;
        update();
    }
    public Field getField(String key)
    {
        return save_map.get(key);
    }
    /**
     * Does nothing until both body and fields are set, so the two setters can be called in either
     * order.
     */
    private void update() {
        if (body == null || fields == null) return;
        Field prev = null;
        body.removeAllViews();
        for (int i = 0; i < fields.length(); i++) {
            JSONObject field_cfg = fields.optJSONObject(i);
            final FormPart part;
            if(field_cfg.has("key")) {
                String key = JsEnv.nonNullString(field_cfg, "key");
                final Field field;
                if(this.save_map.containsKey(key)) {
                    field = this.save_map.get(key);
                } else {
                    // The type must match a PartType constant name exactly, or valueOf throws
                    // IllegalArgumentException. A keyed part must also be a Field, or the cast
                    // fails.
                    field = (Field) PartType.valueOf(JsEnv.nonNullString(field_cfg, "type")).create(this.form, this.body,  field_cfg);
                    this.save_map.put(key, field);
                    updateConfiguration(key);
                }
                // Unkeyed parts leave prev unchanged, so a field placed after an unkeyed part
                // still links to the field before that part.
                if(prev != null) { prev.setNextField(field); }
                prev = field;
                part = field;
            } else if(field_cfg.has("composite_key")) {
                // one field edits several keys; the first key decides whether it already exists
                JSONArray composite_keys = field_cfg.optJSONArray("composite_key");
                String join_key = JsEnv.nonNullString(composite_keys, 0);
                final Field field = this.save_map.containsKey(join_key) ?
                        this.save_map.get(join_key) :
                        (Field) PartType.valueOf(JsEnv.nonNullString(field_cfg, "type")).create(this.form, this.body,  field_cfg);
                for(int j=0;j<composite_keys.length();j++) {
                    String key = JsEnv.nonNullString(composite_keys, j);
                    if(this.save_map.containsKey(key)) {
                        // Example: with keys [a, b] where b already belongs to another field, this
                        // throws. If a and b are both unmapped, both map to this one field.
                        if(!field.equals(this.save_map.get(key))) {
                            throw new IllegalArgumentException(String.format("Multiple fields editing the same key (%s) on a FormPage.", key));
                        }
                    } else {
                        this.save_map.put(key, field);
                        updateConfiguration(key);
                    }
                }
                if(prev != null) { prev.setNextField(field); }
                prev = field;
                part = field;
            } else {
                part = PartType.valueOf(JsEnv.nonNullString(field_cfg, "type")).create(this.form, this.body,  field_cfg);
            }
            View view = part.getRoot();
            // addView throws if the view already has a parent, so a reused view that is still
            // attached elsewhere is detached first.
            ViewGroup vp = (ViewGroup) view.getParent();
            if (vp != null) {
                vp.removeView(view);
            }
            body.addView(view);
        }
    }
    public void configureField(String key, JSONObject configuration) {
        ArrayList<JSONObject> configurations = this.configurations.get(key);
        if(configurations == null) {
            configurations = new ArrayList<>();
            this.configurations.put(key, configurations);
        }
        // If the field has not been built yet, updateConfiguration logs the key as unknown, and
        // the entry waits until update creates the field.
        configurations.add(configuration);
        updateConfiguration(key);
    }
    private void updateConfiguration(String key) {
        Field field = save_map.get(key);
        ArrayList<JSONObject> configurations = this.configurations.get(key);
        if(field == null) {
            Log.e("DEBUG", "unknown field: "+key);
        }
        if(field == null || configurations == null || configurations.size() == 0) { return; }
        for(JSONObject configuration : configurations) {
            field.configure(configuration);
        }
        // Cleared so that each configuration is applied only once.
        configurations.clear();
    }
    public JSONObject serialize() {
        JSONObject rtn = new JSONObject();
        for(String key : save_map.keySet()) {
            // The key tells a composite field which of its values to return.
            Object value = save_map.get(key).getValue(key);
            try {
                rtn.put(key, value);
            } catch (JSONException e) {
                // A failed put leaves only that key out of the result.
                Log.e("FormPage", "could not serialize value", e);
            }
        }
        return rtn;
    }
    public void dispose() {
        for(String key : save_map.keySet()) {
            // A composite field is reached once for each of its keys, so its dispose runs that
            // many times.
            save_map.get(key).dispose();
        }
    }
}
