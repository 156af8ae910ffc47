/*
 * Robolectric tests that open JS-described forms through PageScreen and check the values the form
 * serializes, the console lines its callbacks write, and the state of its field views. A fresh App
 * is started before each test and closed after it. Each test opens or rebuilds a form, optionally
 * edits an input or clicks a view, runs app.idle so pending work completes, and then asserts. The
 * number-formatting test calls the static strip and format helpers directly and uses no form.
 */
package com.jalriro.page.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import com.jalriro.App;
import com.jalriro.R;
import com.jalriro.page.PageScreen;
import com.jalriro.page.form.part.HermesNumberField;
import com.jalriro.page.form.part.MoneyField;
import com.jalriro.page.form.part.NumberField;
import com.jalriro.page.form.part.PercentField;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules that a form's values rest on: how fields are built, kept, configured and serialized. */
@RunWith(RobolectricTestRunner.class)
public class FormRulesTest {
    private App app;

    @Before public void start() { app = App.start(); }
    @After public void stop() { app.close(); }

    /**
     * The argument is JS source for an array of field specs rather than strict JSON: keys are
     * unquoted, and a spec may hold a function, as the onchange in the applicable test does.
     */
    private void open(String fields) {
        new PageScreen(app).openForm(fields);
    }

    private JSONObject serialized() throws Exception {
        return new PageScreen(app).serializedForm();
    }

    private EditText input(int i) {
        return new PageScreen(app).formInput(i);
    }

    /**
     * Whitespace-only text serializes as an empty string, not null. The listed number, money,
     * length, duration and age fields serialize as null. A partial hermes_time gives an object
     * whose hour and minute are both null, and a table with no columns gives an empty array.
     */
    @Test public void emptyAndUnreadableInputsSerializeAsNull() throws Exception {
        open("[{type: 'text', key: 't', label: 'T', value: '   '}, {type: 'number', key: 'n', label: 'N', value: '-'},"
            + "{type: 'money', key: 'm', label: 'M', currency: '$'}, {type: 'length', key: 'l', label: 'L', unit: 'feet', value: null},"
            + "{type: 'duration', key: 'd', label: 'D', value: 'P1Y2M'}, {type: 'age', key: 'a', label: 'A', reference_date: 0},"
            + "{type: 'hermes_time', key: 'h', label: 'H', value: {hour: 7}}, {type: 'table', key: 'tb', label: 'TB', columns: []}]");
        JSONObject v = serialized();
        assertEquals("", v.getString("t"));
        // The whole serialized object goes into the failure message, so a failing key shows what
        // was produced instead.
        for (String key : new String[]{"n", "m", "l", "d", "a"}) assertTrue(key + " in " + v, v.isNull(key));
        assertEquals("{\"hour\":null,\"minute\":null}", v.getJSONObject("h").toString());
        assertEquals("[]", v.getJSONArray("tb").toString());
    }

    /**
     * A field with composite_key stores composite_value under every listed key, and its plain
     * value is not used.
     */
    @Test public void aCompositeFieldIsSerializedUnderEachOfItsKeys() throws Exception {
        open("[{type: 'text', composite_key: ['first', 'display'], label: 'Name', composite_value: 'Ada', value: 'ignored'},"
            + "{type: 'text', key: 'other', label: 'Other'}]");
        JSONObject v = serialized();
        assertEquals("Ada", v.getString("first"));
        assertEquals("Ada", v.getString("display"));
        // The log helper writes its arguments to the console as a JSON array, which the next
        // assertion matches, so the value is read back through the second key.
        app.js("form.getFieldValue('display', function (v) { log('display', v); });");
        assertTrue(App.console().contains("[\"display\",\"Ada\"]"));
    }

    @Test public void fieldsKeepWhatWasTypedWhenTheFormIsRebuiltAndQueuedConfigurationsApplyOnce() throws Exception {
        // configureField runs before the form has a field named 'late', so this configuration has
        // to be held until a later setFields creates that field.
        app.js("var form = new Page_2.Form(); form.configureField('late', {value: 'queued', label: 'Late field'});"
            + "form.setFields([{type: 'text', key: 'name', label: 'Name', value: 'first'}]);"
            + "Page_2.getNavigator().setChild(form, 'none', {title: 'Form'}, null, null, 'form');");
        input(0).setText("typed");
        // Running idle lets the typed text reach the form before the rebuild; the rebuild must
        // keep "typed" rather than the new spec's value "second".
        app.idle();
        app.js("form.setFields([{type: 'text', key: 'late', label: 'Late'}, {type: 'text', key: 'name', label: 'Name', value: 'second'}]);");
        JSONObject v = serialized();
        assertEquals("typed", v.getString("name"));
        assertEquals("queued", v.getString("late"));
        // Child 0 is the 'late' field because it comes first in the rebuilt list; its label shows
        // the queued "Late field" instead of the spec's "Late".
        assertEquals("Late field", ((android.widget.TextView) ((ViewGroup) app.view(R.id.page_form_body)).getChildAt(0)
            .findViewById(R.id.page_form_field_label)).getText().toString());
        // configureField on a field that already exists changes its value at once.
        app.js("form.configureField('name', {value: 'set by JS'});");
        assertEquals("set by JS", serialized().getString("name"));
    }

    @Test public void anApplicableFieldWrapsItsValueAndItsBoxDisablesTheInput() throws Exception {
        // With applicable set, the value is wrapped as {applicable, value}. A stored applicable of
        // false ticks the not-applicable box and disables the input.
        open("[{type: 'number', key: 'n', label: 'Count', applicable: true, value: {applicable: false, value: 4},"
            + " onchange: function (v) { log('onchange', v); }}]");
        CheckBox na = ((ViewGroup) app.view(R.id.page_form_body)).getChildAt(0).findViewById(R.id.page_form_field_notapplicable);
        assertTrue(na.isChecked());
        assertFalse(input(0).isEnabled());
        assertEquals("{\"applicable\":false,\"value\":4}", serialized().getJSONObject("n").toString());
        // Unticking the box enables the input again and calls onchange with the wrapped value, and
        // the console also receives a "dirty" line.
        na.performClick();
        app.idle();
        assertTrue(input(0).isEnabled());
        assertTrue(App.console().toString(), App.console().contains("[\"onchange\",{\"applicable\":true,\"value\":4}]"));
        assertTrue(App.console().contains("[\"dirty\"]"));
    }

    @Test public void numbersAreStrippedAndFormattedForTheirFields() {
        // The leading minus is kept, while the currency sign and grouping commas are dropped. In
        // "1-2.5.7" an inner minus is dropped and only the first decimal point survives, giving
        // "12.57".
        assertEquals("-1234.5", NumberField.strip("-$1,234.5"));
        assertEquals("12.57", NumberField.strip("1-2.5.7"));
        assertEquals("$1,234,567.5", MoneyField.format("$", "1234567.5").toString());
        assertEquals("$999", MoneyField.format("$", "999").toString());
        // Extra decimals are cut, not rounded: "1,234.567" at 2 places gives "1234.56". "-1234.95"
        // at 1 place gives "1234.9", which also drops the minus.
        assertEquals("1234.56", HermesNumberField.strip("$1,234.567", 2, "."));
        assertEquals("1234.9", HermesNumberField.strip("-1234.95", 1, "."));
        // The value is padded to 2 decimals, grouped with ',' and wrapped in the prefix and
        // suffix.
        assertEquals("£1,234.50 net", HermesNumberField.format("1234.5", "£", " net", ",", 2, ".").toString());
        assertEquals("12.50%", PercentField.format("12.5", 2));
        // A string holding nothing but the percent sign formats to an empty string.
        assertEquals("", PercentField.format("%", 2));
    }

    @Test public void lengthsInFeetRoundInchesWithACarry() throws Exception {
        // 5.99 feet is 5 feet plus 0.99 × 12 = 11.88 inches. That rounds to 12 inches, which
        // carries into 6 feet 0 inches, so 6.0 is serialized. The duration and percent values come
        // back unchanged.
        open("[{type: 'length', key: 'l', label: 'L', unit: 'feet', value: 5.99}, {type: 'duration', key: 'd', label: 'D', value: 'P7Y'},"
            + "{type: 'percent', key: 'p', label: 'P', value: 0.5}]");
        ViewGroup length = (ViewGroup) ((ViewGroup) app.view(R.id.page_form_body)).getChildAt(0);
        assertEquals("6", ((EditText) length.findViewById(R.id.page_form_lengthfield_main_input)).getText().toString());
        assertEquals("0", ((EditText) length.findViewById(R.id.page_form_lengthfield_sub_input)).getText().toString());
        JSONObject v = serialized();
        assertEquals(6.0, v.getDouble("l"), 1e-9);
        assertEquals("P7Y", v.getString("d"));
        assertEquals(0.5, v.getDouble("p"), 1e-9);
    }
}
