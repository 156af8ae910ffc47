/*
 * Models a straight arrow with a triangular head, drawn from a start point to an end point in a
 * given colour. The static draw method computes the geometry once at construction: it pulls the
 * tip back from the end point, builds two barb points and fills a path. It returns those points in
 * a DrawInfo, which the constructor uses to widen the bounds and hit uses to test the shaft and
 * head edges. Drawing transforms the data-space path through the view matrix into a reused buffer,
 * and JSON stores the colour and endpoints in dp.
 */
package com.jalriro.model.sketch.shape;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import androidx.annotation.NonNull;

import com.jalriro.R;
import com.jalriro.linalg.LineSegment;
import com.jalriro.linalg.Vector;
import com.jalriro.model.sketch.SketchDeviceConfig;
import com.jalriro.model.sketch.SketchTouchSlop;
import com.jalriro.model.sketch.matrix.QueryableMatrix;
import com.jalriro.model.sketch.serializable.SerializablePaint;
import com.jalriro.model.sketch.state.util.PointHandle;
import com.jalriro.model.sketch.state.util.SnapStack;
import com.jalriro.util.EnDrawUtil;
import com.jalriro.util.JalriroError;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SketchArrow implements SketchShape, SnapStack.Provider {
    // arrow geometry constants
    // offset from end point doesn't have pixels per inch factored in and must be adjusted
    static final float HEAD_OFFSET = 10f;
    /**
     * PI / 6 places each barb 30 degrees off the shaft, giving a 60-degree head; HEAD_LENGTH is
     * converted with px and scaled by displayScale in draw, like HEAD_OFFSET.
     */
    static final float HEAD_LENGTH = 20f;
    static final float HEAD_ANGLE = (float) (Math.PI / 6);

    /**
     * Key points of the built arrow in data space: endOffset is the pulled-back tip where the
     * shaft meets the head, and headLeft and headRight are the barb ends.
     */
    public static class DrawInfo {
        final PointF endOffset;
        final PointF headLeft;
        final PointF headRight;

        public DrawInfo(PointF offset, PointF left, PointF right) {
            this.endOffset = offset;
            this.headLeft = left;
            this.headRight = right;
        }
    }

    private static final String TAG = "SketchArrow";

    final int color;
    final PointF start, end;
    final Paint paint;
    /**
     * path holds the arrow in data space; drawPath receives its view-transformed copy on each
     * draw.
     */
    final Path path, drawPath = new Path();
    final RectF bounds;
    final DrawInfo drawInfo;

    public SketchArrow(@NonNull SketchDeviceConfig deviceConfig,
                       float displayScale,
                       int color,
                       @NonNull PointF start,
                       @NonNull PointF end) {
        this.color = color;
        this.start = start;
        this.end = end;
        this.paint = createPaint(deviceConfig.getContext(), color);
        this.path = new Path();
        // draw has to run before the bounds are finished, because the bounds need the barb points
        // it returns.
        this.drawInfo = draw(deviceConfig, displayScale, start, end, path);
        this.bounds = new RectF(start.x, start.y, end.x, end.y);
        // sort swaps edges so left <= right and top <= bottom when the end lies above or to the
        // left of the start.
        this.bounds.sort();

        // bounds are not a direct representation of the line, check arrow heads
        bounds.union(drawInfo.headLeft.x, drawInfo.headLeft.y);
        bounds.union(drawInfo.headRight.x, drawInfo.headRight.y);
    }

    public SketchArrow(@NonNull SketchDeviceConfig deviceConfig,
                       @NonNull JSONObject json,
                       float displayScale) {
        this(deviceConfig,
                displayScale,
                SerializablePaint.extractColor(json, "color", Color.BLACK),
                new PointF(
                        deviceConfig.px((float) json.optDouble("start_x")),
                        deviceConfig.px((float) json.optDouble("start_y"))
                ),
                new PointF(
                        deviceConfig.px((float) json.optDouble("end_x")),
                        deviceConfig.px((float) json.optDouble("end_y"))
                )
        );
    }

    @NonNull
    public JSONObject serialize(@NonNull SketchDeviceConfig deviceConfig) {
        JSONObject json = new JSONObject();
        try {
            json.put("color", SerializablePaint.colorToString(color));
            json.put("start_x", deviceConfig.dp(start.x));
            json.put("start_y", deviceConfig.dp(start.y));
            json.put("end_x", deviceConfig.dp(end.x));
            json.put("end_y", deviceConfig.dp(end.y));
        } catch (JSONException ex) {
            JalriroError.nonfatal(TAG, "error serializing measurement", ex);
        }

        return json;
    }

    // bounds are calculated in data space and NOT recalculated when the data is transformed
    @NonNull
    @Override
    public RectF getBounds() {
        return bounds;
    }

    public int getColor() {
        return color;
    }

    @NonNull
    public PointF getStart() {
        return start;
    }

    @NonNull
    public PointF getEnd() {
        return end;
    }

    @Override
    public void draw(@NonNull Canvas canvas, QueryableMatrix viewMatrix, RectF clipBounds) {
        // The clip is compared with data-space bounds that already include the head.
        if (clipBounds == null || EnDrawUtil.overlap(clipBounds, bounds)) {
            viewMatrix.transformPath(path, drawPath);
            canvas.drawPath(drawPath, paint);
        }//else nothing to draw
    }

    @NonNull
    @Override
    public List<SnapStack.SnapPoint> snapPoints(@NonNull PointHandle pointHandle,
                                                @NonNull SketchTouchSlop touchSlop,
                                                @NonNull PointF point,
                                                float zoom) {
        List<SnapStack.SnapPoint> result = new ArrayList<>();
        // Only the two endpoints are snap targets, and each is checked on its own, so zero, one or
        // two results come back.
        if (pointHandle.snapPoint(touchSlop, start, zoom, point)) {
            result.add(new SnapStack.SnapPoint(SnapStack.SnapPointType.SHAPE_POINT, start));
        }
        if (pointHandle.snapPoint(touchSlop, end, zoom, point)) {
            result.add(new SnapStack.SnapPoint(SnapStack.SnapPointType.SHAPE_POINT, end));
        }
        return result;
    }

    @NonNull
    public static Paint createPaint(@NonNull Context applicationContext, int color) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(color);
        // FILL_AND_STROKE fills the closed head triangle; the shaft contour encloses no area, so
        // only its stroke shows.
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(applicationContext.getResources().getDimension(R.dimen.sketchArrowStroke));
        return paint;
    }

    @Override
    public boolean hit(@NonNull RectF area) {
        // The shaft is tested only up to endOffset, then the three edges of the head triangle are
        // tested; the first hit short-circuits to true.
        return LineSegment.intersectRect(start, drawInfo.endOffset, area) ||
                LineSegment.intersectRect(drawInfo.headLeft, drawInfo.endOffset, area) ||
                LineSegment.intersectRect(drawInfo.headRight, drawInfo.endOffset, area) ||
                LineSegment.intersectRect(drawInfo.headLeft, drawInfo.headRight, area);
    }

    public static DrawInfo draw(@NonNull SketchDeviceConfig deviceConfig,
                                float displayScale,
                                @NonNull PointF start,
                                @NonNull PointF end,
                                @NonNull Path p) {
        // Both lengths are converted with px and then multiplied by displayScale, so the head size
        // follows the display scale.
        final float headLength = deviceConfig.px(HEAD_LENGTH) * displayScale;
        final float offset = deviceConfig.px(HEAD_OFFSET) * displayScale;

        // calculate arrow head coordinates
        Vector strokeVector = new Vector(start, end);
        // Unit vector pointing from end back toward start; the tip and both barbs are built along
        // it.
        Vector arrowVector = strokeVector.flip().normalize();
        // Example with px(HEAD_OFFSET)*displayScale = 10, px(HEAD_LENGTH)*displayScale = 20, start
        // (0,0) and end (100,0): the unit vector is (-1,0) and endPoint is (90,0). The barbs land
        // 20 away at 30 degrees on either side, near (72.7, 10) and (72.7, -10).
        PointF endPoint = arrowVector.scale(offset).add(end);
        PointF leftArrow = arrowVector.rotate(HEAD_ANGLE).scale(headLength).add(endPoint);
        PointF rightArrow = arrowVector.rotate(-HEAD_ANGLE).scale(headLength).add(endPoint);

        // create the actual path
        p.rewind();
        p.moveTo(start.x, start.y);
        p.lineTo(endPoint.x, endPoint.y);
        // A fresh moveTo starts the head as its own contour, separate from the shaft, so the fill
        // covers only the triangle.
        p.moveTo(endPoint.x, endPoint.y);
        p.lineTo(leftArrow.x, leftArrow.y);
        p.lineTo(rightArrow.x, rightArrow.y);
        p.lineTo(endPoint.x, endPoint.y); // close the arrow head

        return new DrawInfo(endPoint, leftArrow, rightArrow);
    }
}
