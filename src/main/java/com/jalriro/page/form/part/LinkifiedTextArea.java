/*
 * Makes a text area's input show detected links by switching them on after the parent has inflated
 * it; the input must be an EnEditText or the cast fails.
 */
package com.jalriro.page.form.part;

import android.view.ViewGroup;

import com.jalriro.page.form.FormFragmentInterface;
import com.jalriro.ui.EnEditText;

import org.json.JSONObject;

public class LinkifiedTextArea extends TextAreaField {
    public LinkifiedTextArea(FormFragmentInterface formFragment, ViewGroup container, JSONObject config) {
        super(formFragment, container, config);
    }

    @Override
    protected void postInflation() {
        super.postInflation();
        ((EnEditText)getInput()).setLinksEnabled(true);
    }
}
