/*
 * Base form field that inflates or adopts a label and text input, applies a JSON config to them,
 * and exchanges the field's value with the form as JSON. Both constructors run postInflation,
 * default "applicable" to false, call configure, then installDirtyHooks. Subclasses customise the
 * field through those hooks and through getContent and setContent. When the field is applicable, a
 * not-applicable checkbox wraps the value as {applicable, value}. User edits and checkbox toggles
 * mark the fragment dirty and run the onchange thunk with getValue(). setNextField links fields
 * into a chain that focus() walks past disabled inputs.
 */
package com.jalriro.page.form.part;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.jalriro.R;
import com.jalriro.build.JalriroPlatform;
import com.jalriro.en8.Thunk;
import com.jalriro.jsenv.EventLoop;
import com.jalriro.jsenv.JsEnv;
import com.jalriro.page.form.FormFragmentInterface;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class Field implements FormPart {

    private static final String TAG = "Field";

    /**
     * Keys recognised in the JSON config; configure acts only on keys that are present, so a later
     * config may carry just the keys to change.
     */
    public static final String CONFIG_APPLICABLE = "applicable";
    private static final String CONFIG_TIMEZONE = "timezone";

    public static final String CONFIG_LABEL = "label";
    public static final String CONFIG_HINT = "hint";
    public static final String CONFIG_VALUE = "value";
    public static final String CONFIG_COMPOSITE_VALUE = "composite_value";
    public static final String CONFIG_ENABLED = "enabled";
    private static final String CONFIG_ONCHANGE = "onchange";
    private static final String CONFIG_ONSELECT = "onselect";
    public static final String CONFIG_NOTAPPLICABLE_TEXT = "notapplicable_text";

    private FormFragmentInterface fragment;
    private View root;
    private CheckBox notapplicable;
    private TextView label;
    private EditText input;
    private TextView error_label;

    protected String timezone;
    private Thunk onchange;
    private Thunk onselect;

    /**
     * True when the config gives the field a not-applicable option; it switches getValue and
     * setValue to the wrapped {applicable, value} form.
     */
    private boolean is_applicable;

    /**
     * Set while setValue ticks the checkbox itself, so the checkbox listener returns early instead
     * of marking the form dirty and running onchange.
     */
    private boolean setting_value = false;

    /**
     * Field that focus() and the IME Next action hand on to; null ends the chain.
     */
    private Field next_field = null;

    private TextWatcher inputTextWatcher;

    /**
     * Builds a config holding only a value, for configure to update what is shown; returns null if
     * org.json rejects the value, such as a NaN or infinite double.
     */
    public static JSONObject configFromValue(Object value) {
        try {
            JSONObject config = new JSONObject();
            config.put(CONFIG_VALUE, value);
            return config;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Views are looked up by fixed ids, so the layout returned by getLayout must supply them.
     * configure runs before installDirtyHooks, so in this class applying the initial value neither
     * marks the form dirty nor fires onchange.
     */
    public Field(final FormFragmentInterface fragment, ViewGroup container, JSONObject config) {

        this.fragment = fragment;
        Activity activity = fragment.getActivity();
        LayoutInflater inflater = activity.getLayoutInflater();
        root = inflater.inflate(getLayout(), container, false);

        notapplicable = (CheckBox) root.findViewById(R.id.page_form_field_notapplicable);

        label = (TextView) root.findViewById(R.id.page_form_field_label);
        input = (EditText) root.findViewById(R.id.page_form_field_input);
        error_label = (TextView) root.findViewById(R.id.page_form_field_error_message);

        postInflation();

        // By default, a field should not be applicable unless the config
        // says that it is.
        if (!config.has(CONFIG_APPLICABLE)) {
            // Writes the default into the caller's own config object, so that object carries
            // applicable=false afterwards.
            try { config.put(CONFIG_APPLICABLE, false); }
            catch (JSONException _no) {}
        }

        // Apply the config
        configure(config);

        // Install dirty hooks
        installDirtyHooks();

    }

    /**
     * For views owned by the caller: nothing is inflated, getRoot returns null, and there is no
     * not-applicable checkbox or error label.
     */
    public Field(final FormFragmentInterface fragment, TextView label, EditText input, JSONObject config) {
        this.fragment = fragment;
        this.root = null;

        this.notapplicable = null;
        this.label = label;
        this.input = input;
        this.error_label = null;

        postInflation();

        if (!config.has(CONFIG_APPLICABLE)) {
            try { config.put(CONFIG_APPLICABLE, false); }
            catch (JSONException _no) {}
        }

        configure(config);
        installDirtyHooks();
    }

    public void configure(JSONObject config) {

        // Only adjust applicability from the config if config dictates it.
        if (config.has(CONFIG_APPLICABLE)) {
            is_applicable = config.optBoolean(CONFIG_APPLICABLE, false);
            if (notapplicable != null) {
                // INVISIBLE rather than GONE keeps the checkbox's space in the layout while it is
                // hidden.
                notapplicable.setVisibility(is_applicable ? View.VISIBLE : View.INVISIBLE);
            }
        }

        if (config.has(CONFIG_NOTAPPLICABLE_TEXT)) {
            notapplicable.setText(JsEnv.nonNullString(config, CONFIG_NOTAPPLICABLE_TEXT));
        }

        if (config.has(CONFIG_TIMEZONE) && !config.isNull(CONFIG_TIMEZONE)) {
            timezone = JsEnv.nonNullString(config, CONFIG_TIMEZONE);
        }

        if (config.has(CONFIG_LABEL)) {
            // A null or empty label hides both the label and the checkbox, overriding the
            // visibility just set from applicable.
            if (config.isNull(CONFIG_LABEL) || JsEnv.nonNullString(config, CONFIG_LABEL).length() == 0) {
                label.setVisibility(View.GONE);
                if (notapplicable != null) notapplicable.setVisibility(View.GONE);
            } else {
                label.setVisibility(View.VISIBLE);
                label.setText(JsEnv.nonNullString(config, CONFIG_LABEL));
            }
        }

        if (config.has(CONFIG_HINT)) {
            getInput().setHint(JsEnv.nonNullString(config, CONFIG_HINT));
            getInput().setHintTextColor(getInput().getResources().getColor(R.color.enHint));
        }

        // composite_value wins when both value keys are present.
        if (config.has(CONFIG_COMPOSITE_VALUE)) {
            setValue(config.opt(CONFIG_COMPOSITE_VALUE));
        }
        else if (config.has(CONFIG_VALUE)) {
            setValue(config.opt(CONFIG_VALUE));
        }

        if (config.has(CONFIG_ENABLED)) {
            input.setEnabled(config.optBoolean(CONFIG_ENABLED));
        }

        if (config.has(CONFIG_ONCHANGE)) {
            // The previous thunk is released through EventLoop.disposeThunk before the new one
            // replaces it; the same applies to onselect below.
            if (onchange != null) {
                EventLoop.disposeThunk(onchange);
            }
            onchange = JsEnv.nullThunk(config, CONFIG_ONCHANGE);
        }

        if (config.has(CONFIG_ONSELECT)) {
            if (onselect != null) {
                EventLoop.disposeThunk(onselect);
            }
            onselect = JsEnv.nullThunk(config, CONFIG_ONSELECT);
        }

    }

    /**
     * Called from the constructor before subclass fields are initialised, so overrides must not
     * depend on them.
     */
    protected int getLayout() { return R.layout.page_form_field; }
    /**
     * Runs once the views are bound and before configure, letting subclasses adjust the input
     * first.
     */
    protected void postInflation() {}

    //
    // Dirty hooks
    //
    protected void installDirtyHooks() {
        if (notapplicable != null) {
            // A user toggle disables the input while it is marked not applicable, then marks the
            // form dirty and runs onchange with the wrapped value.
            notapplicable.setOnCheckedChangeListener((button, isChecked) -> {
                if (setting_value) return;
                setInputEnabled(!isChecked);
                fragment.dirty();
                if (onchange != null) {
                    EventLoop.runThunk(EventLoop.ThunkMode.INCLUSIVE, onchange, getValue());
                }
            });
        }

        if (input != null) {
            // Created once and kept, so removeTextWatcher and setContent detach and re-add the
            // same instance.
            if (inputTextWatcher == null) {
                inputTextWatcher = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {}

                    @Override
                    public void afterTextChanged(Editable s) {
                        onInputChange();
                    }
                };
            }
            input.addTextChangedListener(inputTextWatcher);
        }

    }

    /**
     * Removes the text watcher from the input.
     *
     * @return whether a text watcher was removed.
     */
    private boolean removeTextWatcher() {
        if (inputTextWatcher != null) {
            input.removeTextChangedListener(inputTextWatcher);
            return true;
        }
        return false;
    }

    protected void onInputSelected() {
        if (onselect != null) {
            EventLoop.runThunk(EventLoop.ThunkMode.INCLUSIVE, onselect, getValue());
        }
    }

    /**
     * Called after each text change while the watcher is attached: marks the form dirty, then runs
     * onchange with getValue().
     */
    protected void onInputChange() {
        fragment.dirty();
        if (onchange != null) {
            EventLoop.runThunk(EventLoop.ThunkMode.INCLUSIVE, onchange, getValue());
        }
    }

    /**
     * The key is ignored; a plain field has a single value.
     */
    public Object getValue(String key) {
        return getValue();
    }

    /**
     * For example, an applicable field holding "12" with the box unticked returns
     * {"applicable":true,"value":"12"}, while a field without the option returns "12" itself.
     */
    public Object getValue() {
        Object content = getContent();

        if (!is_applicable) {
            return content;
        }

        JSONObject result = new JSONObject();
        try {
            result.put(CONFIG_APPLICABLE, !notapplicable.isChecked());
            result.put(CONFIG_VALUE, content);
        } catch (JSONException e) {
            Log.e(TAG, "could not serialize field", e);
        }
        return result;
    }

    /**
     * An empty input gives JSONObject.NULL rather than an empty string, as does a field bound
     * without an input.
     */
    protected Object getContent() {
        if (input == null) return JSONObject.NULL;
        String input_string = input.getText().toString();
        if (input_string == null || input_string.length() == 0) return JSONObject.NULL;
        return input_string;
    }

    /**
     * When applicable and not null, value must be a JSONObject in the wrapped form. It is
     * unwrapped, the checkbox is ticked to match, and the input is enabled or disabled before the
     * inner value is shown. For example, {"applicable":false,"value":null} ticks the box, disables
     * the input and clears it.
     */
    protected void setValue(Object value) {
        if (is_applicable && !JSONObject.NULL.equals(value)) {
            JSONObject json_value = (JSONObject) value;
            value = json_value.opt(CONFIG_VALUE);
            boolean applicable = json_value.optBoolean(CONFIG_APPLICABLE);

            setting_value = true;
            notapplicable.setChecked(!applicable);
            setting_value = false;
            setInputEnabled(applicable);
        }
        setContent(value);
    }

    /**
     * Sets whether the input should be enabled or not. Override this to provide custom behaviour.
     *
     * @param enabled whether the input should be enabled or not.
     */
    protected void setInputEnabled(boolean enabled) {
        input.setEnabled(enabled);
    }

    /**
     * null and JSON null both show as empty text; anything else shows as its toString().
     */
    protected void setContent(Object content) {
        if (content == null || content == JSONObject.NULL) content = "";
        // Detaching the watcher keeps programmatic text from counting as a user edit, so no dirty
        // mark or onchange follows.
        boolean watcherWasRemoved = removeTextWatcher();
        input.setText(content.toString());
        if (watcherWasRemoved) {
            input.addTextChangedListener(inputTextWatcher);
        }
    }

    //
    // Focus
    //
    protected EditText getEscapeInput() {
        return input;
    }

    /**
     * Pressing Next on the escape input moves focus to the captured next field and consumes the
     * action; any other action is left to default handling.
     */
    public void setNextField(final Field next_field) {
        this.next_field = next_field;

        EditText escape_input = getEscapeInput();
        if (escape_input != null) {
            escape_input.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            escape_input.setOnEditorActionListener((v, action_id, event) -> {
                if (JalriroPlatform.matchEditorAction(event, action_id, EditorInfo.IME_ACTION_NEXT)) {
                    next_field.focus();
                    return true;
                } else {
                    return false;
                }
            });
        }
    }

    protected EditText getFocusInput() {
        return input;
    }

    /**
     * A missing or disabled input hands focus down the chain; at the end of the chain, the soft
     * keyboard is hidden from whichever view has focus.
     */
    public void focus() {
        if (getFocusInput() != null && getFocusInput().isEnabled()) {
            getFocusInput().requestFocus();
            InputMethodManager imm = (InputMethodManager)fragment.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(getFocusInput(), InputMethodManager.SHOW_FORCED);
        } else if (next_field != null) {
            next_field.focus();
        } else {
            Activity activity = fragment.getActivity();
            InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            View focused_view = activity.getCurrentFocus();
            if (focused_view != null) {
                imm.hideSoftInputFromWindow(focused_view.getWindowToken(), 0);
            }
        }
    }

    //
    // Disposal
    //
    public void dispose() {
        // Releases the onchange and onselect thunks still held.
        if (onchange != null) EventLoop.disposeThunk(onchange);
        if (onselect != null) EventLoop.disposeThunk(onselect);
    }

    //
    // Accessors
    //
    @Override
    public View getRoot() {
        return root;
    }

    protected FormFragmentInterface getFormPageFragment() {
        return fragment;
    }

    public EditText getInput() {
        return input;
    }

    public TextView getErrorLabel() {
        return error_label;
    }

    public TextView  getLabel() {
        return label;
    }

    public Field getNextField() {
    	return next_field;
    }

}
