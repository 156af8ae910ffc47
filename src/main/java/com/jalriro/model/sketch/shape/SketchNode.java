/*
 * A circular marker at a sketch point, built from a JSON object that it keeps for later lookups of
 * id, namespace, icon and index. The constructor resolves the icon drawable and a state-dependent
 * color scheme into paints, and sizes bounds as radius times base_scale around the location.
 * setLocation moves the point in place and recomputes those bounds. Drawing culls against bounds,
 * applies the sketch transform, then draws a filled and stroked circle with either the index text
 * (moisture icon) or the drawable inside.
 */
package com.jalriro.model.sketch.shape;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import androidx.core.content.ContextCompat;

import com.jalriro.R;
import com.jalriro.jsenv.JsEnv;
import com.jalriro.model.sketch.SketchDeviceConfig;
import com.jalriro.model.sketch.SketchTouchSlop;
import com.jalriro.model.sketch.matrix.QueryableMatrix;
import com.jalriro.model.sketch.state.util.PointHandle;
import com.jalriro.model.sketch.state.util.SnapStack;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SketchNode implements SketchShape, SnapStack.Provider {
  final JSONObject data;
  final String id;
  final PointF location;
  final float base_scale;
  final Drawable icon;
  final Paint fill_paint, stroke_paint;
  final TextPaint text_paint;
  final float radius;
  final RectF bounds;

  /**
   * Unlike bounds, which multiplies radius by base_scale, this divides by the given scale; radius
   * 20 at scale 2 gives a half-width of 10 around location.
   */
  public RectF getScaledBounds(float scale) {
    return new RectF(location.x - radius / scale, location.y - radius / scale, location.x + radius / scale, location.y + radius / scale);
  }

  /**
   * Maps the JSON "icon" name to a drawable resource; "moisture" also makes drawInSketchCoords
   * draw the index text and size the node independently of zoom.
   */
  enum Icon {
    photo {
      @Override
      int getDrawableID() {
        return R.drawable.sketch_node_photo;
      }
    },
    moisture {
      @Override
      int getDrawableID() {
        return R.drawable.sketch_circle_button;
      }
    };

    abstract int getDrawableID();
  }

  /**
   * Each state supplies color resource ids for fill, stroke and text; not_available uses the same
   * color for fill and stroke.
   */
  enum State {
    default_state {
      @Override
      int getFillColor() {
        return R.color.enBlack;
      }

      @Override
      int getStrokeColor() {
        return R.color.enWhite;
      }

      @Override
      int getTextColor() {
        return R.color.enWhite;
      }
    },
    not_available {
      @Override
      int getFillColor() {
        return R.color.enBlack;
      }

      @Override
      int getStrokeColor() {
        return R.color.enBlack;
      }

      @Override
      int getTextColor() {
        return R.color.enWhite;
      }
    },
    dry {
      @Override
      int getFillColor() {
        return R.color.enWhite;
      }

      @Override
      int getStrokeColor() {
        return R.color.enGreen;
      }

      @Override
      int getTextColor() {
        return R.color.enGreen;
      }
    },
    wet {
      @Override
      int getFillColor() {
        return R.color.enWhite;
      }

      @Override
      int getStrokeColor() {
        return R.color.enRed;
      }

      @Override
      int getTextColor() {
        return R.color.enRed;
      }
    };

    abstract int getFillColor();

    abstract int getStrokeColor();

    abstract int getTextColor();
  }

  public SketchNode(SketchDeviceConfig config, JSONObject data, float base_scale) {
    this.data = data;
    id = JsEnv.nonNullString(data, "id");
    this.base_scale = base_scale;
    location = new PointF(
        config.px((float) data.optDouble("location_x")),
        config.px((float) data.optDouble("location_y")));
    icon = ContextCompat.getDrawable(config.getContext(), Icon.valueOf(JsEnv.nonNullString(data, "icon")).getDrawableID());
    // Gives the drawable its intrinsic size with its top-left at the origin, which
    // drawInSketchCoords then shifts by -radius.
    icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
    State state;
    try {
      // A state name matching no constant falls back to default_state.
      state = State.valueOf(JsEnv.nonNullString(data, "state"));
    } catch (IllegalArgumentException err) {
      state = State.default_state;
    }
    fill_paint = new Paint();
    fill_paint.setColor(config.getResources().getColor(state.getFillColor()));
    fill_paint.setAntiAlias(true);
    // Copying fill_paint carries over antialiasing; only color, style and the stroke settings
    // differ.
    stroke_paint = new Paint(fill_paint);
    stroke_paint.setColor(config.getResources().getColor(state.getStrokeColor()));
    stroke_paint.setStyle(Paint.Style.STROKE);
    stroke_paint.setStrokeJoin(Paint.Join.ROUND);
    stroke_paint.setStrokeCap(Paint.Cap.ROUND);
    stroke_paint.setStrokeWidth(config.getResources().getDimension(R.dimen.sketchNodeStroke));
    text_paint = new TextPaint();
    text_paint.setColor(config.getResources().getColor(state.getTextColor()));
    text_paint.setTextSize(config.getResources().getDimension(R.dimen.textSmall));
    text_paint.setAntiAlias(true);
    // bounds scales radius by base_scale, matching how non-moisture icons are drawn.
    radius = config.getResources().getDimension(R.dimen.sketchNodeRadius);
    bounds = new RectF(
        location.x - radius * base_scale,
        location.y - radius * base_scale,
        location.x + radius * base_scale,
        location.y + radius * base_scale);
  }

  public JSONObject getData() {
    return data;
  }

  public String getNamespace() {
    return JsEnv.nonNullString(data, "namespace", "node");
  }

  public String getId() {
    return id;
  }

  public PointF getLocation() {
    return location;
  }

  public float getBaseScale() {
    return base_scale;
  }

  /**
   * Mutates the same PointF that getLocation returns and that snap points hold, so every holder
   * sees the move; bounds are recomputed around the new point.
   */
  public void setLocation(float x, float y) {
    location.set(x, y);
    bounds.set(
        location.x - base_scale * radius,
        location.y - base_scale * radius,
        location.x + base_scale * radius,
        location.y + base_scale * radius);
  }

  public void draw(Canvas c, QueryableMatrix mat, RectF drawRect) {
    boolean do_draw = drawRect == null;
    if (drawRect != null) {
      if (drawRect.contains(bounds) || RectF.intersects(drawRect, bounds))
        do_draw = true;
    }
    if (do_draw) {
      c.save();
      mat.mutableTransformCanvas(c);
      drawInSketchCoords(c, mat);
      c.restore();
    }
  }

  /**
   * Expects a canvas already in sketch coordinates, as draw sets up; the save/restore pair keeps
   * the local translate and scale from leaking.
   */
  public void drawInSketchCoords(Canvas c, QueryableMatrix mat) {
    c.save();
    c.translate(location.x, location.y);
    if (JsEnv.nonNullString(data, "icon").equals("moisture")) {
      // Dividing by the matrix scale cancels the zoom, so moisture nodes keep a constant screen
      // size; at zoom 2 they are drawn at half size in sketch units.
      c.scale(1.0f / mat.getScale(), 1.0f / mat.getScale());
    } else {
      c.scale(base_scale, base_scale);
    }
    // Fill first, then stroke at the same radius, so the outline lies on top.
    c.drawCircle(0, 0, radius, fill_paint);
    c.drawCircle(0, 0, radius, stroke_paint);
    if (JsEnv.nonNullString(data, "icon").equals("moisture")) {
      // The index text is laid out centered in a width equal to the circle's diameter.
      StaticLayout layout = new StaticLayout(JsEnv.nonNullString(data, "index"),
          text_paint,
          Math.round(radius * 2),
          Layout.Alignment.ALIGN_CENTER,
          1,
          0,
          false);
      // Centers the text block on the node; getWidth()/2 is integer division, so a width of 31
      // shifts by 15.
      c.translate(-layout.getWidth() / 2, -layout.getHeight() / 2);
      layout.draw(c);
    } else {
      c.translate(-radius, -radius);

      icon.draw(c);
    }
    c.restore();
  }

  public RectF getBounds() {
    return bounds;
  }

  @Override
  public List<SnapStack.SnapPoint> snapPoints(PointHandle pointHandle, SketchTouchSlop touchSlop, PointF screenSpacePoint, float scale) {
    // Returns null rather than an empty list when the location is outside the touch slop, so
    // callers must check for null.
    if (pointHandle.snapPoint(touchSlop, location, scale, screenSpacePoint)) {
      List<SnapStack.SnapPoint> out = new ArrayList<>();
      out.add(new SnapStack.SnapPoint(SnapStack.SnapPointType.SHAPE_POINT, location));
      return out;
    }
    return null;
  }

  /**
   * Decided by namespace, not by icon type; a missing namespace reads as "node", which is not a
   * photo node.
   */
  public boolean isPhotoNode() {
    return getNamespace().equals("photos");
  }
}
