/*
 * Static form heading that inflates the header layout and shows the config's "label" text, with no
 * value or listeners.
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

public class Header implements FormPart {

    private View root;

    public Header(FormFragmentInterface ffi, ViewGroup container, JSONObject config) {
        Activity activity = ffi.getActivity();
        LayoutInflater inflater = activity.getLayoutInflater();
        // attachToRoot is false, so the caller adds getRoot() to the container.
        root = inflater.inflate(R.layout.page_form_header, container, false);
        TextView text = root.findViewById(R.id.page_form_header_text);
        text.setText(JsEnv.nonNullString(config, "label"));
    }

    @Override
    public View getRoot() {
        return root;
    }

}
