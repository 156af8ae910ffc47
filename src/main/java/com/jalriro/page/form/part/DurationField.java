/*
 * Edits a whole-number duration as a number plus a years-or-months spinner, and exchanges it with
 * the form as an ISO-8601 string such as P3M. setContent parses that string into the numeric input
 * and the spinner, falling back to an empty number and the first unit. getContent rebuilds the
 * string from the parent's number and the selected unit. postInflation must run before either of
 * them, because it creates the adapter and spinner they use.
 */
package com.jalriro.page.form.part;

import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.annotation.NonNull;

import com.jalriro.R;
import com.jalriro.page.form.FormFragmentInterface;

import org.json.JSONObject;

/**
 * A duration field alongside a spinner.
 */
public class DurationField extends NumberField {
	private static final String TAG = "DurationField";

	private enum DurationUnit {
		/**
		 * Each unit pairs its ISO letter with the label the spinner shows through toString.
		 */
		YEAR {@Override public Character getIsoUnit() {
			return 'Y';
		}
			@Override
			@NonNull
			public String toString() {
				return "Years";
			}
		},
		MONTH {@Override public Character getIsoUnit() {
			return 'M';
		}
			@Override
			@NonNull
			public String toString() {
				return "Months";
			}
		},;

		public abstract Character getIsoUnit();

		/**
		 * Null or an unknown letter maps to YEAR, so P5D is read as five years.
		 */
		public static DurationUnit fromIso(Character c) {
			if (c==null) {
				return YEAR;
			}
			switch (c) {
				case 'Y':
					return YEAR;
				case 'M':
					return MONTH;
				default:
					return YEAR;
			}
		}
	}

	private Spinner unit_spinner;
	private ArrayAdapter<DurationUnit> adapter;

	public DurationField(FormFragmentInterface form, ViewGroup root, JSONObject config) {
		super(form, root, config);
	}

	@Override
	protected void postInflation() {
		getInput().setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);

		adapter = new ArrayAdapter<>(
				getFormPageFragment().getActivity(), android.R.layout.simple_spinner_item, DurationUnit.values()
		);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		unit_spinner = (Spinner) getRoot().findViewById(R.id.page_form_durationfield_unit);
		unit_spinner.setAdapter(adapter);
	}

	@Override
	protected Object getContent() {
		Object json_number = super.getContent();

		// NULL from the parent means the number input is empty, and it passes through unchanged.
		if (json_number == JSONObject.NULL) {
			return json_number;
		} else {
			Double number = (Double) json_number;
			DurationUnit unit = (DurationUnit) unit_spinner.getSelectedItem();
			// longValue truncates, so 2.7 with Months becomes P2M.
			if (number == null || unit.getIsoUnit() == null) {
				return JSONObject.NULL;
			} else {
				// ISO-8601 duration with an integer value.
				return "P" + number.longValue() + unit.getIsoUnit();
			}
		}
	}

	@Override
	protected void setInputEnabled(boolean enabled) {
		super.setInputEnabled(enabled);
		// The unit spinner follows the enabled state of the number input.
		unit_spinner.setEnabled(enabled);
	}

	@Override
	protected void setContent(Object json_string) {
		// Any value that fails to parse resets the field to an empty number and the first unit,
		// YEAR.
		if (!setContentFromDuration(json_string)) {
			super.setContent("");
			unit_spinner.setSelection(0);
		}
	}

	private boolean setContentFromDuration(Object json_string) {
		if (JSONObject.NULL.equals(json_string)) {
			return false;
		}
		if (!(json_string instanceof String)) {
			return false;
		}

		String string = (String) json_string;
		// Needs a P, at least one character for the number and a trailing unit letter; "PY" is too
		// short.
		if (string.length() < 3) {
			return false;
		} else if (string.charAt(0) != 'P') {
			return false;
		}

		try {
			// The text between P and the last letter must parse as an int, so P12M gives 12, while
			// P1.5Y throws and is rejected.
			int value = Integer.parseInt(string.substring(1, string.length() - 1));
			DurationUnit unit = DurationUnit.fromIso(string.charAt(string.length() - 1));
			super.setContent(value);
			// getPosition looks the unit up in the adapter's values() order, so the spinner
			// matches the parsed letter.
			unit_spinner.setSelection(adapter.getPosition(unit));
		} catch (NumberFormatException e) {
			Log.i(TAG, "could not parse: " + string, e);
			return false;
		}

		return true;
	}

	@Override
	protected void configureInputType(JSONObject config) {
		// Durations stay whole, positive numbers.
		getInput().setInputType(InputType.TYPE_CLASS_NUMBER);
	}

	@Override
	protected int getLayout() {
		return R.layout.page_form_durationfield;
	}
}
