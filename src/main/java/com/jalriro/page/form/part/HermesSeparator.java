/*
 * Inflates the separator layout as a form part with no content, value or listeners; the config is
 * ignored.
 */
package com.jalriro.page.form.part;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalriro.R;
import com.jalriro.page.form.FormFragmentInterface;

import org.json.JSONObject;

public class HermesSeparator implements FormPart {

    private View root;

    public HermesSeparator(FormFragmentInterface ffi, ViewGroup container, JSONObject config) {
        Activity activity = ffi.getActivity();
        LayoutInflater inflater = activity.getLayoutInflater();
        // Not attached here; the caller adds getRoot() to the container.
        root = inflater.inflate(R.layout.page_form_hermes_separator, container, false);
    }

    @Override
    public View getRoot() {
        return root;
    }

}
