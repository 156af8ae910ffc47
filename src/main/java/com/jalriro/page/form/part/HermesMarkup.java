/*
 * Read-only form part that inflates the markup layout and shows the config's "label" as its text;
 * it holds no value and registers no listeners.
 */
package com.jalriro.page.form.part;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalriro.R;
import com.jalriro.jsenv.JsEnv;
import com.jalriro.page.form.FormFragmentInterface;

import org.json.JSONObject;

public class HermesMarkup implements FormPart {

    private View root;

    public HermesMarkup(FormFragmentInterface ffi, ViewGroup container, JSONObject config) {
        Activity activity = ffi.getActivity();
        LayoutInflater inflater = activity.getLayoutInflater();
        // Inflated without attaching; the caller adds getRoot() to the container.
        root = inflater.inflate(R.layout.page_form_hermes_markup, container, false);
        TextView text = root.findViewById(R.id.page_form_hermes_markup_label);
        text.setText(JsEnv.nonNullString(config, "label"));
    }

    @Override
    public View getRoot() {
        return root;
    }

}
