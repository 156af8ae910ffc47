/*
 * Shows a number as money text, with a currency prefix and locale separators, while the input is
 * unfocused, and as a plain editable number while it is focused. Focus changes switch between the
 * two forms. The value read back comes from NumberField, whose strip drops the currency and
 * grouping characters. Stored numbers are turned into plain decimal text before formatting.
 */
package com.jalriro.page.form.part;

import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.jalriro.jsenv.JsEnv;
import com.jalriro.page.form.FormFragmentInterface;

import java.math.BigDecimal;
import java.text.DecimalFormatSymbols;

import org.json.JSONObject;

public class MoneyField extends NumberField {
    public static final String CONFIG_CURRENCY = "currency";
    private String currency;

    // Prefixes the currency and inserts locale grouping and decimal separators into the stripped number.
    public static CharSequence format(String currency, CharSequence input) {
        String raw = strip(input);
        StringBuilder sb = new StringBuilder();
        if (currency != null)
            sb.append(currency);
        // With currency "$", ',' grouping and '.' decimal, raw "1234567.5" gives "$1,234,567.5": a
        // separator follows each digit whose count of remaining digits before the dot is a nonzero
        // multiple of three.
        char decimalSeparator = DecimalFormatSymbols.getInstance().getDecimalSeparator();
        char groupingSeparator = DecimalFormatSymbols.getInstance().getGroupingSeparator();
        int dotIndex = raw.indexOf('.');
        // Without a dot the whole raw string is the integer part.
        if (dotIndex == -1) dotIndex = raw.length();

        for (int i = 0; i < dotIndex; i++) {
            sb.append(raw.charAt(i));
            int digitPlacesUntilDot = dotIndex - i - 1;
            if (digitPlacesUntilDot != 0 && digitPlacesUntilDot % 3 == 0)
                sb.append(groupingSeparator);
        }
        if (dotIndex != raw.length()) {
            sb.append(decimalSeparator);
            sb.append(raw.substring(dotIndex + 1));
        }
        return sb;
    }
    public MoneyField(FormFragmentInterface formFragment, ViewGroup container, JSONObject config) {
        super(formFragment, container, config);
    }

    public MoneyField(FormFragmentInterface formFragment, TextView labelView, EditText inputView, JSONObject config) {
        super(formFragment, labelView, inputView, config);
    }

    @Override
    public void configure(JSONObject config) {
        if (config.has(CONFIG_CURRENCY)) {
            currency = JsEnv.nonNullString(config, CONFIG_CURRENCY);
            EditText input = getInput();
            // Text already present is reformatted so the new currency prefix shows at once.
            input.setText(format(input.getText()));
        }
        super.configure(config);
    }

    @Override
    protected void installDirtyHooks() {
        // Gaining focus strips the text to digits and one '.', then swaps '.' for the locale
        // decimal separator for editing; losing focus adds currency and grouping back.
        // setTextKeepState keeps the cursor position.
        getInput().setOnFocusChangeListener(((view, hasFocus) -> {
            EditText input = (EditText) view;
            if (hasFocus) {
                char decimalSeparator = DecimalFormatSymbols.getInstance().getDecimalSeparator();
                input.setTextKeepState(
                    strip(input.getText()).replace('.', decimalSeparator)
                );
            }
            else
                input.setTextKeepState(format(input.getText()));
        }));
        super.installDirtyHooks();
    }

    protected CharSequence format(CharSequence input) {
        return format(currency, input);
    }

    @Override
    protected void setContent(Object content) {
        CharSequence text;
        // JSONObject.NULL.equals is also true for Java null, so both clear the input.
        if (JSONObject.NULL.equals(content))
            text = "";
        else
            text = format(content instanceof Double ? BigDecimal.valueOf((Double) content).toPlainString() : content.toString());
        getInput().setText(text);
    }

    @Override
    protected void configureInputType(JSONObject config) {
        getInput().setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        // Only digits, '.' and ',' can be typed, so a minus sign cannot be entered here.
        getInput().setKeyListener(DigitsKeyListener.getInstance("0123456789.,"));
    }
}
