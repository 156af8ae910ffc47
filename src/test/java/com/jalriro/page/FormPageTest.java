/*
 * Builds Form and ModalForm pages from JSON field lists. It checks how each field type shows its
 * value, formats what is typed, reads the value back, and calls the JS thunks attached to it. open
 * goes through PageScreen.openForm, and serialized fetches the form's current values as a
 * JSONObject. field(i) and input(i) reach the field at place i in the list. Picker dialogs are
 * found by fragment tag through a depth-first search of every fragment manager, then driven by
 * pickDate and pickTime. Events and thunk calls reach App.console() as JSON arrays, which logged
 * matches line for line.
 */
package com.jalriro.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.jalriro.App;
import com.jalriro.R;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** D44 Form and D45 ModalForm with the E2 field types, opened from JS in the started app. */
@RunWith(RobolectricTestRunner.class)
public class FormPageTest {
    /**
     * A fresh App per test. Each helper builds its own PageScreen on it, so no helper keeps state
     * between calls.
     */
    private App app;

    @Before public void start() { app = App.start(); }
    @After public void stop() { app.close(); }

    /** Opens the Form page with these fields; events and thunk calls are logged as JSON arrays. */
    private void open(String fields) {
        new PageScreen(app).openForm(fields);
    }

    private JSONObject serialized() throws Exception {
        return new PageScreen(app).serializedForm();
    }

    /**
     * Matches one whole console line, so the expected JSON must be written exactly, key order
     * included.
     */
    private boolean logged(String line) {
        return App.console().contains(line);
    }

    /**
     * The form body has one child per field in list order, with header, markup and separator
     * counted, as the 36-child check below shows.
     */
    private View field(int i) {
        return ((ViewGroup) app.view(R.id.page_form_body)).getChildAt(i);
    }

    private EditText input(int i) {
        return new PageScreen(app).formInput(i);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private void tap(View v) {
        v.performClick();
        app.idle();
    }

    private void type(EditText input, String text) {
        // Focus comes first so the field is the active one when its text changes, as when a user
        // types. idle then runs the JS callbacks the change queued.
        input.requestFocus();
        input.setText(text);
        app.idle();
    }

    private <F extends Fragment> F dialog(String tag) {
        return find(app.activity.getSupportFragmentManager(), tag);
    }

    @SuppressWarnings("unchecked")
    private static <F extends Fragment> F find(FragmentManager manager, String tag) {
        for (Fragment f : manager.getFragments()) {
            if (tag.equals(f.getTag())) return (F) f;
            Fragment inner = find(f.getChildFragmentManager(), tag);
            if (inner != null) return (F) inner;
        }
        return null;
    }

    @Test public void everyFieldTypeShowsItsValueAndSerializesIt() throws Exception {
        open("[{type: 'header', label: 'Section'}, {type: 'hermes_markup', label: 'Read me'}, {type: 'hermes_separator'},"
            + "{type: 'text', key: 'text', label: 'Name', value: '  Ada  '},"
            + "{type: 'textarea', key: 'ta', label: 'Notes', value: 'one\\ntwo'},"
            + "{type: 'linkified_textarea', key: 'lta', label: 'Link', value: 'see http://example.org'},"
            + "{type: 'email', key: 'email', label: 'E-mail', value: 'a@b.org'},"
            + "{type: 'contact_email', key: 'ce', label: 'Contact', value: 'c@d.org'},"
            + "{type: 'password', key: 'pw', label: 'Password', value: 's3cret'},"
            + "{type: 'number', key: 'num', label: 'Rooms', value: 3},"
            + "{type: 'money', key: 'money', label: 'Price', currency: '$', value: 1234.5},"
            + "{type: 'percent', key: 'pct', label: 'Rate', value: 0.125},"
            + "{type: 'phonenumber', key: 'phone', label: 'Phone', country: 'US', value: '6505551234'},"
            + "{type: 'unit', key: 'unit', label: 'Area', symbol: 'm', precision: '1', value: 12.5},"
            + "{type: 'length', key: 'len', label: 'Wall', unit: 'feet', symbol: 'ft', value: 5.5},"
            + "{type: 'duration', key: 'dur', label: 'Term', value: 'P3M'},"
            + "{type: 'age', key: 'age', label: 'Age', reference_date: Date.UTC(2024, 5, 1), value: Date.UTC(2022, 2, 1)},"
            + "{type: 'date', key: 'date', label: 'Day', value: Date.UTC(2024, 0, 15)},"
            + "{type: 'datetime', key: 'dt', label: 'When', value: Date.UTC(2024, 0, 15, 9, 30)},"
            + "{type: 'localized_datetime', key: 'ldt', label: 'Local', timezone: 'UTC', value: Date.UTC(2024, 0, 15, 9, 30)},"
            + "{type: 'hermes_time', key: 'ht', label: 'Time', value: {hour: 13, minute: 5}},"
            + "{type: 'hermes_number', key: 'hn', label: 'Amount', prefix: '$', fractionalDigits: 2, value: 1234.5},"
            + "{type: 'option', key: 'opt', label: 'Pick', options: [{label: 'One', value: '1'}, {label: 'Two', value: '2'}], value: '2'},"
            + "{type: 'callback', key: 'cb', label: 'Callback', value: 'x', callback: thunk('callback')},"
            + "{type: 'callback_option', key: 'cbo', label: 'Callback option', value: 'y', callback: thunk('callback_option')},"
            + "{type: 'hermes_option', key: 'ho', label: 'Hermes option', value: 'z', callback: thunk('ho'), card: {markup: [{text: 'Card'}]}},"
            + "{type: 'autocomplete', key: 'auto', label: 'Tree', value: 'Oak', options: [{name: 'Oak'}, {name: 'Pine'}]},"
            + "{type: 'address', key: 'addr', label: 'Address', value: '1 Main St'},"
            + "{type: 'typeahead', key: 'tah', label: 'Wood', value: 'Pine', options: [{name: 'Pine'}]},"
            + "{type: 'buttons', key: 'btns', label: 'Buttons', value: 'v', buttons: [{label: 'Go', onclick: thunk('go')}]},"
            + "{type: 'cards', key: 'cards', label: 'Cards', cards: [{markup: [{text: 'Card A'}]}], actionLabel: 'More'},"
            + "{type: 'picture', key: 'pic', label: 'Photo', button: 'Add photo'},"
            + "{type: 'cheque', key: 'cheque', label: 'Cheque', currency: '$', value: [{description: 'Paint', amount: '12.5'}]},"
            + "{type: 'unitary_price', key: 'up', label: 'Unit price', currency: '$', quantity: 3, value: 2.5},"
            + "{type: 'taxed_unitary_price', key: 'tup', label: 'Taxed', currency: '$', quantity: 2, tax: 0.13, value: 100.5},"
            + "{type: 'table', key: 'tbl', label: 'Rows', columns: [{key: 'item', label: 'Item', type: 'text', weight: 2},"
            + " {key: 'qty', label: 'Qty', type: 'number', weight: 1}], value: [{item: 'Chair', qty: 2}]}]");
        // No JS error may have been raised while the fields were built.
        assertTrue(App.errors().toString(), App.errors().isEmpty());
        // There are 36 children, one per field, including the header, markup and separator.
        assertEquals(36, ((ViewGroup) app.view(R.id.page_form_body)).getChildCount());
        assertEquals("Section", text(field(0), R.id.page_form_header_text));
        // Money shows the currency sign and grouping but keeps 1234.5 at one decimal.
        assertEquals("$1,234.5", input(10).getText().toString());
        // 0.125 is shown as a percent with two decimals: 12.50%.
        assertEquals("12.50%", input(11).getText().toString());
        assertEquals("(650) 555-1234", input(12).getText().toString());
        assertEquals("12.5 m", input(13).getText().toString());
        // A value of 5.5 feet is split into 5 feet and 6 inches.
        assertEquals("5", text(field(14), R.id.page_form_lengthfield_main_input));
        assertEquals("6", text(field(14), R.id.page_form_lengthfield_sub_input));
        // The 'P3M' duration selects the Months unit.
        assertEquals("Months", ((Spinner) field(15).findViewById(R.id.page_form_durationfield_unit)).getSelectedItem().toString());
        // From 1 March 2022 to the 1 June 2024 reference is 2 years and 3 months; Date.UTC counts
        // months from 0.
        assertEquals("2", input(16).getText().toString());
        assertEquals("3", text(field(16), R.id.page_form_agefield_months_input));
        assertTrue(input(18).getText().toString(), input(18).getText().toString().startsWith("January 15, 2024 9:30"));
        assertEquals("1:05 PM", input(20).getText().toString());
        assertEquals("$1,234.50", input(21).getText().toString());
        assertEquals("Two", input(22).getText().toString());
        // Unit price total: quantity 3 × 2.5 = 7.50.
        assertEquals("$7.50", text(field(33), R.id.page_form_unitary_price_total_value));
        // Taxed total: 2 × 100.5 = 201, and adding 13% tax gives 227.13.
        assertEquals("$227.13", text(field(34), R.id.page_form_unitary_price_total_value));

        JSONObject v = serialized();
        // text loses its padding spaces and phone keeps its formatted text. The cheque amount
        // turns from a string into a number. ho and cards read back null, ho even though its field
        // was given 'z'.
        String expected = "{text: 'Ada', ta: 'one\\ntwo', lta: 'see http://example.org', email: 'a@b.org', ce: 'c@d.org',"
            + " pw: 's3cret', num: 3, money: 1234.5, pct: 0.125, phone: '(650) 555-1234', unit: 12.5, len: 5.5, dur: 'P3M',"
            + " age: 1646092800000, date: 1705276800000, dt: 1705311000000, ldt: 1705311000000, ht: {hour: 13, minute: 5},"
            + " hn: 1234.5, opt: '2', cb: 'x', cbo: 'y', ho: null, auto: 'Oak', addr: '1 Main St', tah: 'Pine', btns: 'v', cards: null,"
            + " cheque: [{description: 'Paint', amount: 12.5}], up: 2.5, tup: 100.5, tbl: [{item: 'Chair', qty: 2}]}";
        JSONObject want = new JSONObject(expected);
        // Only keys in the expected object are compared, as strings. v.get throws if a key is
        // missing, and a JSON null prints as 'null' on either side.
        for (java.util.Iterator<String> keys = want.keys(); keys.hasNext(); ) {
            String key = keys.next();
            assertEquals(key, String.valueOf(want.get(key)), String.valueOf(v.get(key)));
        }
        assertFalse("a picture field has no value", v.has("pic"));
    }

    @Test public void typingSendsDirtyAndOnchangeAndTheButtonsSendTheValues() {
        open("[{type: 'text', key: 'name', label: 'Name', onchange: thunk('onchange')}, {type: 'number', key: 'n', label: 'N', value: 2}]");
        app.js("form.setLabels({positive: 'Keep', negative: 'Drop'});");
        assertEquals("Keep", ((TextView) app.view(R.id.page_form_primary)).getText().toString());
        type(input(0), "Bo");
        // Typing sends 'dirty' and onchange with the new text.
        assertTrue(App.console().toString(), logged("[\"dirty\"]") && logged("[\"onchange\",\"Bo\"]"));
        // A known key calls back with its value. An unknown key never calls back, so 'none' must
        // not appear.
        app.js("form.getFieldValue('name', function (v) { log('value', v); }); form.getFieldValue('none', function (v) { log('none', v); });");
        assertTrue(logged("[\"value\",\"Bo\"]"));
        assertFalse(App.console().toString().contains("none"));
        tap(app.view(R.id.page_form_primary));
        tap(app.view(R.id.page_form_secondary));
        app.idle();
        // JSON key order is not fixed, so both orders of the save payload are accepted.
        assertTrue(App.console().toString(), logged("[\"save\",{\"name\":\"Bo\",\"n\":2}]") || logged("[\"save\",{\"n\":2,\"name\":\"Bo\"}]"));
        assertTrue(logged("[\"negative\"]"));
        // Null labels bring back the default 'Save' and hide the secondary button.
        app.js("form.setLabels({positive: null, negative: null});");
        assertEquals("Save", ((TextView) app.view(R.id.page_form_primary)).getText().toString());
        assertEquals(View.GONE, app.view(R.id.page_form_secondary).getVisibility());
    }

    @Test public void setErrorMarksOneFieldUntilTheUserTypes() {
        open("[{type: 'text', key: 'a', label: 'A'}, {type: 'email', key: 'b', label: 'B'}]");
        app.js("form.setError('a', 'Required');");
        assertEquals("Required", String.valueOf(input(0).getError()));
        app.js("form.setError('b', 'Not an e-mail');");
        // An error set on one field clears the error shown on the other.
        assertNull(input(0).getError());
        assertEquals("Not an e-mail", String.valueOf(input(1).getError()));
        type(input(1), "x@y.org");
        // Typing into the field clears its error.
        assertNull(input(1).getError());
    }

    @Test public void fieldThunksAreCalledWithTheirValues() {
        open("[{type: 'buttons', key: 'b', label: 'B', value: 'bv', buttons: [{label: 'One', onclick: thunk('one')}, {label: 'Two', onclick: thunk('two')}]},"
            + "{type: 'callback', key: 'c', label: 'C', value: 'cv', callback: thunk('callback')},"
            + "{type: 'callback_option', key: 'co', label: 'CO', value: 'cov', callback: thunk('callback_option')},"
            + "{type: 'cards', key: 'k', label: 'K', cards: [{markup: [{text: 'A'}], id: 1}, {markup: [{text: 'B'}], id: 2}], actionLabel: 'Add', onActionClick: thunk('action'), onCardClick: thunk('card')},"
            + "{type: 'picture', key: 'p', label: 'P', button: 'Add photo', add: thunk('add'), view: thunk('view')},"
            + "{type: 'hermes_option', key: 'h', label: 'H', value: 'hv', callback: thunk('hermes')},"
            + "{type: 'typeahead', key: 't', label: 'T', options: [{name: 'Pine'}, {name: 'Oak'}], onselect: thunk('onselect')},"
            + "{type: 'autocomplete', key: 'a', label: 'A', options: [{name: 'Elm'}], onselect: thunk('autoselect')}]");
        app.js("form.configureField('h', {card: {markup: [{text: 'HC'}], id: 'c9'}, onCardClick: thunk('hcard')});");
        ViewGroup row = field(0).findViewById(R.id.page_form_buttons_row);
        // Child 2 of the buttons row is the 'Two' button, which calls its thunk with the field's
        // value.
        tap(row.getChildAt(2));
        tap(input(1));
        tap(input(2));
        ViewGroup cards = field(3).findViewById(R.id.page_form_cards_field_cards);
        // Card 1 is the card with id 2; its thunk gets that card object.
        tap(cards.getChildAt(1));
        tap(field(3).findViewById(R.id.page_form_cards_field_action));
        tap(field(4).findViewById(R.id.page_form_picture_field_button));
        ViewGroup hermes = (ViewGroup) field(5);
        // The hermes_option field has its input at child 0 and its card at child 1. The card thunk
        // logs null, not the configured card.
        tap(hermes.getChildAt(0).findViewById(R.id.page_form_field_input));
        tap(hermes.getChildAt(1));
        android.widget.AutoCompleteTextView typeahead = (android.widget.AutoCompleteTextView) input(6);
        typeahead.requestFocus();
        // The typed 'P' is what onselect receives, not the chosen option's name.
        typeahead.setText("P");
        app.idle();
        // Item 0 is chosen by calling the listener directly, without showing the dropdown.
        typeahead.getOnItemClickListener().onItemClick(null, null, 0, 0);
        app.idle();
        ((android.widget.AutoCompleteTextView) input(7)).getOnItemClickListener().onItemClick(null, null, 0, 0);
        app.idle();
        List<String> log = App.console();
        for (String line : new String[]{"[\"two\",\"bv\"]", "[\"callback\",\"cv\"]", "[\"callback_option\",\"cov\"]",
            "[\"card\",{\"markup\":[{\"text\":\"B\"}],\"id\":2}]", "[\"action\"]", "[\"add\"]", "[\"hermes\",\"hv\"]",
            "[\"hcard\",null]", "[\"onselect\",\"P\"]", "[\"autoselect\"]"}) {
            assertTrue(line + " in " + log, log.contains(line));
        }
    }

    @Test public void pickersSetDatesAndTimes() throws Exception {
        open("[{type: 'date', key: 'd', label: 'D', onchange: thunk('d')}, {type: 'datetime', key: 'dt', label: 'DT'},"
            + "{type: 'hermes_time', key: 't', label: 'T', onchange: thunk('t')},"
            + "{type: 'localized_datetime', key: 'l', label: 'L', timezone: 'UTC'}, {type: 'option', key: 'o', label: 'O',"
            + " options: [{label: 'One', value: 1}, {label: 'Two', value: 2}], onchange: thunk('o')}]");
        tap(input(0));
        // Months count from 0: (2024, 1, 29) is 29 February, which exists because 2024 is a leap
        // year.
        pickDate(2024, 1, 29);
        tap(input(1));
        // Month 6 is July. The datetime field opens a time picker after the date, so both pickers
        // are driven in turn.
        pickDate(2024, 6, 4);
        pickTime(21, 15);
        // 21:15 shows in 12-hour form as 9:15.
        assertTrue(input(1).getText().toString(), input(1).getText().toString().startsWith("July 4, 2024 9:15"));
        tap(input(2));
        pickTime(7, 5);
        assertEquals("7:05 AM", input(2).getText().toString());
        tap(input(3));
        pickDate(2023, 11, 31);
        pickTime(23, 59);
        // Once the field has a value, its clear control is shown.
        assertEquals(View.VISIBLE, field(3).findViewById(R.id.page_form_field_datetime_clear).getVisibility());

        tap(input(4));
        app.idle();
        // The option picker is a dialog fragment tagged 'optionPicker'; its row at position 1 is
        // 'Two'.
        DialogFragment options = dialog("optionPicker");
        ((AlertDialog) options.getDialog()).getListView().performItemClick(null, 1, 1);
        app.idle();
        assertEquals("Two", input(4).getText().toString());

        JSONObject v = serialized();
        assertEquals(1709164800000L, v.getLong("d"));
        assertEquals(1720127700000L, v.getLong("dt"));
        assertEquals("{\"hour\":7,\"minute\":5}", v.getJSONObject("t").toString());
        // The expected value is built in the JVM's default time zone with a zero-based month.
        assertEquals(new java.util.GregorianCalendar(2023, 11, 31, 23, 59).getTimeInMillis(), v.getLong("l"));
        // Option values keep their JS type, so 2 reads back as a number.
        assertEquals(2, v.getInt("o"));
        assertTrue(App.console().toString(), logged("[\"d\",1709164800000]") && logged("[\"t\",{\"hour\":7,\"minute\":5}]") && logged("[\"o\",2]"));

        tap(field(3).findViewById(R.id.page_form_field_datetime_clear));
        app.idle();
        // Clearing the field makes its value JSON null.
        assertTrue(serialized().isNull("l"));
    }

    /** Picks the day in the open date picker and taps OK. */
    private void pickDate(int year, int month, int day) {
        DatePickerDialog picker = dialog("datePicker");
        // The day is set first, then the date listener fires as OK would. The dialog is then
        // dismissed and the looper idled, so a picker that follows can open.
        picker.onDayOfMonthSelected(year, month, day);
        picker.notifyOnDateListener();
        picker.dismiss();
        app.idle();
    }

    /** Picks the time in the open time picker and taps OK. */
    private void pickTime(int hour, int minute) {
        TimePickerDialog picker = dialog("timePicker");
        // Seconds are always passed as 0, and the listener gets the picker itself as source.
        picker.getOnTimeSetListener().onTimeSet(picker, hour, minute, 0);
        picker.dismiss();
        app.idle();
    }

    @Test public void phoneNumbersAreFormattedAsTheyAreTyped() throws Exception {
        open("[{type: 'phonenumber', key: 'p', label: 'Phone', country: 'US'}, {type: 'phonenumber', key: 'q', label: 'Other', country: 'GB'}]");
        EditText phone = input(0);
        phone.requestFocus();
        // Characters are appended one by one so that the as-you-type formatter runs. Six digits
        // give 650-555, and ten give (650) 555-1234.
        for (char c : "650555".toCharArray()) phone.getText().append(c);
        assertEquals("650-555", phone.getText().toString());
        for (char c : "1234".toCharArray()) phone.getText().append(c);
        assertEquals("(650) 555-1234", phone.getText().toString());
        // The cursor must stay at the end after reformatting.
        assertEquals(phone.length(), phone.getSelectionEnd());
        // A +44 number in the GB field is grouped as 20 7946 0000.
        type(input(1), "+442079460000");
        assertEquals("+44 20 7946 0000", input(1).getText().toString());
        JSONObject v = serialized();
        // The serialized value is the formatted text.
        assertEquals("(650) 555-1234", v.getString("p"));
    }

    @Test public void numericFieldsReadWhatTheUserTyped() throws Exception {
        open("[{type: 'money', key: 'm', label: 'M', currency: '€'}, {type: 'percent', key: 'p', label: 'P', decimalPlaces: 1},"
            + "{type: 'unit', key: 'u', label: 'U', symbol: 'kg', precision: '2'}, {type: 'length', key: 'l', label: 'L', unit: 'feet'},"
            + "{type: 'length', key: 'lm', label: 'LM', unit: 'meters', symbol: 'm'}, {type: 'duration', key: 'd', label: 'D'},"
            + "{type: 'age', key: 'a', label: 'A', reference_date: Date.UTC(2024, 5, 1)},"
            + "{type: 'hermes_number', key: 'h', label: 'H', suffix: ' L', fractionalDigits: 1},"
            + "{type: 'hermes_number', key: 'hc', label: 'HC', decimalPoint: ',', groupingSeparator: '.', fractionalDigits: 2, value: 12345678.5},"
            + "{type: 'age', key: 'a2', label: 'A2'}]");
        // With custom separators, a comma marks the decimal point, dots group thousands, and there
        // are two fraction digits.
        assertEquals("12.345.678,50", input(8).getText().toString());
        type(input(0), "98765.4");
        // Numeric fields reformat when focus leaves them, so focus is moved on before each check.
        input(1).requestFocus();
        assertEquals("€98,765.4", input(0).getText().toString());
        type(input(1), "7.5");
        input(2).requestFocus();
        assertEquals("7.5%", input(1).getText().toString());
        type(input(2), "3");
        input(0).requestFocus();
        // Precision '2' pads 3 to 3.00.
        assertEquals("3.00 kg", input(2).getText().toString());
        EditText feet = field(3).findViewById(R.id.page_form_lengthfield_main_input);
        EditText inches = field(3).findViewById(R.id.page_form_lengthfield_sub_input);
        type(feet, "6");
        // 6 feet 3 inches reads back as 6.25 feet.
        type(inches, "3");
        type((EditText) field(4).findViewById(R.id.page_form_lengthfield_main_input), "2.4");
        // With unit index 0 selected on the next line, a value of 2 serializes as P2Y.
        type(input(5), "2");
        ((Spinner) field(5).findViewById(R.id.page_form_durationfield_unit)).setSelection(0);
        // One year and six months before the 1 June 2024 reference serializes as a date that far
        // back, in milliseconds.
        type(input(6), "1");
        type((EditText) field(6).findViewById(R.id.page_form_agefield_months_input), "6");
        type(input(7), "1234.56");
        // Field 9 is the second age field, which has no reference date, so it reads back null
        // whatever is typed.
        type(input(9), "5");
        input(0).requestFocus();
        // 1234.56 typed into a one-digit field shows and reads back as 1234.5: the extra digit is
        // cut off, not rounded.
        assertEquals("1,234.5 L", input(7).getText().toString());
        app.idle();
        JSONObject v = serialized();
        assertEquals(98765.4, v.getDouble("m"), 1e-9);
        // 7.5 typed into a percent field is stored as the fraction 0.075.
        assertEquals(0.075, v.getDouble("p"), 1e-9);
        assertEquals(3.0, v.getDouble("u"), 1e-9);
        assertEquals(6.25, v.getDouble("l"), 1e-9);
        assertEquals(2.4, v.getDouble("lm"), 1e-9);
        assertEquals("P2Y", v.getString("d"));
        assertEquals(1669852800000L, v.getLong("a"));
        assertEquals(1234.5, v.getDouble("h"), 1e-9);
        assertEquals(12345678.5, v.getDouble("hc"), 1e-9);
        assertTrue("no reference date, no age", v.isNull("a2"));
    }

    @Test public void tableRowsAreAddedAndRemovedThroughItsThunks() throws Exception {
        open("[{type: 'table', key: 't', label: 'Rooms', columns: [{key: 'name', label: 'Name', type: 'text', weight: 2},"
            + " {key: 'cost', label: 'Cost', type: 'money', currency: '$', weight: 1}, {key: 'share', label: 'Share', type: 'percent', weight: 1}],"
            + " value: [],"
            + " onAdd: function (rows) { log('add', rows); rows.push({name: null, cost: null, share: null}); form.configureField('t', {value: rows}); },"
            + " onRemove: function (i, rows) { log('remove', i, rows); rows.splice(i, 1); form.configureField('t', {value: rows}); }}]");
        TableLayout table = field(0).findViewById(R.id.page_form_table_field_table);
        // With an empty value list, the table stays hidden.
        assertEquals(View.GONE, table.getVisibility());
        View add = field(0).findViewById(R.id.page_form_table_field_add);
        // onAdd logs the rows, pushes an empty one and writes them back through configureField.
        // The table then holds two rows, one more than the data.
        tap(add);
        app.idle();
        assertEquals(2, table.getChildCount());
        ((EditText) ((TableRow) table.getChildAt(1)).getChildAt(0)).setText("Hall");
        ((EditText) ((TableRow) table.getChildAt(1)).getChildAt(1)).setText("12.5");
        ((EditText) ((TableRow) table.getChildAt(1)).getChildAt(2)).setText("50");
        // The second add reads the typed row back as numbers: 12.5 for cost and 50 percent as 0.5.
        // The money cell then shows $12.5.
        tap(add);
        app.idle();
        assertEquals(3, table.getChildCount());
        assertEquals("$12.5", ((EditText) ((TableRow) table.getChildAt(1)).getChildAt(1)).getText().toString());
        ((EditText) ((TableRow) table.getChildAt(2)).getChildAt(0)).setText("Den");
        // Child 3 of a data row is its remove control. Tapping it on the first data row calls
        // onRemove with index 0 and the current rows.
        tap(((TableRow) table.getChildAt(1)).getChildAt(3));
        app.idle();
        assertEquals(2, table.getChildCount());
        assertEquals("Den", ((EditText) ((TableRow) table.getChildAt(1)).getChildAt(0)).getText().toString());
        assertTrue(App.console().toString(), logged("[\"add\",[]]")
            && logged("[\"add\",[{\"name\":\"Hall\",\"cost\":12.5,\"share\":0.5}]]")
            && logged("[\"remove\",0,[{\"name\":\"Hall\",\"cost\":12.5,\"share\":0.5},{\"name\":\"Den\",\"cost\":null,\"share\":null}]]"));
        assertEquals("[{\"name\":\"Den\",\"cost\":null,\"share\":null}]", serialized().getJSONArray("t").toString());
        // A null entry still makes one data row, so the count stays at 2.
        app.js("form.configureField('t', {value: [null]});");
        assertEquals(2, table.getChildCount());
    }

    @Test public void modalFormSavesWithoutClosingAndCancelSendsNegative() {
        // The ModalForm is built in JS with a log function that writes its arguments as a JSON
        // array. The navigator then shows it as an AlertDialog.
        app.js("function log() { console.log(JSON.stringify(Array.prototype.slice.call(arguments))); }"
            + "var modal = new Page_2.ModalForm(); modal.setEventTrigger(log);"
            + "modal.setLabels({positive: 'Add', negative: 'Close'});"
            + "modal.setFields([{type: 'text', key: 'title', label: 'Title', value: 'Kitchen'}, {type: 'number', key: 'n', label: 'Count'}]);"
            + "Page_2.getNavigator().showModalController(modal);");
        AlertDialog dialog = (AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        EditText title = dialog.findViewById(R.id.page_form_field_input);
        app.js("modal.setError('title', 'Too short'); modal.getFieldValue('title', function (v) { log('title', v); });"
            + "modal.getFieldValue('none', function (v) { log('none', v); });");
        assertEquals("Too short", String.valueOf(title.getError()));
        tap(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        app.idle();
        // Save sends 'save' with the values but leaves the dialog open.
        assertTrue(dialog.isShowing());
        assertFalse(logged("[\"none\""));
        assertTrue(App.console().toString(), logged("[\"title\",\"Kitchen\"]") && logged("[\"save\",{\"title\":\"Kitchen\",\"n\":null}]")
            || logged("[\"save\",{\"n\":null,\"title\":\"Kitchen\"}]"));
        // The negative button sends 'negative'. The test closes the dialog only through
        // hideModalController, after which it is no longer showing.
        tap(dialog.getButton(DialogInterface.BUTTON_NEGATIVE));
        app.idle();
        assertTrue(logged("[\"negative\"]"));
        app.js("Page_2.getNavigator().hideModalController();");
        assertFalse(dialog.isShowing());
    }
}
