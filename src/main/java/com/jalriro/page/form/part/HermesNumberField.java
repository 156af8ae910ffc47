/*
 * Numeric text field that shows a formatted number (prefix, grouped integer digits, zero-padded
 * fraction, suffix) and reports its value as a Double, or JSON null when nothing parses. configure
 * stores the formatting options and separator defaults before delegating to the parent. While the
 * input has focus it shows only the stripped digits and decimal point, and on losing focus the
 * text is reformatted. The static strip and format helpers do the parsing and rendering and work
 * without an instance.
 */
package com.jalriro.page.form.part;

import android.text.InputType;
import android.view.ViewGroup;
import android.widget.EditText;

import com.jalriro.jsenv.JsEnv;
import com.jalriro.page.form.FormFragmentInterface;

import org.json.JSONObject;

import java.math.BigDecimal;

public class HermesNumberField extends TextField {

    private static final String TAG = "HermesNumberField";

    private static final String CONFIG_PREFIX = "prefix";
    private static final String CONFIG_SUFFIX = "suffix";
    private static final String CONFIG_FRACTIONAL_DIGITS = "fractionalDigits";
    private static final String CONFIG_DECIMAL_POINT = "decimalPoint";
    private static final String CONFIG_GROUPING_SEPARATOR = "groupingSeparator";

    /**
     * Formatting options from the config; decimalPoint and groupingSeparator fall back to "." and
     * "," when unset.
     */
    private String prefix;
    private String suffix;
    private int fractionalDigits;
    private String decimalPoint;
    private String groupingSeparator;


    public HermesNumberField(FormFragmentInterface ffi, ViewGroup container, JSONObject config) {
        super(ffi, container, config);
    }


    /**
     * Allows a decimal key only when fractionalDigits is positive, using whatever value configure
     * has stored when this runs.
     */
    @Override
    protected void configureInputType(JSONObject config) {
        int type;
        if (fractionalDigits > 0) {
            type = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
        } else {
            type = InputType.TYPE_CLASS_NUMBER;
        }
        getInput().setInputType(type);
    }

    /**
     * Select-all on focus lets a tap replace the whole number.
     */
    @Override
    protected void postInflation() {
        super.postInflation();

        getInput().setSelectAllOnFocus(true);
    }

    /**
     * Stores the options before delegating, so formatting done during the parent's configure
     * already sees them; keys left out keep their earlier values.
     */
    @Override
    public void configure(JSONObject config) {
        if (config.has(CONFIG_PREFIX)) {
            prefix = JsEnv.nullString(config, CONFIG_PREFIX);
        }

        if (config.has(CONFIG_SUFFIX)) {
            suffix = JsEnv.nullString(config, CONFIG_SUFFIX);
        }

        if (config.has(CONFIG_FRACTIONAL_DIGITS)) {
            fractionalDigits = config.optInt(CONFIG_FRACTIONAL_DIGITS, 0);
        }

        if (config.has(CONFIG_DECIMAL_POINT)) {
            decimalPoint = JsEnv.nullString(config, CONFIG_DECIMAL_POINT);
        }

        if (config.has(CONFIG_GROUPING_SEPARATOR)) {
            groupingSeparator = JsEnv.nullString(config, CONFIG_GROUPING_SEPARATOR);
        }

        if (decimalPoint == null) {
            decimalPoint = ".";
        }

        if (groupingSeparator == null) {
            groupingSeparator = ",";
        }

        super.configure(config);
    }

    /**
     * Doubles go through BigDecimal.valueOf so they print without an exponent (1.0E10 becomes
     * "10000000000"), then '.' is swapped for the configured decimal point. JSON null shows as
     * empty text; anything else is passed through format.
     */
    @Override
    protected void setContent(Object content) {
        String raw = content instanceof Double
                ? BigDecimal.valueOf((Double) content).toPlainString()
                        .replace(".", decimalPoint)
                : String.valueOf(content);
        CharSequence text = JSONObject.NULL.equals(content) ? "" : format(raw);
        getInput().setText(text);
    }

    /**
     * Strips formatting, turns the configured decimal point back into '.', and parses. With
     * decimal point ",", the text "1.234,5" strips to "1234,5" and yields 1234.5. Text with no
     * digits fails to parse and yields JSON null.
     */
    @Override
    protected Object getContent() {
        try {
            return Double.parseDouble(strip(getInput().getText()).replace(decimalPoint, "."));
        } catch (NumberFormatException e) {
            return JSONObject.NULL;
        }
    }

    /**
     * On focus the input shows just the stripped number for editing; on losing focus it is rebuilt
     * with prefix, grouping and suffix.
     */
    @Override
    protected void installDirtyHooks() {
        getInput().setOnFocusChangeListener((v, hasFocus) -> {
            EditText editText = (EditText) v;
            if (hasFocus) {
                String stripped = strip(editText.getText());
                String replacement = stripped.replace(".", decimalPoint);
                editText.setTextKeepState(replacement);
            } else {
                editText.setTextKeepState(format(editText.getText()));
            }
        });

        super.installDirtyHooks();
    }

    private String strip(CharSequence original) {
        return strip(original, fractionalDigits, decimalPoint);
    }

    /**
     * Keeps integer digits, the first decimal point and at most fractionalDigits digits after it.
     * For example, "1,234.567" with two fractional digits and "." gives "1234.56".
     */
    public static String strip(CharSequence original, int fractionalDigits, String decimalPoint) {
        StringBuilder builder = new StringBuilder();
        boolean hasDecimalPoint = false;
        int fractionalDigitsCount = 0;
        char current;

        for (int i = 0; i < original.length(); i++) {
            current = original.charAt(i);
            boolean isDigit = Character.isDigit(current);

            if (isDigit && !hasDecimalPoint) {
                builder.append(current);
            } else if (isDigit && fractionalDigitsCount < fractionalDigits) {
                builder.append(current);
                fractionalDigitsCount++;
            } else if (!hasDecimalPoint && startsWith(original, decimalPoint, i)) {
                builder.append(decimalPoint);
                hasDecimalPoint = true;
            }

        }
        return builder.toString();
    }

    private CharSequence format(CharSequence original) {
        return format(original, prefix, suffix, groupingSeparator, fractionalDigits, decimalPoint);
    }

    /**
     * With prefix "$", grouping ",", decimal "." and two fractional digits, "1234.5" becomes
     * "$1,234.50", and "1234" becomes "$1,234" with no fraction.
     */
    public static CharSequence format(CharSequence original,
                                      String prefix,
                                      String suffix,
                                      String groupingSeparator,
                                      int fractionalDigits,
                                      String decimalPoint) {
        // Better cleanse the original from non-numeric characters
        String stripped = strip(original, fractionalDigits, decimalPoint);

        StringBuilder builder = new StringBuilder();

        if (prefix != null) {
            builder.append(prefix);
        }


        // Find out where the decimal point should be set
        int decimalPosition = stripped.indexOf(decimalPoint);

        // If the original does not have decimal point (an integer number), set the decimal point
        // to the end of the original
        if (decimalPosition == -1) {
            decimalPosition = stripped.length();
        }

        // Loop over the integer part, and put every third digit the separator
        char current;
        int toSliptIndex;
        for (int i = 0; i < decimalPosition; i++) {
            current = stripped.charAt(i);
            toSliptIndex = decimalPosition - i - 1;
            builder.append(current);
            // toSliptIndex counts the integer digits still to come, so a separator follows
            // whenever a non-zero multiple of three remain: for "1234" that is after the "1".
            if (toSliptIndex != 0 && toSliptIndex % 3 == 0) {
                builder.append(groupingSeparator);
            }
        }

        // Add the fractional part if it exists, and pad with trailing zeroes if necessary
        if (decimalPosition != stripped.length()) {
            builder.append(decimalPoint);
            String fractional = stripped.substring(decimalPosition + 1);
            builder.append(fractional);
            int zeroCount = fractionalDigits - fractional.length();

            for (int i = 0; i < zeroCount; i++) {
                builder.append('0');
            }
        }

        if (suffix != null) {
            builder.append(suffix);
        }

        return builder;
    }

    /**
     * Compares match against the characters of input starting at index.
     */
    private static boolean startsWith(CharSequence input, String match, int index) {
        return input.subSequence(index, match.length() + index).toString().equals(match);
    }
}
