/*
 * Drives the navigator shell of the started app through its JavaScript bridge and checks the
 * Android views that the shell builds. Each test starts a fresh App in start, which also defines
 * the JS helpers log and cb, and closes it in stop. Callbacks made by cb write one JSON array to
 * the console, and logged looks for that exact line. Views are found by resource id through
 * app.view, or by their visible text through shown, which walks the activity's window. Tests that
 * call loadNewNavigator first switch to the section-based navigator; the others work with the
 * navigator that is present at start.
 */
package com.jalriro.navigator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.crashlytics.android.Crashlytics;
import com.jalriro.App;
import com.jalriro.R;

import io.fabric.sdk.android.Fabric;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** B1–B7: the old and the new navigator's shell (pages, sections, header, drawer, sync bar, modals), driven from JS. */
@RunWith(RobolectricTestRunner.class)
public class NavigatorShellTest {
    /**
     * The started app for one test, created in start and closed in stop, so no state carries over
     * between tests.
     */
    private App app;

    @Before public void start() {
        app = App.start();
        // log prints all its arguments as a single JSON array, and cb(name) puts name first. For
        // example, cb('placed') called with no arguments prints ["placed"], while cb('nav') called
        // with 'drawer' and 'logout' prints ["nav","drawer","logout"]. The assertions compare
        // against these exact strings.
        app.js("function log() { console.log(JSON.stringify(Array.prototype.slice.call(arguments))); }"
            + " function cb(name) { return function () { log.apply(null, [name].concat(Array.prototype.slice.call(arguments))); }; }");
    }

    @After public void stop() { app.close(); }

    /**
     * Matches a whole console line, not part of one, so the expected JSON must be written out in
     * full.
     */
    private boolean logged(String line) {
        return App.console().contains(line);
    }

    /**
     * Depth-first search that returns the first shown TextView whose text equals the given text
     * exactly, or null when nothing matches.
     */
    private static View find(View v, String text) {
        // A hidden view ends the search of its whole subtree, because isShown is also false for
        // the children of a hidden view.
        if (!v.isShown()) return null;
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    private View shown(String text) {
        // Starts the search at the activity window's decor view, so text in the header, sections
        // and drawer can all be found.
        return find(app.activity.getWindow().getDecorView(), text);
    }

    private void tap(View v) {
        // Fails with a plain assertion, not an NPE, when a lookup such as shown returned null.
        assertNotNull(v);
        v.performClick();
        // Idles the app after every click, so the effects of the click are in place before the
        // next assertion.
        app.idle();
    }

    /** The drawable resource that the image view shows. */
    private static int res(View image) {
        // Uses the Robolectric shadow of the drawable to read the resource id it was created from,
        // so icons can be compared with R.drawable ids.
        return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
    }

    /** The section of the new navigator whose header has this title. */
    private ViewGroup section(String title) {
        // The new navigator has only these two section slots; a title shown in neither of them
        // throws AssertionError.
        for (int id : new int[] {R.id.navigator_section_A, R.id.navigator_section_B}) {
            ViewGroup section = app.view(id);
            // The title view is looked up inside each section, because both sections contain a
            // view with this id.
            TextView header = section.findViewById(R.id.navigator_header_title);
            if (title.equals(header.getText().toString())) return section;
        }
        throw new AssertionError("no section shows " + title);
    }

    /** Lets the drawer's slide run to its end, frame by frame, as drawing the window would. */
    private DrawerLayout settled() {
        DrawerLayout drawer = app.view(R.id.navigator_drawer);
        // Runs 40 steps of 20 ms, 800 ms of main-looper time in all. computeScroll advances the
        // drawer's settle animation, and idling moves the clock so the next step sees time pass.
        for (int i = 0; i < 40; i++) {
            drawer.computeScroll();
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
        }
        return drawer;
    }

    /**
     * A JS object literal that is spliced unchanged into the header, footer and sidebar configs
     * built by newShell.
     */
    private static final String COLORS = "{content: 'white', background: 'section_claim_home', active: 'orange', disabled: 'gray2'}";

    /** Loads the new navigator and places a Login page as a section, with a header, a footer and a sidebar. */
    private void newShell(String direction, String title, String sidebar) {
        // The arguments of setChild are the page, the placement, the header, the footer, the
        // sidebar, the placed callback and a name. The title is used as the header title, as the
        // name and as the prefix of the callback labels, so 'Home' gives "Home back", "Home
        // search", "Home contents" and "Home placed". The sync button always logs "sync tap". The
        // title must not contain a single quote, because it is placed inside JS string literals.
        app.js("var p = new Page_2.Login();"
            + "Page_2.getNavigator().setChild(p, {type: 'section', direction: '" + direction + "'},"
            + " {title: '" + title + "', colors: " + COLORS + ", left_buttons: [{icon: 'back', callback: cb('" + title + " back')}],"
            + "  right_buttons: [{icon: 'search', active: true, callback: cb('" + title + " search')}]},"
            + " {colors: " + COLORS + ", buttons: [{icon: 'contents', callback: cb('" + title + " contents')}, {icon: 'status', sync: true, callback: cb('sync tap')}]},"
            + " " + sidebar + ", cb('" + title + " placed'), '" + title + "');");
    }

    @Test public void oldShellPlacesAPageWithItsHeaderAndSyncbarAndRecordsTheStack() {
        // The old navigator's setChild takes a transition name, a header, syncbar options, a
        // callback and a stack path.
        app.js("Page_2.getNavigator().setChild(new Page_2.Login(), 'slideleft', {title: 'Log in'}, {keyboard_hide: true}, cb('placed'), 'greathall/login');");
        assertTrue(App.console().toString(), logged("[\"placed\"]"));
        assertTrue(app.view(R.id.page_login_button_login).isShown());
        assertEquals("Log in", ((TextView) app.view(R.id.navigator_header_title)).getText().toString());
        assertTrue(app.view(R.id.navigator_syncbar).isShown());
        // The crash-reporting kit's custom strings must record the stack path and the Java class
        // of the placed page.
        Crashlytics crashlytics = Fabric.getKit(Crashlytics.class);
        assertEquals("greathall/login", crashlytics.strings.get("navigator_stack"));
        assertEquals("com.jalriro.page.LoginPage", crashlytics.strings.get("ui_page"));

        // Null header and syncbar options hide both. The previous page's views are removed, so
        // looking up its button by id returns null.
        app.js("Page_2.getNavigator().setChild(new Page_2.Signup(), 'slideright', null, null, null, 'signup');");
        assertTrue(app.view(R.id.page_signup_button_signup).isShown());
        assertNull(app.view(R.id.page_login_button_login));
        assertFalse(app.view(R.id.navigator_header).isShown());
        assertFalse(app.view(R.id.navigator_syncbar).isShown());
    }

    @Test public void newShellPlacesAPageWithHeaderAndFooterButtonsThatCallBack() {
        app.js("loadNewNavigator();");
        newShell("none", "Home", "null");
        assertTrue(App.console().toString(), logged("[\"Home placed\"]"));
        assertNotNull(shown("Home"));
        assertTrue(app.view(R.id.page_login_button_login).isShown());
        ViewGroup section = section("Home");
        // The first child in each button row is the first button that was configured.
        tap(((ViewGroup) section.findViewById(R.id.navigator_left_buttons)).getChildAt(0));
        tap(((ViewGroup) section.findViewById(R.id.navigator_right_buttons)).getChildAt(0));
        ViewGroup footer = section.findViewById(R.id.navigator_footer_buttons);
        assertEquals(3, footer.getChildCount()); // two buttons and the sync indicator
        tap(footer.getChildAt(0));
        // The sync callback sits at index 2, not at index 1.
        tap(footer.getChildAt(2));
        assertTrue(App.console().toString(), logged("[\"Home back\"]") && logged("[\"Home search\"]")
            && logged("[\"Home contents\"]") && logged("[\"sync tap\"]"));
    }

    @Test public void aSectionPushedUpCoversTheFirstAndDownPopsBackToIt() {
        app.js("loadNewNavigator();");
        newShell("none", "Home", "null");
        // 'up' places Claim in the other section slot.
        newShell("up", "Claim", "null");
        ViewGroup home = section("Home"), claim = section("Claim");
        assertTrue(claim.isShown());
        ViewGroup stack = (ViewGroup) claim.getParent();
        // A later child of the same parent draws above an earlier one, so Claim covers Home.
        assertTrue(stack.indexOfChild(claim) > stack.indexOfChild(home));
        // 'down' reuses the Home slot, and its header title changes to "Home again".
        newShell("down", "Home again", "null");
        // The same view object must be returned, which shows that no new section was created.
        assertEquals(home, section("Home again"));
        // The placed callback is only checked after a back press and an idle.
        app.activity.onBackPressed();
        app.idle();
        assertTrue(App.console().toString(), logged("[\"Home again placed\"]"));
    }

    @Test public void loadNewNavigatorSwapsTheShellAndTheNewOneReportsForeground() {
        // The old shell's syncbar exists before the switch and is gone after it.
        assertNotNull(app.view(R.id.navigator_syncbar));
        // A trigger that is installed after the switch must still receive the "foreground" event,
        // which is logged as ["new nav","foreground"].
        app.js("loadNewNavigator(); Page_2.getNavigator().setEventTrigger(cb('new nav'));");
        assertNull(app.view(R.id.navigator_syncbar));
        assertNotNull(app.view(R.id.navigator_section_container));
        assertTrue(App.console().toString(), logged("[\"new nav\",\"foreground\"]"));
    }

    @Test public void oldDrawerSendsTheTappedItemsEventAndBackClosesItFirst() {
        // The config has a group with a header and items, a group without a header, and a group
        // with only a header. The Help item uses an unknown icon name and must still be shown.
        app.js("var nav = Page_2.getNavigator(); nav.setEventTrigger(cb('nav'));"
            + "nav.setDrawer({items: [{header: 'Claims', items: [{event: 'mine', title: 'My claims', icon: 'my_claims', active: true},"
            + " {event: 'logout', title: 'Log out', icon: 'logout'}]}, {items: [{event: 'about', title: 'About', icon: 'about'}, {event: 'x', title: 'Help', icon: 'no_such'}]},"
            + " {header: 'Later'}]});"
            + "nav.showDrawer();");
        // The drawer slides in, so it is settled before its state is checked.
        DrawerLayout drawer = settled();
        assertTrue(drawer.isDrawerOpen(Gravity.LEFT));
        assertNotNull(shown("Claims"));
        assertNotNull(shown("Help"));
        // While the drawer is open, back only closes it and no "back" event is sent, as the
        // assertion two lines below checks.
        app.activity.onBackPressed();
        app.idle();
        assertFalse(settled().isDrawerOpen(Gravity.LEFT));
        assertFalse(logged("[\"nav\",\"back\"]"));
        app.js("nav.showDrawer();");
        settled();
        // The click goes to the row, the parent of the title text, and not to the text view
        // itself.
        tap((View) shown("Log out").getParent());
        app.js("nav.hideDrawer();");
        assertFalse(settled().isDrawerOpen(Gravity.LEFT));
        // With the drawer closed, back is passed on as the navigator's "back" event.
        app.activity.onBackPressed();
        app.idle();
        assertTrue(App.console().toString(), logged("[\"nav\",\"drawer\",\"logout\"]") && logged("[\"nav\",\"back\"]"));
    }

    @Test public void newSidebarShowsItsRowsOnTheChosenSideAndRunsTheButtonCallback() {
        app.js("loadNewNavigator();");
        // This sidebar object takes the place of the sidebar argument of setChild. It has one item
        // of type 'button' and one plain item.
        newShell("none", "Home", "{colors: " + COLORS + ", header: {title: 'Menu', icon: 'home'},"
            + " table: [{header: 'Account', items: [{type: 'button', title: 'Settings', left_icon: 'settings', callback: cb('settings')},"
            + " {title: 'Inbox', left_icon: 'inbox', active: true, callback: cb('inbox')}]}]}");
        // 'right' opens the drawer at Gravity.RIGHT rather than at the left edge.
        app.js("Page_2.getNavigator().showDrawer('right');");
        DrawerLayout drawer = settled();
        assertTrue(drawer.isDrawerOpen(Gravity.RIGHT));
        assertNotNull(shown("Menu"));
        assertNotNull(shown("Account"));
        // Tapping the rows of both item kinds must run their callbacks.
        tap((View) shown("Settings").getParent());
        tap((View) shown("Inbox").getParent());
        app.js("Page_2.getNavigator().hideDrawer();");
        assertFalse(settled().isDrawerOpen(Gravity.RIGHT));
        assertTrue(App.console().toString(), logged("[\"settings\"]") && logged("[\"inbox\"]"));
    }

    @Test public void theHeaderRefreshButtonRunsItsCallbackAndIsReplacedByTheNextSet() {
        app.js("var nav = Page_2.getNavigator(); nav.setChild(new Page_2.Login(), 'none', {title: 'T'}, null, null, 'x');"
            + "nav.setHeaderButtons([{icon: 'refresh', callback: cb('refresh')}]);");
        ViewGroup header = app.view(R.id.navigator_header);
        // The count includes the refresh button, so an empty set must leave exactly one child
        // fewer.
        int children = header.getChildCount();
        ImageView refresh = null;
        // Keeps the last ImageView that shows the refresh drawable. If none is found, refresh
        // stays null and tap fails.
        for (int i = 0; i < children; i++)
            if (header.getChildAt(i) instanceof ImageView
                && res(header.getChildAt(i)) == R.drawable.actionbar_refresh)
                refresh = (ImageView) header.getChildAt(i);
        // It stands beside Menu, after the title.
        assertTrue(header.indexOfChild(refresh) > header.indexOfChild(app.view(R.id.navigator_header_title)));
        tap(refresh);
        assertTrue(App.console().toString(), logged("[\"refresh\"]"));
        app.js("nav.setHeaderButtons([]);");
        assertEquals(children - 1, header.getChildCount());
    }

    @Test public void oldSyncbarShowsTheStatusGivenAndTapsGoToTheNavigator() {
        // The arguments of updateSyncNotification are the quality dots (4 in all, 2 lit), the
        // access line and the sync line.
        app.js("var nav = Page_2.getNavigator(); nav.setEventTrigger(cb('nav'));"
            + "nav.setChild(new Page_2.Login(), 'none', {title: 'T'}, {keyboard_hide: false}, null, 'x');"
            + "nav.updateSyncNotification({total_count: 4, lit_count: 2, lit_color: 'green', off_color: 'red'},"
            + " {title: 'Wi-Fi only', icon: 'wifi_only'}, {title: '3 to sync', spin_hidden: false, spin_blocked: true});");
        assertEquals("Wi-Fi only", ((TextView) app.view(R.id.navigator_syncbar_access_text)).getText().toString());
        assertEquals("3 to sync", ((TextView) app.view(R.id.navigator_syncbar_sync_text)).getText().toString());
        // The four quality dots stack in the view's height; each is as wide as one dot.
        assertTrue(app.view(R.id.navigator_syncbar_conn_quality).getWidth() >= 4 * app.activity.getResources().getDisplayMetrics().density);
        // The access icon 'wifi_only' is shown with the sync_wifi_white drawable.
        assertEquals(R.drawable.sync_wifi_white, res(app.view(R.id.navigator_syncbar_network_icon)));
        // With spin_blocked true and spin_hidden false, the blocked spinner shows instead of the
        // plain one.
        assertTrue(app.view(R.id.navigator_syncbar_spinner_blocked).isShown());
        assertFalse(app.view(R.id.navigator_syncbar_spinner).isShown());
        // Between them, the two taps must produce both the "syncing-tap" event and the
        // "server-switch" event.
        tap(app.view(R.id.navigator_syncbar_button));
        tap(app.view(R.id.navigator_syncbar));
        assertTrue(App.console().toString(), logged("[\"nav\",\"syncing-tap\"]") && logged("[\"nav\",\"server-switch\"]"));
    }

    @Test public void newSyncIndicatorShowsStateCountAndQualityInTheSyncFooterButton() {
        app.js("loadNewNavigator();");
        newShell("none", "Home", "null");
        // The state 'offline' with count 3 shows "3" and adds the sync_x extra icon.
        app.js("Page_2.getNavigator().updateSyncNotification({state: 'offline', count: 3, quality: 2});");
        ViewGroup section = section("Home");
        assertEquals("3", ((TextView) section.findViewById(R.id.navigator_sync_count)).getText().toString());
        assertTrue(section.findViewById(R.id.navigator_sync_state_extra).isShown());
        assertEquals(R.drawable.sync_x, res(section.findViewById(R.id.navigator_sync_state_extra)));
        // The four dots show, beside the state icon rather than under it.
        View quality = section.findViewById(R.id.navigator_sync_quality);
        assertTrue(quality.getWidth() >= 4 * app.activity.getResources().getDisplayMetrics().density);
        // The right edge of the dots is at or before the left edge of the state icon, so the dots
        // sit to its left.
        assertTrue(quality.getRight() <= section.findViewById(R.id.navigator_sync_state).getLeft());
        // A count of 0 makes the count INVISIBLE rather than GONE, and the 'wait' state shows
        // sync_wait.
        app.js("Page_2.getNavigator().updateSyncNotification({state: 'wait', count: 0, quality: 4});");
        assertEquals(View.INVISIBLE, section.findViewById(R.id.navigator_sync_count).getVisibility());
        assertEquals(R.drawable.sync_wait, res(section.findViewById(R.id.navigator_sync_state)));
    }

    @Test public void aSecondModalFormReplacesTheFirstAndHideClosesIt() {
        app.js("var m1 = new Page_2.ModalForm(); m1.setFields([{type: 'text', key: 'a', label: 'First'}]);"
            + "Page_2.getNavigator().showModalController(m1);");
        // Robolectric's ShadowDialog returns the most recently shown dialog, which here is the
        // first modal.
        Dialog first = ShadowDialog.getLatestDialog();
        assertTrue(first.isShowing());
        app.js("var m2 = new Page_2.ModalForm(); m2.setFields([{type: 'text', key: 'b', label: 'Second'}]);"
            + "Page_2.getNavigator().showModalController(m2);");
        Dialog second = ShadowDialog.getLatestDialog();
        // Showing a second modal dismisses the first; only one is open at a time.
        assertFalse(first.isShowing());
        assertTrue(second.isShowing());
        app.js("Page_2.getNavigator().hideModalController();");
        assertFalse(second.isShowing());
    }
}
