/*
 * Stores a fraction and shows it as a percentage with a configured number of decimal places, two
 * by default. setContent multiplies by 100 and formats; getContent reads the number through
 * NumberField and divides by 100. Focus changes drop the '%' for editing and reformat when focus
 * leaves.
 */
package com.jalriro.page.form.part;

import android.text.InputType;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.jalriro.page.form.FormFragmentInterface;

import org.json.JSONObject;

public class PercentField extends NumberField {
    public static String format(double percent, int decimalPlaces) {
        // String.format uses the default locale, so 12.5 with two places shows "12.50%" or
        // "12,50%"; strip accepts either, as that locale's decimal separator.
        return String.format("%." + decimalPlaces + "f%%", percent);
    }

    public static String format(CharSequence input, int decimalPlaces) {
        try {
            return format(Double.valueOf(strip(input)), decimalPlaces);
        } catch (NumberFormatException e) {
            // Text that strips to nothing or to unparsable text formats as "", so leaving focus
            // clears the input.
            return "";
        }
    }

    protected int decimalPlaces;

    public PercentField(FormFragmentInterface formFragment, ViewGroup container, JSONObject config) {
        super(formFragment, container, config);
    }

    public PercentField(FormFragmentInterface formFragment, TextView labelView, EditText inputView, JSONObject config) {
        super(formFragment, labelView, inputView, config);
    }

    @Override
    protected void installDirtyHooks() {
        getInput().setOnFocusChangeListener(((view, hasFocus) -> {
            EditText input = (EditText) view;
            if (hasFocus)
                input.setTextKeepState(input.getText().toString().replace("%", ""));
            else
                input.setTextKeepState(format(input.getText(), decimalPlaces));
        }));
        super.installDirtyHooks();
    }

    @Override
    protected void setContent(Object content) {
        Double num = coerce(content);
        // 0.125 shows "12.50%"; getContent parses "12.50%" back to 12.5 and divides it to 0.125.
        String text = num == null ? "" : format(100 * num, decimalPlaces);
        getInput().setText(text);
    }

    @Override
    protected Object getContent() {
        Double n = coerce(super.getContent());
        // Empty input stays JSONObject.NULL rather than being divided.
        return n == null ? JSONObject.NULL : n / 100;
    }

    @Override
    protected void configureInputType(JSONObject config) {
        getInput().setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
    }

    @Override
    public void configure(JSONObject config) {
        // A missing or non-numeric "decimalPlaces" key falls back to 2.
        int decimalPlaces = config.optInt("decimalPlaces", 2);
        this.decimalPlaces = decimalPlaces;
        super.configure(config);
    }
}
