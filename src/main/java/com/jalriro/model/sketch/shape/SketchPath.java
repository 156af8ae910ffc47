/*
 * Pairs a serializable path with the paint that renders it, passing drawing, color queries and
 * JSON conversion through to those two objects. The JSON form nests them under "path" and "paint",
 * the same keys the JSON constructor reads. Snap points come from the path's point actions.
 */
package com.jalriro.model.sketch.shape;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.RectF;

import com.jalriro.model.sketch.SketchDeviceConfig;
import com.jalriro.model.sketch.SketchTouchSlop;
import com.jalriro.model.sketch.matrix.QueryableMatrix;
import com.jalriro.model.sketch.serializable.SerializablePath;
import com.jalriro.model.sketch.serializable.SerializablePathPaint;
import com.jalriro.model.sketch.state.util.PointHandle;
import com.jalriro.model.sketch.state.util.SnapStack;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SketchPath implements SketchShape, SnapStack.Provider {
  final SerializablePath path;
  final SerializablePathPaint paint;

  public SketchPath(SerializablePathPaint paint, SerializablePath path) {
    this.paint = paint;
    this.path = path;
  }

  /**
   * optJSONObject yields null for a missing key, and that value is passed straight on to the path
   * and paint constructors.
   */
  public SketchPath(SketchDeviceConfig config, JSONObject json_data) {
    path = new SerializablePath(config, json_data.optJSONObject("path"));
    paint = SerializablePathPaint.create(config.getContext(), json_data.optJSONObject("paint"));
  }

  public boolean hasFill() {
    return this.paint.hasFill();
  }

  public int getStrokeColor() {
    return this.paint.getForeground();
  }

  public int getFillColor() {
    return this.paint.getBackground();
  }

  public SerializablePath getPath() {
    return path;
  }

  public SerializablePathPaint getPaint() {
    return paint;
  }

  public void draw(Canvas c, QueryableMatrix mat, RectF drawRect, SerializablePathPaint.PathLife pathLife) {
    // All drawing, including any use of drawRect and pathLife, happens inside the paint, which
    // receives the path together with its bounds.
    paint.draw(c, mat, drawRect, path.getPath(), path.getBounds(), pathLife);
  }

  public JSONObject serialize(SketchDeviceConfig config) {
    JSONObject out = new JSONObject();
    try {
      out.put("path", path.serialize(config));
      out.put("paint", paint.serialize());
    } catch (JSONException e) {
      // On JSONException the stack trace is printed and the partly filled object is still
      // returned.
      e.printStackTrace();
    }
    return out;
  }

  @Override
  public List<SnapStack.SnapPoint> snapPoints(PointHandle pointHandle, SketchTouchSlop touchSlop, PointF screenSpacePoint, float scale) {
    // A path for which hasQuad is true offers no snap points. Otherwise every point action is
    // offered, with no distance test against screenSpacePoint or the touch slop here, unlike the
    // other shapes.
    List<SnapStack.SnapPoint> snapPoints = new ArrayList<>();
    if (path.hasQuad()) {
      return snapPoints;
    }
    for (SerializablePath.Action action : path.iterActions()) {
      if (action instanceof SerializablePath.PointAction) {
        SerializablePath.PointAction pointAction = (SerializablePath.PointAction) action;
        snapPoints.add(new SnapStack.SnapPoint(
            SnapStack.SnapPointType.SHAPE_POINT, pointAction.asPoint()));
      }
    }
    return snapPoints;
  }
}
