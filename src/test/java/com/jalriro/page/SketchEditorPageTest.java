/*
 * Drives the sketch editor page through its JS API and synthetic touches on EnSketchView. open
 * creates the page, applies the setup calls, makes every event it sends a JSON console line, and
 * shows it. Tests then draw with tap, drag, pinch and longPress, choose tools and colours by
 * toolbar child index, and read the sketch back from the newest done event with lastEvent. screen
 * maps sketch units to view pixels through the view's draw matrix, so targets stay correct at any
 * zoom or pan. downTime is shared gesture state: it is set on each ACTION_DOWN and reused by the
 * events that follow.
 */
package com.jalriro.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.jalriro.App;
import com.jalriro.R;
import com.jalriro.model.sketch.serializable.SerializablePaint;
import com.jalriro.ui.EnToggleBar;
import com.jalriro.ui.sketch.EnSketchView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SketchEditorPageTest {
    private App app;
    /**
     * Set by every ACTION_DOWN and reused by all later events of the gesture, pinch included, so
     * they form one touch stream.
     */
    private long downTime;

    @Before public void start() {
        app = App.start();
    }

    @After public void stop() {
        app.close();
    }

    /** Opens the editor as the app's JS does; every event the page sends is logged as JSON. */
    private void open(String calls) {
        // The trigger logs [ev, a, b, c] for every event, so each console line parses as a JSON
        // array. The setup calls run before setChild, so the page is shown already configured.
        app.js("var p = new Page_2.SketchEditor();"
                + "p.setEventTrigger(function (ev, a, b, c) { console.log(JSON.stringify([ev, a, b, c])); });"
                + calls
                + "Page_2.getNavigator().setChild(p, 'none', {title: 'Sketch'}, null, null, 'sketch');");
    }

    private EnSketchView sketch() {
        // Looked up afresh on every call, so after the page is left and shown again it returns the
        // view on screen at that moment.
        return app.view(R.id.page_sketch_editor_sketchview);
    }

    private void touch(int action, float x, float y) {
        // Only ACTION_DOWN starts a new gesture time; MOVE and UP keep the last one.
        if (action == MotionEvent.ACTION_DOWN) downTime = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        sketch().dispatchTouchEvent(e);
        e.recycle();
    }

    private void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
        app.idle();
    }

    private void drag(float x0, float y0, float x1, float y1) {
        touch(MotionEvent.ACTION_DOWN, x0, y0);
        // One halfway move between press and release, so the drag arrives in two steps.
        touch(MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2);
        touch(MotionEvent.ACTION_MOVE, x1, y1);
        touch(MotionEvent.ACTION_UP, x1, y1);
        app.idle();
    }

    /**
     * Two fingers about the view's centre, moving through the given spans; the view skips the
     * first scale step and any step of an unchanged span.
     */
    private void pinch(float... spans) {
        // The first finger goes down on the left end of the first span, at y 180.
        touch(MotionEvent.ACTION_DOWN, 160 - spans[0] / 2, 180);
        // Runs spans.length + 1 events: the second finger's pointer down (pointer index 1 packed
        // into the action), one move per later span, then that finger's pointer up.
        for (int i = 0; i <= spans.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)
                    : i == spans.length ? MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)
                    : MotionEvent.ACTION_MOVE;
            // The final pointer up reuses the last span, so lifting the finger changes nothing.
            float span = spans[Math.min(i, spans.length - 1)];
            MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
            MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
            for (int f = 0; f < 2; f++) {
                props[f].id = f;
                props[f].toolType = MotionEvent.TOOL_TYPE_FINGER;
                // The fingers sit at 160 ± span/2 on y 180, symmetric about (160, 180); a span of
                // 300 puts them at 10 and 310.
                coords[f].x = 160 + (f == 0 ? -span : span) / 2;
                coords[f].y = 180;
                coords[f].pressure = coords[f].size = 1;
            }
            MotionEvent e = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
            sketch().dispatchTouchEvent(e);
            e.recycle();
        }
        // The first finger lifts where it went down, ending the gesture.
        touch(MotionEvent.ACTION_UP, 160 - spans[0] / 2, 180);
        app.idle();
    }

    /** Holds a finger still until the long press fires. */
    private void longPress(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        app.idle();
        touch(MotionEvent.ACTION_UP, x, y);
        app.idle();
    }

    /** The screen point of a point in sketch units. */
    private float[] screen(float x, float y) {
        float[] p = {x, y};
        Matrix m = sketch().getDrawMatrix();
        // mapPoints overwrites the array in place with the screen coordinates.
        m.mapPoints(p);
        return p;
    }

    private void tool(int index) {
        ViewGroup toolbar = app.view(R.id.page_sketch_editor_toolbar);
        ((ViewGroup) toolbar.getChildAt(2)).getChildAt(index).performClick();
        app.idle();
    }

    /**
     * Taps a swatch of the open palette's stroke colours (black, blue, red, green, white), then the
     * backdrop. The picker lays its swatches out when it is drawn, as the screen would have been.
     */
    private void pickStroke(int index) {
        ViewGroup toolbar = app.view(R.id.page_sketch_editor_toolbar);
        // The colour picker is the first child of the toolbar's second child.
        View picker = ((ViewGroup) toolbar.getChildAt(1)).getChildAt(0);
        // Aims at the centre of the index-th of five equal swatches across the picker's width; on
        // a 500-pixel picker, index 2 gives x = 500 × 2.5 / 5 = 250.
        float x = picker.getWidth() * (index + 0.5f) / 5, y = picker.getHeight() / 2f;
        picker.draw(new Canvas(Bitmap.createBitmap(picker.getWidth(), picker.getHeight(), Bitmap.Config.ARGB_8888)));
        long t = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent e = MotionEvent.obtain(t, SystemClock.uptimeMillis(), action, x, y, 0);
            picker.dispatchTouchEvent(e);
            e.recycle();
        }
        ((ViewGroup) toolbar.getParent()).getChildAt(6).performClick();
        app.idle();
    }

    /** Types into the open text or measurement dialog and saves. */
    private void typeAndSave(String text) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Looks for the measurement dialog's field first and falls back to the text editor's
        // input; the positive button saves what was typed.
        EditText field = dialog.findViewById(R.id.sketch_dialog_measurement_text);
        if (field == null) field = dialog.findViewById(R.id.sketch_text_editor_dialog_input);
        field.setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.idle();
    }

    private static String xy(JSONObject o, String x, String y) throws Exception {
        // Rounds both coordinates, e.g. x 119.98 and y -72.01 give "120,-72", so small floating
        // drift does not fail comparisons.
        return Math.round(o.getDouble(x)) + "," + Math.round(o.getDouble(y));
    }

    private JSONArray lastEvent(String name) throws Exception {
        List<String> lines = App.console();
        // Searches from the newest line back. Every console line must parse as a JSON array or
        // JSONException is thrown; a missing event fails the test with the whole log.
        for (int i = lines.size() - 1; i >= 0; i--) {
            JSONArray ev = new JSONArray(lines.get(i));
            if (ev.getString(0).equals(name)) return ev;
        }
        throw new AssertionError("no " + name + " in " + lines);
    }

    @Test public void drawingWithEveryToolThenDoneSendsTheSketch() throws Exception {
        open("p.setToolbar({tools: [{tool: 'room', label: 'Room'}, {tool: 'line', label: 'Line'},"
                + " {tool: 'text', label: 'Text'}, {tool: 'measurement', label: 'Measure'}, {tool: 'arrow', label: 'Arrow'}, {tool: 'freehand', label: 'Pen'}]});");

        tool(0);
        // Room tool: the fifth tap lands back on the first point and closes a four-walled room.
        tap(40, 60); tap(280, 60); tap(280, 300); tap(40, 300); tap(40, 60);
        // done is pressed once here only to read the first wall's coordinates in sketch units.
        app.<View>view(R.id.page_sketch_editor_done).performClick();
        app.idle();
        JSONObject drawn = lastEvent("done").getJSONObject(1).getJSONArray("rooms").getJSONObject(0).getJSONArray("walls").getJSONObject(0);
        // the new room, still selected, dragged straight to the right by its top wall
        float x = (float) drawn.getDouble("x"), y = (float) drawn.getDouble("y");
        // Grabs the top wall 60 units along from its start and moves it 48 units to the right.
        float[] from = screen(x + 60, y), to = screen(x + 108, y);
        drag(from[0], from[1], to[0], to[1]);
        tool(1);
        // Line tool with the third stroke colour, red.
        pickStroke(2);
        drag(60, 330, 260, 330);
        // With draw-area on, the next room-tool shape becomes an area; the three-corner triangle
        // drawn next gives three walls.
        app.js("p.enableDrawArea();");
        tool(0);
        tap(100, 100); tap(200, 100); tap(150, 200); tap(100, 100);
        tool(2);
        tap(160, 250);
        typeAndSave("Kitchen");
        tool(3);
        drag(40, 360, 280, 360);
        typeAndSave("4 m");
        tool(4);
        drag(60, 200, 120, 150);
        tool(5);
        drag(200, 380, 300, 420);
        assertTrue(App.console().contains("[\"dirty\",null,null,null]"));

        app.<View>view(R.id.page_sketch_editor_done).performClick();
        app.idle();
        JSONObject sketch = lastEvent("done").getJSONObject(1);
        assertEquals(4, sketch.getJSONArray("rooms").getJSONObject(0).getJSONArray("walls").length());
        JSONObject moved = sketch.getJSONArray("rooms").getJSONObject(0).getJSONArray("walls").getJSONObject(0);
        // The wall moved by more than half of the 48-unit drag, and its y did not change.
        assertTrue(moved.getDouble("x") > drawn.getDouble("x") + 24);
        assertEquals(drawn.getDouble("y"), moved.getDouble("y"), 0.01);
        assertEquals(SerializablePaint.colorToString(app.activity.getResources().getColor(R.color.enRed)),
                sketch.getJSONArray("paths").getJSONObject(0).getJSONObject("paint").getString("stroke"));
        // paths[0] is the red line and paths[1] the freehand stroke, whose second action is a quad
        // curve.
        assertEquals("quad", sketch.getJSONArray("paths").getJSONObject(1).getJSONObject("path").getJSONArray("actions").getJSONObject(1).getString("type"));
        assertEquals(3, sketch.getJSONArray("areas").getJSONObject(0).getJSONArray("walls").length());
        assertEquals("Kitchen", sketch.getJSONArray("text").getJSONObject(0).getString("text"));
        assertEquals("4 m", sketch.getJSONArray("measurements").getJSONObject(0).getString("text"));
        assertEquals(1, sketch.getJSONArray("arrows").length());
    }

    @Test public void selectingTextEditsAndMovesItWithUndoAndRedo() throws Exception {
        open("p.setOverlay({text: [{text: 'Hall', paint: {text_size: 2, text_paint: '#212121FF'}, location_x: 0, location_y: 0}]});"
                + "p.setToolbar({tools: [{tool: 'line', label: 'Line'}]});");
        View undo = app.view(R.id.page_sketch_editor_undo);
        // Nothing to undo yet, so the undo button is hidden.
        assertEquals(View.INVISIBLE, undo.getVisibility());

        float[] hall = screen(0, -6);
        // The first tap selects the text and the second opens its editor.
        tap(hall[0], hall[1]);
        tap(hall[0], hall[1]);
        typeAndSave("Lobby");
        drag(hall[0], hall[1], hall[0] + 48, hall[1]);
        assertEquals(View.VISIBLE, undo.getVisibility());

        undo.performClick();
        app.idle();
        View redo = app.view(R.id.page_sketch_editor_redo);
        assertEquals(View.VISIBLE, redo.getVisibility());
        redo.performClick();
        app.idle();
        // After redo there is nothing left to redo, so the redo button is hidden again.
        assertEquals(View.INVISIBLE, redo.getVisibility());
        app.<View>view(R.id.page_sketch_editor_done).performClick();
        app.idle();
        JSONObject text = lastEvent("done").getJSONObject(1).getJSONArray("text").getJSONObject(0);
        assertEquals("Lobby", text.getString("text"));
        // location_x is in sketch units, so multiplying by the view scale gives the 48-pixel drag
        // back, within half a pixel.
        assertEquals(48, text.getDouble("location_x") * sketch().getDrawable().getScale(), 0.5);
    }

    @Test public void layersNodesAndBackReachTheJs() throws Exception {
        open("p.setLayers([{title: 'Floor 1'}, {title: 'Floor 2'}]);"
                + "p.setNodes([{id: 'n1', namespace: 'photos', icon: 'photo', state: 'default_state', index: 1, location_x: 0, location_y: 0}]);"
                + "p.setToolbar({node: {namespace: 'photos', buttons: [{icon: 'photo', label: 'Photo', event: 'take'}]}});");

        EnToggleBar layers = app.view(R.id.page_sketch_editor_layer);
        // Choosing the second layer sends layer:change with its spec and index 1.
        layers.getChildAt(1).performClick();
        app.idle();
        JSONArray layer = lastEvent("layer:change");
        assertEquals("Floor 2", layer.getJSONObject(1).getString("title"));
        assertEquals(1, layer.getInt(2));

        // The node lies at sketch origin, so tapping its screen point sends a click for n1.
        float[] node = screen(0, 0);
        tap(node[0], node[1]);
        assertEquals("n1", lastEvent("node:photos:click").getJSONObject(1).getString("id"));

        float[] empty = screen(50, 50);
        tap(empty[0], empty[1]);
        // A tap on empty space at sketch (50, 50) sends add with x about 50.
        assertEquals(50, lastEvent("node:photos:add").getDouble(1), 1);

        tool(0);
        // Tool 0 is the node namespace's Photo button; lastEvent throws when the take event is
        // missing, so this line is itself the check.
        lastEvent("node:photos:button:take");

        longPress(node[0], node[1]);
        drag(node[0], node[1], node[0] + 30, node[1]);
        JSONArray move = lastEvent("node:photos:move");
        assertEquals("n1", move.getJSONObject(1).getString("id"));
        // A 30-pixel drag after the long press moves the node by 30 / scale sketch units.
        assertEquals(30 / sketch().getDrawable().getScale(), move.getDouble(2), 1);

        app.<View>view(R.id.page_sketch_editor_back).performClick();
        app.idle();
        lastEvent("back");
    }

    @Test public void chambersDrawnAndEditedAreSentToTheJs() throws Exception {
        // the tool bar keeps one pending call, so the room tool is switched once the page shows
        open("p.setToolbar({tools: [{tool: 'room', label: 'Chamber'}]});");
        app.js("p.enableDrawChamber();");
        tool(0);
        // Four taps close a triangle, sent as a new chamber with three walls.
        tap(112, 88); tap(232, 88); tap(172, 208); tap(112, 88);
        JSONObject shape = lastEvent("moisture:addChamber").getJSONObject(1).getJSONObject("shape");
        JSONArray walls = shape.getJSONArray("walls");
        assertEquals(3, walls.length());

        // The drawn shape is passed back as a chamber with nativeModel id c1, so it can be edited.
        app.js("p.setChambers([{shape: " + shape + ", nativeModel: {id: 'c1'}}]);");
        float[] a = screen((float) walls.getJSONObject(0).getDouble("x"), (float) walls.getJSONObject(0).getDouble("y"));
        float[] b = screen((float) walls.getJSONObject(1).getDouble("x"), (float) walls.getJSONObject(1).getDouble("y"));
        // Presses the middle of the first wall; both taps that made it were at y 88, so that wall
        // is horizontal.
        longPress((a[0] + b[0]) / 2, a[1]);
        // pulling the middle of a wall inserts a corner; a tap beside the chamber ends the edit
        drag((a[0] + b[0]) / 2, a[1], (a[0] + b[0]) / 2, a[1] + 48);
        tap(20, 20);
        JSONObject edited = lastEvent("moisture:editChamber").getJSONObject(1);
        assertEquals("c1", edited.getJSONObject("nativeModel").getString("id"));
        assertEquals(4, edited.getJSONObject("shape").getJSONArray("walls").length());
    }

    @Test public void backgroundPictureShowsUnderTheSketchAndADragPansTheView() throws Exception {
        Bitmap green = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        green.eraseColor(0xff00ff00);
        File plan = new File(app.activity.getFilesDir(), "plan.jpg");
        try (FileOutputStream out = new FileOutputStream(plan)) {
            green.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        open("p.setBackground({local_uri: '" + Uri.fromFile(plan) + "'});");
        app.until(() -> !sketch().getDrawable().getCenteringBounds().isEmpty());
        // A 400×200 picture is centred on the sketch origin: x from -200 to 200 and y from -100 to
        // 100.
        assertEquals(new RectF(-200, -100, 200, 100), sketch().getDrawable().getCenteringBounds());

        float[] origin = screen(0, 0);
        // A one-finger drag over the picture pans the view by 40 and 30 pixels and does not mark
        // the sketch dirty.
        drag(origin[0], origin[1], origin[0] + 40, origin[1] + 30);
        float[] moved = screen(0, 0);
        assertEquals(origin[0] + 40, moved[0], 1);
        assertEquals(origin[1] + 30, moved[1], 1);
        assertFalse(App.console().contains("[\"dirty\",null,null,null]"));
    }

    @Test public void selectedShapesHaveTheirPointsDragged() throws Exception {
        open("p.setOverlay({rooms: [{wall_height_multiple: 1, walls: [{x: -120, y: -120, wall_type: 'wall'},"
                + " {x: -48, y: -120, wall_type: 'wall'}, {x: -48, y: -48, wall_type: 'wall'}, {x: -120, y: -48, wall_type: 'wall'}]}],"
                + " paths: [{path: {actions: [{type: 'move', x: 24, y: -120}, {type: 'line', x: 120, y: -120}]}, paint: {stroke: '#212121FF'}}],"
                + " arrows: [{color: '#212121FF', start_x: 24, start_y: 0, end_x: 120, end_y: 0}],"
                + " measurements: [{color: '#212121FF', start_x: -120, start_y: 96, end_x: 120, end_y: 96, text: '5 m', text_size: 2, placement: 'left'}]});"
                + "p.setToolbar({tools: [{tool: 'line', label: 'Line'}]});");
        // Each row is a select point, a grab point and a target, in sketch units. The first row
        // taps the middle of the room's top wall (-84, -120) and moves corner (-48, -48) to (-24,
        // -24). The other rows do the same for the end of the path, the arrow and the measurement.
        float[][] moves = {{-84, -120, -48, -48, -24, -24}, {72, -120, 120, -120, 120, -72},
                {72, 0, 120, 0, 144, 24}, {0, 96, 120, 96, 120, 144}};
        for (float[] m : moves) {
            // The tap at (0, 180) lands away from every shape, ending the selection before the
            // next row.
            float[] select = screen(m[0], m[1]), from = screen(m[2], m[3]), to = screen(m[4], m[5]), away = screen(0, 180);
            tap(select[0], select[1]);
            drag(from[0], from[1], to[0], to[1]);
            tap(away[0], away[1]);
        }
        app.<View>view(R.id.page_sketch_editor_done).performClick();
        app.idle();
        JSONObject sketch = lastEvent("done").getJSONObject(1);
        JSONObject corner = sketch.getJSONArray("rooms").getJSONObject(0).getJSONArray("walls").getJSONObject(2);
        // Each checked point now equals its row's target.
        assertEquals("-24,-24", xy(corner, "x", "y"));
        JSONObject end = sketch.getJSONArray("paths").getJSONObject(0).getJSONObject("path").getJSONArray("actions").getJSONObject(1);
        assertEquals("120,-72", xy(end, "x", "y"));
        JSONObject arrow = sketch.getJSONArray("arrows").getJSONObject(0);
        assertEquals("144,24", xy(arrow, "end_x", "end_y"));
        JSONObject measurement = sketch.getJSONArray("measurements").getJSONObject(0);
        assertEquals("120,144", xy(measurement, "end_x", "end_y"));
    }

    @Test public void leavingAndComingBackKeepsTheSketchTheToolsAndTheLayer() throws Exception {
        open("p.setLayers([{title: 'Floor 1'}, {title: 'Floor 2'}]); p.setToolbar({tools: [{tool: 'line', label: 'Line'}]});");
        app.<EnToggleBar>view(R.id.page_sketch_editor_layer).getChildAt(1).performClick();
        tool(0);
        drag(60, 330, 260, 330);

        app.js("Page_2.getNavigator().setChild(new Page_2.Login(), 'none', {title: 'Log in'}, null, null, 'login');");
        app.js("Page_2.getNavigator().setChild(p, 'none', {title: 'Sketch'}, null, null, 'sketch');");
        // After leaving for the login page and showing the same page again, the second layer stays
        // selected, the toolbar still holds one tool and the drawn line is still in the sketch.
        assertEquals(1, app.<EnToggleBar>view(R.id.page_sketch_editor_layer).getSelection());
        ViewGroup toolbar = app.view(R.id.page_sketch_editor_toolbar);
        assertEquals(1, ((ViewGroup) toolbar.getChildAt(2)).getChildCount());
        app.<View>view(R.id.page_sketch_editor_done).performClick();
        app.idle();
        assertEquals(1, lastEvent("done").getJSONObject(1).getJSONArray("paths").length());
    }

    @Test public void pinchingZoomsTheViewUpToItsLimit() throws Exception {
        open("");
        // The view skips the first step (200 to 300) and the unchanged 300, so only 300 to 600
        // scales, by 2, and the scale ends at 2.
        pinch(200, 300, 300, 600);
        assertEquals(2, sketch().getDrawable().getScale(), 0.01);
        // After the skipped steps, 300 → 3000 → 30000 → 300000 would multiply 2 by 10 three times
        // to 2000, but the scale stops at its limit of 1024.
        pinch(200, 300, 300, 3000, 30000, 300000);
        assertEquals(1024, sketch().getDrawable().getScale(), 0.01);
    }
}
