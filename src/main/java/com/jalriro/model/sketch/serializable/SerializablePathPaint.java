/*
 * Supplies cached stroke-and-fill paints for sketch paths and draws a path through a
 * QueryableMatrix with them. create builds a key from the two colors and returns one shared
 * instance per pair, so equal colors share the same object and its scratch Path. Drawing
 * transforms the path into that scratch Path, paints the optional fill at an alpha chosen by
 * PathLife, then paints the stroke. serialize and create(JSONObject) read and write the same
 * "stroke" and "fill" keys.
 */
package com.jalriro.model.sketch.serializable;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.jalriro.R;
import com.jalriro.model.sketch.matrix.QueryableMatrix;
import com.jalriro.util.JalriroError;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SerializablePathPaint extends SerializablePaint {
    private static final String TAG = "SerializablePathPaint";

    /**
     * Keyed by the two colors' RGBA hex joined by ':'. Entries are never removed, and the Context
     * kept is the first caller's.
     */
    private static HashMap<String, SerializablePathPaint> cache = new HashMap<>();

    final int foreground;
    final int background;
    final Path draw_path = new Path();
    final Paint stroke;
    final Paint fill;

    private SerializablePathPaint(Context context, int foreground, int background) {
        super(context);
        this.foreground = foreground;
        this.background = background;

        final Resources resources = context.getResources();

        stroke = new Paint();
        stroke.setColor(foreground);
        stroke.setAntiAlias(true);
        stroke.setStyle(Paint.Style.STROKE);
        stroke.setStrokeJoin(Paint.Join.ROUND);
        stroke.setStrokeCap(Paint.Cap.ROUND);
        // The width applies after the path is transformed by the matrix, so zooming does not scale
        // the stroke.
        stroke.setStrokeWidth(resources.getDimension(R.dimen.sketchPathStroke));

        if (background == Color.TRANSPARENT) {
            // A transparent background gets no fill Paint; hasFill then reports false and draw
            // skips the fill.
            fill = null;
        } else {
            // Copies the stroke's anti-aliasing, joins, caps and width, then switches to a solid
            // fill.
            fill = new Paint(stroke);
            fill.setStyle(Paint.Style.FILL);
            fill.setColor(background);
        }
    }

    /** True if the drawing operations can render a fill. */
    public boolean hasFill() {
        return fill != null;
    }

    public int getForeground() {
        return foreground;
    }

    public int getBackground() {
        return background;
    }

    public void draw(Canvas canvas, QueryableMatrix matrix, Path path, PathLife life) {
        // Null canvas bounds turn off the visibility test, so the path is always drawn.
        draw(canvas, matrix, null, path, null, life);
    }

    public void draw(Canvas canvas, QueryableMatrix matrix, RectF canvas_bounds, Path path, RectF path_bounds, PathLife state) {
        // skip paths that lie outside the canvas bounds.
        if (canvas_bounds == null || canvas_bounds.contains(path_bounds) || RectF.intersects(canvas_bounds, path_bounds)) {
            // Transforms into the shared draw_path rather than the caller's path, so the stored
            // path stays in model coordinates.
            matrix.transformPath(path, draw_path);
            if (hasFill()) {
                // The PathLife alpha replaces the background color's own alpha on each draw; an
                // ephemeral path, for example, gets 50.
                fill.setAlpha(state.getFillAlpha());
                canvas.drawPath(draw_path, fill);
            }
            // The stroke is drawn last so the outline sits on top of the fill.
            canvas.drawPath(draw_path, stroke);
        }
    }

    public enum PathLife {
        normal {
            @Override
            public int getFillAlpha() {
                return 200;
            }
        }, ephemeral {
            @Override
            public int getFillAlpha() {
                return 50;
            }
        };

        public abstract int getFillAlpha();
    }

    @Override
    public JSONObject serialize() {
        JSONObject payload = new JSONObject();
        try {
            payload.put("stroke", colorToString(foreground));
            // A transparent fill is left out, and create(JSONObject) restores it as
            // Color.TRANSPARENT by default.
            if (background != Color.TRANSPARENT) {
                payload.put("fill", colorToString(background));
            }
        } catch (JSONException ex) {
            JalriroError.nonfatal(TAG, "error serializing paint", ex);
        }
        return payload;
    }
    public static SerializablePathPaint create(Context context, int strokeColor, int fillColor) {
        final StringBuilder sb = new StringBuilder();
        appendColor(sb, strokeColor);
        sb.append(':');
        appendColor(sb, fillColor);

        final String key = sb.toString();

        SerializablePathPaint cached = cache.get(key);
        if (cached == null) {
            cached = new SerializablePathPaint(context, strokeColor, fillColor);
            cache.put(key, cached);
        }

        return cached;
    }
    public static SerializablePathPaint create(Context context, JSONObject json) {
        int strokeColor = extractColor(json, "stroke", Color.BLACK);
        int fillColor = extractColor(json, "fill", Color.TRANSPARENT);
        return create(context, strokeColor, fillColor);
    }
}
