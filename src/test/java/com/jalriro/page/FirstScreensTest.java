/*
 * Checks the sign-in and gate screens of the started app. Each test opens a page by name with
 * optional JS, works its views, and then asserts on the lines the page wrote to the JS console.
 * Events show up as JSON arrays of the event name followed by its arguments, and are read through
 * App.console(), assertLogged and logged. start makes a fresh App and PageScreen for each test,
 * and stop closes the App.
 */
package com.jalriro.page;

import static com.jalriro.page.PageScreen.assertLogged;
import static com.jalriro.page.PageScreen.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.jalriro.App;
import com.jalriro.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** D1–D8: the first screens, opened from JS in the started app. */
@RunWith(RobolectricTestRunner.class)
public class FirstScreensTest {
    private App app;

    private PageScreen s;

    @Before public void start() { app = App.start(); s = new PageScreen(app); }
    @After public void stop() { app.close(); }

    /**
     * Reads the shown text of the view with this id. The cast fails if the view is not a TextView.
     */
    private String text(int id) {
        return ((TextView) app.view(id)).getText().toString();
    }

    @Test public void greatHallSendsItsButtonsAndTheLogoGoesToTheNavigator() {
        // The logo's event does not go through the page's own trigger. A navigator trigger is set
        // first so that its event, prefixed with 'nav ', also reaches the console.
        app.js("Page_2.getNavigator().setEventTrigger(function (ev) { console.log('nav ' + ev); });");
        s.open("GreatHall", "");
        s.tap(R.id.page_great_hall_button_login);
        s.tap(R.id.page_great_hall_button_signup);
        s.tap(R.id.page_great_hall_image);
        assertLogged("[\"show-login\"]", "[\"show-signup\"]", "nav server-switch");
    }

    @Test public void loginSendsWhatWasTypedOnButtonAndDone() {
        s.open("Login", "");
        ((EditText) app.view(R.id.page_login_email)).setText("a@b.c");
        EditText pw = app.view(R.id.page_login_password);
        // Surrounding spaces in the password are kept, as the expected event shows.
        pw.setText(" pw ");
        s.tap(R.id.page_login_button_login);
        // The Done key sends the same login event as the button, so that line must appear twice.
        pw.onEditorAction(EditorInfo.IME_ACTION_DONE);
        app.idle();
        s.tap(R.id.page_login_button_forgot_password);
        assertEquals(2, App.console().stream().filter("[\"login\",\"a@b.c\",\" pw \"]"::equals).count());
        assertLogged("[\"forgot-password\"]");
    }

    @Test public void signupSendsFieldsPasswordChangesAndLegalLinks() {
        s.open("Signup", "");
        // Set before any typing; its effect on the view is not checked here.
        app.js("p.setPasswordIndicator(3, 'Strong');");
        ((EditText) app.view(R.id.page_signup_email)).setText("a@b.c");
        ((EditText) app.view(R.id.page_signup_email_confirm)).setText("a@b.c");
        ((EditText) app.view(R.id.page_signup_password)).setText("pw");
        // idle lets the password watcher send passwordChange with 'pw' before the confirm field is
        // filled.
        app.idle();
        ((EditText) app.view(R.id.page_signup_password_confirm)).setText("px");
        // Ticking the marketing box makes the last signup argument true. The two passwords are
        // sent even though they differ.
        app.view(R.id.marketing_opt_in_checkbox).performClick();
        s.tap(R.id.page_signup_button_signup);
        TextView legal = app.view(R.id.page_signup_legalese);
        Spanned spanned = (Spanned) legal.getText();
        // Each clickable span in the legal text is clicked with an idle after it, giving one show
        // event per linked document.
        for (ClickableSpan span : spanned.getSpans(0, spanned.length(), ClickableSpan.class)) {
            span.onClick(legal);
            app.idle();
        }
        assertLogged("[\"passwordChange\",\"pw\"]");
        assertLogged("[\"signup\",\"a@b.c\",\"a@b.c\",\"pw\",\"px\",true]");
        assertLogged("[\"show-aup\"]", "[\"show-tos\"]", "[\"show-privacy\"]");
    }

    @Test public void rolePickerAndFnolBootstrapSendTheirChoices() {
        s.open("RolePicker", "");
        s.tap(R.id.page_role_picker_homeowner);
        s.tap(R.id.page_role_picker_inventory_pro);
        s.tap(R.id.page_role_picker_inspections);
        s.tap(R.id.page_role_picker_claims);
        s.open("FNOLBootstrap", "");
        s.tap(R.id.page_fnol_bootstrap_button_activate);
        s.tap(R.id.page_fnol_bootstrap_button_login);
        assertLogged("[\"pick-homeowner\"]", "[\"pick-inventory-pro\"]", "[\"pick-inspections\"]", "[\"pick-claims\"]", "[\"activate\"]", "[\"login\"]");
    }

    @Test public void lockoutReportsTypingAndAttemptsAndBackCannotLeave() {
        s.open("Lockout", "p.setTitle('Locked'); p.setMessage('Type the text'); p.setContinueText('Go on');"
            + " p.setLogoutText('Log out'); p.setTextToCopy('I agree'); p.setCheckmark('ok');"
            + " p.setTextCorrect(true);"); // before the view exists: does nothing
        assertEquals("Locked", text(R.id.lockout_title));
        assertEquals("I agree", text(R.id.lockout_text_to_copy));
        assertEquals("Go on", text(R.id.lockout_view_continue));
        // The checkmark starts INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, app.view(R.id.lockout_view_checkmark).getVisibility());
        EditText input = app.view(R.id.lockout_input);
        // Each text change is sent with the whole current text, partial text included.
        input.setText("I agr");
        app.idle();
        input.setText("I agree");
        app.idle();
        // Run on the UI thread once the view exists, setTextCorrect now shows the checkmark.
        app.js("runOnUiThread(function () { p.setTextCorrect(true); }, 0);");
        assertEquals(View.VISIBLE, app.view(R.id.lockout_view_checkmark).getVisibility());
        // Continue, the Done key and Back each send lockout-attempt with the input's text, hence
        // the count of 3.
        s.tap(R.id.lockout_view_continue);
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        app.idle();
        // Back counts as another attempt, and the page stays, as the final isShown check proves.
        app.activity.onBackPressed();
        app.idle();
        s.tap(R.id.lockout_view_logout);
        assertLogged("[\"lockout-text-changed\",\"I agr\"]", "[\"lockout-text-changed\",\"I agree\"]");
        assertEquals(3, App.console().stream().filter("[\"lockout-attempt\",\"I agree\"]"::equals).count());
        assertLogged("[\"logout\"]");
        assertTrue(app.view(R.id.lockout_input).isShown());
    }

    @Test public void endOfLifeSendsTheEventNamesJsGaveAndOpensTheDownloadUrlFirst() {
        s.open("EndOfLife", "p.setTitle('Too old'); p.setMessage('Update'); p.setMoreInfoLink('More', 'more-info');"
            + " p.setDownloadLink('Get it', 'https://example.com/app', 'download'); p.setCancelLink('Later', 'later');");
        assertEquals("Too old", text(R.id.page_end_of_life_title));
        assertEquals("Get it", text(R.id.page_end_of_life_download_link));
        s.tap(R.id.page_end_of_life_more_info);
        // The download link starts an activity whose data is the URL JS gave, and it also sends
        // its event name.
        s.tap(R.id.page_end_of_life_download_link);
        s.tap(R.id.page_end_of_life_cancel);
        assertEquals("https://example.com/app",
            org.robolectric.Shadows.shadowOf(app.activity).getNextStartedActivity().getDataString());
        assertLogged("[\"more-info\"]", "[\"download\"]", "[\"later\"]");
    }

    @Test public void drawerInterstitialShowsThePreviewAndProceedsOnlyAfterTheAnimation() {
        // The second section has no header: it gets no header row.
        s.open("DrawerInterstitial", "p.setDrawerPreview([{header: 'Claims', items: [{title: 'Inbox', event: 'inbox', active: true}]},"
            + " {items: [{title: 'Settings', event: 'settings'}]}]);");
        ViewGroup contents = app.view(R.id.page_drawer_interstitial_pullout_contents);
        // Three rows are expected: the 'Claims' header, 'Inbox' and 'Settings'.
        assertEquals(3, contents.getChildCount());
        assertEquals("Settings", ((TextView) contents.getChildAt(2).findViewById(R.id.navigator_drawer_item_title)).getText().toString());
        // A tap on the drawer's outer container before the drawer opens must not send
        // proceed-page.
        s.tap((View) contents.getParent().getParent());
        assertFalse(logged("[\"proceed-page\"]"));
        app.js("p.openDrawer();");
        // Five seconds of main-looper time lets the opening animation finish, after which the
        // proceed button is shown.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
        assertTrue(app.view(R.id.page_drawer_interstitial_button).isShown());
        s.tap(R.id.page_drawer_interstitial_button);
        assertLogged("[\"proceed-page\"]");
    }
}
