/*
 * Provides an email text input with an optional side button that hands the typed address to an
 * email app through IntentLauncher. The button is shown only when the config has externalIntent
 * set to true. It reads the input at click time, so later edits are used.
 */
package com.jalriro.page.form.part;

import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;

import com.jalriro.R;
import com.jalriro.page.form.FormFragmentInterface;
import com.jalriro.ui.EnImageButton2;
import com.jalriro.util.IntentLauncher;

import org.json.JSONObject;

public class EmailField extends TextField {
	public EmailField(FormFragmentInterface form, ViewGroup root, JSONObject config) {
		super(form, root, config);
		EnImageButton2 button = (EnImageButton2) getRoot().findViewById(R.id.page_form_email_button);
		if (config.optBoolean("externalIntent", false)) {
			button.setVisibility(View.VISIBLE);
			final EmailField field = this;
			button.setOnClickListener(v -> {
				String email = field.getInput().getText().toString();
				IntentLauncher.launchEmail(field.getFormPageFragment().getActivity(), email);
			});
		} else {
			button.setVisibility(View.GONE);
		}
	}

	@Override
	protected void configureInputType(JSONObject config) {
		// Requests the email keyboard variant; the config argument is ignored.
		getInput().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
	}

	protected int getLayout() {
		return R.layout.page_form_email_field;
	}
}
