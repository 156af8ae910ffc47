package com.jalriro.page;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import com.jalriro.App;
import com.jalriro.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** Opens a page from JS in the started app, finds what it shows and what its handler logged. */
public final class PageScreen {
    private final App app;

    public PageScreen(App app) {
        this.app = app;
    }

    /** JS that runs new Page_2.<name>(), the setters (JS using p), setEventTrigger and setChild; each event is logged as a JSON array. */
    public static String script(String name, String setters) {
        return "var p = new Page_2." + name + "();\n" + setters
            + "\np.setEventTrigger(function () { console.log(JSON.stringify(Array.prototype.slice.call(arguments))); });"
            + "\nPage_2.getNavigator().setChild(p, 'none', {title: 'T'}, null, null, 'x');";
    }

    /** Opens the page: runs script(name, setters). */
    public void open(String name, String setters) {
        app.js(script(name, setters));
    }

    /**
     * Opens the Form page with these fields (a JS array). Its events are logged by the global log(),
     * and thunk(name) makes a field callback that logs its name and arguments.
     */
    public void openForm(String fields) {
        app.js("function log() { console.log(JSON.stringify(Array.prototype.slice.call(arguments))); }"
            + "function thunk(name) { return function () { log.apply(null, [name].concat(Array.prototype.slice.call(arguments))); }; }"
            + "var form = new Page_2.Form(); form.setEventTrigger(log);"
            + "form.setFields(" + fields + ");"
            + "Page_2.getNavigator().setChild(form, 'none', {title: 'Form'}, null, null, 'form');");
    }

    /** What the open form's serialize() hands to the JS. */
    public JSONObject serializedForm() throws JSONException {
        app.js("form.serialize(function (v) { console.log('values ' + JSON.stringify(v)); });");
        List<String> log = App.console();
        return new JSONObject(log.get(log.size() - 1).substring(7));
    }

    /** The input of the open form's i-th part. */
    public EditText formInput(int i) {
        return ((ViewGroup) app.view(R.id.page_form_body)).getChildAt(i).findViewById(R.id.page_form_field_input);
    }

    /** The shown view whose text is this, or null. */
    public View shown(String text) {
        return find(app.activity.getWindow().getDecorView(), text);
    }

    /** The shown text view whose text is exactly this; fails if there is none. */
    public TextView text(String text) {
        TextView v = find(app.activity.getWindow().getDecorView(), text);
        if (v == null) throw new AssertionError("no view shows \"" + text + "\"");
        return v;
    }

    static TextView find(View root, String text) {
        for (TextView v : all(root, TextView.class)) if (text.equals(v.getText().toString())) return v;
        return null;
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
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), cls, found);
    }

    public void assertShown(String... texts) {
        for (String text : texts) assertTrue(text + " is not shown", shown(text) != null);
    }

    /** Taps the view and lets the JS take the event (a page drops an event that comes while the last one runs). */
    public void tap(View v) {
        v.performClick();
        app.idle();
    }

    public void tap(int id) {
        tap(app.view(id));
    }

    /** Taps the view (or, with up > 0, its ancestor that many levels up) that shows this text. */
    public void tap(String text, int up) {
        View v = shown(text);
        assertTrue(text + " is not shown", v != null);
        for (; up > 0; up--) v = (View) v.getParent();
        tap(v);
    }

    /** The nearest ancestor of v (v included) that reacts to a tap. */
    public static View clickable(View v) {
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        return v;
    }

    /** Taps or long-presses the list row that shows this text. */
    public void tapRow(AbsListView list, String text, boolean longPress) {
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

    /** The console lines that the JS logged, in order, that start with the given text. */
    public static List<String> lines(String start) {
        List<String> lines = new ArrayList<>();
        for (String line : App.console()) if (line.startsWith(start)) lines.add(line);
        return lines;
    }

    public static boolean logged(String start) {
        return !lines(start).isEmpty();
    }

    /** Each is the start of a line that the JS logged. */
    public static void assertLogged(String... starts) {
        for (String start : starts) assertTrue(start + " not in " + App.console(), logged(start));
    }

    /**
     * The last event of that name that the page sent, as JSON [ev, a, b] (arguments it left out
     * are null, those past b are dropped), or null.
     */
    public static String event(String name) {
        List<String> lines = lines("[\"" + name + "\"");
        if (lines.isEmpty()) return null;
        String line = lines.get(lines.size() - 1);
        int args = 1;
        for (int i = 1, depth = 0; i < line.length() - 1; i++) {
            char c = line.charAt(i);
            if (c == '"') {
                while (line.charAt(++i) != '"') if (line.charAt(i) == '\\') i++;
            } else if (c == '[' || c == '{') depth++;
            else if (c == ']' || c == '}') depth--;
            else if (c == ',' && depth == 0 && ++args > 3) return line.substring(0, i) + "]";
        }
        return line.substring(0, line.length() - 1) + ",null".repeat(3 - args) + "]";
    }
}
