/*
 * Lets the user pick one value from a configured list of options, each with a "label" and a
 * "value", and shows the chosen label in a read-only input. The raw value is kept in the input's
 * tag, and getContent returns that tag, not the text. A click opens OptionDialog, which lists the
 * labels in array order and maps the tapped index back to the same option. It then sets the
 * content and reports the change.
 */
package com.jalriro.page.form.part;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.jalriro.R;
import com.jalriro.jsenv.JsEnv;
import com.jalriro.page.form.FormFragmentInterface;

import org.json.JSONArray;
import org.json.JSONObject;

public class OptionField extends ReadonlyField {
    public static final String CONFIG_OPTIONS = "options";
    private JSONArray options;

    public OptionField(FormFragmentInterface formFragment, ViewGroup container, JSONObject config) {
        super(formFragment, container, config);
    }

    public OptionField(FormFragmentInterface formFragment, TextView labelView, EditText inputView, JSONObject config) {
        super(formFragment, labelView, inputView, config);
    }

    @Override
    public void configure(JSONObject config) {
        if (config.has(CONFIG_OPTIONS))
            options = config.optJSONArray(CONFIG_OPTIONS);
        super.configure(config);
    }

    @Override
    public void onClick(View view) {
        OptionDialog f = new OptionDialog();
        f.setField(this);
        f.show(getFormPageFragment().getChildFragmentManager(), "optionPicker");
    }

    @Override
    protected void setContent(Object content) {
        EditText input = getInput();
        // The raw value goes into the tag even when no option matches, so getContent still returns
        // it while the text stays empty.
        input.setTag(content);
        String label = "";
        // JSONObject.NULL.equals(null) is true, so Java null also gets an empty label.
        if (!JSONObject.NULL.equals(content)) {
            int n = options.length();
            for (int i = 0; i < n; i++) {
                JSONObject option = options.optJSONObject(i);
                Object value = option.opt("value");
                // Matching uses equals, so the stored value and the option value must be the same
                // boxed type; Long 1 does not equal Integer 1. The first match wins.
                if (value != null && value.equals(content)) {
                    label = JsEnv.nonNullString(option, "label");
                    break;
                }
            }
        }
        input.setText(label);
    }

    @Override
    protected Object getContent() {
        return getInput().getTag();
    }

    @Override
    protected void postInflation() {
        super.postInflation();
        // The drop arrow is drawn at the right end of the input.
        getInput().setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.optionfield_droparrow, 0);
    }

    /**
     * setField must be called before the dialog is shown, since onCreateDialog and onClick read
     * the options and label from that field.
     */
    public static class OptionDialog extends DialogFragment implements DialogInterface.OnClickListener {
        private OptionField field;

        public void setField(OptionField field) {
            this.field = field;
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Item i is the label of option i, which onClick relies on to map a tap back to its
            // option.
            String[] items = new String[this.field.options.length()];
            for (int i = 0; i < this.field.options.length(); i++) {
                JSONObject option = this.field.options.optJSONObject(i);
                items[i] = JsEnv.nonNullString(option, "label");
            }
            return new AlertDialog.Builder(getActivity())
                    .setTitle(field.getLabel().getText().toString())
                    .setItems(items, this)
                    .create();
        }

        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            JSONObject option = this.field.options.optJSONObject(i);
            // An option without a "value" key yields null from opt, which setContent stores as the
            // tag with an empty label.
            Object value = option.opt("value");
            this.field.setContent(value);
            this.field.onInputChange();
        }

    }
}
