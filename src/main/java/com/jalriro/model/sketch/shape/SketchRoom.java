/*
 * Builds a room outline from a closed loop of wall corner points, offsets that loop outward by a
 * wall thickness, and can add a copy of the loop drawn above the room as a ceiling. The
 * constructor computes the outer points, the drawable path and the bounds once; draw, hit and
 * snapPoints then reuse those fields. Rooms load from and save to JSON, with coordinates stored in
 * dp and held in px. offsetPoints is the shared geometry step that turns a point loop into a
 * parallel loop at a fixed distance.
 */
package com.jalriro.model.sketch.shape;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import com.jalriro.R;
import com.jalriro.jsenv.JsEnv;
import com.jalriro.linalg.LineSegment;
import com.jalriro.linalg.Vector;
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

public class SketchRoom implements SketchShape, SnapStack.Provider {
    private static final String TAG = "SketchRoom";

    final Path path;
    final Path drawPath = new Path();
    final RectF bounds;
    final Paint paint;
    final float wallHeight;
    public final float ceilingTranslation;

    final PointF currentCeiling = new PointF();
    final PointF nextCeiling = new PointF();

    public final boolean showCeiling;
    public final float wallHeightMultiple;
    public final PVector<Wall> walls;
    public final PVector<PointF> outerPoints;

    /**
     * Reads the same keys that serialize writes; the wall points are converted from dp to px by
     * Wall.fromJSON.
     */
    public SketchRoom(SketchDeviceConfig config, JSONObject data, float base_scale) {
        this(config, base_scale,
                data.optBoolean("show_ceiling"),
                (float) data.optDouble("wall_height_multiple"),
                createWalls(config, data.optJSONArray("walls")));
    }

    private static ArrayList<Wall> createWalls(SketchDeviceConfig config, JSONArray  data) {
        // A missing "walls" array gives a room with no walls, which isValid reports as invalid.
        if (data == null) {
            return new ArrayList<>();
        }
        int size = data.length();
        ArrayList<Wall> result = new ArrayList<>(size);

        for (int i = 0; i < size; i++) {
            result.add(Wall.fromJSON(config, data.optJSONObject(i)));
        }

        return result;
    }

    public SketchRoom(SketchDeviceConfig config, float base_scale, boolean showCeiling, float wallHeightMultiple, List<SketchRoom.Wall> loop) {
        this.showCeiling = showCeiling;
        this.wallHeightMultiple = wallHeightMultiple;
        // Wall thickness in px: the base height scaled by the device, the sketch scale and the
        // per-room multiple, e.g. 50 dp at density 2, scale 1 and multiple 1.5 gives 150 px.
        wallHeight =
                config.px(BASE_WALL_HEIGHT) * base_scale *
                wallHeightMultiple;
        walls = TreePVector.from(loop);

        // The PointList view reads the wall points straight from walls, so outer point i is the
        // offset corner that belongs to wall point i.
        PVector<PointF> pointList = TreePVector.from(offsetPoints(new PointList() {
            @Override
            public int size() {
                return walls.size();
            }

            @Override
            public PointF get(int index) {
                return walls.get(index).point;
            }
        }, wallHeight, OFFSET_MODE_OUTER));

        outerPoints = pointList;

        path = new Path();
        bounds = new RectF();

        // Covers only the inner wall points, while bounds also takes in the outer points and the
        // ceiling; the ceiling offset needs both.
        RectF startBounds = new RectF();

        for (int i = 0; i < loop.size(); i++) {
            // Wraps so that the last wall joins back to the first and the loop is closed.
            int i2 = (i+1) % loop.size();

            Wall current = loop.get(i);
            Wall next = loop.get(i2);
            PointF sOut = pointList.get(i);
            PointF eOut = pointList.get(i2);

            // Openings leave out both the inner and the outer edge, but every corner still gets
            // its connector from outer to inner point below.
            if (current.type == WallType.wall) {
                path.moveTo(current.point.x, current.point.y);
                path.lineTo(next.point.x, next.point.y);

                path.moveTo(sOut.x, sOut.y);
                path.lineTo(eOut.x, eOut.y);
            }

            path.moveTo(sOut.x, sOut.y);
            path.lineTo(current.point.x, current.point.y);

            if (i == 0) {
                EnDrawUtil.setRect(startBounds, current.point.x, current.point.y);
                EnDrawUtil.setRect(bounds, current.point.x, current.point.y);
            } else {
                startBounds.union(current.point.x, current.point.y);
                bounds.union(current.point.x, current.point.y);
            }

            bounds.union(sOut.x, sOut.y);
        }


        if (showCeiling && loop.size() > 0) {
            // Shifts the ceiling up so that its lowest point sits one margin above the top of the
            // room, e.g. inner y from 100 to 300, outer top at 80 and a margin of 50 px give 300 -
            // 80 + 50 = 270, so the ceiling spans y -170 to 30.
            ceilingTranslation = startBounds.bottom - bounds.top +
                config.px(CEILING_MARGIN) * base_scale;

            for (int i = 0; i < loop.size(); i++) {
                Wall current = loop.get(i);

                float tX = current.point.x;
                float tY = current.point.y - ceilingTranslation;

                bounds.union(tX, tY);

                if (i == 0) {
                    this.path.moveTo(tX, tY);
                } else {
                    this.path.lineTo(tX, tY);
                }
            }

            // Closes the ceiling outline back at the first wall point.
            Wall last = loop.get(0);
            float tX = last.point.x;
            float tY = last.point.y - ceilingTranslation;
            this.path.lineTo(tX, tY);
        } else {
            ceilingTranslation = 0;
        }

        Resources resources = config.getContext().getResources();
        paint = new Paint();
        paint.setColor(resources.getColor(R.color.enBlack));
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(resources.getDimension(R.dimen.sketchPathStroke));
    }



    /**
     * In dp; both values are converted to px and multiplied by base_scale before use.
     */
    public static final float BASE_WALL_HEIGHT = 50;
    public static final float CEILING_MARGIN = 50;
    /**
     * Passed to offsetPoints to choose the larger (outer) or smaller (inner) of the two offset
     * loops.
     */
    public static final int OFFSET_MODE_OUTER = 0;
    public static final int OFFSET_MODE_INNER = 1;

    public enum WallType {
        wall,
        opening
    }

    /**
     * A corner point of the room; its type sets whether the edge from this point to the next one
     * is drawn as a wall or left open.
     */
    public static class Wall {
        public final WallType type;
        public final PointF point;

        public Wall(WallType type, PointF point) {
            this.type = type;
            this.point = point;
        }

        public JSONObject serialize(SketchDeviceConfig config) {
            JSONObject result = new JSONObject();
            try {
                result.put("x", config.dp(point.x));
                result.put("y", config.dp(point.y));
                result.put("wall_type", type.toString());
            } catch (JSONException e) {
                JalriroError.nonfatal(TAG, "error serializing wall", e);
            }
            return result;
        }

        /**
         * WallType.valueOf throws IllegalArgumentException when "wall_type" is not exactly one of
         * the enum names.
         */
        public static Wall fromJSON(SketchDeviceConfig config, JSONObject blob) {
            return new Wall(WallType.valueOf(JsEnv.nonNullString(blob, "wall_type")),
                    new PointF(
                            config.px((float) blob.optDouble("x")),
                            config.px((float) blob.optDouble("y"))));
        }
    }

    /**
     * Rooms with zero or one corner have no edge to draw.
     */
    public boolean isValid() {
        return walls.size() > 1;
    }

    public RectF getBounds() {
        return bounds;
    }

    public void draw(Canvas canvas, QueryableMatrix mat, RectF drawBounds) {
        // Skips the path transform when a draw bounds is given and does not overlap the room's
        // bounds.
        if (drawBounds == null ||
                drawBounds.contains(bounds) ||
                RectF.intersects(drawBounds, bounds)) {
            // drawPath is a reusable buffer that is overwritten on every draw.
            mat.transformPath(path, drawPath);
            canvas.drawPath(drawPath, paint);
        }
    }

    public boolean hit(RectF testBounds) {

        // Tests the same segments as the drawn path for each corner, including edges of openings,
        // which are not drawn; with no walls the loop does not run and the result is false.
        for (int i = 0; i < walls.size(); i++) {
            int i2 = (i+1) % walls.size();
            PointF current = walls.get(i).point;
            PointF next = walls.get(i2).point;
            PointF outer1 = outerPoints.get(i);
            PointF outer2 = outerPoints.get(i2);

            if (LineSegment.intersectRect(current, next, testBounds)) {
                return true;
            }

            if (LineSegment.intersectRect(outer1, outer2, testBounds)) {
                return true;
            }

            if (LineSegment.intersectRect(outer1, current, testBounds)) {
                return true;
            }

            if (showCeiling) {
                // Reuses the two scratch fields instead of allocating a point per corner.
                currentCeiling.set(current.x, current.y - ceilingTranslation);
                nextCeiling.set(next.x, next.y - ceilingTranslation);

                if (LineSegment.intersectRect(currentCeiling, nextCeiling, testBounds)) {
                    return true;
                }
            }

        }

        return false;
    }

    public JSONObject serialize(SketchDeviceConfig config) {
        JSONObject blob = new JSONObject();

        try {
            blob.put("show_ceiling", showCeiling);
            blob.put("wall_height_multiple", wallHeightMultiple);

            JSONArray wallBlob = new JSONArray();

            for (Wall wall : walls) {
                wallBlob.put(wall.serialize(config));
            }

            blob.put("walls", wallBlob);
        } catch (JSONException e) {
            JalriroError.nonfatal(TAG, "error serializing room", e);
        }

        return blob;
    }

    @Override
    public List<SnapStack.SnapPoint> snapPoints(PointHandle handle, SketchTouchSlop slop, PointF referenceSnap, float radiusMeters) {
        List<SnapStack.SnapPoint> result = new ArrayList<>();

        // Inner points are offered as the wall's own PointF objects; ceiling points are new PointF
        // instances built per call.
        for (Wall wall : walls) {
            if (handle.snapPoint(slop, wall.point, radiusMeters, referenceSnap)) {
                result.add(new SnapStack.SnapPoint(SnapStack.SnapPointType.SHAPE_POINT, wall.point));
            }

            if (showCeiling) {
                PointF ceilingPoint = new PointF(wall.point.x, wall.point.y - ceilingTranslation);

                if (handle.snapPoint(slop, ceilingPoint, radiusMeters, referenceSnap)) {
                    result.add(new SnapStack.SnapPoint(SnapStack.SnapPointType.SHAPE_POINT, ceilingPoint));
                }
            }
        }

        for (PointF point : outerPoints) {
            if (handle.snapPoint(slop, point, radiusMeters, referenceSnap)) {
                result.add(new SnapStack.SnapPoint(SnapStack.SnapPointType.SHAPE_POINT, point));
            }
        }
        return result;
    }

    public interface PointList {
        int size();
        PointF get(int index);
    }

    /**
     * Shifts each edge of the closed loop sideways by dist, keeps whichever of the two shifted
     * loops has the larger or smaller bounding area as offsetMode asks, and joins neighbouring
     * shifted edges at their line intersections. For the square (0,0),(10,0),(10,10),(0,10) with
     * dist 2 in outer mode the result is (-2,-2),(12,-2),(12,12),(-2,12).
     */
    public static ArrayList<PointF> offsetPoints(PointList points, float dist, int offsetMode) {
        ArrayList<LineSegment> offsetInner = new ArrayList<>(points.size());
        ArrayList<LineSegment> offsetOuter = new ArrayList<>(points.size());

        for (int i = 0; i < points.size(); i++) {
            PointF sIn = points.get(i);
            PointF eIn = points.get((i+1) % points.size());

            LineSegment line = new LineSegment(sIn, eIn);
            Vector offsetVector = new Vector(0, 0);
            // Uses the first following point that differs from sIn for the edge direction, so
            // repeated points do not give a zero vector; if every point equals sIn the offset
            // stays zero.
            for (int i2 = 0; i2 < points.size(); i2++) {
                PointF next = points.get((i+i2+1) % points.size());
                Vector nextVector = new Vector(sIn, next);
                if (nextVector.magnitude() == 0) continue;

                offsetVector = nextVector
                        .normalize()
                        .orthogonal()
                        .scale(dist);

                break;
            }

            offsetInner.add(line.add(offsetVector));
            offsetOuter.add(line.add(offsetVector.flip()));
        }

        float innerArea = LineSegment.boundingArea(offsetInner);
        float outerArea = LineSegment.boundingArea(offsetOuter);

        // The side that orthogonal points to depends on the loop's winding, so the two candidates
        // are compared by bounding area instead of by direction.
        ArrayList<LineSegment> offsetSegments =
                (offsetMode == OFFSET_MODE_OUTER ?
                    innerArea > outerArea :
                    innerArea < outerArea) ? offsetInner : offsetOuter;

        ArrayList<PointF> offsetPoints = new ArrayList<>(offsetSegments.size());

        for (int i = 0; i < offsetSegments.size(); i++) {
            LineSegment segmentPrev = offsetSegments.get((i-1+offsetSegments.size()) % offsetSegments.size());
            LineSegment segment = offsetSegments.get(i);

            // Point i sits where shifted edge i-1 meets shifted edge i, matching input corner i.
            PointF intersection = segmentPrev.line().intersect(segment.line());
            // Parallel neighbouring lines have no intersection, so the start of the shifted edge
            // is used instead.
            if (intersection == null) {
                intersection = segment.start();
            }

            offsetPoints.add(intersection);
        }

        return offsetPoints;
    }
}
