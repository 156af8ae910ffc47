/*
 * Tests the navigator's dialog API by calling it from JavaScript in a started app and inspecting
 * the dialogs that Robolectric records. Callbacks are JS functions made by cb: each logs its name
 * and arguments as a JSON array to the console, so tests check outcomes by looking for exact
 * console lines. Text is looked up in the visible view tree of the latest dialog. Taps go through
 * performClick and then idle the app, so posted work and callbacks run before the assertions.
 */
package com.jalriro.navigator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalriro.App;
import com.jalriro.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** B8–B12: the navigator's dialogs, shown from JS in the started app. */
@RunWith(RobolectricTestRunner.class)
public class NavigatorDialogsTest {
    private App app;

    @Before public void start() {
        app = App.start();
        // Defines nav, log and cb once for every test; a cb('x') callback called with a and b logs
        // ["x",a,b].
        app.js("var nav = Page_2.getNavigator();"
            + " function log() { console.log(JSON.stringify(Array.prototype.slice.call(arguments))); }"
            + " function cb(name) { return function () { log.apply(null, [name].concat(Array.prototype.slice.call(arguments))); }; }");
    }

    @After public void stop() { app.close(); }

    private Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", d);
        return d;
    }

    /** The view in the latest dialog that shows this text, or null. */
    private TextView shown(String text) {
        return find(dialog().getWindow().getDecorView(), text);
    }

    private static TextView find(View v, String text) {
        // Hidden views are skipped along with all their children, so text in parts of a dialog
        // that are not shown is never found.
        if (!v.isShown()) return null;
        // The whole text must match exactly; a substring is not enough.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return (TextView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    private void tap(String text) {
        TextView v = shown(text);
        assertNotNull(text + " is not shown", v);
        v.performClick();
        app.idle();
    }

    private void tapRow(String text) {
        TextView v = shown(text);
        assertNotNull(text + " is not shown", v);
        ((View) v.getParent().getParent()).performClick();
        app.idle();
    }

    private boolean logged(String line) {
        // The match is against whole lines logged so far in the app.
        return App.console().contains(line);
    }

    @Test public void alertShowsItsTextAndRunsTheTappedButtonsCallback() {
        app.js("nav.showDialog('Delete?', 'It goes for good', [{label: 'Keep', intent: 'cancel', callback: cb('keep')},"
            + " {label: 'Delete', intent: 'delete', callback: cb('delete')}]);");
        assertNotNull(shown("Delete?"));
        assertNotNull(shown("It goes for good"));
        tap("Delete");
        // The console is passed as the failure message, so a failing check shows every line that
        // was logged.
        assertTrue(App.console().toString(), logged("[\"delete\"]"));
        assertFalse(logged("[\"keep\"]"));
        // Tapping the button also closes the dialog.
        assertFalse(dialog().isShowing());
    }

    @Test public void aCountdownButtonShowsTheSecondsLeftAndIsDisabledUntilThen() {
        app.js("nav.showDialog('Sure?', 'Think', [{label: 'Go', callback: cb('go'), time: 3000}]);");
        // While counting down, the button shows the whole seconds left: 3 for a time of 3000 ms.
        TextView go = shown("3");
        assertNotNull(go);
        assertFalse(go.isEnabled());
        // Advancing the main looper by 3100 ms, just past the 3000 ms time, lets the countdown
        // finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertEquals("Go", go.getText().toString());
        assertTrue(go.isEnabled());
        tap("Go");
        // Counting the lines, instead of checking that one exists, also catches a callback that
        // runs twice.
        assertEquals(1, App.console().stream().filter("[\"go\"]"::equals).count());
    }

    @Test public void promptSendsTheTypedTextToTheTappedButton() {
        app.js("nav.showSingleInputDialog('Name', {content_type: 'TEXT', placeholder: 'Your name', value: ''},"
            + " [{label: 'Cancel', intent: 'cancel', callback: cb('cancel')}, {label: 'OK', intent: 'save', callback: cb('ok')}]);");
        // The typed text is read from this input and sent as the callback's second element.
        EditText input = dialog().findViewById(R.id.navigator_single_input_input);
        assertEquals("Your name", input.getHint().toString());
        input.setText("Ann");
        tap("OK");
        assertTrue(App.console().toString(), logged("[\"ok\",\"Ann\"]"));
        assertFalse(dialog().isShowing());
    }

    @Test public void theDoneKeyRunsTheDefaultButtonOrElseTheLast() {
        app.js("nav.showSingleInputDialog('Count', {content_type: 'NUMBER', placeholder: '', value: ''},"
            + " [{label: 'A', callback: cb('a'), 'default': true}, {label: 'B', callback: cb('b')}]);");
        EditText input = dialog().findViewById(R.id.navigator_single_input_input);
        input.setText("12");
        // A is marked default, so Done runs A with "12" even though B is the last button.
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Idling lets the callback run and the dialog close before the next one is shown.
        app.idle();
        app.js("nav.showSingleInputDialog('Title', {content_type: 'TEXT', placeholder: '', value: ''},"
            + " [{label: 'C', callback: cb('c')}, {label: 'D', callback: cb('d')}]);");
        input = dialog().findViewById(R.id.navigator_single_input_input);
        input.setText("x");
        // This dialog has no default, so Done runs D, the last button.
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        app.idle();
        assertTrue(App.console().toString(), logged("[\"a\",\"12\"]") && logged("[\"d\",\"x\"]"));
    }

    @Test public void pickOneSendsTheIndexOfTheTappedChoice() {
        app.js("nav.showMultipleChoiceDialog('Room', ['Kitchen', 'Hall', 'Attic'], cb('chose'), [], null);");
        // With null as the last argument the search box is hidden; a string there becomes its
        // hint, as the next test shows.
        assertEquals(View.GONE, dialog().findViewById(R.id.navigator_multiple_choice_searchbox).getVisibility());
        tap("Attic");
        // 2 is Attic's place in the choices array.
        assertTrue(App.console().toString(), logged("[\"chose\",2]"));
        assertFalse(dialog().isShowing());
    }

    @Test public void theFilterKeepsMatchingChoicesWithTheirFirstIndex() {
        app.js("nav.showMultipleChoiceDialog('Room', ['Kitchen', 'Hall', 'Attic', 'Back hall'], cb('chose'),"
            + " [{label: 'None', callback: cb('none')}], 'Find a room');");
        EditText search = dialog().findViewById(R.id.navigator_multiple_choice_searchbox);
        assertEquals("Find a room", search.getHint().toString());
        search.setText("hall");
        app.idle();
        RecyclerView list = dialog().findViewById(R.id.navigator_multiple_choice_choices);
        // "hall" keeps Hall and Back hall, so the filter ignores case.
        assertEquals(2, list.getAdapter().getItemCount());
        assertNull(shown("Kitchen"));
        tap("Back hall");
        // The index sent is 3, Back hall's place in the unfiltered array, not 1 in the filtered
        // list.
        assertTrue(App.console().toString(), logged("[\"chose\",3]"));
    }

    @Test public void pickManySendsEveryChoiceWithItsTickedFlag() {
        app.js("nav.showMultipleSelectDialog('Rooms', [{title: 'Kitchen', subtitle: 'ground', selected: false},"
            + " {title: 'Hall', subtitle: '', selected: true}], [{label: 'Done', callback: cb('done')}], null);");
        assertNotNull(shown("ground"));
        // Each tap flips the row's selected flag: Kitchen goes from false to true and Hall from
        // true to false.
        tapRow("Kitchen");
        tapRow("Hall");
        tap("Done");
        assertTrue(App.console().toString(), logged("[\"done\",[{\"title\":\"Kitchen\",\"subtitle\":\"ground\",\"selected\":true},"
            + "{\"title\":\"Hall\",\"subtitle\":\"\",\"selected\":false}]]"));
    }

    @Test public void progressShowsUntilHiddenAndBackCannotCancelIt() {
        app.js("nav.showProgressDialog('Syncing', 'Please wait', cb('cancelled'), false);");
        Dialog d = dialog();
        assertNotNull(shown("Please wait"));
        // Back is pressed on the dialog itself; with cancellable set to false, the dialog stays
        // shown.
        d.onBackPressed();
        app.idle();
        assertTrue(d.isShowing());
        app.js("nav.hideProgressDialog(); nav.hideProgressDialog();");
        assertFalse(d.isShowing());
        assertFalse(logged("[\"cancelled\"]"));
    }

    @Test public void aCancellableProgressClosesOnBackAndCallsOnCancelAndANewOneReplacesTheOld() {
        app.js("nav.showProgressDialog('One', 'first', cb('cancelled'), true);");
        Dialog first = dialog();
        app.js("nav.showProgressDialog('Two', 'second', cb('cancelled'), true);");
        Dialog second = dialog();
        // Showing a second progress dialog dismisses the first one.
        assertFalse(first.isShowing());
        second.onBackPressed();
        app.idle();
        assertFalse(second.isShowing());
        // Exactly one cancel is logged, for the back press; dismissing the first dialog did not
        // call its callback.
        assertEquals(1, App.console().stream().filter(l -> l.equals("[\"cancelled\"]")).count());
    }
}
