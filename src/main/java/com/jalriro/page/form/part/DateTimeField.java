/*
 * Lets the user pick a date and then a time, and stores the result as epoch milliseconds of a UTC
 * calendar. A click opens the nested DateTimePicker, which chains the date dialog into the time
 * dialog and hands the finished calendar back through on_datetime_set. setContent and getContent
 * convert between the stored number or JSONObject.NULL and the calendar, and update renders it
 * into the read-only input. The picked clock values are treated as UTC both when built and when
 * displayed, so the user sees back exactly what they chose.
 */
package com.jalriro.page.form.part;

import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.jalriro.page.form.FormFragmentInterface;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.json.JSONObject;

public class DateTimeField extends ReadonlyField {
    static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    /**
     * Null means no value; otherwise a UTC calendar, built either by the picker or by setContent.
     */
    private Calendar calendar;

	DateTimePicker.OnDateTimeSet on_datetime_set = new DateTimePicker.OnDateTimeSet() {
		@Override
		public void onDateTimeSet(GregorianCalendar cal) {
			calendar = cal;
			update();
		}
	};

    public DateTimeField(FormFragmentInterface form, ViewGroup root, JSONObject config) {
        super(form, root, config);
    }

    public DateTimeField(FormFragmentInterface form, TextView labelView, EditText inputView, JSONObject config) {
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
		// A fresh picker is made on every click and seeded from the current value.
		new DateTimePicker(getFormPageFragment().getChildFragmentManager(), on_datetime_set, calendar).show();
    }

    @Override
    protected void setContent(Object content) {
        if (JSONObject.NULL.equals(content)) {
            calendar = null;
            update();
        } else {
	        // A Double from the form is truncated to whole milliseconds; any other value is cast
	        // to Long.
	        Long timestamp = (content instanceof Double) ? ((Double)content).longValue() : ((Long)content).longValue();
            calendar = new GregorianCalendar(UTC);
	        calendar.setTimeInMillis(timestamp);
            update();
        }
    }

    private void update() {
        EditText input = getInput();

        if (calendar != null) {
	        // DateFormat.format reads the calendar's own UTC fields and shows the month name, day,
	        // year, 12-hour time and an am/pm marker.
	        input.setText(DateFormat.format("MMMM d, yyyy h:mm aaa", calendar));
        } else {
            input.setText("");
        }
    }

	/**
	 * Holds the date and time chosen so far across two dialogs: show starts the chain, onDateSet
	 * opens the time dialog, and onTimeSet delivers the result.
	 */
	static class DateTimePicker implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {
		interface OnDateTimeSet {
			void onDateTimeSet(GregorianCalendar cal);
		}

		final FragmentManager manager;
		final OnDateTimeSet callback;
		/**
		 * Month is zero-based, as in Calendar.
		 */
		int year, month, day;
		int hour, minute;

		DateTimePicker(final FragmentManager manager, final OnDateTimeSet callback, Calendar cal) {
			this.manager = manager;
			this.callback = callback;

			// With no value, the local date and time of now are copied as fields into a UTC
			// calendar, so the dialogs open on the current local clock.
			if (cal==null) {
				Calendar now = Calendar.getInstance();
				GregorianCalendar only_time = new GregorianCalendar(UTC);
				only_time.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH), now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
				cal = only_time;
			}

			year = cal.get(Calendar.YEAR);
			month = cal.get(Calendar.MONTH);
			day = cal.get(Calendar.DAY_OF_MONTH);

			hour = cal.get(Calendar.HOUR_OF_DAY);
			minute = cal.get(Calendar.MINUTE);
		}

		public void show() {
			DatePickerDialog p = DatePickerDialog.newInstance(DateTimePicker.this, year, month, day);
			p.vibrate(false);
			p.show(manager, "datePicker");
		}

		@Override
		public void onDateSet(DatePickerDialog datePickerDialog, int y, int m, int d) {
			year = y;
			month = m;
			day = d;
			// The previous hour and minute seed the time dialog; false selects 12-hour mode.
			TimePickerDialog tp = TimePickerDialog.newInstance(DateTimePicker.this, hour, minute, false);
			tp.vibrate(false);
			tp.show(manager, "timePicker");
		}

		@Override
		public void onTimeSet(TimePickerDialog timePickerDialog, int h, int m, int second) {
			hour = h;
			minute = m;

			// Seconds and milliseconds are zeroed so the stored value falls on a whole minute.
			GregorianCalendar cal = new GregorianCalendar(UTC);
			cal.set(year, month, day, hour, minute, 0);
			cal.set(Calendar.MILLISECOND, 0);
			callback.onDateTimeSet(cal);
		}
	}
}
