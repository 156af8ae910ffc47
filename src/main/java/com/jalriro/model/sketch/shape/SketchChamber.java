/*
 * Models a filled, closed polygon given by a list of corner points, optionally tied to a JSON
 * native model whose "id" is copied into id. calculatePath rebuilds the cached data-space path and
 * bounds from walls, so changes to walls must go through setWalls to keep the path and bounds in
 * step. Drawing fills the polygon in a translucent colour and then strokes a black border. hit
 * applies a ray-crossing parity test to the centre of the touch rect. serialize nests the shape
 * JSON under "shape" next to "nativeModel", while the JSON constructor expects the inner shape
 * object with the native model passed separately.
 */
package com.jalriro.model.sketch.shape;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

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
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.pcollections.PVector;
import org.pcollections.TreePVector;

public class SketchChamber implements SketchShape, SnapStack.Provider {

    /**
     * Unlike SketchArea.Wall, a chamber corner carries no type, and every edge is drawn.
     */
    public static class Wall {


        public final PointF point;

        public Wall(PointF point) {

            this.point = point;
        }

        @NonNull
        public JSONObject serialize(@NonNull SketchDeviceConfig deviceConfig) {
            JSONObject object = new JSONObject();
            try {
                object.put("x", deviceConfig.dp(point.x));
                object.put("y", deviceConfig.dp(point.y));

            } catch (JSONException ex) {
             JalriroError.nonfatal(TAG, "error serializing area wall", ex);
            }
            return object;
        }

        @NonNull
        public static Wall fromJSON(@NonNull SketchDeviceConfig deviceConfig,
                                    @NonNull JSONObject json) {

            PointF point = new PointF(
                    deviceConfig.px((float) json.optDouble("x")),
                    deviceConfig.px((float) json.optDouble("y"))
            );
            return new Wall(point);
        }

    }
    private static final String TAG = "SketchChamber";

    /*
    id taken from the native model, empty when there is no native model
    */
    public String id = "";

    /*
    A piece of metadata attached to the Shape

    null indicates there is no NativeModel
    */
    @Nullable
    public final JSONObject nativeModel;


    /**
     * Left non-final so setWalls can swap in a new vector; assigning it directly leaves path and
     * bounds describing the old corners.
     */
    public PVector<Wall> walls;
    /**
     * RGB colour of the fill; the fill paint applies alpha 200 on top of it.
     */
    public final int color;


    /**
     * paint fills the polygon in color, and borderPaint strokes its outline in black at the same
     * width.
     */
    final Paint paint, borderPaint;
    final Path path;
    final Path drawPath;
    // bounds are calculated in data space and NOT recalculated when the data is transformed
    final RectF bounds;

    public SketchChamber(@NonNull SketchDeviceConfig deviceConfig, List<Wall> walls, int color, @Nullable JSONObject nativeModel) {
        this.walls = TreePVector.from(walls);
        this.color = color;
        this.nativeModel = nativeModel;
        // Without a native model, id stays the empty string.
        if(this.nativeModel != null) {
            this.id = JsEnv.nonNullString(this.nativeModel, "id");
        }
        this.path = new Path();
        this.drawPath = new Path();
        this.bounds = new RectF();

        // create the path
        calculatePath();

        // set up drawing paint
        Resources res = deviceConfig.getContext().getResources();
        this.paint = new Paint();
        paint.setColor(color);
        // An alpha of 200 out of 255 leaves the fill partly see-through.
        paint.setAlpha(200);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(res.getDimension(R.dimen.sketchPathStroke));

        // set up border paint
        this.borderPaint = new Paint();
        borderPaint.setColor(Color.BLACK);
        borderPaint.setAntiAlias(true);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeJoin(Paint.Join.ROUND);
        borderPaint.setStrokeCap(Paint.Cap.ROUND);
        borderPaint.setStrokeWidth(res.getDimension(R.dimen.sketchPathStroke));


    }

    public void calculatePath(){
        // rewind drops earlier contours so setWalls can rebuild the path in place.
        this.path.rewind();
        // no walls, nothing to build
        if (this.walls.isEmpty()) {
            return;
        }
        // Builds a single contour from the first corner; the loop's last lineTo returns to
        // walls[0] and closes the polygon for filling. Example: corners A, B, C give A→B→C→A.
        this.path.moveTo(this.walls.get(0).point.x, this.walls.get(0).point.y);
        // create the path
        for (int i = 0; i < this.walls.size(); ++i) {
            int next = (i + 1) % this.walls.size();
            Wall wall = this.walls.get(i);
            Wall nextWall = this.walls.get(next);
            this.path.lineTo(nextWall.point.x, nextWall.point.y);

            // calc bounds
            if (i == 0) {
                // The bounds are reseeded from the first corner on each rebuild, so extents from
                // earlier walls do not linger.
                EnDrawUtil.setRect(this.bounds, wall.point.x, wall.point.y);
            } else {
                this.bounds.union(wall.point.x, wall.point.y);
            }
        }
    }

    /**
     * Replaces the corners and rebuilds path and bounds, so later draw, hit and getBounds calls
     * see the new geometry.
     */
    public void setWalls(@NonNull PVector<Wall> walls) {
        this.walls = walls;
        this.calculatePath();
    }

    @NonNull
    private static ArrayList<Wall> createWalls(@NonNull SketchDeviceConfig deviceConfig,
                                               JSONArray wallsArray) {
        if(wallsArray == null) {
            return new ArrayList<>();
        } else {
            ArrayList<Wall> walls = new ArrayList<>(wallsArray.length());
            for(int i = 0; i < wallsArray.length(); ++i) {
                walls.add(Wall.fromJSON(deviceConfig, wallsArray.optJSONObject(i)));
            }
            return walls;
        }
    }

    public SketchChamber(@NonNull SketchDeviceConfig deviceConfig,
                      @NonNull JSONObject jsonObject, @Nullable JSONObject nativeModel) {


        this(deviceConfig,
                createWalls(deviceConfig, jsonObject.optJSONArray("walls")),
                jsonObject.optInt("color",0),
                nativeModel
        );

    }

    public SketchChamber(@NonNull SketchDeviceConfig deviceConfig, List<Wall> walls, @Nullable JSONObject nativeModel) {
        this(deviceConfig, walls, generateRandomPastelColor(),nativeModel);
    }

    @Override
    public boolean isValid() {
        // Two corners already count as valid, even though they enclose no area.
        return this.walls.size() > 1;
    }

    @Override
    @NonNull
    public RectF getBounds() {
        return bounds;
    }

    @Override
    public void draw(@NonNull Canvas canvas, QueryableMatrix viewMatrix, RectF clipBounds ) {
        if(clipBounds == null || clipBounds.contains(bounds) || RectF.intersects(clipBounds, bounds)) {
            viewMatrix.transformPath(path, drawPath);
            // The fill is drawn first and the border second, so the black outline sits on top of
            // the fill.
            canvas.drawPath(drawPath, paint);
            canvas.drawPath(drawPath, borderPaint);
        }//else nothing to draw
    }

    @Override
    public boolean hit(@NonNull RectF area) {
        // Only the rect's centre is tested, and the rect's size plays no part: a touch hits when
        // its centre lies inside the polygon.
        PointF centerPoint = new PointF(area.centerX(), area.centerY());
        PointF edgePoint = new PointF(area.centerX() + 1, area.centerY());
        // bar is the vector (1,0), so the ray runs horizontally to the right of the centre.
        Vector bar = new Vector(centerPoint, edgePoint);

        // ray casting: an odd number of crossings means the center is inside the chamber
        int intersections = 0;
        for (int i = 0; i < walls.size(); ++i) {
            // The modulo includes the closing edge from the last corner back to the first.
            // Example: for a square, a centre inside crosses 1 edge, and a centre to its left
            // crosses 2.
            int next = (i + 1) % walls.size();
            PointF centroidPoint = walls.get(i).point;
            PointF centroidNext = walls.get(next).point;

            if (LineSegment.intersectRay(centroidPoint, centroidNext, centerPoint, bar)) {
                intersections++;
            }
        }

        return (intersections % 2) == 1;
    }

    public static int generateRandomPastelColor() {
        Random random = new Random();

        // Generate random values for red, green, and blue components
        int r = random.nextInt(256);
        int g = random.nextInt(256);
        int b = random.nextInt(256);

        // Convert the random values to pastel by adjusting to a higher range
        r = (r + 255) / 2;  // Pastel colors tend to be lighter
        // (x + 255) / 2 maps 0..255 onto 127..255; for example r=0 gives 127 and r=200 gives 227,
        // which keeps every channel in the light half. Color.rgb returns the colour at full alpha.
        g = (g + 255) / 2;
        b = (b + 255) / 2;

        // Return the RGB color as an integer
        return Color.rgb(r, g, b);
    }

    @NonNull
    @Override
    public JSONObject serialize(@NonNull SketchDeviceConfig deviceConfig) {

        JSONObject outerJson = new JSONObject();
        JSONObject json = new JSONObject();
        try {
            JSONArray wallsJson = new JSONArray();
            for (Wall point : walls) {
                wallsJson.put(point.serialize(deviceConfig));
            }
            json.put("walls", wallsJson);
            json.put("color", this.color);
            // The JSON constructor reads "walls" and "color" from the inner object, so a reader
            // must unwrap "shape" and pass "nativeModel" separately. With org.json, putting a null
            // nativeModel removes the key rather than writing a null.
            outerJson.put("shape", json);
            outerJson.put("nativeModel", this.nativeModel);

        } catch (JSONException ex) {
            JalriroError.nonfatal(TAG, "error serializing area", ex);
        }


        return outerJson;
    }

    @NonNull
    @Override
    public List<SnapStack.SnapPoint> snapPoints(@NonNull PointHandle pointHandle,
                                                @NonNull SketchTouchSlop touchSlop,
                                                @NonNull PointF point,
                                                float zoom) {
        List<SnapStack.SnapPoint> result = new ArrayList<>();
        for (Wall wall : walls) {
            // Every corner within the slop of the touch point is returned as a SHAPE_POINT.
            if (pointHandle.snapPoint(touchSlop, wall.point, zoom, point)) {
                result.add(new SnapStack.SnapPoint(SnapStack.SnapPointType.SHAPE_POINT, wall.point));
            }
        }
        return result;
    }


}
