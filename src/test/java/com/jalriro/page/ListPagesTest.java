/*
 * Robolectric tests for the DryingList, TileList, SimpleList, SingleInput and EntitySearch pages,
 * each opened with JS setters through PageScreen. They find views by exact shown text or by id,
 * tap the view that has a click listener, and read back the last logged event. PageScreen.event
 * gives that event as [ev, a, b], with null for any argument the page left out.
 */
package com.jalriro.page;

import static com.jalriro.page.PageScreen.clickable;
import static com.jalriro.page.PageScreen.event;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.jalriro.App;
import com.jalriro.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.List;

/** D54–D56, D58 and D63: drying list, tiles, simple list, single input and entity search. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1200dp")
public class ListPagesTest {
    private App app;
    private PageScreen s;

    @Before public void start() { app = App.start(); s = new PageScreen(app); }
    @After public void stop() { app.close(); }

    @Test
    public void dryingListDrawsChartsFromTheirGraphAndSendsRowEvents() throws Exception {
        // One section whose header has a badge and a button. Its items are a drying chamber with a
        // two-line graph, and a materials scroller with one button.
        s.open("DryingList", "p.setListItems([{header: {title: 'Chambers', icon: 'chambers', badge: {text: '2', color: 'red'},"
                + "  button: {icon: 'no_icon', title: 'New', event: 'add-chamber'}}, items: ["
                + " {type: 'drying_chamber', title: 'Chamber 1', event: 'chamber', label_1: 'RH', reading: '45%', reading_color: 'green',"
                + "  graph: [{points: [{x: 0, y: 10}, {x: 1, y: 8}], color: 'green', line_type: 'dashed'}, {points: [{x: 0, y: 5}], color: 'red'}],"
                + "  button: {event: 'add-reading'}},"
                + " {type: 'materials_scroller', buttons: [{title: 'Drywall', reading: '12', color: 'white', event: 'material'}]}]}]);"
                + "p.setBottomButtons([{text: 'Finish', event: 'finish'}]);");
        // s.text throws when a text is not shown, so this loop asserts every listed text is shown.
        for (String shown : new String[]{"Chambers", "2", "Chamber 1", "RH", "45%", "Drywall", "12"}) s.text(shown);

        LineChart chart = app.view(R.id.page_drying_list_asset_chart_item);
        // The chart keeps its data in a private field of Chart, so the test reads it by
        // reflection.
        Field data = Chart.class.getDeclaredField("data");
        data.setAccessible(true);
        List<?> sets = ((LineData) data.get(chart)).dataSets;
        // Each graph entry becomes one data set: 2. The first set keeps both points, and its
        // second point has y 8.
        assertEquals(2, sets.size());
        LineDataSet first = (LineDataSet) sets.get(0);
        assertEquals(2, first.getEntries().size());
        assertEquals(8f, first.getEntries().get(1).getY(), 0);
        // A dashed line_type must give the set a dash path effect.
        assertNotNull("dashed", first.getDashPathEffect());
        // The color 'red' must resolve to the app's enRed color.
        assertEquals(app.activity.getColor(R.color.enRed), ((LineDataSet) sets.get(1)).getColor());

        // clickable climbs from the text view to the first ancestor with a click listener.
        s.tap(clickable(s.text("Chamber 1")));
        assertTrue(event("chamber").contains("\"title\":\"Chamber 1\""));
        s.tap(R.id.page_drying_list_asset_chart_item_button);
        // The button sends its own object as the argument, and the missing third argument is
        // padded with null.
        assertEquals("[\"add-reading\",{\"event\":\"add-reading\"},null]", event("add-reading"));
        s.tap(clickable(s.text("Drywall")));
        assertTrue(event("material").contains("\"reading\":\"12\""));
        s.tap(clickable(s.text("New")));
        assertTrue(event("add-chamber") != null);
        s.tap(s.text("Finish"));
        assertEquals("[\"finish\",{\"text\":\"Finish\",\"event\":\"finish\"},null]", event("finish"));
    }

    @Test
    public void tileListSendsTheTappedTile() {
        s.open("TileList", "p.setListItems([{items: [{title: 'Walls', reading: '14%', color: 'white', event: 'tile', n: 1},"
                + " {title: 'Add', reading: '', color: 'primary', icon: 'add_plus', event: 'add'}]}]);");
        s.text("14%");
        s.tap(clickable(s.text("Walls")));
        // The whole tile object comes back, including the extra n field the page itself doesn't
        // show.
        assertEquals("[\"tile\",{\"title\":\"Walls\",\"reading\":\"14%\",\"color\":\"white\",\"event\":\"tile\",\"n\":1},null]", event("tile"));
        s.tap(clickable(s.text("Add")));
        assertTrue(event("add") != null);
        // A section with no items must remove the old tiles.
        app.js("p.setListItems([{}]);");
        assertNull(s.shown("Walls"));
    }

    @Test
    public void simpleListShowsColumnsAndSendsRowAndButtonEvents() {
        s.open("SimpleList", "p.setListItems([{header: {titles: ['Item', 'Qty']}, items: [{strings: ['Chair', '2'], event: 'row', n: 1},"
                + " {strings: ['Desk', '1'], event: 'row', n: 2}]}]); p.setBottomButtons([{text: 'Export', event: 'export'}]);");
        // "2" and "1" are the Qty cells of the two rows.
        for (String shown : new String[]{"Item", "Qty", "Chair", "2", "1"}) s.text(shown);
        s.tap(clickable(s.text("Desk")));
        // n:2 shows the row that sent the event was Desk, not Chair.
        assertTrue(event("row").contains("\"n\":2"));
        s.tap(s.text("Export"));
        assertEquals("[\"export\",{\"text\":\"Export\",\"event\":\"export\"},null]", event("export"));
    }

    @Test
    public void singleInputSendsTheTextOnDone() {
        s.open("SingleInput", "p.setHint('Room name'); p.setMessage('Name the new room');");
        s.text("Name the new room");
        EditText input = app.view(R.id.page_singleinput_input);
        assertEquals("Room name", input.getHint().toString());
        input.setText("Kitchen");
        // Pressing Done on the keyboard sends the typed text as the event's first argument.
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        app.idle();
        assertEquals("[\"done\",\"Kitchen\",null]", event("done"));
    }

    @Test
    public void entitySearchShowsRowsAndSendsTheTappedRowsEvent() {
        s.open("EntitySearch", "p.setData([{title: 'Smith house', subtitle: '12 Oak St', placeholder: 'placeholder_home_black', event: 'pick', id: 7},"
                + " {title: 'Jones car', subtitle: 'Blue', picture: {id: 'p1'}, event: 'pick-car', id: 8}]);");
        for (String shown : new String[]{"Smith house", "12 Oak St", "Jones car", "Blue"}) s.text(shown);
        ListView list = app.view(R.id.page_listview);
        // Clicks child 1 at position 1, the second row (Jones car), so its own event pick-car must
        // be sent with its fields.
        list.performItemClick(list.getChildAt(1), 1, 1);
        app.idle();
        assertTrue(event("pick-car"), event("pick-car").startsWith("[\"pick-car\",{\"title\":\"Jones car\""));
        assertTrue(event("pick-car").contains("\"id\":8"));
    }
}
