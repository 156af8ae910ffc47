package com.jalriro.page.form;

import com.jalriro.en8.Thunk;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * What the JS can ask of a form, whether it is shown as a page or as a modal.
 */
public interface FormPageInterface {
    void setAnchor(String anchor);

    void getFieldValue(String name, Thunk thunk);

    void setError(String name, String message);

    void setFields(JSONArray fields);

    void configureField(String name, JSONObject options);

    void setLabels(JSONObject labels);

    void serialize(Thunk thunk);
}
