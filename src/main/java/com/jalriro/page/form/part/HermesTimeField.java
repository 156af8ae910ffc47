/*
 * Time-of-day field whose input has raw type TYPE_NULL and opens a time picker on focus or click.
 * The chosen hour and minute are held in two nullable fields and rendered as text in the device's
 * 12- or 24-hour style. They are exchanged with the form as a JSON object {hour, minute}, with
 * both null when unset. configure clears the stored time before the parent applies the config, so
 * each configure starts from no time.
 */
package com.jalriro.page.form.part;

import android.text.InputType;
import android.text.format.DateFormat;
import android.view.ViewGroup;

import com.jalriro.page.form.FormFragmentInterface;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class HermesTimeField extends TextField {

    private static final String TAG = "HermesTimeField";

    /**
     * Stored time, where null means unset; each setter keeps the old value on out-of-range input.
     */
    private Integer hour;
    private Integer minute;
    private boolean is24HourFormat;

    public HermesTimeField(FormFragmentInterface parent, ViewGroup container, JSONObject config) {
        super(parent, container, config);
    }

    @Override
    public void configure(JSONObject config) {
        hour = null;
        minute = null;
        // The 12- or 24-hour style follows the device setting and is re-read on every configure.
        is24HourFormat = DateFormat.is24HourFormat(getRoot().getContext());
        super.configure(config);
    }

    /**
     * Accepts JSON null or an object with "hour" and "minute"; if either is missing or null, both
     * are cleared. The text is rebuilt afterwards.
     */
    @Override
    protected void setContent(Object content) {
        JSONObject obj;
        if (JSONObject.NULL.equals(content)) {
            obj = new JSONObject();
        } else {
            obj = (JSONObject)content;
        }

        if (obj.isNull("hour") || obj.isNull("minute")) {
            setHour(null);
            setMinute(null);
        } else {
            setHour(obj.optInt("hour"));
            setMinute(obj.optInt("minute"));
        }

        updateTextField();
    }

    /**
     * Reports {"hour":h,"minute":m}, or both as null when unset or when there is no input.
     */
    @Override
    protected Object getContent() {
        try {
            JSONObject obj = new JSONObject();
            if (getInput() == null || this.hour == null || this.minute == null) {
                obj.put("hour", JSONObject.NULL);
                obj.put("minute", JSONObject.NULL);
            } else {
                obj.put("hour", this.hour);
                obj.put("minute", this.minute);
            }
            return obj;
        } catch (JSONException e) {
            return JSONObject.NULL;
        }
    }

    /**
     * TYPE_NULL keeps the keyboard from editing the text; the picker opens both on gaining focus
     * and on a click while already focused.
     */
    @Override
    protected void installDirtyHooks() {
        getInput().setRawInputType(InputType.TYPE_NULL);
        getInput().setTextIsSelectable(true);

        getInput().setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                openTimePicker();
            }
        });
        getInput().setOnClickListener(v -> openTimePicker());

        super.installDirtyHooks();
    }

    private void setHour(Integer hour) {
        if (hour == null) {
            this.hour = null;
            return;
        }
        // Hours 0 to 24 are accepted and 24 is stored as 0; outside that range the previous hour
        // is kept, so setHour(25) changes nothing.
        if (hour >= 0 && hour <= 24) {
            this.hour = hour;
        }
        if (this.hour != null && this.hour == 24) {
            this.hour = 0;
        }
    }

    private void setMinute(Integer minute) {
        if (minute == null) {
            this.minute = null;
            return;
        }
        if (minute >= 0 && minute <= 59) {
            this.minute = minute;
        }
    }

    private void updateTextField() {
        if (this.hour == null || this.minute == null) {
            getInput().setText("");
            return;
        }
        StringBuilder time = new StringBuilder();
        if (is24HourFormat) {
            time.append(hour < 10 ? "0" : "").append(hour)
                    .append(":")
                    .append(minute < 10 ? "0" : "").append(minute);
        } else {
            // 12-hour rendering maps hour 0 to 12 AM and 13 to 1 PM, so hour 0 with minute 5 shows
            // "12:05 AM", while 24-hour style shows "00:05".
            int actualHour = hour == 0 ? 12 : hour > 12 ? hour - 12 : hour;
            time.append(actualHour)
                    .append(":")
                    .append(minute < 10 ? "0" : "").append(minute)
                    .append(" ")
                    .append(hour >= 12 ? "PM" : "AM");
        }
        getInput().setText(time.toString());
    }

    private void openTimePicker() {
        final Calendar now = Calendar.getInstance();
        // Starts the picker at the stored time, or at the current time when unset.
        final int currentHour = (hour == null) ? now.get(Calendar.HOUR_OF_DAY) : hour;
        final int currentMinute = (minute == null) ? now.get(Calendar.MINUTE) : minute;

        final TimePickerDialog dialog = TimePickerDialog.newInstance(
                (view, hourOfDay, minute, second) -> {
                    setHour(hourOfDay);
                    setMinute(minute);
                    updateTextField();
                }, currentHour, currentMinute, is24HourFormat
        );
        dialog.vibrate(false);
        dialog.show(getFormPageFragment().getChildFragmentManager(), "timePicker");
    }

}
