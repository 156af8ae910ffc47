/*
 * Turns the inherited text field into an autocompleting input. After inflation it attaches an
 * adapter that filters JSON option objects by their "name" key. configure then loads the options
 * array, turns on select-all-on-focus, and sends both suggestion picks and every text edit to the
 * field's selection and change callbacks. configure casts whatever adapter the view holds, so
 * postInflation must already have installed this one.
 */
package com.jalriro.page.form.part;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import com.jalriro.R;
import com.jalriro.adapter.AutoCompleteAdapter;
import com.jalriro.adapter.JSONArrayAdapter;
import com.jalriro.page.form.FormFragmentInterface;

import org.json.JSONObject;

/**
 * A text field with autocompletion support.
 * Exposes two config options:
 *
 *   - options
 *     An array of entries to use for autocompletion
 *
 *   - selectAllOnFocus
 *     If set, the field will select all its current text when focused.
 *
 * Option objects are looked up under the FILTER key.
 */
public class TypeaheadField extends TextField {
    /**
     * FILTER is passed to JSONArrayAdapter in postInflation as the key that typed text is matched
     * against.
     */
    public static final String
        CONFIG_SELECT_ALL_ON_FOCUS = "selectAllOnFocus",
        CONFIG_OPTIONS = "options",
        // key used to filter option objects
        FILTER = "name";

    public TypeaheadField(
        FormFragmentInterface ffi, ViewGroup template, JSONObject config
    ) {
        super(ffi, template, config);
    }

    public TypeaheadField(
        FormFragmentInterface ffi, TextView label,
        EditText input, JSONObject config
    ) {
        super(ffi, label, input, config);
    }

    @Override
    protected void postInflation() {
        // The cast relies on the layout from getLayout placing an AutoCompleteTextView in the
        // input slot.
        AutoCompleteTextView view = (AutoCompleteTextView)getInput();

        view.setAdapter(new AutoCompleteAdapter<JSONArrayAdapter>(
            new JSONArrayAdapter(FILTER)
        ));
        view.setThreshold(0);
    }

    @Override
    public void configure(JSONObject config) {
        super.configure(config);

        AutoCompleteTextView view = (AutoCompleteTextView)getInput();
        AutoCompleteAdapter<JSONArrayAdapter> adapter =
            (AutoCompleteAdapter<JSONArrayAdapter>)view.getAdapter();

        // Only a present key replaces the adapter data, so reconfiguring without options keeps the
        // earlier list.
        if (config.has(CONFIG_OPTIONS)) {
            adapter.setData(config.optJSONArray(CONFIG_OPTIONS));
        }

        // The key's presence alone enables it: even a false value turns select-all on, and leaving
        // the key out never turns it off.
        if (config.has(CONFIG_SELECT_ALL_ON_FOCUS)) {
            view.setSelectAllOnFocus(true);
        }

        view.setOnItemClickListener(
            (parent, item, position, id) -> {
                onInputSelected();
            }
        );

        // A new watcher is added on every configure call, so onInputChange runs once per added
        // watcher for each edit.
        view.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(
                CharSequence s, int start, int count, int after
            ) { }

            @Override
            public void onTextChanged(
                CharSequence s, int start, int before, int count
            ) { }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every edit, including the text replacement made when a suggestion is
                // picked, so a pick reaches both callbacks.
                onInputChange();
            }
        });
    }

    @Override
    protected int getLayout() {
        return R.layout.page_form_typeaheadfield;
    }
}
