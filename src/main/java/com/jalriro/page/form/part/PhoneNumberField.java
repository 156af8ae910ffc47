/*
 * Formats a phone number while it is typed, using the libphonenumber as-you-type formatter for a
 * configured region. It can also show a button that hands the number to a phone app. A text
 * watcher reformats after each edit and restores the cursor by counting digits before it, since
 * formatting inserts and removes punctuation. setContent and configure apply the same formatting
 * to incoming and existing text.
 */
package com.jalriro.page.form.part;

import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.jalriro.R;
import com.jalriro.jsenv.JsEnv;
import com.jalriro.page.form.FormFragmentInterface;
import com.jalriro.ui.EnImageButton2;
import com.jalriro.util.IntentLauncher;
import com.google.i18n.phonenumbers.AsYouTypeFormatter;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import org.json.JSONObject;

public class PhoneNumberField extends TextField {
    public static final String COUNTRY_CODE = "country";

    private String countryCode;

    public PhoneNumberField(FormFragmentInterface formFragment, ViewGroup container, JSONObject config) {
        super(formFragment, container, config);
        View root = getRoot();
        EnImageButton2 phoneButton = root.findViewById(R.id.page_form_phone_button);
        // The button shows only when "externalIntent" is true, and sends the input's current text,
        // including formatting, to IntentLauncher.launchPhone.
        if (config.optBoolean("externalIntent", false)) {
            phoneButton.setVisibility(View.VISIBLE);
            phoneButton.setOnClickListener(view -> {
                String number = getInput().getText().toString();
                IntentLauncher.launchPhone(getFormPageFragment().getActivity(), number);
            });
        }
        else
            phoneButton.setVisibility(View.GONE);
    }

    @Override
    protected int getLayout() {
        return R.layout.page_form_phone_number_field;
    }

    @Override
    public void configure(JSONObject config) {
        if (config.has(COUNTRY_CODE)) {
            countryCode = JsEnv.nonNullString(config, COUNTRY_CODE);
            EditText input = getInput();
            // Existing text is reformatted for the new region.
            input.setText(format(input.getText()));
        }
        super.configure(config);
    }

    @Override
    protected void installDirtyHooks() {
        getInput().addTextChangedListener(new TextWatcher() {
            int numDigits = 0;
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // start + count is the end of the inserted text, where the cursor sits, so
                // numDigits counts the digits and leading '+' before it.
                numDigits = countDigits(s.subSequence(0, start + count));
            }
            @Override
            public void afterTextChanged(Editable s) {
                CharSequence formatted = format(s);
                // Text is replaced only when formatting changes it, so plain keystrokes leave the
                // cursor alone.
                if (!s.toString().equals(formatted.toString())) {
                    EditText input = getInput();
                    // The index is taken before setText because setText re-enters this watcher,
                    // whose onTextChanged overwrites numDigits with the count for the whole text;
                    // the nested afterTextChanged replaces nothing once formatting leaves the text
                    // unchanged.
                    int index = digitIndex(formatted, numDigits);
                    input.setText(formatted);
                    input.setSelection(index);
                }
            }
        });
        super.installDirtyHooks();
    }

    /**
     * A '+' counts only before the first digit and only once, matching the single leading '+' that
     * format lets through.
     */
    private int countDigits(CharSequence s) {
        int result = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (Character.isDigit(c))
                result++;
            else if (c == '+' && result == 0)
                result++;
        }
        return result;
    }

    // Position in the text right after the given number of digits.
    private int digitIndex(CharSequence s, int digits) {
        // Text "12 34" with 3 digits returns 4, just past the '3'; separators are skipped without
        // using up the count.
        for (int i = 0; i < s.length(); i++) {
            if (digits <= 0)
                return i;
            char c = s.charAt(i);
            if (Character.isDigit(c) || c == '+')
                digits--;
        }
        return s.length();
    }

    protected CharSequence format(CharSequence input) {
        CharSequence result = "";
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        // A fresh formatter per call replays the whole text from scratch; only the output after
        // the last accepted character is kept, and text with no digits formats to "".
        AsYouTypeFormatter formatter = util.getAsYouTypeFormatter(countryCode);
        int digits = 0;
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            // '+' is fed only as the first accepted character; later plus signs and all other
            // characters are dropped before formatting.
            if (Character.isDigit(c) || (c == '+' && digits == 0)) {
                result = formatter.inputDigit(input.charAt(i));
                digits++;
            }
        }
        return result;
    }

    @Override
    protected void setContent(Object content) {
        CharSequence text;
        if (JSONObject.NULL.equals(content))
            text = "";
        else
            text = format(content.toString());
        getInput().setText(text);
    }

    @Override
    protected void configureInputType(JSONObject config) {
        getInput().setInputType(InputType.TYPE_CLASS_PHONE);
    }
}
