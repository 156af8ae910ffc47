/*
 * Robolectric tests that open the checklist, checkable list, reorder, search, typeahead, browser,
 * content picker and preview export pages through PageScreen. They drive the pages with taps,
 * typed text, IME actions, a touch drag and WebView client callbacks, and check shown texts and
 * the event lines logged to the console. Each test starts a fresh App and closes it afterwards.
 * The rows and type helpers read a list's row texts and set an input's text, so the typeahead
 * tests can wait with app.until until filtering settles.
 */
package com.jalriro.page;

import static com.jalriro.page.PageScreen.assertLogged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalriro.App;
import com.jalriro.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.WrapperView;

/** D21–D28: checklists, reorder, search, typeahead, browser and export pages, opened from JS in the started app; Typeahead filtering. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class ContentPagesTest {
    private App app;
    private PageScreen s;

    @Before public void start() { app = App.start(); s = new PageScreen(app); }
    @After public void stop() { app.close(); }

    /**
     * Casts each list child to TextView and reads only the rows currently laid out as children.
     */
    private List<String> rows(int listId) {
        ListView list = app.view(listId);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) texts.add(((TextView) list.getChildAt(i)).getText().toString());
        return texts;
    }

    /**
     * setText fires the input's text watchers; idle then lets the work they post run.
     */
    private void type(int id, String text) {
        ((EditText) app.view(id)).setText(text);
        app.idle();
    }

    @Test public void checkListShowsTheWalkThroughAndSendsRowClicks() {
        // The garage has no assets: it still shows its header.
        s.open("CheckList", "p.setData([{type: 'home', label: 'Smith home', fields: [{label: 'Year built', mark: 'check'}]},"
            + " {type: 'room', id: 1, label: 'Kitchen', button: 'Walk kitchen'}, {type: 'asset', label: 'Fridge', label_placeholder: true, fields: []},"
            + " {type: 'room', id: 2, label: 'Garage', button: 'Walk garage'}]);");
        s.assertShown("Smith home", "Year built", "Kitchen", "Fridge", "Garage", "Walk garage");
        // Once data is set, the loading indicator is no longer shown.
        assertFalse(app.view(R.id.page_checklist_loading).isShown());
        s.tap("Smith home", 1);
        s.tap("Fridge", 1);
        // The button for Garage logs room-click with the garage's id 2, not the kitchen's 1.
        s.tap("Walk garage", 0);
        assertLogged("[\"home-click\",{\"type\":\"home\"", "[\"asset-click\",{\"type\":\"asset\",\"label\":\"Fridge\"", "[\"room-click\",{\"type\":\"room\",\"id\":2");
    }

    @Test public void checkableStringListShowsTicksAndReportsNone() {
        s.open("CheckableStringList", "p.setItems([{label: 'Smoke detector'}, {label: 'Fire extinguisher'}]);");
        CheckBox box = (CheckBox) s.shown("Fire extinguisher");
        assertFalse(app.view(R.id.page_checkable_string_list_progressbar).isShown());
        s.tap(box);
        assertTrue(box.isChecked());
        // Ticking a box logs no event: no console line starts with '['.
        assertFalse(App.console().stream().anyMatch(l -> l.startsWith("[")));
    }

    @Test public void reorderSavesTheOrderLeftByDraggingAHandle() {
        s.open("Reorder", "p.setListData([{name: 'Kitchen'}, {name: 'Hall'}, {name: 'Attic'}]);");
        s.assertShown("Kitchen", "Hall", "Attic");
        ListView list = app.view(R.id.page_reorderable_listview);
        // The drag starts on the first row's handle, which is Kitchen's.
        View handle = list.getChildAt(0).findViewById(R.id.page_reorder_handle);
        int[] at = new int[2], origin = new int[2];
        handle.getLocationInWindow(at);
        list.getLocationInWindow(origin);
        // Handle centre in list coordinates: the handle's window position minus the list's, plus
        // half the handle's size.
        float x = at[0] - origin[0] + handle.getWidth() / 2f, y = at[1] - origin[1] + handle.getHeight() / 2f;
        // 2.6 row heights down, past Hall and Attic, so that Kitchen ends up last.
        float rows = list.getChildAt(0).getHeight() * 2.6f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Twenty moves of one twentieth of the distance each, 10 ms apart, with the main looper
        // idled after each so the list can react step by step.
        for (int i = 1; i <= 20; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y + rows * i / 20, 0));
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        // Release at the full offset, 220 ms after the down event.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x, y + rows, 0));
        app.idle();
        s.tap("Save", 0);
        assertLogged("[\"save\",[{\"name\":\"Hall\"},{\"name\":\"Attic\"},{\"name\":\"Kitchen\"}]]");
    }

    @Test public void searchSendsTheQueryAndCheckboxesOnTheImeAction() {
        // model_number is null and upc is missing: both boxes are disabled and sent as null.
        s.open("Search", "p.setData({query: 'oak chair', manufacturer_name: true, product_type: false, model_number: null});");
        assertEquals("oak chair", ((EditText) app.view(R.id.page_search_query)).getText().toString());
        assertFalse(app.view(R.id.page_search_model_number).isEnabled() || app.view(R.id.page_search_upc).isEnabled());
        // Ticking product_type changes its false to true in the sent event.
        s.tap(R.id.page_search_product_type);
        ((EditText) app.view(R.id.page_search_query)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        app.idle();
        assertLogged("[\"search\",{\"query\":\"oak chair\",\"manufacturer_name\":true,\"product_type\":true,\"model_number\":null,\"upc\":null}]");
    }

    @Test public void typeaheadFiltersResultsAndSendsChoices() {
        s.open("Typeahead", "p.setResults([{name: 'Red box'}, {name: 'Small red chair'}, {name: 'Blue box'}]); p.setNeedle('re');"
            + " p.setHint('Find an item'); p.setButton('Add new'); p.setImmediateFocus(false);");
        // The needle 're' keeps Red box and Small red chair, which have a word starting with re,
        // and drops Blue box.
        app.until(() -> rows(R.id.page_typeahead_list).equals(List.of("Red box", "Small red chair")));
        assertEquals("Find an item", ((EditText) app.view(R.id.page_typeahead_input)).getHint().toString());
        assertFalse(app.view(R.id.page_typeahead_loading).isShown());
        s.tapRow(app.view(R.id.page_typeahead_list), "Small red chair", false);
        s.tapRow(app.view(R.id.page_typeahead_list), "Red box", true);
        ((EditText) app.view(R.id.page_typeahead_input)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        app.idle();
        s.tap("Add new", 0);
        assertLogged("[\"select-result\",{\"name\":\"Small red chair\"}]", "[\"longpress-result\",{\"name\":\"Red box\"}]",
            "[\"select-placeholder\",\"re\"]", "[\"button\",\"re\"]");
    }

    @Test public void typeaheadMatchesWordPrefixesInOrder() {
        s.open("Typeahead", "p.setResults([{name: 'Red box'}, {name: 'Small red chair'}, {name: 'Blue box'}, {name: 'Re-covered sofa'}]);");
        app.until(() -> rows(R.id.page_typeahead_list).size() == 4);
        // Matching ignores case: SM and RE match Small and red in that order.
        type(R.id.page_typeahead_input, "SM RE");
        app.until(() -> rows(R.id.page_typeahead_list).equals(List.of("Small red chair")));
        // The same words in the other order match nothing, so the words must match in order.
        type(R.id.page_typeahead_input, "re sm");
        app.until(() -> rows(R.id.page_typeahead_list).isEmpty());
        // bo matches box in two names, and the rows keep their original order.
        type(R.id.page_typeahead_input, "bo");
        app.until(() -> rows(R.id.page_typeahead_list).equals(List.of("Red box", "Blue box")));
        // cov matches covered after the hyphen, while red in Small red chair is not followed by a
        // word starting with cov.
        type(R.id.page_typeahead_input, "re cov");
        app.until(() -> rows(R.id.page_typeahead_list).equals(List.of("Re-covered sofa")));
    }

    @Test public void browserLoadsTheUrlInjectsTheExtractorAndSendsPricesAndExit() {
        s.open("Browser", "p.setScanPagesWithCurrency('USD'); p.setInterceptInputSelector('#q'); p.injectExtractorScript();"
            + " p.loadUrl('https://shop.example/chair', 'Blue chair');");
        WebView web = app.view(R.id.page_browser_webview);
        // loadUrl hands the URL to the WebView and shows the given title.
        assertEquals("https://shop.example/chair", shadowOf(web).getLastLoadedUrl());
        s.assertShown("Blue chair");
        // When the page load finishes, the extractor script is evaluated; that script mentions
        // jalriro-price.
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://shop.example/chair");
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("jalriro-price"));
        // A jalriro-price URL is intercepted (returns true) and logs bookmark with the loaded URL
        // and the price.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "jalriro-price:///12.50"));
        app.idle();
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "jalriro-refine");
        app.idle();
        s.tap(R.id.page_browser_change_retailer);
        // Back press logs exit.
        app.activity.onBackPressed();
        app.idle();
        assertLogged("[\"bookmark\",\"https://shop.example/chair\",", "[\"refine-search\"]", "[\"change-retailer\"]", "[\"exit\"]");
        // The price 12.50 arrives as the number 12.5 at the end of the bookmark line; the middle
        // of that line is not checked.
        assertTrue(App.console().stream().anyMatch(l -> l.startsWith("[\"bookmark\"") && l.endsWith(",12.5]")));
    }

    @Test public void contentPickerExportsTheTickedContentOrCancels() {
        // Mold has no "selected" key: it starts unticked.
        s.open("ContentPicker", "p.setMultipleSelection(true); p.setButtons({positive: 'Export', negative: 'Cancel'});"
            + " p.setListData([{render_type: 'textnote', title: 'Notes', content: [{title: 'Leak', description: 'Under sink', selected: true},"
            + " {title: 'Mold', description: 'Wall'}]}]);");
        s.assertShown("Notes", "Leak", "Under sink", "Mold", "Select all");
        // Climbs from the Mold label to the view just below the sticky list's WrapperView, the row
        // that takes the tick tap.
        View row = s.shown("Mold");
        while (!(row.getParent() instanceof WrapperView)) row = (View) row.getParent();
        s.tap(row);
        // With both items now ticked, the toggle reads Deselect all.
        s.assertShown("Deselect all");
        s.tap("Export", 0);
        s.tap("Cancel", 0);
        // Export sends the whole list back with selected now true on Mold; Cancel sends cancel
        // with no data.
        assertLogged("[\"export\",[{\"render_type\":\"textnote\",\"title\":\"Notes\",\"content\":[{\"title\":\"Leak\",\"description\":\"Under sink\",\"selected\":true},"
            + "{\"title\":\"Mold\",\"description\":\"Wall\",\"selected\":true}]}]]", "[\"cancel\"]");
    }

    @Test public void previewExportShowsCellsAndSendsCellDeleteAndButtonEvents() {
        s.open("PreviewExport", "p.setListData([{cell_type: 'subordinate', name: 'Kitchen', event: 'open', delete_event: 'remove'},"
            + " {cell_type: 'subordinate', name: 'Hall', event: 'open', delete_event: 'remove'}]);"
            + " p.setButtons({positive: {label: 'Send', event: 'send'}, negative: {label: 'Back', event: 'back'}});");
        s.assertShown("Kitchen", "Hall", "Send");
        assertEquals("Back", ((TextView) app.view(R.id.page_preview_export_button_negative)).getText().toString());
        s.tap("Kitchen", 1);
        // The delete button inside Hall's cell logs its delete_event, remove, with the cell's
        // data.
        s.tap(((View) s.shown("Hall").getParent()).findViewById(R.id.grid_adapter_cell_subordinate_delete));
        s.tap("Send", 0);
        // The negative button logs the event given with its label, back.
        s.tap(R.id.page_preview_export_button_negative);
        assertLogged("[\"open\",{\"cell_type\":\"subordinate\",\"name\":\"Kitchen\"", "[\"remove\",{\"cell_type\":\"subordinate\",\"name\":\"Hall\"",
            "[\"send\"]", "[\"back\"]");
    }
}
