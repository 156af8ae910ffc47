package com.jalriro.page;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalriro.App;

import java.util.ArrayList;
import java.util.List;

/** What the table, list, FNOL and virtual-DOM page tests share: opening a page from JS, the events it sent, its views. */
public final class TablesE3Kit {
    private TablesE3Kit() {
    }

    /** Opens Page_2.<page> with setup calls on `p`; each event is logged as JSON [ev, a, b]. */
    public static String open(String page, String setup) {
        return "var p = new Page_2." + page + "(); p.setEventTrigger(function (ev, a, b) { console.log(JSON.stringify([ev, a, b])); });"
                + setup + "Page_2.getNavigator().setChild(p, 'none', {title: 'x'}, null, null, 'x');";
    }

    /** The console lines that the JS logged, in order, that start with the given text. */
    public static List<String> logged(String prefix) {
        List<String> lines = new ArrayList<>();
        for (String line : App.console()) if (line.startsWith(prefix)) lines.add(line);
        return lines;
    }

    /** The last event of that name that the page sent, as JSON [ev, a, b], or null. */
    public static String event(String name) {
        List<String> lines = logged("[\"" + name + "\"");
        return lines.isEmpty() ? null : lines.get(lines.size() - 1);
    }

    /** Every shown view of the class under root, depth first. */
    public static <V extends View> List<V> all(View root, Class<V> cls) {
        List<V> found = new ArrayList<>();
        collect(root, cls, found);
        return found;
    }

    private static <V extends View> void collect(View v, Class<V> cls, List<V> found) {
        if (!v.isShown()) return;
        if (cls.isInstance(v)) found.add(cls.cast(v));
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), cls, found);
        }
    }

    /** The shown text view whose text is exactly this; fails if there is none. */
    public static TextView text(App app, String text) {
        for (TextView t : all(app.activity.getWindow().getDecorView(), TextView.class)) {
            if (text.equals(t.getText().toString())) return t;
        }
        throw new AssertionError("no view shows \"" + text + "\"");
    }

    /** Taps the view and lets the JS take the event (a page drops an event that comes while the last one runs). */
    public static void tap(App app, View v) {
        v.performClick();
        app.idle();
    }

    /** The nearest ancestor of v (v included) that reacts to a tap. */
    public static View clickable(View v) {
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        return v;
    }
}
