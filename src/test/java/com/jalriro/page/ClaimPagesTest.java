/*
 * Robolectric tests that open the Claim, Structures, Room, Asset and JobStatusHistory pages by
 * name through PageScreen with a JS setup snippet, then check the texts shown and the events that
 * taps and long presses log. Each test gets a fresh App in start and closes it in stop, and the
 * h800dp qualifier gives a tall screen. The strings given to assertLogged often stop partway
 * through a payload, so only the start of each logged line is pinned.
 */
package com.jalriro.page;

import static com.jalriro.page.PageScreen.assertLogged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.ListView;

import com.jalriro.App;
import com.jalriro.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** D12–D16: the claim, structures, room, asset and job status pages, opened from JS in the started app. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class ClaimPagesTest {
    /**
     * Two header buttons; the second carries badge '3', which the claim test expects to see shown
     * and then taps through its title Docs.
     */
    private static final String HEADER_BUTTONS = "[{icon: 'edit', title: 'Edit', event: 'edit'}, {icon: 'documents', title: 'Docs', badge: '3', event: 'docs'}]";
    private static final String CONTACTS = "[{icon: 'phone', event: 'call'}, {icon: 'email', event: 'mail'}]";
    /**
     * Two pager tabs: Photos with one text note, and Sketches with no data and two lines of
     * empty-state text that show once that tab is picked.
     */
    private static final String PAGER = "[{title: 'Photos', event: 'photos-again', data: [{type: 'TEXT', title: 'Note 1', subtitle: 'Wet floor', event: 'open-note'}]},"
        + " {title: 'Sketches', event: 'sketches', data: [], empty_line1: 'No sketches yet', empty_line2: 'Draw one'}]";
    private App app;
    private PageScreen s;

    @Before public void start() { app = App.start(); s = new PageScreen(app); }
    @After public void stop() { app.close(); }

    @Test public void claimShowsHeaderAndGridAndSendsButtonContactAndCellEvents() {
        // The second room has a blank name: it shows its empty_text instead. The titles keep one
        // pending setter before the view exists, so the contact buttons go before the summary.
        s.open("Claim", "p.setContactButtons(" + CONTACTS + "); p.setSummary({title: 'Water damage', subtitle: '1 Main St'});"
            + " p.setButtons(" + HEADER_BUTTONS + ");"
            + " p.setListData([{cell_type: 'add', image: 'add_room', text: 'Add room', event: 'add-room'},"
            + " {cell_type: 'subordinate', name: 'Kitchen', placeholder: 'placeholder_room_black', event: 'open-room'},"
            + " {cell_type: 'subordinate', name: '  ', empty_text: 'Unnamed room', event: 'open-room'}]);");
        s.assertShown("Water damage", "1 Main St", "Edit", "3", "Kitchen", "Unnamed room", "Add room");
        // The second contact button carries the mail event.
        s.tap(((android.view.ViewGroup) app.view(R.id.page_claim_header_contact_buttons)).getChildAt(1));
        s.tap("Docs", 1);
        s.tap("Add room", 1);
        s.tap("Kitchen", 1);
        ((View) s.shown("Unnamed room").getParent()).performLongClick();
        app.idle();
        // Expected lines follow the order of the taps above.
        assertLogged("[\"mail\"]", "[\"docs\"]", "[\"add-room\",{\"cell_type\":\"add\"", "[\"open-room\",{\"cell_type\":\"subordinate\",\"name\":\"Kitchen\"",
            "[\"open-room:longpress\",{\"cell_type\":\"subordinate\",\"name\":\"  \"");
    }

    @Test public void structuresListsStructuresAndSendsAddRowAndButtonEvents() {
        // An empty contact button list hides the contact bar, which the test checks next.
        s.open("Structures", "p.setContactButtons([]); p.setHeader({title: 'Smith home', subtitle: 'Claim 12'}); p.setButtons(" + HEADER_BUTTONS + ");"
            + " p.setListData({data: [{name: 'House', placeholder: 'placeholder_home_black', event: 'open-structure'},"
            + " {name: 'Garage', placeholder: 'placeholder_home_black', event: 'open-structure'}]}); p.setDoneLoading();");
        s.assertShown("Smith home", "House", "Garage", "Add structure");
        assertEquals(View.GONE, app.view(R.id.page_claim_header_contact_buttons).getVisibility());
        ListView list = app.view(R.id.page_listview);
        // Garage gets a plain tap and House a long press, logging open-structure and
        // open-structure:longpress respectively.
        s.tapRow(list, "Garage", false);
        s.tapRow(list, "House", true);
        // The Add structure row is not in the data the snippet passes, and tapping it logs
        // add-structure with no payload.
        s.tap("Add structure", 0);
        s.tap("Edit", 1);
        assertLogged("[\"open-structure\",{\"name\":\"Garage\"", "[\"open-structure:longpress\",{\"name\":\"House\"", "[\"add-structure\"]", "[\"edit\"]");
    }

    @Test public void roomShowsPagerButtonsAndGridAndSendsTheirEvents() {
        // One button spec only: the second button is hidden.
        s.open("Room", "p.setupPrimaryButtons([{event: 'add-photo', icon: 'plus_circle_white', title: 'Add photo'}]); p.setPager(" + PAGER + ");"
            + " p.setListData({header: 'Contents', data: [{cell_type: 'subordinate', name: 'Sofa', event: 'open-asset'}]});");
        s.assertShown("Note 1", "Wet floor", "Add photo", "Contents", "Sofa");
        assertEquals(View.GONE, app.view(R.id.page_subordinatev3_header_button2).getVisibility());
        s.tap("Note 1", 1);
        ((View) s.shown("Note 1").getParent()).performLongClick();
        app.idle();
        // Tapping the Photos tab logs its event, photos-again; tapping Sketches switches to its
        // empty-state lines.
        s.tap("Photos", 0);
        s.tap("Add photo", 1);
        s.tap("Sofa", 1);
        s.tap("Sketches", 0);
        s.assertShown("No sketches yet", "Draw one");
        app.js("p.setPager([]);");
        // add-photo is logged with null as its data.
        assertLogged("[\"open-note\",{\"type\":\"TEXT\"", "[\"open-note:longpress\",{\"type\":\"TEXT\"", "[\"photos-again\"]",
            "[\"add-photo\",null]", "[\"open-asset\",{\"cell_type\":\"subordinate\",\"name\":\"Sofa\"");
    }

    @Test public void assetShowsBookmarksAndAnEmptyListInvitesAdding() {
        s.open("Asset", "p.setPager(" + PAGER + "); p.setupPrimaryButtons([{event: 'edit', icon: 'edit_circle', title: 'Edit'}, {event: 'add', icon: 'plus_circle_dark', title: 'Add'}]);"
            + " p.setListData({header: 'Bookmarks', data: [{title: 'Receipt', description: 'Bought 2019', highlight: true, event: 'open-bookmark'}]});");
        s.assertShown("Bookmarks", "Receipt", "Bought 2019", "Edit", "Add");
        s.tap("Receipt", 2);
        ((View) s.shown("Receipt").getParent().getParent()).performLongClick();
        app.idle();
        app.js("p.setListData({header: 'Bookmarks', data: [], empty: 'add a bookmark'});");
        // With no data the page shows the empty text after "Click to".
        s.assertShown("Click to add a bookmark");
        assertNull(s.shown("Receipt"));
        assertLogged("[\"open-bookmark\",{\"title\":\"Receipt\"", "[\"open-bookmark:longpress\",{\"title\":\"Receipt\"");
    }

    @Test public void jobStatusHistoryShowsTheChosenCategorysEntries() {
        // The first entry has no picture: its initials show instead.
        s.open("JobStatusHistory", "p.setItems([{header: 'Mitigation', items: [{initials: 'JS', date_text: 'May 1', status_color: 'mitigation',"
            + " sentence: [{text: 'Drying started', color: 'mitigation'}]}]},"
            + " {header: 'Contents', items: [{initials: 'AB', date_text: 'May 2', status_color: 'contents', sentence: [{text: 'Packed out', color: 'contents'}]}]}]);");
        s.assertShown("Mitigation", "Contents", "JS", "May 1", "Drying started");
        // Only the first category's entries show until another category's header is tapped.
        assertNull(s.shown("Packed out"));
        s.tap("Contents", 1);
        s.assertShown("Packed out", "AB");
        assertNull(s.shown("Drying started"));
    }
}
