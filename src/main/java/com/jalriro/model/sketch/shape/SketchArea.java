/*
 * Models a floor-plan area as a ring of corner points, each tagged as a solid wall or an opening.
 * The constructor builds a path and a bounding rect from those points once. Each point's segment
 * runs to the next point, and the last point wraps back to the first; only solid segments go into
 * the path. Drawing maps the stored data-space path through the view matrix each time, while hit
 * testing and snapping read the points directly. The JSON constructor and serialize round-trip the
 * points, converting between dp in JSON and px in memory.
 */
package com.jalriro.model.sketch.shape;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import androidx.annotation.NonNull;

import com.jalriro.R;
import com.jalriro.jsenv.JsEnv;
import com.jalriro.linalg.LineSegment;
import com.jalriro.model.sketch.SketchDeviceConfig;
import com.jalriro.model.sketch.SketchTouchSlop;
import com.jalriro.model.sketch.matrix.QueryableMatrix;
import com.jalriro.model.sketch.state.util.PointHandle;
import com.jalriro.model.sketch.state.util.SnapStack;
import com.jalriro.util.EnDrawUtil;
import com.jalriro.util.JalriroError;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.pcollections.PVector;
import org.pcollections.TreePVector;

public class SketchArea implements SketchShape, SnapStack.Provider {
    /**
     * The type belongs to the segment that starts at the point carrying it and runs to the next
     * point in the list.
     */
    public enum WallType {
        // a solid wall, drawn as a line to the next point
        wall,
        // an opening in the wall, not drawn
        opening,
        ;
    }

    /**
     * One corner of the area plus the type of the segment that leaves it toward the next corner.
     */
    public static class Wall {
        public final WallType type;
        public final PointF point;

        public Wall(WallType type, PointF point) {
            this.type = type;
            this.point = point;
        }

        @NonNull
        public JSONObject serialize(@NonNull SketchDeviceConfig deviceConfig) {
            JSONObject object = new JSONObject();
            try {
                // Coordinates are held in px and written in dp, so saved sketches do not depend on
                // screen density; fromJSON applies the inverse px conversion.
                object.put("x", deviceConfig.dp(point.x));
                object.put("y", deviceConfig.dp(point.y));
                object.put("wall_type", type.toString());
            } catch (JSONException ex) {
                JalriroError.nonfatal(TAG, "error serializing area wall", ex);
            }
            return object;
        }

        @NonNull
        public static Wall fromJSON(@NonNull SketchDeviceConfig deviceConfig,
                                    @NonNull JSONObject json) {
            // valueOf accepts only the exact enum names "wall" or "opening", as written by
            // serialize through toString; any other string throws IllegalArgumentException.
            WallType type = WallType.valueOf(JsEnv.nonNullString(json, "wall_type"));
            // optDouble yields NaN for a missing x or y key.
            PointF point = new PointF(
                    deviceConfig.px((float) json.optDouble("x")),
                    deviceConfig.px((float) json.optDouble("y"))
            );
            return new Wall(type, point);
        }

    }

    private static final String TAG = "SketchArea";

    public final PVector<Wall> walls;

    /**
     * Path of the solid wall segments in data space, built once and never transformed in place.
     */
    final Path path;
    /**
     * Reusable buffer that receives the view-transformed copy of path on each draw, so drawing
     * does not allocate a new Path.
     */
    final Path drawPath = new Path();
    // bounds are calculated in data space and NOT recalculated when the data is transformed
    final RectF bounds;
    final Paint paint;

    public SketchArea(@NonNull SketchDeviceConfig deviceConfig, List<Wall> walls) {
        this.walls = TreePVector.from(walls);
        this.path = new Path();
        this.bounds = new RectF();

        RectF tmp = new RectF();
        // create the path
        for (int i = 0; i < walls.size(); ++i) {
            // The modulo wraps the last index to 0 so the ring closes: with 3 walls, i=2 pairs
            // with wall 0.
            int next = (i + 1) % walls.size();
            Wall wall = walls.get(i);
            Wall nextWall = walls.get(next);
            // Each solid segment is its own moveTo/lineTo contour, so openings leave real gaps.
            // Example: walls [A wall, B opening, C wall] give segments A→B and C→A, and B→C is
            // left out.
            if (wall.type == WallType.wall) {
                path.moveTo(wall.point.x, wall.point.y);
                path.lineTo(nextWall.point.x, nextWall.point.y);
            }

            // calc bounds
            if (i == 0) {
                EnDrawUtil.setRect(tmp, wall.point.x, wall.point.y);
                EnDrawUtil.setRect(bounds, wall.point.x, wall.point.y);
            } else {
                tmp.union(wall.point.x, wall.point.y);
                bounds.union(wall.point.x, wall.point.y);
            }
        }

        // set up drawing paint
        Resources res = deviceConfig.getContext().getResources();
        this.paint = new Paint();
        // Stroke-only paint in the app's black colour at the path stroke width; round joins and
        // caps smooth the ends where separate segment contours meet.
        paint.setColor(res.getColor(R.color.enBlack));
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(res.getDimension(R.dimen.sketchPathStroke));
    }

    public SketchArea(@NonNull SketchDeviceConfig deviceConfig,
                      @NonNull JSONObject jsonObject) {
        // A missing "walls" array yields an empty list, which gives a shape with no path that
        // isValid rejects.
        this(deviceConfig, createWalls(deviceConfig, jsonObject.optJSONArray("walls")));
    }

    @NonNull
    private static ArrayList<Wall> createWalls(@NonNull SketchDeviceConfig deviceConfig,
                                               JSONArray wallsArray) {
        if (wallsArray == null) {
            return new ArrayList<>();
        } else {
            ArrayList<Wall> walls = new ArrayList<>(wallsArray.length());
            for (int i = 0; i < wallsArray.length(); ++i) {
                walls.add(Wall.fromJSON(deviceConfig, wallsArray.optJSONObject(i)));
            }
            return walls;
        }
    }

    @Override
    public boolean isValid() {
        // At least two points are needed to form one segment; with a single point the loops would
        // pair it with itself.
        return this.walls.size() > 1;
    }

    @Override
    @NonNull
    public RectF getBounds() {
        return bounds;
    }

    @Override
    public void draw(@NonNull Canvas canvas, QueryableMatrix viewMatrix, RectF clipBounds) {
        // A null clip means always draw; otherwise the clip is compared directly against the
        // data-space bounds, and the shape is skipped when the two do not overlap.
        if (clipBounds == null || clipBounds.contains(bounds) || RectF.intersects(clipBounds, bounds)) {
            viewMatrix.transformPath(path, drawPath);
            canvas.drawPath(drawPath, paint);
        }
    }

    @Override
    public boolean hit(@NonNull RectF area) {
        // true if any wall segment of the area intersects the given rect
        for (int i = 0; i < walls.size(); ++i) {
            // Every segment is tested, including openings, so an area can be hit on a gap that is
            // not drawn.
            int next = (i + 1) % walls.size();
            PointF centroidPoint = walls.get(i).point;
            PointF centroidNext = walls.get(next).point;
            if (LineSegment.intersectRect(centroidPoint, centroidNext, area)) {
                return true;
            }
        }
        return false;
    }

    @NonNull
    @Override
    public JSONObject serialize(@NonNull SketchDeviceConfig deviceConfig) {
        JSONObject json = new JSONObject();
        try {
            JSONArray wallsJson = new JSONArray();
            for (Wall wall : walls) {
                wallsJson.put(wall.serialize(deviceConfig));
            }
            json.put("walls", wallsJson);
        } catch (JSONException ex) {
            JalriroError.nonfatal(TAG, "error serializing area", ex);
        }

        return json;
    }

    @NonNull
    @Override
    public List<SnapStack.SnapPoint> snapPoints(@NonNull PointHandle pointHandle,
                                                @NonNull SketchTouchSlop touchSlop,
                                                @NonNull PointF point,
                                                float zoom) {
        List<SnapStack.SnapPoint> result = new ArrayList<>();
        for (Wall wall : walls) {
            // pointHandle decides whether each corner is close enough to the touch point for the
            // given slop and zoom; every corner that qualifies is returned, so several can come
            // back.
            if (pointHandle.snapPoint(touchSlop, wall.point, zoom, point)) {
                result.add(new SnapStack.SnapPoint(SnapStack.SnapPointType.SHAPE_POINT, wall.point));
            }
        }
        return result;
    }
}
