/*
 * Models a dimension annotation between two sketch points. It draws a line parallel to the
 * measured segment, offset to the side chosen by Placement, with short ticks ("nubs") at each end
 * and a text label centered on the line. DrawInfo computes all of this geometry once at
 * construction, in sketch coordinates, and SketchMeasurement unions those points into the bounds
 * used to skip drawing when off the visible rect. Drawing strokes the line and nubs in screen
 * space with the text rectangle clipped out, then draws the text under the sketch transform. The
 * JSON constructor and serialize mirror each other, converting coordinates between px and dp
 * through the device config.
 */
package com.jalriro.model.sketch.shape;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Region;

import com.jalriro.R;
import com.jalriro.jsenv.JsEnv;
import com.jalriro.linalg.LineSegment;
import com.jalriro.linalg.Vector;
import com.jalriro.model.sketch.SketchDeviceConfig;
import com.jalriro.model.sketch.SketchTouchSlop;
import com.jalriro.model.sketch.matrix.QueryableMatrix;
import com.jalriro.model.sketch.serializable.SerializablePaint;
import com.jalriro.model.sketch.serializable.SerializableTextPaint;
import com.jalriro.model.sketch.state.util.PointHandle;
import com.jalriro.model.sketch.state.util.SnapStack;
import com.jalriro.util.EnDrawUtil;
import com.jalriro.util.JalriroError;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SketchMeasurement implements SketchShape, SnapStack.Provider {
  private static final String TAG = "SketchMeasurement";

  final int color;
  final SerializableTextPaint.TextSize size;
  final PointF start, end;
  final String text;
  final Placement placement;
  final DrawInfo drawInfo;
  final RectF bounds;
  final Paint paint;

  /**
   * Pairs of direction labels, a 0/1 direction index and an inverted flag, all derived from the
   * angle of a segment on screen.
   */
  public static class ButtonInfo {
    public final String[] labels;
    public final int direction;
    public final boolean inverted;

    public ButtonInfo(String[] labels, int direction, boolean inverted) {
      this.labels = labels;
      this.direction = direction;
      this.inverted = inverted;
    }

    public static ButtonInfo getButtonInfo(
        Context ctx,
        Placement placement, float sx, float sy, float ex, float ey) {
      String[] btnLabelsVertical = {
          ctx.getString(R.string.direction_top), ctx.getString(R.string.direction_bottom)
      };
      String[] btnLabelsHorizontal = {
          ctx.getString(R.string.direction_left), ctx.getString(R.string.direction_right)
      };
      boolean inverted = false;
      String[] labels;
      // Direction starts as 1 for right placement and 0 for left; the two branches below that set
      // inverted also XOR it, swapping 0 and 1.
      int direction = placement.equals(Placement.right) ? 1 : 0;
      Vector measurementVector = new Vector(new PointF(sx, sy), new PointF(ex, ey));
      Vector up = new Vector(new PointF(0, 0), new PointF(0, -1));
      // Angle from screen-up, in the range 0 to π; up is (0,-1) because y grows downward. A
      // segment from (0,0) to (10,0) has dot 0 and gives π/2. A zero-length segment divides 0 by
      // 0, giving NaN, which fails every range test below and lands in the last branch.
      double radians = Math.acos(measurementVector.dot(up) / (measurementVector.magnitude() * up.magnitude()));
      if (measurementVector.i < 0) { // If vector points left it's on the left side of the unit circle
        // Moves the left half-plane onto π..2π, so the angle runs a full turn clockwise from up;
        // (-10,0) first gives acos(0) = π/2 and becomes 3π/2.
        radians = 2 * Math.PI - radians;
      }
      // The sectors are quarter turns centered on the four axes. Right-pointing segments (π/2) get
      // vertical labels. Downward ones (π) get horizontal labels, inverted. Left-pointing ones
      // (3π/2) get vertical labels, inverted. Upward ones (near 0 or 2π) reach the else branch
      // with horizontal labels.
      if (radians >= Math.PI / 4 && radians < ((Math.PI * 3) / 4)) {
        // facing up
        labels = btnLabelsVertical;
      } else if (radians >= ((Math.PI * 3) / 4) && radians < ((Math.PI * 5) / 4)) {
        // facing left
        labels = btnLabelsHorizontal;
        direction = 1 ^ direction;
        inverted = true;
      } else if (radians >= ((Math.PI * 5) / 4) && radians < ((Math.PI * 7) / 4)) {
        // facing down
        labels = btnLabelsVertical;
        direction = 1 ^ direction;
        inverted = true;
      } else {
        // facing right
        labels = btnLabelsHorizontal;
      }
      return new ButtonInfo(labels, direction, inverted);
    }
  }

  /**
   * Geometry for one measurement at one scale, in sketch coordinates; only drawClipPath and
   * drawPath change after construction, overwritten with screen-space copies on each draw.
   */
  public static class DrawInfo {
    public final RectF textBounds;
    public final Vector orthoMiddle, orthoNubNear, orthoNubFar;
    public final SketchText.CenterStaticLayout textLayout;
    public final PointF offsetStart, offsetEnd, offsetMiddle;
    public final PointF nubNearStart, nubFarStart, nubNearEnd, nubFarEnd;
    public final float textPadding;
    public final Path path;
    public final Path clipPath;
    public final Path drawClipPath = new Path();
    public final Path drawPath = new Path();

    public DrawInfo(SketchDeviceConfig device_config, float scale, Placement placement, PointF start, PointF end, String text, SerializableTextPaint paint) {
      // Get drawing constants
      float tinyPadding = device_config.getResources().getDimension(R.dimen.skipSmall) * scale;
      float nubOffset = device_config.getResources().getDimension(R.dimen.skipMedium) * scale;
      // Compute vector perpendicular to measurement
      Vector orthoVector = placement.offsetVector(new Vector(start, end)).normalize();
      // Store text layout
      textLayout = new SketchText.CenterStaticLayout(text,
          paint.getTextPaint(scale),
          Math.round(scale * device_config.getResources().getDimension(R.dimen.sketchTextWidth)));
      // Compute text bounds offset from zero
      textBounds = new RectF(-textLayout.getWidth() / 2,
          -textLayout.getHeight() / 2,
          textLayout.getWidth() / 2,
          textLayout.getHeight() / 2);
      // A negative inset grows the rect by tinyPadding on every side, so a 40×20 layout with
      // padding 2 becomes -22..22 by -12..12.
      textBounds.inset(-tinyPadding, -tinyPadding);
      textPadding = tinyPadding;
      // Compute max distance of text bounds from measurement along vector, text offset amount
      float extremeDistance = 0;
      // Projects each padded corner onto the unit perpendicular and keeps the largest, which is
      // how far the box reaches from its own center toward that side; starting at 0 keeps it
      // non-negative.
      for (Vector corner : new Vector[]{
          new Vector(textBounds.left, textBounds.top),
          new Vector(textBounds.right, textBounds.top),
          new Vector(textBounds.left, textBounds.bottom),
          new Vector(textBounds.right, textBounds.bottom),
      }) {
        // For the box above and a perpendicular of (0, 1), the corners project to ±12, so
        // extremeDistance ends at 12.
        extremeDistance = Math.max(extremeDistance, corner.dot(orthoVector));
      }
      // Compute text offset, nub length, final measurement line offset
      float textOffset = extremeDistance + textPadding;
      // Nubs run from nubOffset out to textOffset + nubOffset, so they start clear of the measured
      // points and extend past the offset line by nubOffset.
      float nubLength = textOffset + nubOffset;
      // Store perpendicular offset vectors
      orthoMiddle = orthoVector.scale(textOffset);
      orthoNubNear = orthoVector.scale(nubOffset);
      orthoNubFar = orthoVector.scale(nubLength);
      // Compute offset points
      offsetStart = orthoMiddle.add(start);
      offsetEnd = orthoMiddle.add(end);
      offsetMiddle = LineSegment.midpoint(new PointF(), offsetStart, offsetEnd);
      // Compute final text bounds by offsetting the middle
      textBounds.offset(offsetMiddle.x, offsetMiddle.y);
      // Compute nub points
      nubNearStart = orthoNubNear.add(start);
      nubFarStart = orthoNubFar.add(start);
      nubNearEnd = orthoNubNear.add(end);
      nubFarEnd = orthoNubFar.add(end);
      // Compute static path, clip path
      path = new Path();
      path.moveTo(offsetStart.x, offsetStart.y);
      path.lineTo(offsetEnd.x, offsetEnd.y);
      path.moveTo(nubNearStart.x, nubNearStart.y);
      path.lineTo(nubFarStart.x, nubFarStart.y);
      path.moveTo(nubNearEnd.x, nubNearEnd.y);
      path.lineTo(nubFarEnd.x, nubFarEnd.y);
      clipPath = new Path();
      // Used as a DIFFERENCE clip in draw, so nothing is stroked under the text box.
      clipPath.addRect(textBounds, Path.Direction.CCW);
    }

    public void draw(Canvas canvas, QueryableMatrix mat, Paint stroke_paint) {
      // Transform the paths into screen coordinates.
      mat.transformPath(clipPath, drawClipPath);
      mat.transformPath(path, drawPath);
      // Draw the measurement line and nubs in screenspace.
      canvas.save();
      canvas.clipPath(drawClipPath, Region.Op.DIFFERENCE);
      canvas.drawPath(drawPath, stroke_paint);
      canvas.restore();
      // Draw the text in sketch coordinate space.
      canvas.save();
      mat.mutableTransformCanvas(canvas);
      // Adding textPadding cancels the earlier inset, placing the layout's top-left inside the
      // padded box.
      canvas.translate(textBounds.left + textPadding, textBounds.top + textPadding);
      textLayout.draw(canvas);
      canvas.restore();
    }
  }

  public SketchMeasurement(SketchDeviceConfig config, float scale, int color, SerializableTextPaint.TextSize textSize, PointF start, PointF end, String text, Placement placement) {
    this.color = color;
    this.size = textSize;
    this.start = start;
    this.end = end;
    this.text = text;
    this.placement = placement;
    SerializableTextPaint paint = SerializableTextPaint.create(config.getContext(), color, 0, textSize);
    drawInfo = new DrawInfo(config, scale, placement, start, end, text, paint);
    // The offset endpoints can come in either order, for example end left of start, so sort orders
    // the edges before the unions.
    bounds = new RectF(drawInfo.offsetStart.x, drawInfo.offsetStart.y, drawInfo.offsetEnd.x, drawInfo.offsetEnd.y);
    bounds.sort();
    // The bounds cover the text box and all four nub ends, but not the measured points themselves;
    // the near nub ends lie nubOffset from them.
    bounds.union(drawInfo.textBounds);
    bounds.union(drawInfo.nubNearStart.x, drawInfo.nubNearStart.y);
    bounds.union(drawInfo.nubFarStart.x, drawInfo.nubFarStart.y);
    bounds.union(drawInfo.nubNearEnd.x, drawInfo.nubNearEnd.y);
    bounds.union(drawInfo.nubFarEnd.x, drawInfo.nubFarEnd.y);
    // The stroke paint's width is not multiplied by scale.
    this.paint = createPaint(config.getContext(), color);
  }

  /**
   * Stored coordinates are dp and converted to px here. Missing keys fall back to color 0, normal
   * text size and left placement; a missing coordinate becomes NaN through optDouble.
   */
  public SketchMeasurement(SketchDeviceConfig config, JSONObject json_data, float scale) {
    this(config, scale, SerializablePaint.extractColor(json_data, "color", 0),
        SerializableTextPaint.TextSize.extract(json_data, "text_size", SerializableTextPaint.TextSize.normal),
        new PointF(config.px((float) json_data.optDouble("start_x")), config.px((float) json_data.optDouble("start_y"))),
        new PointF(config.px((float) json_data.optDouble("end_x")), config.px((float) json_data.optDouble("end_y"))),
        JsEnv.nonNullString(json_data, "text"),
        Placement.extract(json_data, "placement", Placement.left));
  }

  public void draw(Canvas c, QueryableMatrix mat, RectF drawRect) {
    // A null drawRect draws unconditionally; otherwise drawing is skipped when bounds miss the
    // visible rect.
    if (drawRect == null || EnDrawUtil.overlap(drawRect, bounds)) {
      drawInfo.draw(c, mat, paint);
    }
  }

  /**
   * Writes dp coordinates, the text size as its ordinal and the placement by enum name, which
   * Placement.extract reads back through valueOf. On JSONException the error is logged as nonfatal
   * and the partly filled object is still returned.
   */
  public JSONObject serialize(SketchDeviceConfig config) {
    JSONObject data = new JSONObject();
    try {
      data.put("color", SerializablePaint.colorToString(color));
      data.put("start_x", config.dp(start.x));
      data.put("start_y", config.dp(start.y));
      data.put("end_x", config.dp(end.x));
      data.put("end_y", config.dp(end.y));
      data.put("text", text);
      data.put("text_size", size.ordinal());
      data.put("placement", placement.toString());
    } catch (JSONException err) {
      JalriroError.nonfatal(TAG, "error serializing measurement", err);
    }
    return data;
  }

  public PointF getStart() {
    return start;
  }

  public PointF getEnd() {
    return end;
  }

  public int getColor() {
    return color;
  }

  public SerializableTextPaint.TextSize getSize() {
    return size;
  }

  public String getText() {
    return text;
  }

  public RectF getBounds() {
    return bounds;
  }

  public Placement getPlacement() {
    return placement;
  }

  /**
   * Tests the drawn parts rather than bounds, so a rect inside bounds but between the text, the
   * line and the nubs does not hit; any single part overlapping is enough.
   */
  public boolean hit(RectF r) {
    // Hit testing text bounds
    if (EnDrawUtil.overlap(drawInfo.textBounds, r)) return true;
    // Hit testing measurement line
    if (LineSegment.intersectRect(drawInfo.offsetStart, drawInfo.offsetEnd, r)) return true;
    // Hit testing nubs
    if (LineSegment.intersectRect(drawInfo.nubNearStart, drawInfo.nubFarStart, r)) return true;
    if (LineSegment.intersectRect(drawInfo.nubNearEnd, drawInfo.nubFarEnd, r)) return true;
    return false;
  }

  @Override
  public List<SnapStack.SnapPoint> snapPoints(PointHandle pointHandle, SketchTouchSlop touchSlop, PointF screenSpacePoint, float scale) {
    // Only the measured endpoints are offered, not the offset line, each only when pointHandle
    // reports it within touch slop; the list can be empty but is never null.
    List<SnapStack.SnapPoint> snaps = new ArrayList<>();
    if (pointHandle.snapPoint(touchSlop, start, scale, screenSpacePoint)) {
      snaps.add(new SnapStack.SnapPoint(SnapStack.SnapPointType.SHAPE_POINT, start));
    }
    if (pointHandle.snapPoint(touchSlop, end, scale, screenSpacePoint)) {
      snaps.add(new SnapStack.SnapPoint(SnapStack.SnapPointType.SHAPE_POINT, end));
    }
    return snaps;
  }

  /**
   * The two constants yield opposite perpendiculars, and flip maps each to the other.
   */
  public enum Placement {
    left {
      @Override
      public Placement flip() {
        return right;
      }

      @Override
      Vector offsetVector(Vector vector) {
        return vector.orthogonal();
      }
    },
    right {
      @Override
      public Placement flip() {
        return left;
      }

      @Override
      Vector offsetVector(Vector vector) {
        return vector.orthogonal().flip();
      }
    };

    /**
     * values() returns a new array on each call, so it is cached once here.
     */
    public static final Placement[] VALUES = values();

    abstract Vector offsetVector(Vector vector);

    abstract public Placement flip();

    /**
     * Reads the enum name; a name matching no constant is logged as nonfatal and replaced by def.
     */
    static Placement extract(JSONObject src, String key, Placement def) {
      try {
        return valueOf(JsEnv.nonNullString(src, key));
      } catch (IllegalArgumentException err) {
        JalriroError.nonfatal(TAG, "could not extract placement: " + src.toString(), err);
        return def;
      }
    }
  }

  /**
   * A round-capped, round-joined stroke shared by the line and nubs, with its width taken from a
   * dimension resource.
   */
  public static Paint createPaint(Context ctx, int color) {
    Paint stroke_paint = new Paint();
    stroke_paint.setAntiAlias(true);
    stroke_paint.setColor(color);
    stroke_paint.setStyle(Paint.Style.STROKE);
    stroke_paint.setStrokeJoin(Paint.Join.ROUND);
    stroke_paint.setStrokeCap(Paint.Cap.ROUND);
    stroke_paint.setStrokeWidth(ctx.getResources().getDimension(R.dimen.sketchMeasurementStroke));
    return stroke_paint;
  }
}
