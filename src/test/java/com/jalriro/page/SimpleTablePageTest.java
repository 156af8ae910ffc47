/*
 * Drives the SimpleTable page, whose setItems spec becomes sections of typed cells. The tests
 * check what each cell shows, which event a tap, edit or choice logs, how a message takes the
 * place of the table, and which view type each spec maps to. The last test works on
 * SimpleTableAdapter and Cell.fromJSON directly rather than through the page.
 */
package com.jalriro.page;

import static com.jalriro.page.PageScreen.all;
import static com.jalriro.page.PageScreen.clickable;
import static com.jalriro.page.PageScreen.event;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Switch;

import com.jalriro.App;
import com.jalriro.R;
import com.jalriro.page.simpletable.CellViewType;
import com.jalriro.page.simpletable.SimpleTableAdapter;
import com.jalriro.page.simpletable.cell.Cell;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** D57 SimpleTable with every E3 cell, opened by the app's JS and driven as a user would. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class SimpleTablePageTest {
    private App app;
    private PageScreen s;

    @Before public void start() { app = App.start(); s = new PageScreen(app); }
    @After public void stop() { app.close(); }

    /**
     * A text_field spec with initial text Al and hint Your name. It sends typed as the keyboard
     * changes the text and returned on the return key; only the text-field test uses it.
     */
    static final String FIELD = "{type: 'text_field', text_field: {placeholder: 'Your name', text: 'Al', keyboard_tapped_trigger: 'typed',"
            + " return_tapped_trigger: 'returned', autocapitalize: 'words', keyboard_type: 'default', return_type: 'done'}}";

    @Test
    public void everyCellShowsItsSpecAndTapsSendTheirEvents() throws Exception {
        // Two sections. The first has a tappable header carrying event_text and six item types;
        // the second has a plain header and four more.
        s.open("SimpleTable", "p.setItems(["
                + "{header: 'Account', event: 'header-tap', event_text: 'Edit', items: ["
                + " {type: 'note', text: 'A note'}, {type: 'title', title: 'Big title'},"
                + " {type: 'details', title: 'Plan', details: 'Gold', loading: true},"
                + " {type: 'event', title: 'Open', event: 'open', id: 1},"
                + " {type: 'event_button', title: 'Row', event: 'row-button', button: {text: 'Go'}},"
                + " {type: 'document', title: 'Report', details: '2 MB', extension: 'pdf', event: 'doc'}]},"
                + "{header: 'Usage', items: ["
                + " {type: 'segment_circle', label1: '50%', label3: 'DUE', event: 'circle', segments: [{color: 'red', value: 0.5}]},"
                + " {type: 'segment_bar', title: 'Disk', label1: '3 GB', event: 'bar', segments: [{color: 'orange', value: 0.3}]},"
                + " {type: 'permission', title: 'Camera', details: 'For pictures', event: 'grant', button: {text: 'Allow'}},"
                + " {type: 'large_button', text: 'Sync now', event: 'sync'}]}]);");

        for (String shown : new String[]{"A note", "Big title", "Plan", "Gold", "Usage", "pdf", "2 MB", "DUE", "3 GB", "For pictures"}) s.text(shown);
        // loading: true on the details cell makes its loading indicator visible.
        assertEquals(View.VISIBLE, app.activity.findViewById(R.id.page_simple_table_details_loading).getVisibility());

        // Each label is tapped through its nearest clickable ancestor, in spec order, and the
        // events are checked afterwards.
        for (String label : new String[]{"Account", "Open", "Go", "Report", "50%", "Disk", "Allow", "Sync now"}) s.tap(clickable(s.text(label)));
        assertTrue(event("header-tap").contains("\"event_text\":\"Edit\""));
        // An event cell sends its whole item spec as the payload, keeping id as the number 1, with
        // null in the last slot.
        assertEquals("[\"open\",{\"type\":\"event\",\"title\":\"Open\",\"event\":\"open\",\"id\":1},null]", event("open"));
        assertTrue(event("row-button").contains("\"title\":\"Row\""));
        assertTrue(event("doc").contains("\"extension\":\"pdf\""));
        assertTrue(event("circle").contains("\"label1\":\"50%\""));
        assertTrue(event("bar").contains("\"label1\":\"3 GB\""));
        assertTrue(event("grant").contains("\"title\":\"Camera\""));
        // The large button sends no payload, only its event name.
        assertEquals("[\"sync\",null,null]", event("sync"));
    }

    @Test
    public void textFieldAndTypeaheadSendWhatIsTypedAndOfferMatches() {
        // Three fields: FIELD, a typeahead with empty capitalisation, keyboard and return settings
        // and two options, and a bare text_field with no text_field block.
        s.open("SimpleTable", "p.setItems([{items: [" + FIELD + ", {type: 'typeahead', text_field: {placeholder: 'Fruit',"
                + " keyboard_tapped_trigger: 'fruit', autocapitalize: '', keyboard_type: '', return_type: ''},"
                + " typeahead: {options: [{title: 'banana'}, {title: 'cherry'}]}}, {type: 'text_field'}]}]);");
        EditText name = (EditText) s.text("Al");
        assertEquals("Your name", name.getHint().toString());
        name.setText("Alice");
        app.idle();
        // IME_ACTION_DONE stands in for the return key; the returned event then carries the text
        // typed before it.
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        app.idle();
        assertEquals("[\"typed\",\"Alice\",null]", event("typed"));
        assertEquals("[\"returned\",\"Alice\",null]", event("returned"));

        // all collects EditTexts in view order: index 0 is FIELD, 1 the typeahead, 2 the bare
        // field.
        EditText fruit = all(app.activity.getWindow().getDecorView(), EditText.class).get(1);
        fruit.requestFocus();
        fruit.setText("ch");
        app.idle();
        // Typing ch into the typeahead sends fruit with the partial text.
        assertEquals("[\"fruit\",\"ch\",null]", event("fruit"));
        // Tapping the offered cherry option writes it into the field.
        s.tap(s.text("cherry"));
        assertEquals("cherry", fruit.getText().toString());
        // The bare field names no triggers, so typing into it only has to run without throwing.
        all(app.activity.getWindow().getDecorView(), EditText.class).get(2).setText("bare");
        app.idle();
    }

    @Test
    public void optionAndToggleCellsSendTheChosenValue() {
        // The option cell starts on wifi. The toggle starts on on, the second of its two toggle
        // options, which the switch shows as checked.
        s.open("SimpleTable", "p.setItems([{items: ["
                + " {type: 'event_option', title: 'Network', event: 'network', initial_option: 'wifi',"
                + "  options: [{value: 'wifi', label: 'Wi-Fi only'}, {value: 'any', label: 'Wi-Fi and data'}]},"
                + " {type: 'event_toggle', title: 'Sounds', event: 'sounds', value: 'on',"
                + "  toggle_options: [{value: 'off', label: 'Muted'}, {value: 'on', label: 'Playing'}]}]}]);");
        s.text("Wi-Fi only");
        s.text("Playing");
        Switch toggle = all(app.activity.getWindow().getDecorView(), Switch.class).get(0);
        assertTrue(toggle.isChecked());
        // Showing the initial value sends no event.
        assertNull("setting the shown value sends nothing", event("sounds"));

        clickable(s.text("Network")).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Position 1 of the dialog's list is the any option.
        dialog.getListView().performItemClick(null, 1, 1);
        app.idle();
        s.tap(toggle);
        assertEquals("[\"network\",\"any\",null]", event("network"));
        // Tapping the switch flips on to off, and its label then becomes Muted.
        assertEquals("[\"sounds\",\"off\",null]", event("sounds"));
        s.text("Muted");
    }

    @Test
    public void aMessageTakesThePlaceOfTheTableUntilItIsCleared() {
        s.open("SimpleTable", "p.setItems([{items: [{type: 'title', title: 'Row'}]}]); p.setMessage('Nothing synced yet');");
        View table = app.view(R.id.page_simple_table_recycler_view);
        // While a message is set, the table is INVISIBLE and the message text is shown in its
        // place.
        assertEquals(View.INVISIBLE, table.getVisibility());
        s.text("Nothing synced yet");
        // An empty message clears it, making the table visible again and hiding the message text.
        app.js("p.setMessage('');");
        assertEquals(View.VISIBLE, table.getVisibility());
        assertFalse(app.view(R.id.page_simple_table_message_text).isShown());
    }

    /** The rules that turn a setItems spec into rows: a header row per section, a cell per item by its type. */
    @Test
    public void sectionsFlattenIntoHeaderAndTypedCells() throws Exception {
        // Built with null, since setData and the view-type queries need no context here.
        SimpleTableAdapter adapter = new SimpleTableAdapter(null);
        // Section A has five items. The plain string is not a section and adds no rows, and the
        // second section's null header adds no header row.
        adapter.setData(new JSONArray("[{header: 'A', items: [{type: 'note'}, {type: 'event_option', options: []},"
                + " {type: 'text_field'}, {type: 'typeahead'}, {type: 'document'}]}, 'not a section',"
                + " {header: null, items: [{type: 'permission', button: {}}, {type: 'no-such'}, {}, {type: 'large_button'}]}]"));
        // Ten rows: A's header and note; event_option, text_field, typeahead and document all as
        // details; permission as permissions; the unknown type and the item with no type both as
        // note; and the large button.
        CellViewType[] expected = {CellViewType.header, CellViewType.note, CellViewType.details, CellViewType.details,
                CellViewType.details, CellViewType.details, CellViewType.permissions, CellViewType.note, CellViewType.note,
                CellViewType.large_button};
        assertEquals(expected.length, adapter.getItemCount());
        // View types are compared by enum ordinal, the value the adapter returns.
        for (int i = 0; i < expected.length; i++) assertEquals("row " + i, expected[i].ordinal(), adapter.getItemViewType(i));
        // These three types are checked on Cell.fromJSON alone, without going through the adapter.
        assertEquals(CellViewType.segment_circle, Cell.fromJSON(new JSONObject("{type: 'segment_circle', segments: []}")).getCellViewType());
        assertEquals(CellViewType.segment_bar, Cell.fromJSON(new JSONObject("{type: 'segment_bar', segments: []}")).getCellViewType());
        assertEquals(CellViewType.title, Cell.fromJSON(new JSONObject("{type: 'title'}")).getCellViewType());
    }
}
