/*
 * Lets the user choose a calendar date in a dialog and keeps it as epoch milliseconds. The form
 * reads and writes the value through getContent and setContent, which convert between a number or
 * JSONObject.NULL and the calendar field. The dialog listener replaces the calendar with the
 * picked date. Every change ends in update, which writes a long localized date, formatted in UTC,
 * into the read-only input or clears it.
 */
package com.jalriro.page.form.part;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.jalriro.page.form.FormFragmentInterface;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * A field that shows a date picker dialog. Stored as an integer UTC timestamp.
 */
public class DateField extends ReadonlyField {
    static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    /**
     * Null means no date; otherwise it is held in UTC and shared by getContent, onClick and
     * update.
     */
    private Calendar calendar;

	DatePickerDialog.OnDateSetListener on_date_set = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePickerDialog datePickerDialog, int year, int month, int day) {
			calendar = new GregorianCalendar(year, month, day);
			calendar.setTimeZone(UTC);
			update();
		}
	};

    public DateField(FormFragmentInterface form, ViewGroup root, JSONObject config) {
        super(form, root, config);
    }

    public DateField(FormFragmentInterface form, TextView labelView, EditText inputView, JSONObject config) {
        super(form, labelView, inputView, config);
    }

    @Override
    protected Object getContent() {
        if (calendar == null) {
            return JSONObject.NULL;
        } else {
            return calendar.getTimeInMillis();
        }
    }

    @Override
    public void onClick(View v) {
		// The dialog opens on the stored date, or on today when the field is empty.
		Calendar cal = calendar==null ? Calendar.getInstance() : calendar;
		DatePickerDialog p = DatePickerDialog.newInstance(
				on_date_set,
				cal.get(Calendar.YEAR),
				cal.get(Calendar.MONTH),
				cal.get(Calendar.DAY_OF_MONTH)
		);

		p.vibrate(false);
		p.show(getFormPageFragment().getChildFragmentManager(), "datePicker");
    }

    @Override
    protected void setContent(Object content) {
        // JSONObject.NULL clears both the value and the shown text.
        if (JSONObject.NULL.equals(content)) {
            calendar = null;
            update();
        } else {
	        // Accepts a Double or a Long; a Double is truncated, so 1.5E12 becomes 1500000000000
	        // ms.
	        Long timestamp = (content instanceof Double) ? ((Double)content).longValue() : ((Long)content).longValue();
            calendar = new GregorianCalendar(UTC);
	        calendar.setTimeInMillis(timestamp);
            update();
        }
    }

    private void update() {
        EditText input = getInput();

        if (calendar != null) {
	        DateFormat format = android.text.format.DateFormat.getLongDateFormat(input.getContext());
	        // Formatting in UTC, like the stored calendar, keeps the shown day from moving with
	        // the device zone.
	        format.setTimeZone(TimeZone.getTimeZone("UTC"));
            input.setText(format.format(calendar.getTime()));
        } else {
            input.setText("");
        }
    }
}
