/*
 * A single-line text input whose characters are masked as a password. postInflation sets the line
 * mode and input type, and configure passes straight to Field.
 */
package com.jalriro.page.form.part;

import android.text.InputType;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.jalriro.page.form.FormFragmentInterface;

import org.json.JSONObject;

public class PasswordField extends Field {
    public PasswordField(FormFragmentInterface formFragment, ViewGroup container, JSONObject config) {
        super(formFragment, container, config);
    }

    public PasswordField(FormFragmentInterface formFragment, TextView labelView, EditText inputView, JSONObject config) {
        super(formFragment, labelView, inputView, config);
    }

    @Override
    protected void postInflation() {
        getInput().setSingleLine(true);
        // The class bit selects text input and the variation bit masks it as a password; the
        // variation has no effect without the class.
        getInput().setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
    }

    @Override
    public void configure(JSONObject config) {
        super.configure(config);
    }
}
