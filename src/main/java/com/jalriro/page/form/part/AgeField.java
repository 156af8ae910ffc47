/*
 * Age input with separate years and months boxes, stored as a birth timestamp. getContent
 * subtracts the typed age from a UTC reference date taken from the config, and setContent turns a
 * timestamp back into whole years and months before that date. Without a reference date the field
 * always reads as null. The next action on the years keyboard moves focus to the months box, and
 * the months box shares the field's enable state and change notifications.
 */
package com.jalriro.page.form.part;

import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.jalriro.R;
import com.jalriro.build.JalriroPlatform;
import com.jalriro.page.form.FormFragmentInterface;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Months;
import org.joda.time.Period;
import org.json.JSONObject;

public class AgeField extends Field {
  private static final String TAG = "AgeField";

  public static final String CONFIG_AGE_REFERENCE = "reference_date";

  /**
   * Reference point for all of the age arithmetic, in UTC; it stays null until a config supplies
   * reference_date.
   */
  private DateTime reference_date;

  private EditText years_input;
  private EditText months_input;

  public AgeField(
      FormFragmentInterface form_page_fragment, ViewGroup parent, JSONObject spec_field) {
    super(form_page_fragment, parent, spec_field);
  }

  @Override
  protected void postInflation() {
    super.postInflation();
    View root = getRoot();
    years_input = getInput();
    months_input = root.findViewById(R.id.page_form_agefield_months_input);

    years_input.setImeOptions(EditorInfo.IME_ACTION_NEXT);
    // Next on the years keyboard jumps to months; returning false leaves every other action to the
    // default handling.
    years_input.setOnEditorActionListener(
        (editText, actionId, event) -> {
          if (JalriroPlatform.matchEditorAction(
              event, actionId, EditorInfo.IME_ACTION_NEXT)) {
            months_input.requestFocus();
            return true;
          } else return false;
        });
  }

  @Override
  protected void installDirtyHooks() {
    super.installDirtyHooks();
    // Months edits report through onInputChange as well, so a change to months alone also counts
    // as a change to the field.
    months_input.addTextChangedListener(
        new TextWatcher() {

          @Override
          public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

          @Override
          public void onTextChanged(CharSequence s, int start, int before, int count) {}

          @Override
          public void afterTextChanged(Editable s) {
            onInputChange();
          }
        });
  }

  @Override
  protected void setInputEnabled(boolean en) {
    super.setInputEnabled(en);
    months_input.setEnabled(en);
  }

  @Override
  protected EditText getEscapeInput() {
    return months_input;
  }

  @Override
  protected EditText getFocusInput() {
    return years_input;
  }

  @Override
  public void configure(JSONObject field) {
    if (field.has(CONFIG_AGE_REFERENCE)) {
      // optLong falls back to 0 when the value is not a number, which puts the reference at the
      // epoch.
      Long ref = field.optLong(CONFIG_AGE_REFERENCE);
      this.reference_date = new DateTime(ref, DateTimeZone.UTC);
    }

    if (field.has("enabled")) {
      months_input.setEnabled(field.optBoolean("enabled"));
    }

    super.configure(field);
  }

  @Override
  protected Object getContent() {
    int years;
    try {
      // Unparseable or empty text counts as zero, so a blank box simply drops out of the age.
      years = Integer.parseInt(NumberField.strip(years_input.getText().toString()));
    } catch (NumberFormatException ex) {
      years = 0;
    }

    int months;
    try {
      months = Integer.parseInt(NumberField.strip(months_input.getText().toString()));
    } catch (NumberFormatException ex) {
      months = 0;
    }

    // Zero in both boxes is treated as no answer, not as a birth date equal to the reference.
    if ((years == 0 && months == 0) || this.reference_date == null) {
      return JSONObject.NULL;
    }

    Period age = new Period(years, months, 0, 0, 0, 0, 0, 0);
    // Example: an age of 3 years 2 months moves the reference back by 38 months, and the millis of
    // that instant are returned.
    DateTime dto = this.reference_date.minus(age);
    long unix_time = dto.getMillis();

    // A negative entry, such as -1 years, would put the birth date after the reference; that case
    // returns null instead.
    if (this.reference_date.getMillis() < unix_time) {
      Log.e(TAG, "In getContent, assumption of reference_date >= unixTime failed.");
      return JSONObject.NULL;
    }

    return unix_time;
  }

  @Override
  protected void setContent(Object val) {

    Long unix_time;
    try {
      // JSON null clears the field; a value that is not a Long lands in the catch, where a Double
      // is truncated to whole millis.
      unix_time = JSONObject.NULL.equals(val) ? null : (Long) val;
    } catch (ClassCastException ex) {
      Double dbl = (Double) val;
      unix_time = (long) (double) dbl;
    }

    if (unix_time != null && this.reference_date != null && reference_date.getMillis() >= unix_time) {
      DateTime birth_date = new DateTime(unix_time, DateTimeZone.UTC);
      // monthsBetween counts only complete months, so 38 complete months show as 3 years and 2
      // months.
      Months months_interval = Months.monthsBetween(birth_date, this.reference_date);
      int months = months_interval.getMonths();

      int years = months / 12;
      months = months % 12;

      years_input.setText(Integer.toString(years));
      months_input.setText(Integer.toString(months));
    } else {
      // A missing value, a missing reference or a timestamp after the reference clears both boxes.
      months_input.setText("");
      years_input.setText("");
    }
  }

  @Override
  protected int getLayout() {
    return R.layout.page_form_agefield;
  }
}
