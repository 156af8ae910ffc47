/*
 * Robolectric tests that render virtual-DOM trees from JS on a 400dp by 1600dp screen, then read,
 * tap and type into the Android views that result. The JS helpers cb, text and box are defined
 * before each test. The cb helper logs every callback call to the console as ['cb', name,
 * argument], and the static called() helper reads the last such line back. The child() helper
 * finds the views of the top box's keyed children inside the page's VirtualDomLayout. The tests
 * cover every primitive's callbacks, redrawing, focus movement with the dropdown, keyed reuse of
 * views, and the ratchet rule that decides whether a value from JS overwrites the user's edits.
 */
package com.jalriro.page.vdom;

import static com.jalriro.page.PageScreen.all;
import static com.jalriro.page.PageScreen.lines;
import static com.jalriro.page.PageScreen.script;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;


import com.jalriro.App;
import com.jalriro.R;
import com.jalriro.page.PageScreen;
import com.jalriro.page.vdom.primitive.TextInputPrimitive;
import com.jalriro.page.vdom.ui.InteractiveImageView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/** D62 VirtualDom with every E4 primitive, rendered from JSON by the app's JS. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class VirtualDomPageTest {
    private App app;
    private PageScreen s;

    @Before public void start() {
        app = App.start();
        s = new PageScreen(app);
        // cb(name) builds a callback that logs its single argument with JSON.stringify. text(t)
        // wraps a string as a one-span text list, and box makes a vertical linearBox. These are
        // defined in the same call as the VirtualDom script so that every test's render code can
        // use them.
        app.js("function cb(name) { return function (a) { console.log(JSON.stringify(['cb', name, a])); }; }"
                + "function text(t) { return [{spanType: 'text', text: t}]; }"
                + "function box(children) { return {nodeType: 'linearBox', direction: 'vertical', children: children}; }"
                + script("VirtualDom", ""));
    }

    @After public void stop() { app.close(); }

    /** What the named callback last received, as JSON, or "" if it was never called. */
    static String called(String name) {
        // The prefix ["cb"," is 7 characters, the name follows, and ", adds 2 more, so the
        // argument's JSON starts at name.length() + 9. For "n" the prefix ["cb","n", is 10
        // characters long, and the final ] is cut off. A callback called with no argument logs
        // null, because JSON.stringify writes undefined array entries as null.
        List<String> lines = lines("[\"cb\",\"" + name + "\",");
        return lines.isEmpty() ? "" : lines.get(lines.size() - 1).substring(name.length() + 9, lines.get(lines.size() - 1).length() - 1);
    }

    VirtualDomPage.VirtualDomLayout layout() {
        // The first VirtualDomLayout found under the window's decor view is used; the tests render
        // only one.
        return all(app.activity.getWindow().getDecorView(), VirtualDomPage.VirtualDomLayout.class).get(0);
    }

    /** The view of the i-th keyed child of the top linearBox. */
    View child(int i) {
        // The rendered root is vdomRoot's first child. When the tree is a verticalScroll, the box
        // sits one level down inside the ScrollView, so it is unwrapped first.
        View top = layout().vdomRoot.getChildAt(0);
        if (top instanceof ScrollView) top = ((ScrollView) top).getChildAt(0);
        return ((ViewGroup) top).getChildAt(i);
    }

    @Test
    public void everyPrimitiveRendersAndSendsItsCallbacks() {
        app.js("p.render({nodeType: 'verticalScroll', child: box(["
                + " {key: 'top', child: {nodeType: 'topLevelTitleRow', title: 'Job 42'}},"
                + " {key: 'second', child: {nodeType: 'secondLevelTitleRow', title: text('Rooms'), onClickTitle: cb('title'), onOpenMore: cb('more')}},"
                + " {key: 'chamber', child: {nodeType: 'dryingChamberTitleRow', title: text('Chamber A'), color: '#00ff00ff', onOpenMore: cb('chamber-more'), onGo: cb('go')}},"
                + " {key: 'span', child: {nodeType: 'spanLineText', fontSize: 16, text: text('Hello')}},"
                + " {key: 'row', child: {nodeType: 'linearBox', direction: 'horizontal', children: ["
                + "  {key: 'c1', child: {nodeType: 'linearChild', mainWeight: 1, crossAlign: 'middle', child: {nodeType: 'monochromeIconButton', icon: 'circle_plus', color: '#0000ffff', onClick: cb('icon')}}},"
                + "  {key: 'c2', child: {nodeType: 'linearChild', mainSize: 40, child: {nodeType: 'circleProgressView', angle: 90, targetStart: 10, targetEnd: 50}}},"
                + "  {key: 'c3', child: {nodeType: 'linearChild', mainSize: 20, child: {nodeType: 'verticalProgressBar', progress: 0.5, targetHigh: 0.8, targetLow: 0.2,"
                + "    gradient: {high: '#ff0000ff', mid: '#ffff00ff', low: '#00ff00ff'}}}}]}},"
                + " {key: 'tab', child: {nodeType: 'aquamanTextTabPanel', title: 'Readings', backgroundColor: '#ffffffff', textColor: '#000000ff', onClick: cb('tab')}},"
                + " {key: 'box', child: {nodeType: 'shadowBorderBox', showTopShadow: true, child: {nodeType: 'aquamanPanel', avatar: {avatarType: 'circleNumber', number: '3'},"
                + "   lines: [{lineSize: 'large', spans: text('Panel line')}], onMoreClick: cb('panel-more')}}},"
                + " {key: 'pager', child: {nodeType: 'aquamanPager', pagerColor: '#ff8800ff', position: {ratchet: 0, content: 0}, onPositionChange: cb('page'), panels: ["
                + "   {child: {avatar: {avatarType: 'labelled', top: 'T', middle: 'M', bottom: 'B'}, lines: [{lineSize: 'small', spans: text('First panel')}]}},"
                + "   {child: {avatar: {avatarType: 'circleNumber', number: '2'}, lines: [{lineSize: 'small', spans: text('Second panel')}]}}]}},"
                + " {key: 'name', child: {nodeType: 'textInput', ref: 'name', hint: 'Your name', value: {ratchet: 0, content: 'Al'}, onValueChange: cb('name')}}])});");
        // Each lookup is called only to check that the string is displayed.
        for (String shown : new String[]{"Job 42", "Rooms", "Chamber A", "Hello", "Panel line", "First panel", "Al"}) s.text(shown);
        // Child 4 is the horizontal row. Its first child comes from the linearChild with
        // mainWeight 1, which must turn into a LinearLayout weight of 1.
        assertEquals(1f, ((LinearLayout.LayoutParams) ((ViewGroup) child(4)).getChildAt(0).getLayoutParams()).weight, 0);

        // Keyed children are indexed in render order: 0 top, 1 second, 2 chamber, 3 span, 4 row, 5
        // tab, 6 box, 7 pager, 8 name. The taps below use those indices.
        s.tap(s.text("Rooms"));
        s.tap(all(child(1), InteractiveImageView.class).get(0));
        s.tap(all(child(2), InteractiveImageView.class).get(0));
        s.tap(all(child(2), InteractiveImageView.class).get(1));
        s.tap(all(child(4), InteractiveImageView.class).get(0));
        s.tap(child(5));
        s.tap(all(child(6), InteractiveImageView.class).get(0));
        // Tapping the pager's child at index 2 must move it to the second panel, which is reported
        // as ratchet 1, content 1.
        s.tap(((ViewGroup) child(7)).getChildAt(2));
        ((EditText) s.text("Al")).setText("Alice");
        app.idle();
        for (String name : new String[]{"title", "more", "chamber-more", "go", "icon", "tab", "panel-more"}) assertEquals(name, "null", called(name));
        assertEquals("{\"ratchet\":1,\"content\":1}", called("page"));
        assertEquals("{\"ratchet\":1,\"content\":\"Alice\"}", called("name"));
    }

    /** A later render that only turns a box's top shadow on redraws the box. */
    @Test
    public void shadowBorderBoxRedrawsWhenItsTopShadowChanges() {
        String box = "box([{key: 'box', child: {nodeType: 'shadowBorderBox', showTopShadow: %s, child: {nodeType: 'topLevelTitleRow', title: 'Job'}}}])";
        app.js("p.render(" + String.format(box, "false") + ");");
        View shown = child(0);
        // The invalidation flag is cleared after the first render, so only a redraw caused by the
        // second render counts.
        shadowOf(shown).clearWasInvalidated();
        app.js("p.render(" + String.format(box, "true") + ");");
        // The same view instance is still shown, so the box is redrawn in place rather than
        // replaced.
        assertTrue(shadowOf(shown).wasInvalidated());
    }

    @Test
    public void dropdownPicksThroughItsPanelAndTheFocusBarMovesAndCloses() {
        app.js("p.render(box(["
                + " {key: 'name', child: {nodeType: 'textInput', ref: 'name', nextFocusRef: 'kind', label: 'Name', value: {ratchet: 0, content: 'Al'}}},"
                + " {key: 'kind', child: {nodeType: 'dropdownInput', ref: 'kind', prevFocusRef: 'name', label: 'Kind', hint: 'Pick one',"
                + "   options: ['Wall', 'Floor'], selectedOption: {ratchet: 0, content: null}, onSelectedOptionChange: cb('kind')}}]));");
        View focuser = layout().focuserRoot;
        // The focus bar stays hidden until an input is focused.
        assertEquals(View.GONE, focuser.getVisibility());
        // With no option selected, the dropdown view shows its hint.
        assertEquals("Pick one", ((TextView) child(1)).getHint().toString());
        s.tap(child(1));
        assertEquals(View.VISIBLE, focuser.getVisibility());
        assertEquals("Kind", ((TextView) focuser.findViewById(R.id.page_virtual_dom_focuser_label)).getText().toString());
        // Next is disabled because the dropdown spec has no nextFocusRef.
        assertFalse(focuser.findViewById(R.id.page_virtual_dom_focuser_next).isEnabled());
        s.tap(s.text("Floor"));
        // The selection is reported as the option's index, here 1 for "Floor", with ratchet 0.
        assertEquals("{\"ratchet\":0,\"content\":1}", called("kind"));
        assertEquals("Floor", ((TextView) child(1)).getText().toString());

        // Prev follows the dropdown's prevFocusRef back to the input whose ref is 'name'.
        s.tap(focuser.findViewById(R.id.page_virtual_dom_focuser_prev));
        assertTrue(child(0).isFocused());
        s.tap(child(1));
        assertEquals(View.VISIBLE, focuser.getVisibility());
        app.activity.onBackPressed();
        app.idle();
        // After idle runs, the back press has hidden the focus bar, and the next assertion checks
        // that the page itself is still shown.
        assertEquals(View.GONE, focuser.getVisibility());
        assertTrue("Back closed only the focus bar", layout().isShown());
    }

    /** Children are matched by key: kept views are reused and reordered, a changed nodeType remounts, a stale key goes. */
    @Test
    public void keyedUpdateReusesReordersAndRemountsChildren() {
        app.js("function row(t) { return {nodeType: 'topLevelTitleRow', title: t}; }"
                + "p.render(box([{key: 'a', child: row('A')}, {key: 'b', child: row('B')}, {key: 'c', child: row('C')}]));");
        // The views for keys a and c are captured so the later renders can be checked for reuse by
        // identity.
        View a = child(0), c = child(2);
        app.js("p.render(box([{key: 'c', child: row('C')}, {key: 'a', child: row('A2')}]));");
        // Key b is absent from the second render, so its view must leave the box and only two
        // children remain.
        assertEquals(2, ((ViewGroup) a.getParent()).getChildCount());
        assertSame(c, child(0));
        assertSame(a, child(1));
        // A reused view takes on the new props in place.
        assertEquals("A2", ((TextView) a).getText().toString());
        // Key c now has a different nodeType, so it gets a new view, while a keeps its view.
        app.js("p.render(box([{key: 'c', child: {nodeType: 'spanLineText', fontSize: 12, text: text('C')}}, {key: 'a', child: row('A2')}]));");
        assertNotSame(c, child(0));
        assertSame(a, child(1));
    }

    /** A value from JS replaces the typed text only when its ratchet is not behind the last one sent from here. */
    @Test
    public void textInputTakesOnlyValuesNotBehindTheUsersEdits() {
        app.js("function input(v) { return box([{key: 'n', child: {nodeType: 'textInput', ref: 'n', value: v, onValueChange: cb('n')}}]); }"
                + "p.render(input({ratchet: 0, content: 'Al'}));");
        EditText input = (EditText) child(0);
        input.setText("Alice");
        app.idle();
        // The user's edit raises the ratchet to 1.
        assertEquals("{\"ratchet\":1,\"content\":\"Alice\"}", called("n"));
        app.js("p.render(input({ratchet: 0, content: 'Bob'}));");
        // Ratchet 0 is behind the edit's ratchet 1, so "Bob" is ignored.
        assertEquals("Alice", input.getText().toString());
        app.js("p.render(input({ratchet: 1, content: 'Bob'}));");
        // Ratchet 1 is not behind, so "Bob" replaces the text.
        assertEquals("Bob", input.getText().toString());
        // Text set from JS must not trigger onValueChange, so only the user's edit is logged.
        assertEquals("set from JS, not echoed", 1, lines("[\"cb\",\"n\"").size());
    }

    @Test
    public void ratchetRules() throws Exception {
        TextInputPrimitive.Value value = new TextInputPrimitive.Value(null);
        // A JS value without a ratchet is rejected.
        assertFalse("no ratchet", value.updateFromJS(new JSONObject("{content: 'x'}")));
        // Native updates number themselves from 0 upward, each one greater than the last.
        assertEquals("{\"ratchet\":0,\"content\":\"a\"}", value.updateFromNative("a").toString());
        assertEquals("{\"ratchet\":1,\"content\":\"b\"}", value.updateFromNative("b").toString());
        assertFalse("behind", value.updateFromJS(new JSONObject("{ratchet: 0, content: 'c'}")));
        // Content equal to the current content is rejected even when its ratchet is ahead.
        assertFalse("same content", value.updateFromJS(new JSONObject("{ratchet: 5, content: 'b'}")));
        assertTrue(value.updateFromJS(new JSONObject("{ratchet: 2, content: 'c'}")));
        assertEquals("c", value.content);
        // After JS ratchet 2 is accepted, the next native update takes ratchet 3, and null content
        // leaves the content key out.
        assertEquals("{\"ratchet\":3}", value.updateFromNative(null).toString());
    }
}
