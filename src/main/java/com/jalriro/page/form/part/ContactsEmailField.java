/*
 * Makes an email input with the parent's typeahead behaviour, plus a button that opens the device
 * contact picker. Once the layout is inflated, postInflation sizes the text from dimension
 * resources. It also wires the button so the picked string goes into the input and onInputSelected
 * is called, and it forwards every text edit to onInputChange. Because setText fires the text
 * watcher synchronously, a contact pick reaches onInputChange before onInputSelected.
 */
package com.jalriro.page.form.part;

import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.jalriro.R;
import com.jalriro.jsenv.EventLoop;
import com.jalriro.page.form.FormFragmentInterface;
import com.jalriro.ui.EnButton2;
import com.jalriro.util.Deferred;
import com.jalriro.util.IntentLauncher;

import org.json.JSONObject;

public class ContactsEmailField extends TypeaheadField {
	private static final String TAG = "AddContractorPage";

	public ContactsEmailField(FormFragmentInterface form, ViewGroup root, JSONObject config) {
		super(form, root, config);
	}

	public ContactsEmailField(FormFragmentInterface form, TextView labelView, EditText inputView, JSONObject config) {
		super(form, labelView, inputView, config);
	}

	@Override
	protected void configureInputType(JSONObject config) {
		// Uses the email variation of text input so the keyboard offers address keys; the config
		// argument is not read.
		getInput().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
	}

	@Override
	protected void postInflation() {
		super.postInflation();

		// Adjust sizes
		float label_size    = EventLoop.getActivity().getResources().getDimension(R.dimen.textLarge);
		// getDimension returns pixels, hence the COMPLEX_UNIT_PX calls below; passing these values
		// as sp would apply the density scaling a second time.
		float button_size    = EventLoop.getActivity().getResources().getDimension(R.dimen.textSmall);
		final ContactsEmailField field = this;

		getInput().setTextSize(TypedValue.COMPLEX_UNIT_PX, label_size);

		EnButton2 select_button = (EnButton2) getRoot().findViewById(R.id.page_form_field_get_contacts);
		select_button.setTextSize(TypedValue.COMPLEX_UNIT_PX, button_size);

		select_button.setOnClickListener(v -> IntentLauncher.launchContactSelection(
				getFormPageFragment().getActivity(),
				new Deferred<String>().done(s -> {
					// The Deferred's done callback runs later than the click, so the input is
					// checked for null before the chosen string is written into it.
					if (field.getInput()!=null) {
						field.getInput().setText(s);
						field.onInputSelected();
					}
				})
		));

		getInput().addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			// Runs after every edit, whether it was typed or set by the contact callback above.
			@Override
			public void afterTextChanged(Editable s) {
				onInputChange();
			}
		});

	}

	protected int getLayout() {
		return R.layout.page_form_contacts_email_field;
	}

}
