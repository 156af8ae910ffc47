package com.jalriro.page.form.part;

import android.text.InputType;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.jalriro.jsenv.JsEnv;
import com.jalriro.page.form.FormFragmentInterface;

import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.json.JSONObject;

public class UnitField extends NumberField {
    JSONObject mSpec;

    /**
     * Given a number and the UnitField spec, format based on precision
     * and symbol.
     *
     * @param number A Double representing the number to format
     * @return A String formatted with the symbol and correct precision
     */
    public String format(double number) {
        // Precision falls back to "1" when missing or empty. For example, precision "2", symbol
        // "m" and 3.14159 give "3.14 m", or "3,14 m" in a comma-decimal locale.
        String precision =
            JsEnv.nonNullString(mSpec, "precision");
        if (precision.isEmpty()){
            precision = "1";
        }
        String symbol = JsEnv.nonNullString(mSpec, "symbol");

        // The precision string is spliced into the pattern unchecked. A non-numeric value makes
        // String.format throw.
        String format = "%." + precision + "f";
        return String.format(Locale.getDefault(), format, number) + " " + symbol;
    }

    /**
     * Given a CharSequence, format the number with the symbol and the correct
     * precision.
     * @param text CharSequence containing the number to format
     * @return The String formatted with symbol and precision.
     */
    public String format(CharSequence text) {
        Double number;
        try {
            number = Double.valueOf(strip(text));
        } catch(NumberFormatException err) {
            // unparseable input formats as an empty string
            return "";
        }

        return format(number);
    }

    public UnitField(
        FormFragmentInterface ffi, ViewGroup part, JSONObject config
    ) {
        super(ffi, part, config);
        // This constructor keeps config as the spec. The other one leaves mSpec unset until
        // configure runs.
        mSpec = config;
    }

    public UnitField(
        FormFragmentInterface ffi, TextView label, EditText part, JSONObject config
    ) {
        super(ffi, label, part, config);
    }

    @Override
    protected void installDirtyHooks() {
        // While focused, the field holds the bare number for editing. On blur it is reformatted
        // with precision and symbol. setTextKeepState keeps the cursor and selection state.
        this.getInput().setOnFocusChangeListener(
            (view, hasFocus) -> {
                EditText et = (EditText)view;

                if(hasFocus) {
                    et.setTextKeepState(strip(et.getText()).replace('.', DecimalFormatSymbols.getInstance().getDecimalSeparator()));
                } else {
                    et.setTextKeepState(format(et.getText()));
                }
            }
        );
        super.installDirtyHooks();
    }

    @Override
    protected void setContent(Object content) {
        // JSON null clears the field. Any other content must parse as a double, or parseDouble
        // throws.
        if (JSONObject.NULL.equals(content)) {
            this.getInput().setText("");
        }
        else {
            Double value = Double.parseDouble(String.valueOf(content));
            getInput().setText(format(value));
        }
    }

    @Override
    protected Object getContent() {
        Object content = coerce(super.getContent());
        // A Java null becomes JSONObject.NULL, so callers get a JSON null rather than null.
        return content == null ? JSONObject.NULL : content;
    }

    @Override
    public void configure(JSONObject mSpec) {
        // Assigned before super.configure, so any formatting it triggers uses the new spec.
        this.mSpec = mSpec;
        super.configure(mSpec);
    }

    @Override
    protected void configureInputType(JSONObject config) {
        // Allows decimals and negative values. The config is not consulted.
        this.getInput().setInputType(
            InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
                | InputType.TYPE_NUMBER_FLAG_SIGNED
        );
    }
}
