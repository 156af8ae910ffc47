/*
 * Edits a decimal number in a text input and converts between its text and a Double. strip reduces
 * free or formatted text to a form Double.parseDouble accepts, and getContent reads the field
 * through it. coerce turns stored JSON values into a Double for subclasses that display them, and
 * subclasses reuse strip on their own formatted text.
 */
package com.jalriro.page.form.part;

import android.text.InputType;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.jalriro.page.form.FormFragmentInterface;

import java.text.DecimalFormatSymbols;
import java.util.ArrayList;

import org.json.JSONObject;

public class NumberField extends TextField {
    private static final String TAG = "NumberField";

    /**
     * A locale using ',' for decimals and '.' for grouping accepts only ','; an English locale
     * gets '.' twice, which does no harm to the contains check in strip.
     */
    public static ArrayList<Character> getDecimalSeparators() {
        ArrayList<Character> result = new ArrayList<>(2);
        DecimalFormatSymbols instance = DecimalFormatSymbols.getInstance();
        result.add(instance.getDecimalSeparator());
        if (instance.getGroupingSeparator() != '.')
            result.add('.');
        return result;
    }

    // Keeps a leading minus, the digits and the first decimal separator (as '.'), dropping everything else.
    public static String strip(CharSequence input) {
        StringBuilder result = new StringBuilder();
        ArrayList<Character> decimalSeparators = getDecimalSeparators();
        int decimalParts = 0;
        int decimalPlaces = 0;
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            boolean digit = Character.isDigit(c);
            // A minus is kept only while nothing else has been kept, so "5-3" yields "53".
            if (c == '-' && result.length() == 0) {
                result.append(c);
            }
            else if (digit && decimalParts == 0) {
                result.append(c);
            }
            else if (digit && decimalPlaces <= 2) {
                result.append(c);
                decimalPlaces++;
            }
            else if (decimalSeparators.contains(c) && decimalParts == 0) {
                result.append('.');
                decimalParts++;
            }
        }
        return result.toString();
    }

    /**
     * Long and Double come back as doubles; null, JSONObject.NULL and any other type, such as
     * Integer or String, give null, and other types are also logged as an error.
     */
    public static Double coerce(Object content) {
        if (content == null || content == JSONObject.NULL)
            return null;
        else if (content instanceof Long)
            return ((Long) content).doubleValue();
        else if (content instanceof Double)
            return (Double) content;
        else {
            Log.e(TAG, "could not coerce to double: " + content.toString());
            return null;
        }
    }

    public NumberField(FormFragmentInterface formFragment, ViewGroup container, JSONObject config) {
        super(formFragment, container, config);
    }

    public NumberField(FormFragmentInterface formFragment, TextView labelView, EditText inputView, JSONObject config) {
        super(formFragment, labelView, inputView, config);
    }

    @Override
    protected Object getContent() {
        Object num;
        try {
            // Empty text, a lone "-" or a lone "." fail to parse and give JSONObject.NULL.
            num = Double.parseDouble(strip(getInput().getText()));
        } catch (NumberFormatException e) {
            num = JSONObject.NULL;
        }
        return num;
    }

    @Override
    protected void configureInputType(JSONObject config) {
        getInput().setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
    }

    @Override
    protected void postInflation() {
        super.postInflation();
        // Selecting all on focus lets typing replace the whole number.
        getInput().setSelectAllOnFocus(true);
    }
}
