/*
 * Stores a sketch stroke as a list of move, line and quadratic actions, and replays them into an
 * Android Path as the list is built. It also caches the path's bounds and whether any quad occurs.
 * Actions are read from and written to JSON, with coordinates converted by SketchDeviceConfig.px
 * on read and dp on write, so the JSON holds dp and memory holds px. Iterating the path yields
 * snap points only when every action is a move or a line. Offsetting builds a new path from
 * shifted copies of the actions and leaves this one unchanged.
 */
package com.jalriro.model.sketch.serializable;

import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import androidx.annotation.NonNull;

import com.jalriro.jsenv.JsEnv;
import com.jalriro.model.sketch.SketchDeviceConfig;
import com.jalriro.util.JalriroError;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SerializablePath implements Iterable<PointF> {
    private static final String TAG = "SerializablePath";

    public abstract static class Action {
        /**
         * Looks the type name up in Type. An unknown name makes valueOf throw, which is logged and
         * turned into null so that the caller can skip that entry.
         */
        static Action create(SketchDeviceConfig config, JSONObject json) {
            try {
                return Type.valueOf(JsEnv.nonNullString(json, "type")).create(config, json);
            } catch (IllegalArgumentException ex) {
                JalriroError.nonfatal(TAG, "unknown action: " + json.toString(), ex);
                return null;
            }
        }

        /**
         * @param path the path to activate this action on.
         */
        abstract void perform(Path path);

        /**
         * Serialize this action.
         *
         * @return the JSON object representing this action.
         */
        abstract JSONObject serialize(SketchDeviceConfig config);

        /**
         * Modify the param with the snap point for this action.
         */
        abstract void getSnapPoint(PointF result);

        /**
         * Create an action offset by parameters.
         */
        abstract Action offset(float dx, float dy);

        /**
         * The constant names double as the JSON "type" strings, so renaming one breaks reading
         * stored paths.
         */
        enum Type {
            move {
                @Override
                public Action create(SketchDeviceConfig config, JSONObject json) {
                    return new Move(config, json);
                }
            },
            line {
                @Override
                public Action create(SketchDeviceConfig config, JSONObject json) {
                    return new Line(config, json);
                }
            },
            quad {
                @Override
                public Action create(SketchDeviceConfig config, JSONObject json) {
                    return new Quad(config, json);
                }
            };

            public abstract Action create(SketchDeviceConfig config, JSONObject json);
        }
    }

    /**
     * An action with a single x, y pair. Move and Line are PointActions; Quad is not.
     */
    public abstract static class PointAction extends Action {
        /**
         * @return a PointF where x and y represent the x and y of this action.
         */
        public abstract PointF asPoint();
    }

    public static final class Move extends PointAction {
        private final float x;
        private final float y;

        public Move(float x, float y) {
            this.x = x;
            this.y = y;
        }

        public Move(PointF p) {
            x = p.x;
            y = p.y;
        }

        public Move(SketchDeviceConfig config, JSONObject json) {
            // JSON coordinates are in dp and are converted to px here; serialize converts them
            // back with dp.
            this(config.px((float) json.optDouble("x")), config.px((float) json.optDouble("y")));
        }

        @Override
        void perform(Path path) {
            path.moveTo(x, y);
        }

        @Override
        JSONObject serialize(SketchDeviceConfig config) {
            JSONObject json = new JSONObject();
            try {
                json.put("type", Type.move.toString());
                json.put("x", config.dp(x));
                json.put("y", config.dp(y));
            } catch (JSONException ex) {
                JalriroError.nonfatal(TAG, "error serializing move: " + this.toString(), ex);
            }
            return json;
        }

        @Override
        void getSnapPoint(PointF result) {
            result.set(x, y);
        }

        @Override
        Action offset(float dx, float dy) {
            return new Move(x + dx, y + dy);
        }

        @Override
        public PointF asPoint() {
            return new PointF(x, y);
        }
    }

    public static final class Line extends PointAction {
        private final float x;
        private final float y;

        public Line(float x, float y) {
            this.x = x;
            this.y = y;
        }

        public Line(PointF p) {
            x = p.x;
            y = p.y;
        }

        public Line(SketchDeviceConfig config, JSONObject json) {
            // Same dp-to-px conversion as Move.
            this(config.px((float) json.optDouble("x")), config.px((float) json.optDouble("y")));
        }

        @Override
        void perform(Path path) {
            path.lineTo(x, y);
        }

        @Override
        JSONObject serialize(SketchDeviceConfig config) {
            JSONObject json = new JSONObject();
            try {
                json.put("type", Type.line.toString());
                json.put("x", config.dp(x));
                json.put("y", config.dp(y));
            } catch (JSONException ex) {
                JalriroError.nonfatal(TAG, "error serializing line: " + this.toString(), ex);
            }
            return json;
        }

        @Override
        void getSnapPoint(PointF result) {
            result.set(x, y);
        }

        @Override
        Action offset(float dx, float dy) {
            return new Line(x + dx, y + dy);
        }

        @Override
        public PointF asPoint() {
            return new PointF(x, y);
        }
    }
    /**
     * Quadratic curve from the current point, with (x1, y1) as the control point and (x2, y2) as
     * the end point.
     */
    public static final class Quad extends Action {
        private final float x1;
        private final float y1;
        private final float x2;
        private final float y2;

        public Quad(float x1, float y1, float x2, float y2) {
            this.x1 = x1;
            this.y1 = y1;
            this.x2 = x2;
            this.y2 = y2;
        }

        public Quad(SketchDeviceConfig config, JSONObject json) {
            this(config.px((float) json.optDouble("x1")), config.px((float) json.optDouble("y1")),
                    config.px((float) json.optDouble("x2")), config.px((float) json.optDouble("y2")));
        }

        @Override
        void perform(Path path) {
            path.quadTo(x1, y1, x2, y2);
        }

        @Override
        JSONObject serialize(SketchDeviceConfig config) {
            JSONObject json = new JSONObject();
            try {
                json.put("type", Type.quad.toString());
                json.put("x1", config.dp(x1));
                json.put("y1", config.dp(y1));
                json.put("x2", config.dp(x2));
                json.put("y2", config.dp(y2));
            } catch (JSONException ex) {
                JalriroError.nonfatal(TAG, "error serializing quad: " + this.toString(), ex);
            }
            return json;
        }

        @Override
        void getSnapPoint(PointF result) {
            // Snaps to the end point, not to the control point.
            result.set(x2, y2);
        }

        @Override
        Action offset(float dx, float dy) {
            // Both the control point and the end point shift, so the curve moves without changing
            // shape.
            return new Quad(x1 + dx, y1 + dy, x2 + dx, y2 + dy);
        }
    }

    /**
     * Yields each action's snap point in path order, reusing one PointF for all of them.
     */
    static class SnapPointIterator implements Iterator<PointF> {
        final PointF point = new PointF();
        final Iterator<Action> iterator;
        SnapPointIterator(List<Action> actions) {
            for (Action action : actions) {
                // only paths made solely of moves and lines yield snap points.
                if (!(action instanceof Move) && !(action instanceof Line)) {
                    // A null iterator makes hasNext false from the start, so a path with any quad
                    // yields no points at all.
                    iterator = null;
                    return;
                }
            }

            iterator = actions.iterator();
        }

        @Override
        public boolean hasNext() {
            return iterator != null && iterator.hasNext();
        }

        @Override
        public PointF next() {
            // The same PointF is overwritten on each call, so a caller that keeps a point must
            // copy it before advancing.
            iterator.next().getSnapPoint(point);
            return point;
        }

        @Override
        public void remove() {
            // noop
        }
    }

    final Path path;
    final ArrayList<Action> actions;
    final boolean hasQuad;
    final RectF bounds;

    /**
     * Replays each parsed action into the path as it is added, so the path and the action list
     * stay in the same order. Entries that Action.create rejects are dropped from both.
     */
    public SerializablePath(SketchDeviceConfig config, JSONObject path) {
        this.path = new Path();
        JSONArray actions = path.optJSONArray("actions");
        this.actions = new ArrayList<>(actions.length());

        boolean hasQuad = false;
        for (int i = 0; i < actions.length(); i++) {
            Action action = Action.create(config, actions.optJSONObject(i));
            if (action == null) {
                continue;
            }

            this.actions.add(action);
            action.perform(this.path);
            if (action instanceof Quad) {
                hasQuad = true;
            }
        }

        this.hasQuad = hasQuad;
        bounds = new RectF();
        // Bounds are computed once, after all actions have been replayed.
        this.path.computeBounds(bounds, true);
    }

    /**
     * Builds the path from actions that already exist. The list is copied, so later changes to the
     * caller's list do not reach this path.
     */
    public SerializablePath(List<Action> actions) {
        path = new Path();
        boolean hasQuad = false;
        for (Action action : actions) {
            action.perform(path);
            if (action instanceof Quad) {
                hasQuad = true;
            }
        }

        this.hasQuad = hasQuad;
        bounds = new RectF();
        path.computeBounds(bounds, true);
        this.actions = new ArrayList<>(actions);
    }

    /**
     * Create a serializable path offset by dx, dy.
     */
    public SerializablePath(SerializablePath src, float dx, float dy) {
        // Offsetting keeps each action's type, so the quad flag carries over unchanged. For
        // example, a Move at (10, 20) with dx 5 and dy -5 becomes a Move at (15, 15).
        hasQuad = src.hasQuad;
        path = new Path();
        actions = new ArrayList<>(src.actions.size());
        for (Action a : src.actions) {
            final Action na = a.offset(dx, dy);
            actions.add(na);
            na.perform(path);
        }

        bounds = new RectF();
        path.computeBounds(bounds, true);
    }

    /** @return the android path representation of this path. */
    public Path getPath() {
        return path;
    }
    /**
     * True when nothing would be drawn: there are no actions, or there are only moves.
     */
    public boolean isEmpty() {
        for (Action action : actions) {
            if (!(action instanceof Move)) {
                return false;
            }
        }
        return true;
    }
    public boolean hasQuad() {
        return hasQuad;
    }
    /**
     * Bounds of the path in px, as computed at construction.
     */
    public RectF getBounds() {
        return bounds;
    }
    public JSONObject serialize(SketchDeviceConfig config) {
        // Writes {"actions": [...]} with each action's own JSON, in dp and in path order. The
        // JSON-reading constructor reads this form back.
        JSONObject json = new JSONObject();
        final JSONArray array = new JSONArray();
        for (Action action : actions) {
            array.put(action.serialize(config));
        }

        try {
            json.put("actions", array);
        } catch (JSONException ex) {
            JalriroError.nonfatal(TAG, "failed to serialize actions: " + array.toString(), ex);
        }
        return json;
    }
    @Override
    public @NonNull Iterator<PointF> iterator() {
        // Returns a fresh iterator on each call; it is empty if the path has any quad.
        return new SnapPointIterator(actions);
    }
    public int actionCount() {
        return actions.size();
    }
    /**
     * Returns the stored list itself as an Iterable, not a copy.
     */
    public Iterable<Action> iterActions() {
        return actions;
    }
}
