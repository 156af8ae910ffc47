package com.jalriro.page;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.jalriro.App;

/** Opens a page from JS in the started app, finds what it shows and what its handler logged. */
final class PageScreen {
    private final App app;

    PageScreen(App app) {
        this.app = app;
    }

    /** Runs new Page_2.<name>(), the setters (JS using p), setEventTrigger and setChild; each event is logged as a JSON array. */
    void open(String name, String setters) {
        app.js("var p = new Page_2." + name + "();\n" + setters
            + "\np.setEventTrigger(function () { console.log(JSON.stringify(Array.prototype.slice.call(arguments))); });"
            + "\nPage_2.getNavigator().setChild(p, 'none', {title: 'T'}, null, null, 'x');");
    }

    /** The shown view whose text is this, or null. */
    View shown(String text) {
        return find(app.activity.getWindow().getDecorView(), text);
    }

    static View find(View v, String text) {
        if (!v.isShown()) return null;
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    void assertShown(String... texts) {
        for (String text : texts) assertTrue(text + " is not shown", shown(text) != null);
    }

    /** Taps the view (or, with up > 0, its ancestor that many levels up) that shows this text. */
    void tap(String text, int up) {
        View v = shown(text);
        assertTrue(text + " is not shown", v != null);
        for (; up > 0; up--) v = (View) v.getParent();
        v.performClick();
        app.idle();
    }

    /** Taps or long-presses the list row that shows this text. */
    void tapRow(AbsListView list, String text, boolean longPress) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (find(row, text) == null) continue;
            int position = list.getPositionForView(row);
            if (longPress) list.getOnItemLongClickListener().onItemLongClick(list, row, position, position);
            else list.performItemClick(row, position, position);
            app.idle();
            return;
        }
        throw new AssertionError("no row shows " + text);
    }

    static boolean logged(String start) {
        return App.console().stream().anyMatch(l -> l.startsWith(start));
    }

    /** Each is the start of a line that the JS logged. */
    static void assertLogged(String... starts) {
        for (String start : starts) assertTrue(start + " not in " + App.console(), logged(start));
    }
}
