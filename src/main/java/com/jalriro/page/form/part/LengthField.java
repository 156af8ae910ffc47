/*
 * Edits a length either as a single number or, for the feet unit, as separate feet and inches
 * inputs. postInflation gathers the five views into a Ui holder and defaults to meters, and
 * configure may then switch the unit by name. Layout, content and escape-input calls are all
 * delegated to the chosen Unit constant with that holder. Both inputs share one text watcher, so
 * an edit in either reports a change. In feet mode the stored value is decimal feet, e.g. 5.5 for
 * five feet six inches; an empty or zero length is JSONObject.NULL.
 */
package com.jalriro.page.form.part;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.jalriro.R;
import com.jalriro.build.JalriroPlatform;
import com.jalriro.jsenv.JsEnv;
import com.jalriro.page.form.FormFragmentInterface;

import org.json.JSONObject;

public class LengthField extends Field {
    public static final int INCHES_PER_FOOT = 12;

    /**
     * Each constant lays out the shared views and converts between them and the stored value. The
     * constant names are the accepted values of the "unit" config key, matched exactly by valueOf.
     */
    enum Unit {
        meters {
            @Override
            void configure(Ui ui, JSONObject config) {
                if (config.has(CONFIG_SYMBOL))
                    ui.mainLabel.setText(JsEnv.nonNullString(config, CONFIG_SYMBOL));
                // The single-input layout hides the inches label, the inches input and the spacer,
                // which a feet configuration shows.
                ui.subLabel.setVisibility(View.GONE);
                ui.subInput.setVisibility(View.GONE);
                ui.spacerView.setVisibility(View.GONE);
                ui.mainInput.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            }

            @Override
            void setContent(Ui ui, Object content) {
                // Java null and JSONObject.NULL both clear the input; any other value is shown as
                // its String.valueOf text.
                if (content == null || content == JSONObject.NULL)
                    ui.mainInput.setText("");
                else
                    ui.mainInput.setText(String.valueOf(content));
            }

            @Override
            Object getContent(Ui ui) {
                try {
                    // Empty or non-numeric text gives JSONObject.NULL instead of a number.
                    return Double.parseDouble(ui.mainInput.getText().toString());
                } catch (NumberFormatException e) {
                    return JSONObject.NULL;
                }
            }

            @Override
            protected EditText getEscapeInput(Ui ui) {
                return ui.mainInput;
            }
        },
        feet {
            @Override
            void configure(Ui ui, JSONObject config) {
                if (config.has(CONFIG_SYMBOL))
                    ui.mainLabel.setText(JsEnv.nonNullString(config, CONFIG_SYMBOL));
                ui.subInput.setVisibility(View.VISIBLE);
                ui.subLabel.setVisibility(View.VISIBLE);
                ui.subLabel.setText(ui.subLabel.getContext().getResources().getString(R.string.inches_symbol));
                ui.spacerView.setVisibility(View.VISIBLE);
                ui.mainInput.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                // IME "next" on the feet input moves focus to the inches input; other actions
                // return false so default handling applies.
                ui.mainInput.setOnEditorActionListener(((view, action, event) -> {
                    if (JalriroPlatform.matchEditorAction(event, action, EditorInfo.IME_ACTION_NEXT)) {
                        ui.subInput.requestFocus();
                        return true;
                    } else
                        return false;
                }));
            }

            @Override
            void setContent(Ui ui, Object content) {
                if (content == null || content == JSONObject.NULL) {
                    ui.mainInput.setText("");
                    ui.subInput.setText("");
                } else {
                    // The stored number is decimal feet despite the variable name: the whole part
                    // goes to the feet input and the fraction is turned into inches.
                    Double inches = NumberField.coerce(content);
                    int feet = (int) Math.floor(inches);
                    // 5.5 shows 5 and 6, but rounding can reach 12, e.g. 5.99 gives round(11.88) =
                    // 12, so that case carries a foot and shows 6 and 0. Negative values floor
                    // downward: -1.5 shows -2 and 6, which reads back as -2 + 6/12 = -1.5.
                    int inchesRemainder = (int) Math.round((inches - feet) * INCHES_PER_FOOT);
                    if (inchesRemainder >= INCHES_PER_FOOT) {
                        feet += inchesRemainder / INCHES_PER_FOOT;
                        inchesRemainder = inchesRemainder % INCHES_PER_FOOT;

                    }
                    ui.mainInput.setText(String.valueOf(feet));
                    ui.subInput.setText(String.valueOf(inchesRemainder));
                }
            }

            @Override
            Object getContent(Ui ui) {
                Double feet;
                Double inches;
                try {
                    // Each input falls back to 0 when empty or unparsable, so feet alone or inches
                    // alone still give a value.
                    feet = Double.parseDouble(ui.mainInput.getText().toString());
                } catch (NumberFormatException e) {
                    feet = 0.;
                }
                try {
                    inches = Double.parseDouble(ui.subInput.getText().toString());
                } catch (NumberFormatException e) {
                    inches = 0.;
                }
                // 5 feet and 6 inches give 5 + 6/12 = 5.5; inches of 12 or more are taken as
                // typed, so 0 feet 18 inches give 1.5.
                double result = (feet + (inches / INCHES_PER_FOOT));
                // A total of exactly zero, whether both inputs are empty or zeros were typed, is
                // stored as JSONObject.NULL.
                return result == 0.0 ? JSONObject.NULL : result;
            }

            @Override
            protected EditText getEscapeInput(Ui ui) {
                return ui.subInput;
            }
        };

        abstract void configure(Ui ui, JSONObject config);
        abstract void setContent(Ui ui, Object content);
        abstract Object getContent(Ui ui);
        /**
         * The escape input is the last input of the layout: the single input for meters, the
         * inches input for feet.
         */
        abstract EditText getEscapeInput(Ui ui);
    }

    /**
     * Holds the views found in postInflation; as an inner class, each instance belongs to one
     * LengthField.
     */
    class Ui {
        final TextView mainLabel;
        final EditText mainInput;
        final View spacerView;
        final TextView subLabel;
        final EditText subInput;

        public Ui(TextView mainLabel, EditText mainInput, View spacerView, TextView subLabel, EditText subInput) {
            this.mainLabel = mainLabel;
            this.mainInput = mainInput;
            this.spacerView = spacerView;
            this.subLabel = subLabel;
            this.subInput = subInput;
        }
    }
    public static final String CONFIG_UNIT = "unit";
    public static final String CONFIG_SYMBOL = "symbol";

    /**
     * ui and unit stay null until postInflation runs, so configure and the content methods depend
     * on it having run first.
     */
    private Ui ui;
    private Unit unit;

    public LengthField(FormFragmentInterface formFragment, ViewGroup container, JSONObject config) {
        super(formFragment, container, config);
    }

    @Override
    protected int getLayout() {
        return R.layout.page_form_lengthfield;
    }

    @Override
    protected void postInflation() {
        super.postInflation();
        View root = getRoot();
        EditText mainInput = root.findViewById(R.id.page_form_lengthfield_main_input);
        EditText subInput = root.findViewById(R.id.page_form_lengthfield_sub_input);
        View spacerView = root.findViewById(R.id.page_form_lengthfield_spacer);
        TextView mainLabel = root.findViewById(R.id.page_form_lengthfield_main_label);
        TextView subLabel = root.findViewById(R.id.page_form_lengthfield_sub_label);
        this.ui = new Ui(mainLabel, mainInput, spacerView, subLabel, subInput);
        // Meters stays in effect when the config has no "unit" key.
        this.unit = Unit.meters;
    }

    @Override
    public void configure(JSONObject config) {
        // A unit name that matches no constant makes valueOf throw IllegalArgumentException.
        if (config.has(CONFIG_UNIT))
            unit = Unit.valueOf(JsEnv.nonNullString(config, CONFIG_UNIT));
        unit.configure(ui, config);
        super.configure(config);
    }

    @Override
    protected void installDirtyHooks() {
        super.installDirtyHooks();
        // One watcher instance serves both inputs; it ignores which text changed and reports an
        // edit after every change.
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                onInputChange();
            }
        };
        ui.mainInput.addTextChangedListener(textWatcher);
        ui.subInput.addTextChangedListener(textWatcher);
    }

    @Override
    protected EditText getEscapeInput() {
        return unit.getEscapeInput(ui);
    }

    @Override
    protected EditText getFocusInput() {
        // Focus and getInput always use the main input, whatever the unit, while the escape input
        // depends on the unit.
        return ui.mainInput;
    }

    @Override
    protected void setContent(Object content) {
        unit.setContent(ui, content);
    }

    @Override
    protected Object getContent() {
        return unit.getContent(ui);
    }

    @Override
    public EditText getInput() {
        return ui.mainInput;
    }
}
