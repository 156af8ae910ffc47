/*
 * Configures annotation input fields: each constant supplies an Android input type and whether
 * focusing the field selects its existing text. createInput builds an EnAutoCompleteTextView from
 * a JSON spec, filling its text and hint, then applies the constant's two settings. getValue reads
 * the entry back as a string. MONEY extends both steps: it switches between a plain and a
 * currency-formatted display as focus changes, and strips the formatting when the value is read.
 */
package com.jalriro.page.annotate;

import android.content.Context;
import android.text.InputType;
import android.widget.EditText;

import com.jalriro.jsenv.JsEnv;
import com.jalriro.page.form.part.MoneyField;
import com.jalriro.ui.EnAutoCompleteTextView;

import org.json.JSONObject;

import java.text.DecimalFormatSymbols;

public enum InputMode {
	MODEL_NUMBER {
		@Override
		protected int textInputMode() {
			// Uppercases every character and turns off suggestions, so codes are not
			// autocorrected.
			return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
		}

		@Override
		protected boolean selectAllOnFocus() {
			// Focusing leaves the existing text unselected, so the cursor can be placed inside it.
			return false;
		}
	},

	NUMBER {
		@Override
		protected int textInputMode() {
			return InputType.TYPE_CLASS_NUMBER;
		}

		@Override
		protected boolean selectAllOnFocus() {
			// Focusing selects the whole number, so typing replaces it instead of appending to it.
			return true;
		}
	},

	MONEY {
		private static final String SPEC_CURRENCY = "currency";

		@Override
		protected int textInputMode() {
			// The decimal flag lets the keyboard offer a separator for fractional amounts.
			return InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
		}

		@Override
		protected boolean selectAllOnFocus() {
			return true;
		}

		@Override
		public EnAutoCompleteTextView createInput(Context context, final JSONObject annotationSpec) {
			final EnAutoCompleteTextView editText = super.createInput(context, annotationSpec);
			// The currency is read once, when the view is built, and captured by the focus
			// listener below.
			final String currency = JsEnv.nonNullString(annotationSpec, SPEC_CURRENCY);

			// setTextKeepState keeps the cursor and selection while the text is swapped on each
			// focus change.
			editText.setOnFocusChangeListener((v, hasFocus) -> {
				EditText e = (EditText)v;
				if (hasFocus) {
					// Any '.' in the stripped text becomes the locale's decimal separator, so
					// where that separator is ',' the text 12.50 is shown as 12,50 while editing.
					e.setTextKeepState(MoneyField.strip(e.getText()).replace('.', DecimalFormatSymbols.getInstance().getDecimalSeparator()));
				}
				else {
					e.setTextKeepState(MoneyField.format(currency, e.getText()));
				}
			});

			return editText;
		}

		@Override
		public Object getValue(EnAutoCompleteTextView input) {
			// Returns the stripped text instead of the displayed one, so the value does not depend
			// on whether the field is focused or formatted.
			return MoneyField.strip(input.getText());
		}
	},

	TEXT {
		@Override
		protected int textInputMode() {
			return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
		}

		@Override
		protected boolean selectAllOnFocus() {
			return false;
		}
	},

	TEXT_TITLECASE {
		@Override
		protected int textInputMode() {
			return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS;
		}

		@Override
		protected boolean selectAllOnFocus() {
			return false;
		}
	};

	// Annotation specification properties
	private static final String SPEC_VALUE = "value";
	/**
	 * When this flag is true, the hint gets an "(Optional)" suffix.
	 */
	private static final String SPEC_ALLOW_EMPTY = "allow_empty";
	private static final String SPEC_LABEL = "label";

	/**
	 * Each constant must override both hooks; createInput calls them on the instance it runs for.
	 */
	protected abstract int textInputMode();
	protected abstract boolean selectAllOnFocus();

	/**
	 * Creates the input view for an annotation described by a JSON spec.
	 *
	 * @param context context used to create the view
	 * @param annotationSpec spec holding the value, label and whether the value may be empty
	 * @return the configured input view
	 */
	public EnAutoCompleteTextView createInput(final Context context, final JSONObject annotationSpec) {
		final String value = JsEnv.nonNullString(annotationSpec, SPEC_VALUE);
		final String label = JsEnv.nonNullString(annotationSpec, SPEC_LABEL);
		// optBoolean treats a missing flag as false; for example, label "Weight" with allow_empty
		// true gives the hint "Weight (Optional)".
		final String optionalLabel = annotationSpec.optBoolean(SPEC_ALLOW_EMPTY, false)
				? label + " (Optional)" : label;

		EnAutoCompleteTextView editText = new EnAutoCompleteTextView(context);

		editText.setHint(optionalLabel);
		// The hint appears only while this text is empty.
		editText.setText(value);

		editText.setInputType(this.textInputMode());
		editText.setSelectAllOnFocus(this.selectAllOnFocus());

		return editText;
	}

	/**
	 * Returns the text exactly as shown; MONEY overrides this to remove formatting.
	 */
	public Object getValue(final EnAutoCompleteTextView input) {
		return input.getText().toString();
	}
}
