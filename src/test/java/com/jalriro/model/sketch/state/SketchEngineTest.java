/*
 * Exercises the sketch model against the drawable of a real EnSketchView at xhdpi, where the
 * drawable's scale is 1 and the touch slop is 32 px. A SketchState is built from dp JSON with a
 * MoveHandler and checked for an exact serialization round trip, snapping through SnapStack, hit
 * testing with slop, a type mask and priority, and SketchHistory's undo and redo. Each test takes
 * its history, config and slop from a fresh view in setUp. Coordinates passed to the hit and snap
 * calls are in px, twice the JSON values.
 */
package com.jalriro.model.sketch.state;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;

import com.jalriro.model.sketch.SketchDeviceConfig;
import com.jalriro.model.sketch.SketchHistory;
import com.jalriro.model.sketch.SketchTouchSlop;
import com.jalriro.model.sketch.shape.SketchArrow;
import com.jalriro.model.sketch.shape.SketchRoom;
import com.jalriro.model.sketch.state.util.PointHandle;
import com.jalriro.model.sketch.state.util.SnapStack;
import com.jalriro.ui.sketch.EnSketchView;
import com.jalriro.ui.sketch.EnSketchViewDrawable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The sketch rules at density 2: the JSON is in dp, the shapes in px (twice as much). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xhdpi")
public class SketchEngineTest {
    /**
     * The sample holds one of each layer. The arrow runs along the room's top edge at y=-60 dp so
     * that hit priority can be tested. The string must equal serialize's output character for
     * character, so key order and number format here are part of the test.
     */
    private static final String SKETCH = "{\"base_scale\":1,"
            + "\"rooms\":[{\"show_ceiling\":false,\"wall_height_multiple\":1,\"walls\":["
            + "{\"x\":-60,\"y\":-60,\"wall_type\":\"wall\"},{\"x\":60,\"y\":-60,\"wall_type\":\"opening\"},"
            + "{\"x\":60,\"y\":60,\"wall_type\":\"wall\"}]}],"
            + "\"paths\":[{\"path\":{\"actions\":[{\"type\":\"move\",\"x\":0,\"y\":0},{\"type\":\"line\",\"x\":100,\"y\":0}]},"
            + "\"paint\":{\"stroke\":\"#212121FF\"}}],"
            + "\"text\":[{\"text\":\"Hall\",\"paint\":{\"text_size\":2,\"text_paint\":\"#212121FF\"},\"location_x\":0,\"location_y\":80}],"
            + "\"measurements\":[{\"color\":\"#212121FF\",\"start_x\":-60,\"start_y\":90,\"end_x\":60,\"end_y\":90,"
            + "\"text\":\"4 m\",\"text_size\":2,\"placement\":\"left\"}],"
            + "\"arrows\":[{\"color\":\"#212121FF\",\"start_x\":-100,\"start_y\":-60,\"end_x\":0,\"end_y\":-60}],"
            + "\"areas\":[{\"walls\":[{\"x\":24,\"y\":24,\"wall_type\":\"wall\"},{\"x\":48,\"y\":24,\"wall_type\":\"wall\"},"
            + "{\"x\":36,\"y\":48,\"wall_type\":\"wall\"}]}]}";

    private final Context ctx = RuntimeEnvironment.getApplication();
    private EnSketchViewDrawable drawable;
    private SketchHistory history;
    private SketchDeviceConfig config;
    private SketchTouchSlop slop;

    @Before public void setUp() {
        EnSketchView view = new EnSketchView(ctx, null);
        view.setParent(null, true, null);
        drawable = view.getDrawable();
        history = drawable.getHistory();
        config = drawable.getConfig();
        slop = new SketchTouchSlop(ctx, drawable);
        // These two checks guard the numbers used below: a scale of 1 and a slop of 32 px.
        assertEquals(1, drawable.getScale(), 0);
        assertEquals(32, slop.getSketchTouchSlop(), 0);
    }

    private SketchState<Void> state(String json) throws Exception {
        // Void is the handler-state type, since a MoveHandler state carries no in-progress data.
        return new SketchState<>(history, config, new JSONObject(json), new MoveHandler(history));
    }

    @Test public void serializingRoundTripsEveryLayerInDp() throws Exception {
        // Besides the layers, this checks the dp conversion both ways: 60 dp is read as 120 px and
        // written back as 60.
        assertEquals(SKETCH, state(SKETCH).serialize(config).toString());

        // a room of one wall is dropped, and an unset base scale stays unset
        JSONObject empty = state("{\"rooms\":[{\"walls\":[{\"x\":1,\"y\":1,\"wall_type\":\"wall\"}]}]}").serialize(config);
        assertEquals(0, empty.getJSONArray("rooms").length());
        assertFalse(empty.has("base_scale"));
    }

    @Test public void snappingPrefersShapeCornersToTheGridWithinTheRadius() throws Exception {
        SketchState<Void> s = state(SKETCH);
        PointHandle handle = new PointHandle(ctx, Color.BLACK);

        // the grid point (-96,-96) is nearer than the corner (-120,-120), but corners come first
        PointF p = new PointF(-100, -104);
        // From (-100,-104) the grid point is about 8.9 px away and the corner about 25.6 px, yet
        // the corner is chosen.
        assertTrue(SnapStack.snap(handle, slop, p, 15, drawable.getGrid(), s));
        assertEquals(new PointF(-120, -120), p);

        // away from shapes the nearest grid point (48 px apart) is taken, while the grid shows
        p = new PointF(148, 300);
        assertTrue(SnapStack.snap(handle, slop, p, 15, drawable.getGrid(), s));
        // With the grid 48 px apart, 148 rounds to 144 (3×48) and 300 rounds to 288 (6×48).
        assertEquals(new PointF(144, 288), p);

        drawable.setGridVisible(false);
        p = new PointF(148, 300);
        // With the grid hidden and no shape near, snap returns false and leaves the point as it
        // was.
        assertFalse(SnapStack.snap(handle, slop, p, 15, drawable.getGrid(), s));
        assertEquals(new PointF(148, 300), p);
    }

    @Test public void hitTestsUseTheSlopTheMaskAndThePriority() throws Exception {
        SketchState<Void> s = state(SKETCH);

        // the line runs from (0,0) to (200,0) px; the slop is 32 px
        assertTrue(s.hitPath(slop, 100, 31) != null);
        assertNull(s.hitPath(slop, 100, 34));
        // Past the line's end at (200,0), this point is 34 px from the endpoint, so it misses too.
        assertNull(s.hitPath(slop, 234, 0));

        // text hits only inside its bounds
        RectF text = s.text.get(0).getBounds();
        assertTrue(s.hitText(slop, text.centerX(), text.centerY()) != null);
        // The point is only 2 px outside the bounds, well under the 32 px slop.
        assertNull(s.hitText(slop, text.right + 2, text.centerY()));

        // the arrow lies on the room's top wall: arrows go before rooms, unless masked out
        assertTrue(s.hit(slop, -100, -120, SketchState.HIT_ALL).shape instanceof SketchArrow);
        assertTrue(s.hit(slop, -100, -120, SketchState.HIT_ROOM).shape instanceof SketchRoom);
        // HIT_MOISTURE selects neither shape, so nothing is found there.
        assertNull(s.hit(slop, -100, -120, SketchState.HIT_MOISTURE));
        assertNull(s.hit(slop, 500, 500, SketchState.HIT_ALL));
    }

    @Test public void historyUndoesRedoesAndDropsTheRedoBranchOnANewEdit() throws Exception {
        // This is the state the drawable started with.
        SketchState<?> a = history.getState();
        SketchState<Void> b = state("{\"paths\":[{\"path\":{\"actions\":[{\"type\":\"move\",\"x\":0,\"y\":0},"
                + "{\"type\":\"line\",\"x\":9,\"y\":0}]},\"paint\":{\"stroke\":\"#212121FF\"}}]}");
        SketchState<Void> c = state(SKETCH);
        history.pushState(b);
        history.pushState(c);

        history.undo();
        assertSame(b, history.getState());
        history.redo();
        // The second redo has nothing left to redo, so c stays current; the third undo below
        // likewise stays at a.
        history.redo();
        assertSame(c, history.getState());
        history.undo();
        history.undo();
        history.undo();
        assertSame(a, history.getState());
        assertFalse(history.hasUndo());

        // nodes stay out of the history
        history.setNodes(new JSONArray("[{\"id\":\"n1\",\"icon\":\"photo\",\"state\":\"dry\",\"location_x\":1,\"location_y\":2}]"));
        // This redo moves from a to b, so b2 is pushed while b is current and c is the redo
        // branch.
        history.redo();
        // an equivalent state replaces the current one, and the redo branch goes
        SketchState<Void> b2 = b.mutate().build();
        history.pushState(b2);
        assertSame(b2, history.getState());
        assertFalse(history.hasRedo());
        history.undo();
        assertSame(a, history.getState());
        // The nodes set before the undo are still there afterwards.
        assertEquals(1, history.getNodes().size());
    }

    @Test public void serializingFinishesTheShapeBeingDrawn() throws Exception {
        DrawRoomHandler handler = new DrawRoomHandler(history);
        SketchState<DrawRoomHandler.DrawRoomState> s = history.getState().setHandler(handler);
        for (PointF p : new PointF[]{new PointF(0, 0), new PointF(96, 0), new PointF(96, 96)}) {
            // Each add returns a new handler state, which is set into a new SketchState, so s is
            // rebuilt once per point.
            s = s.mutate().set(s.handlerState.add(p)).build();
        }
        history.pushState(s);

        // The points still being drawn come out as a room, with px turned into dp: 96 becomes 48.
        JSONObject json = history.serialize(config);
        assertEquals("[{\"x\":0,\"y\":0,\"wall_type\":\"wall\"},{\"x\":48,\"y\":0,\"wall_type\":\"wall\"},"
                        + "{\"x\":48,\"y\":48,\"wall_type\":\"wall\"}]",
                json.getJSONArray("rooms").getJSONObject(0).getJSONArray("walls").toString());
    }
}
