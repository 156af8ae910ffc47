/*
 * Lets the user pick a date and time in the device zone, stores the instant as epoch milliseconds,
 * and shows it in a configured zone with a clear button. A click builds the nested DateTimePicker,
 * which runs a date dialog and then a time dialog and reports a local-zone calendar.
 * on_datetime_set copies that instant into a UTC calendar. The listener, setContent and the clear
 * button all end in update. Picked fields are read as local time, so choosing 09:30 in a UTC+2
 * zone stores 07:30 UTC.
 */
package com.jalriro.page.form.part;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.jalriro.R;
import com.jalriro.page.form.FormFragmentInterface;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.json.JSONObject;

public class DateTimeLocalizedField extends ReadonlyField {
    static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    private Calendar calendar;

	/**
	 * Only the instant is kept; the zone of the picker's calendar is dropped.
	 */
	DateTimePicker.OnDateTimeSet on_datetime_set = new DateTimePicker.OnDateTimeSet() {
		@Override
		public void onDateTimeSet(Calendar cal) {
			calendar = Calendar.getInstance(UTC);
			calendar.setTimeInMillis(cal.getTimeInMillis());
			update();
		}
	};

    public DateTimeLocalizedField(FormFragmentInterface form, ViewGroup root, JSONObject config) {
        super(form, root, config);
    }

    public DateTimeLocalizedField(FormFragmentInterface form, TextView labelView, EditText inputView, JSONObject config) {
        super(form, labelView, inputView, config);
    }

	@Override
	public void configure(JSONObject config) {
		super.configure(config);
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
		new DateTimePicker(getFormPageFragment().getChildFragmentManager(), on_datetime_set, calendar).show();
    }

    @Override
    protected void setContent(Object content) {
        if (JSONObject.NULL.equals(content)) {
            calendar = null;
        } else {
	        // A Double is truncated to whole milliseconds; anything else is cast to Long.
	        Long timestamp = (content instanceof Double) ? ((Double)content).longValue() : ((Long)content).longValue();
            calendar = Calendar.getInstance(UTC);
	        calendar.setTimeInMillis(timestamp);
        }
        // Called for both branches so the text and the clear button follow the new value.
        update();
    }

    private void update() {
	    // The clear button lives in this field's own layout; update shows it only while a value is
	    // set.
	    View clear = getRoot().findViewById(R.id.page_form_field_datetime_clear);
        EditText input = getInput();

        if (calendar != null) {
	        SimpleDateFormat format = new SimpleDateFormat( "yyyy-MM-dd, HH:mm - zzz" );
	        // The display zone comes from the inherited timezone id, not the device zone, and zzz
	        // appends that zone's short name.
	        format.setTimeZone(TimeZone.getTimeZone(timezone));
	        input.setText(format.format(calendar.getTime()));
	        clear.setVisibility(View.VISIBLE);
        } else {
            input.setText("");
	        clear.setVisibility(View.GONE);
        }
    }

	@Override
	protected void postInflation() {
		super.postInflation();

		// Clearing drops the value without opening a dialog; getContent then returns
		// JSONObject.NULL.
		getRoot().findViewById(R.id.page_form_field_datetime_clear).setOnClickListener(view -> {
			calendar = null;
			update();
		});
	}

	@Override
	protected int getLayout() {
		return R.layout.page_form_field_datetime;
	}

	static class DateTimePicker implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {
		interface OnDateTimeSet {
			void onDateTimeSet(Calendar cal);
		}

		final FragmentManager manager;
		final OnDateTimeSet callback;
		int year, month, day;
		int hour, minute;

		DateTimePicker(final FragmentManager manager, final OnDateTimeSet callback, Calendar cal) {
			this.manager = manager;
			this.callback = callback;

			// With no value, the current UTC clock fields are copied into a UTC calendar, which
			// the next step converts to local time.
			if (cal==null) {
				Calendar now = Calendar.getInstance(UTC);
				GregorianCalendar only_time = new GregorianCalendar(UTC);
				only_time.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH), now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
				cal = only_time;
			}

			// Switches to the device zone without changing the instant, so the dialogs show local
			// fields. When a value is stored, this changes the zone of the field's own calendar;
			// getContent and update do not depend on that zone.
			cal.setTimeZone(Calendar.getInstance().getTimeZone());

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
			TimePickerDialog tp = TimePickerDialog.newInstance(DateTimePicker.this, hour, minute, false);
			tp.vibrate(false);
			tp.show(manager, "timePicker");
		}

		@Override
		public void onTimeSet(TimePickerDialog timePickerDialog, int h, int m, int second) {
			hour = h;
			minute = m;

			// The picked fields are read as device-local time, and the callback receives a
			// calendar in that zone.
			Calendar cal = Calendar.getInstance(Calendar.getInstance().getTimeZone());
			cal.set(year, month, day, hour, minute, 0);
			// Zeroing milliseconds, with seconds already set to 0 above, keeps the instant on a
			// whole minute.
			cal.set(Calendar.MILLISECOND, 0);

			Calendar.getInstance().getTimeZone().getOffset(cal.getTimeInMillis());

			callback.onDateTimeSet(cal);
		}
	}
}
