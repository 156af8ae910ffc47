/*
 * Robolectric tests that open the Main, Inbox and PaginatedInbox pages from JS through PageScreen.
 * They drive the pages with taps, long presses, typing, scrolling and a pull-to-refresh drag. Each
 * test then checks the views shown and the JSON event arrays the page handlers logged to the
 * console. The last test sends a shared PDF to the app twice and checks what the inbox import API
 * reports, and whether the copied file is kept or deleted.
 */
package com.jalriro.page;

import static com.jalriro.page.PageScreen.assertLogged;
import static com.jalriro.page.PageScreen.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ListView;

import com.jalriro.App;
import com.jalriro.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** D9–D11: the Main list and the inboxes, opened from JS in the started app; the inbox import API. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class InboxPagesTest {
    /**
     * Two card objects without brackets, spliced into a section's array. The first sets every card
     * field and the second only title, event and icon, so full and sparse rows are both laid out.
     */
    private static final String CARDS = "{title: 'Claim 1', subtitle: 'Smith', date: 'May 1', address: '1 Main St', event: 'open-claim',"
        + " cardIcon: {image: 'unread', image_color: 'primary'}, background: 'white'},"
        + " {title: 'Claim 2', event: 'open-claim', cardIcon: {image: 'checkmark'}}";
    private App app;

    private PageScreen s;

    /**
     * Each test gets a new App and a PageScreen bound to it, and stop() closes that app.
     */
    @Before public void start() { app = App.start(); s = new PageScreen(app); }
    @After public void stop() { app.close(); }

    /**
     * Sends a synthetic vertical swipe down the middle of v, then idles so the posted work runs.
     */
    private void drag(View v, float fromY, float toY) {
        long t = SystemClock.uptimeMillis();
        float x = v.getWidth() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, fromY, 0));
        // With i from 1 to 10, the moves come 10 ms apart and the last lands exactly on toY before
        // the UP at 120 ms. For example, drag(swipe, 50, 600) moves in steps of 55 px: 105, 160
        // and so on up to 600.
        for (int i = 1; i <= 10; i++)
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, fromY + (toY - fromY) * i / 10, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x, toY, 0));
        app.idle();
    }

    /** Robolectric runs the spinner's animation but never tells the spinner view that it ended, which is what reports the refresh. */
    private void endSpinnerAnimation(ViewGroup swipe) throws Exception {
        // onAnimationEnd is protected on View, so it is looked up by reflection and made
        // accessible.
        java.lang.reflect.Method end = View.class.getDeclaredMethod("onAnimationEnd");
        end.setAccessible(true);
        // Only the ImageView children of the swipe layout get the call.
        for (int i = 0; i < swipe.getChildCount(); i++)
            if (swipe.getChildAt(i) instanceof android.widget.ImageView) end.invoke(swipe.getChildAt(i));
        app.idle();
    }

    @Test public void mainListsSubordinatesAndSendsTapsLongPressesAndAdd() {
        // The second home has no picture: it shows its placeholder.
        s.open("Main", "p.setSubordinates([{name: 'Home', event: 'open-home', picture: {uri: 'file:///nowhere.jpg'}}, {name: 'Cabin', event: 'open-home'}]);"
            + " p.setLabels({button: 'Add a home'});");
        ListView list = app.view(R.id.page_listview);
        s.assertShown("Cabin", "Add a home");
        // Cabin is tapped and Home is long-pressed. "Add a home" is tapped one level up, on the
        // parent of its text view.
        s.tapRow(list, "Cabin", false);
        s.tapRow(list, "Home", true);
        s.tap("Add a home", 1);
        // A long press adds ":longpress" to the event name. assertLogged matches only the start of
        // each line, so the rest of each item's JSON is ignored.
        assertLogged("[\"open-home\",{\"name\":\"Cabin\"", "[\"open-home:longpress\",{\"name\":\"Home\"", "[\"subordinate-add\"]");
    }

    @Test public void inboxShowsSectionsAndSendsQueryTapsHeaderButtonAndButton() {
        // The empty section gets no header; the second section shows an "empty" card.
        s.open("Inbox", "p.setLabels({button: 'New', hint: 'Search claims'}); p.setHeaderCell({title: 'Today', date: 'May 1'});"
            + " p.setContent({type: 'sections', sections: [{label: 'Open', header_button: {label: 'See all', event: 'see-all'}, claims: [" + CARDS
            + ", {title: 'Claim 3', event: 'open-claim'}]}, {label: 'Nothing here', claims: []}, {label: 'Unsorted'},"
            + " {label: 'Closed', claims: [{key: 'empty', text: 'No closed claims'}]}]});");
        StickyListHeadersListView sticky = app.view(R.id.page_inbox_list);
        // The Open section gives 3 claim rows and the Closed section its one 'empty' card, so 3 +
        // 1 = 4. "Nothing here" (empty claims) and "Unsorted" (no claims) add no rows.
        assertEquals(4, sticky.getAdapter().getCount());
        s.assertShown("Claim 1", "1 Main St", "Claim 3", "Today", "New");
        assertTrue(s.shown("Nothing here") == null);
        assertEquals("Search claims", ((EditText) app.view(R.id.page_inbox_input)).getHint().toString());
        ((EditText) app.view(R.id.page_inbox_input)).setText("smi");
        app.idle();
        s.tapRow(sticky.getWrappedList(), "Claim 2", false);
        s.tapRow(sticky.getWrappedList(), "Claim 1", true);
        s.tap("See all", 0);
        app.view(R.id.page_inbox_button).performClick();
        // Position 3 is the Closed section's 'empty' card, which is scrolled into view so its text
        // can be found.
        sticky.setSelection(3);
        app.idle();
        s.assertShown("No closed claims");
        // Loading content and a hidden button must switch the bottom button to GONE and show the
        // loading view.
        app.js("p.setButtonVisible(false); p.setContent({type: 'loading'});");
        assertEquals(View.GONE, app.view(R.id.page_inbox_button).getVisibility());
        assertEquals(View.VISIBLE, app.view(R.id.page_inbox_loading).getVisibility());
        assertLogged("[\"query\",\"smi\"]", "[\"open-claim\",{\"title\":\"Claim 2\"", "[\"open-claim:longpress\",{\"title\":\"Claim 1\"",
            "[\"see-all\"]", "[\"button\"]");
    }

    @Test public void paginatedInboxSendsRefreshNearBottomAndItsEvents() throws Exception {
        StringBuilder many = new StringBuilder();
        // Adds Claims 3 to 30 (28 rows) after the 2 in CARDS, giving 30 rows at positions 0 to 29.
        // Each has an empty cardIcon.
        for (int i = 3; i <= 30; i++) many.append(", {title: 'Claim ").append(i).append("', event: 'open-claim', cardIcon: {}}");
        s.open("PaginatedInbox", "p.setSearchPlaceholder('Find'); p.setButtonLabel('New');"
            + " p.setHeader({label: 'Mine', header_button: {label: 'Filter', event: 'filter'}});"
            + " p.setContent({loading: false, sections: [{header: {label: 'Open'}, items: [" + CARDS + many + "]}]});");
        app.js("p.setSearchText('set by js');");
        StickyListHeadersListView sticky = app.view(R.id.page_paginated_inbox_list);
        s.assertShown("Claim 1", "Open", "Mine");
        // Search text set from JS must not send a query; only the typing on the next step does.
        assertFalse(logged("[\"query\""));
        ((EditText) app.view(R.id.page_paginated_inbox_input)).setText("x");
        s.tapRow(sticky.getWrappedList(), "Claim 2", false);
        s.tapRow(sticky.getWrappedList(), "Claim 1", true);
        s.shown("Filter").performClick();
        s.tap(R.id.page_paginated_inbox_button);
        androidx.swiperefreshlayout.widget.SwipeRefreshLayout swipe = app.view(R.id.page_paginated_inbox_swipe_refresh);
        // A 550 px downward pull from near the top must start the refresh spinner.
        drag(swipe, 50, 600);
        assertTrue(swipe.isRefreshing());
        // Without ending the spinner's animation by hand, the "refresh" event asserted below is
        // never sent.
        endSpinnerAnimation(swipe);
        // The list starts at the top, so no near-bottom event has come yet.
        assertFalse(logged("[\"near-bottom\"]"));
        // Scrolling to the last position (29) is what makes the page send near-bottom.
        sticky.smoothScrollToPosition(29);
        app.idle();
        assertLogged("[\"near-bottom\"]", "[\"query\",\"x\"]", "[\"refresh\"]", "[\"filter\"]", "[\"button\"]",
            "[\"open-claim\",{\"title\":\"Claim 2\"", "[\"open-claim:longpress\",{\"title\":\"Claim 1\"");
    }

    @Test public void importApiReportsQueuedFilesAndCancelDeletesThemWhileSuccessKeepsThem() throws Exception {
        // Robolectric's MimeTypeMap knows no extensions by default. Mapping pdf makes the import
        // report "application/pdf".
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
        // The navigator's events are logged as "nav <ev>", which the loop waits on to know an
        // import has begun.
        app.js("Page_2.getNavigator().setEventTrigger(function (ev) { console.log('nav ' + ev); });");
        s.open("Inbox", "");
        File shared = File.createTempFile("report", ".pdf");
        // 1234 zero bytes, which importByteSize must report.
        Files.write(shared.toPath(), new byte[1234]);
        // Round 0 ends with importSuccess and must keep the copy. Round 1 ends with
        // importCancelled and must delete it.
        for (int round = 0; round < 2; round++) {
            Intent send = new Intent(Intent.ACTION_SEND).setType("application/pdf").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shared));
            app.controller.newIntent(send);
            final int imports = round + 1;
            // The console keeps round 0's lines, so the wait is for the cumulative count: 1 then
            // 2.
            app.until(() -> App.console().stream().filter("nav begin-document-import"::equals).count() == imports);
            app.js("var paths = p.getLocalImportPaths(); console.log('size ' + p.importByteSize()); for (var u in paths) console.log(u + ' ' + JSON.stringify(paths[u]));");
            // The last "file:" line is this round's copy, since the earlier round's lines are
            // still in the console.
            String line = App.console().stream().filter(l -> l.startsWith("file:")).reduce((a, b) -> b).get();
            assertTrue(line, line.endsWith(" {\"name\":\"" + shared.getName() + "\",\"content-type\":\"application/pdf\"}"));
            // The key before the first space is the copy's file URI.
            File copy = new File(Uri.parse(line.substring(0, line.indexOf(' '))).getPath());
            assertTrue(copy.exists());
            app.js(round == 0 ? "p.importSuccess();" : "p.importCancelled();");
            app.js("console.log('after ' + p.importByteSize() + ' ' + JSON.stringify(p.getLocalImportPaths()));");
            // Deletion on cancel is waited for, not assumed to be done by the time importCancelled
            // returns.
            if (round == 1) app.until(() -> !copy.exists());
            assertEquals(round == 0, copy.exists());
        }
        // Both rounds must report 1234 bytes, and both must report nothing left afterwards.
        assertEquals(2, App.console().stream().filter("size 1234"::equals).count());
        assertEquals(2, App.console().stream().filter("after 0 {}"::equals).count());
    }
}
