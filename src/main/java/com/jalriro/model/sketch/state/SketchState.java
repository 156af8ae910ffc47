/*
 * Holds one immutable snapshot of a sketch: six persistent vectors of shapes, an optional base
 * scale, and the active StateHandler with its own state value. A snapshot is parsed from JSON or
 * derived from another through Mutator, whose add and remove calls swap in new vectors until
 * build() creates the next snapshot; serialize writes the same keys back. Drawing, hit testing and
 * snapping read these layers plus the nodes and chambers the StateOwner supplies, while touch
 * events go to the handler. Switching handlers goes through setHandler, which lets the old handler
 * finish first, and finish() passes the handler's result to owner.pushState.
 */
package com.jalriro.model.sketch.state;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Log;
import android.view.MotionEvent;

import com.jalriro.model.sketch.SketchDeviceConfig;
import com.jalriro.model.sketch.SketchTouchSlop;
import com.jalriro.model.sketch.matrix.QueryableMatrix;
import com.jalriro.model.sketch.serializable.SerializablePathPaint;
import com.jalriro.model.sketch.shape.SketchArea;
import com.jalriro.model.sketch.shape.SketchArrow;
import com.jalriro.model.sketch.shape.SketchChamber;
import com.jalriro.model.sketch.shape.SketchMeasurement;
import com.jalriro.model.sketch.shape.SketchNode;
import com.jalriro.model.sketch.shape.SketchPath;
import com.jalriro.model.sketch.shape.SketchRoom;
import com.jalriro.model.sketch.shape.SketchShape;
import com.jalriro.model.sketch.shape.SketchText;
import com.jalriro.model.sketch.state.util.HitTest;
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

/**
 * A is the type of handlerState and is fixed by the handler; the SnapStack.Provider contract is
 * met by snapPoints.
 */
public class SketchState<A> implements SnapStack.Provider {

  private static final String TAG = "SketchState";
  private static final String BASE_SCALE = "base_scale";
  private static final String ROOMS = "rooms";
  private static final String PATHS = "paths";
  private static final String TEXT = "text";
  private static final String MEASUREMENTS = "measurements";
  private static final String ARROWS = "arrows";
  private static final String AREAS = "areas";

  /**
   * Bit flags for the types argument of hit, combined with |; each flag selects one layer to test.
   * HIT_ALL (0xff) sets bits 0 to 7, so it covers all eight flags.
   */
  public static final int HIT_ROOM = 1 << 0;
  public static final int HIT_PATH = 1 << 1;
  public static final int HIT_TEXT = 1 << 2;
  public static final int HIT_MEASUREMENT = 1 << 3;
  public static final int HIT_ARROW = 1 << 4;
  public static final int HIT_NODE = 1 << 5;
  public static final int HIT_AREAS = 1 << 6;
  public static final int HIT_CHAMBER = 1 << 7;
  public static final int HIT_ALL = 0xff;

  /**
   * 0x20 | 0x80 = 0xa0: restricts hits to nodes and chambers, the two kinds read from the owner
   * instead of this state.
   */
  public static final int HIT_MOISTURE = HIT_NODE | HIT_CHAMBER;

  // everything except chambers
  public static final int HIT_SKETCH = HIT_ALL - HIT_CHAMBER;

  /**
   * Persistent vectors are never changed in place; edits produce new vectors, so older snapshots
   * that share them keep their content and isEquivalent can compare layers by reference.
   */
  final PVector<SketchRoom> rooms;
  final PVector<SketchPath> paths;
  final PVector<SketchText> text;
  final PVector<SketchMeasurement> measurements;
  final PVector<SketchArrow> arrows;
  final PVector<SketchArea> areas;

  /**
   * Null means no scale was recorded: getBaseScale then reports 1 and serialize omits the key.
   */
  final Float base_scale;
  final StateOwner owner;

  /**
   * May be null after setHandlerNoFinish(null); draw and touch check for that, while hitChamber's
   * instanceof test is simply false.
   */
  final StateHandler<A> handler;
  /**
   * Starts as handler.getInitialState() and later changes only through Mutator.set.
   */
  final A handlerState;

  public SketchState(StateOwner owner, SketchDeviceConfig config,
                     JSONObject json, StateHandler<A> handler) {
    this.owner = owner;

    // A NaN default separates a missing or non-numeric key from a real value: {"base_scale": 2}
    // yields 2f, no key yields null.
    double optScale = json.optDouble(BASE_SCALE, Double.NaN);
    base_scale = Double.isNaN(optScale) ? null : (float) optScale;

    // optJSONArray gives null for a missing key or a non-array value, and each such layer becomes
    // an empty vector.
    JSONArray roomsArray = json.optJSONArray(ROOMS);
    JSONArray pathArray = json.optJSONArray(PATHS);
    JSONArray textsArray = json.optJSONArray(TEXT);
    JSONArray measurementsArray = json.optJSONArray(MEASUREMENTS);
    JSONArray arrowsArray = json.optJSONArray(ARROWS);
    JSONArray areasArray = json.optJSONArray(AREAS);

    // Filtering differs per layer: areas and rooms keep only items whose isValid() is true, paths
    // drop empty paths, and text, measurements and arrows keep every parsed item.
    if (areasArray != null) {
      List<SketchArea> areas = new ArrayList<>(areasArray.length());
      for (int it = 0; it < areasArray.length(); it += 1) {
        SketchArea sketchArea = new SketchArea(config, areasArray.optJSONObject(it));
        if (sketchArea.isValid()) areas.add(sketchArea);
      }
      this.areas = TreePVector.from(areas);
    } else {
      areas = TreePVector.empty();
    }

    if (roomsArray != null) {
      List<SketchRoom> rooms = new ArrayList<>(roomsArray.length());
      for (int it = 0; it < roomsArray.length(); it += 1) {
        // base_scale is already assigned above, so rooms, text, measurements and arrows are built
        // with the scale read from the same JSON; parsing them before that assignment would trip
        // over the unassigned final field.
        SketchRoom room = new SketchRoom(config, roomsArray.optJSONObject(it), getBaseScale());
        if (room.isValid()) rooms.add(room);
      }
      this.rooms = TreePVector.from(rooms);
    } else {
      this.rooms = TreePVector.empty();
    }

    if (pathArray != null) {
      List<SketchPath> paths = new ArrayList<>(pathArray.length());
      for (int it = 0; it < pathArray.length(); it++) {
        SketchPath path = new SketchPath(config, pathArray.optJSONObject(it));
        if (!path.getPath().isEmpty()) paths.add(path);
      }
      this.paths = TreePVector.from(paths);
    } else {
      this.paths = TreePVector.empty();
    }

    if (textsArray != null) {
      List<SketchText> texts = new ArrayList<>(textsArray.length());
      for (int it = 0; it < textsArray.length(); it++) {
        texts.add(new SketchText(config, textsArray.optJSONObject(it), getBaseScale()));
      }
      this.text = TreePVector.from(texts);
    } else {
      this.text = TreePVector.empty();
    }

    if (measurementsArray != null) {
      List<SketchMeasurement> measurements = new ArrayList<>(measurementsArray.length());
      for (int it = 0; it < measurementsArray.length(); it++) {
        measurements.add(new SketchMeasurement(config, measurementsArray.optJSONObject(it),
            getBaseScale()));
      }
      this.measurements = TreePVector.from(measurements);
    } else {
      this.measurements = TreePVector.empty();
    }

    if (arrowsArray != null) {
      List<SketchArrow> arrows = new ArrayList<>(arrowsArray.length());
      for (int it = 0; it < arrowsArray.length(); it++) {
        arrows.add(new SketchArrow(config, arrowsArray.optJSONObject(it), getBaseScale()));
      }
      this.arrows = TreePVector.from(arrows);
    } else {
      this.arrows = TreePVector.empty();
    }

    this.handler = handler;
    // getInitialState is called on handler directly, so this constructor needs a non-null handler.
    handlerState = handler.getInitialState();
  }

  /**
   * Stores the given vectors as they are, without copying; sharing them is sound because
   * persistent vectors never change after creation.
   */
  private SketchState(StateOwner owner, Float baseScale, PVector<SketchRoom> rooms,
                      PVector<SketchArea> areas, PVector<SketchPath> paths,
                      PVector<SketchText> text, PVector<SketchMeasurement> measurements,
                      PVector<SketchArrow> arrows, StateHandler<A> handler, A handlerState) {
    this.owner = owner;
    this.base_scale = baseScale;

    this.rooms = rooms;
    this.paths = paths;
    this.text = text;
    this.measurements = measurements;
    this.arrows = arrows;

    this.handler = handler;
    this.handlerState = handlerState;
    this.areas = areas;
  }

  /**
   * Writes each layer as an array under the keys the constructor reads, so the result can be
   * parsed back; empty layers are written as [].
   */
  public JSONObject serialize(SketchDeviceConfig config) {
    JSONObject json = new JSONObject();

    JSONArray roomsJson = new JSONArray();
    for (SketchRoom room : rooms) {
      roomsJson.put(room.serialize(config));
    }

    JSONArray pathsJson = new JSONArray();
    for (SketchPath path : paths) {
      pathsJson.put(path.serialize(config));
    }

    JSONArray textsJson = new JSONArray();
    for (SketchText textElement : text) {
      textsJson.put(textElement.serialize(config));
    }

    JSONArray measurementsJson = new JSONArray();
    for (SketchMeasurement measurement : measurements) {
      measurementsJson.put(measurement.serialize(config));
    }

    JSONArray arrowsJson = new JSONArray();
    for (SketchArrow arrow : arrows) {
      arrowsJson.put(arrow.serialize(config));
    }

    JSONArray areasJson = new JSONArray();
    for (SketchArea area : areas) {
      areasJson.put(area.serialize(config));
    }

    // A put failure is reported as nonfatal, and whatever keys were added before it are still
    // returned.
    try {
      if (base_scale != null) {
        json.put(BASE_SCALE, (double) base_scale);
      }

      json.put(ROOMS, roomsJson);
      json.put(PATHS, pathsJson);
      json.put(TEXT, textsJson);
      json.put(MEASUREMENTS, measurementsJson);
      json.put(ARROWS, arrowsJson);
      json.put(AREAS, areasJson);
    } catch (JSONException e) {
      JalriroError.nonfatal(TAG, "error serializing state", e);
    }

    return json;
  }

  public float getBaseScale() {
    return this.base_scale == null ? 1 : this.base_scale;
  }

  public StateHandler<?> getHandler() {
    return handler;
  }

  /**
   * The handler decides what the final state is; this snapshot itself is not pushed unless the
   * handler returns it.
   */
  public void finish() {
    owner.pushState(handler.finish(this));
  }

  /**
   * Equivalence is by identity: scale by value, then every layer and handlerState by reference,
   * and the handler by instance or class.
   */
  public boolean isEquivalent(SketchState<?> other) {
    if (this == other) return true;

    // Scales are compared by value because two equal Float boxes need not be the same object.
    boolean scaleIsEquivalent = base_scale == null
        ? other.base_scale == null
        : base_scale.equals(other.base_scale);
    boolean handlerTypeEquals = handler == other.handler
        || (handler != null && other.handler != null
            && handler.getClass().equals(other.handler.getClass()));

    // Layers use ==, so equal content parsed separately is not equivalent, while a Mutator that
    // left a layer untouched keeps the same reference and stays equivalent on it.
    return scaleIsEquivalent
        && rooms == other.rooms
        && areas == other.areas
        && paths == other.paths
        && text == other.text
        && measurements == other.measurements
        && arrows == other.arrows
        && handlerTypeEquals
        && handlerState == other.handlerState;
  }

  /**
   * Clears bounds, then unions every shape's bounds; with no shapes it stays empty. Owner nodes
   * and chambers are not included.
   */
  public void computeBounds(RectF bounds) {
    bounds.setEmpty();

    for (SketchRoom room : rooms) {
      EnDrawUtil.unionRect(bounds, room.getBounds());
    }

    for (SketchPath path : paths) {
      EnDrawUtil.unionRect(bounds, path.getPath().getBounds());
    }

    for (SketchText elem : text) {
      EnDrawUtil.unionRect(bounds, elem.getBounds());
    }

    for (SketchMeasurement measurement : measurements) {
      EnDrawUtil.unionRect(bounds, measurement.getBounds());
    }

    for (SketchArrow arrow : arrows) {
      EnDrawUtil.unionRect(bounds, arrow.getBounds());
    }

    for (SketchArea area : areas) {
      EnDrawUtil.unionRect(bounds, area.getBounds());
    }
  }

  /**
   * The Mutator starts with this state's references, so layers it does not edit stay shared with
   * this snapshot.
   */
  public Mutator<A> mutate() {
    return new Mutator<>(this);
  }

  /**
   * Finishing first lets the old handler fold its pending work into the layers; the new handler
   * then starts on that result with its own initial state. Without a current handler, this state
   * is used unchanged.
   */
  public <B> SketchState<B> setHandler(StateHandler<B> newHandler) {
    SketchState<?> stateToUse = this.handler != null ? this.handler.finish(this) : this;
    return stateToUse.setHandlerNoFinish(newHandler);
  }

  /**
   * The old handler's finish is skipped and its handlerState dropped; a null handler leaves
   * handlerState null.
   */
  public <B> SketchState<B> setHandlerNoFinish(StateHandler<B> newHandler) {
    return new SketchState<>(
        owner, base_scale, rooms, areas, paths, text, measurements, arrows, newHandler,
        newHandler != null ? newHandler.getInitialState() : null);
  }

  /**
   * Tests in the fixed order nodes, arrows, measurements, text, paths, rooms, areas, chambers, not
   * in bit order, and returns the first match or null. With HIT_SKETCH and a point on an arrow
   * inside a room, the arrow is returned.
   */
  public Hit<? extends SketchShape> hit(SketchTouchSlop touchSlop, float x, float y, int types) {
    Hit<? extends SketchShape> hit;

    // requested types are checked in priority order, nodes first
    if ((types & HIT_NODE) != 0) {
      hit = hitNode(touchSlop, x, y);
      if (hit != null) return hit;
    }
    if ((types & HIT_ARROW) != 0) {
      hit = hitArrow(touchSlop, x, y);
      if (hit != null) return hit;
    }
    if ((types & HIT_MEASUREMENT) != 0) {
      hit = hitMeasurement(touchSlop, x, y);
      if (hit != null) return hit;
    }
    if ((types & HIT_TEXT) != 0) {
      hit = hitText(touchSlop, x, y);
      if (hit != null) return hit;
    }
    if ((types & HIT_PATH) != 0) {
      hit = hitPath(touchSlop, x, y);
      if (hit != null) return hit;
    }
    if ((types & HIT_ROOM) != 0) {
      hit = hitRoom(touchSlop, x, y);
      if (hit != null) return hit;
    }
    if ((types & HIT_AREAS) != 0) {
      hit = hitArea(touchSlop, x, y);
      if (hit != null) return hit;
    }
    if ((types & HIT_CHAMBER) != 0) {
      hit = hitChamber(touchSlop, x, y);
      if (hit != null) return hit;
    }
    return null;
  }

  public Hit<SketchPath> hitPath(SketchTouchSlop touchSlop, float x, float y) {
    // Scans from the last element down, so when shapes overlap the one drawn last, on top, is
    // found first; Hit keeps this vector and the index.
    for (int it = paths.size() - 1; it >= 0; it--) {
      if (HitTest.path(paths.get(it), touchSlop, x, y)) {
        return new Hit<>(paths, it);
      }
    }
    return null;
  }

  public Hit<SketchText> hitText(SketchTouchSlop touchSlop, float x, float y) {
    for (int it = text.size() - 1; it >= 0; it--) {
      if (HitTest.text(text.get(it), touchSlop, x, y)) {
        return new Hit<>(text, it);
      }
    }
    return null;
  }

  public Hit<SketchRoom> hitRoom(SketchTouchSlop touchSlop, float x, float y) {
    for (int it = rooms.size() - 1; it >= 0; it--) {
      if (HitTest.room(rooms.get(it), touchSlop, x, y)) {
        return new Hit<>(rooms, it);
      }
    }
    return null;
  }

  public Hit<SketchArea> hitArea(SketchTouchSlop touchSlop, float x, float y) {
    for (int it = areas.size() - 1; it >= 0; it--) {
      if (HitTest.area(areas.get(it), touchSlop, x, y)) {
        return new Hit<>(areas, it);
      }
    }
    return null;
  }

  public Hit<SketchChamber> hitChamber(SketchTouchSlop touchSlop, float x, float y) {
    PVector<SketchChamber> chambers = owner.getChambers();
    // While an EditChamberHandler is active, the chamber it edits is skipped so a tap can reach
    // what lies beneath it.
    String chamberIdBeingEdited = handler instanceof EditChamberHandler
        ? ((EditChamberHandler) handler).getChamberId()
        : "";
    for (int it = chambers.size() - 1; it >= 0; it--) {
      // skip over the chamber being edited
      if (chambers.get(it).id.equals(chamberIdBeingEdited)) continue;

      if (HitTest.chamber(chambers.get(it), touchSlop, x, y)) {
        return new Hit<>(chambers, it);
      }
    }
    return null;
  }

  public Hit<SketchMeasurement> hitMeasurement(SketchTouchSlop touchSlop, float x, float y) {
    for (int it = measurements.size() - 1; it >= 0; it--) {
      if (HitTest.measurement(measurements.get(it), touchSlop, x, y)) {
        return new Hit<>(measurements, it);
      }
    }
    return null;
  }

  public Hit<SketchArrow> hitArrow(SketchTouchSlop touchSlop, float x, float y) {
    for (int it = arrows.size() - 1; it >= 0; it--) {
      if (HitTest.arrow(arrows.get(it), touchSlop, x, y)) {
        return new Hit<>(arrows, it);
      }
    }
    return null;
  }

  public Hit<SketchNode> hitNode(SketchTouchSlop touchSlop, float x, float y) {
    // Nodes come from the owner, not from this state's layers.
    PVector<SketchNode> nodes = owner.getNodes();
    for (int it = nodes.size() - 1; it >= 0; it--) {
      if (HitTest.node(nodes.get(it), touchSlop, x, y)) {
        return new Hit<>(nodes, it);
      }
    }
    return null;
  }

  /**
   * Layers are drawn in the order rooms, paths, areas, text, measurements, arrows, each painting
   * over the previous ones, and the handler draws last, on top of all.
   */
  public void draw(Canvas canvas, QueryableMatrix matrix, RectF viewport) {
    for (SketchRoom elem : rooms) {
      elem.draw(canvas, matrix, viewport);
    }

    for (SketchPath path : paths) {
      path.draw(canvas, matrix, viewport, SerializablePathPaint.PathLife.normal);
    }

    for (SketchArea area : areas) {
      area.draw(canvas, matrix, viewport);
    }

    for (SketchText elem : text) {
      elem.draw(canvas, matrix, viewport);
    }

    for (SketchMeasurement measurement : measurements) {
      measurement.draw(canvas, matrix, viewport);
    }

    for (SketchArrow arrow : arrows) {
      arrow.draw(canvas, matrix, viewport);
    }

    if (handler != null) {
      handler.draw(canvas, matrix, this);
    }
  }

  /**
   * False when no handler is set.
   */
  public boolean touch(SketchTouchSlop touchSlop, MotionEvent screenEvent, MotionEvent event) {
    return handler != null && handler.touch(touchSlop, screenEvent, event, this);
  }

  /**
   * Gathers candidates from owner nodes, every layer and owner chambers; unlike hitChamber, no
   * chamber is skipped here.
   */
  @Override
  public List<SnapStack.SnapPoint> snapPoints(PointHandle handle, SketchTouchSlop touchSlop,
                                              PointF worldPoint, float snapDistance) {
    ArrayList<SnapStack.SnapPoint> result = new ArrayList<>();
    for (SketchNode node : owner.getNodes()) {
      SnapStack.addAll(result, node.snapPoints(handle, touchSlop, worldPoint, snapDistance));
    }
    for (SketchArrow arrow : arrows) {
      SnapStack.addAll(result, arrow.snapPoints(handle, touchSlop, worldPoint, snapDistance));
    }
    for (SketchMeasurement measurement : measurements) {
      SnapStack.addAll(result,
          measurement.snapPoints(handle, touchSlop, worldPoint, snapDistance));
    }
    for (SketchPath path : paths) {
      SnapStack.addAll(result, path.snapPoints(handle, touchSlop, worldPoint, snapDistance));
    }
    for (SketchRoom room : rooms) {
      SnapStack.addAll(result, room.snapPoints(handle, touchSlop, worldPoint, snapDistance));
    }
    for (SketchArea area : areas) {
      SnapStack.addAll(result, area.snapPoints(handle, touchSlop, worldPoint, snapDistance));
    }
    for (SketchChamber chamber : owner.getChambers()) {
      SnapStack.addAll(result, chamber.snapPoints(handle, touchSlop, worldPoint, snapDistance));
    }
    return result;
  }

  /**
   * Pairs a shape with the vector it came from and its index; because that vector never changes,
   * the index stays valid for it even after later edits create new vectors.
   */
  public static class Hit<T> {
    public final T shape;
    public final PVector<T> layer;
    public final int layerIndex;

    public Hit(PVector<T> layer, int layerIndex) {
      // layer.get throws when layerIndex is outside the vector.
      this.shape = layer.get(layerIndex);
      this.layer = layer;
      this.layerIndex = layerIndex;
    }

    @SuppressWarnings("unchecked")
    public SketchState<?> editState(StateOwner owner, SketchState<?> state) {
      if (shape instanceof SketchPath) {
        SketchPath path = (SketchPath) shape;
        // hasQuad decides between freehand editing and straight-line editing.
        if (path.getPath().hasQuad()) {
          // setHandler runs first, finishing the previous handler, so the removal applies to the
          // state that finish produced.
          return state.setHandler(new EditFreehandHandler(owner, (Hit<SketchPath>) this)).
              mutate()
              .remove(path)
              .build();
        } else {
          return state.setHandler(new EditLineHandler(owner, (Hit<SketchPath>) this)).
              mutate()
              .remove(path)
              .build();
        }
      } else if (shape instanceof SketchArea) {
        return state.setHandler(new EditAreaHandler(owner, (Hit<SketchArea>) this))
            .mutate()
            .remove((SketchArea) shape)
            .build();
      } else if (shape instanceof SketchRoom) {
        return state.setHandler(new EditRoomHandler(owner, (Hit<SketchRoom>) this))
            .mutate()
            .remove((SketchRoom) shape)
            .build();
      } else if (shape instanceof SketchChamber) {
        return state.setHandler(new EditChamberHandler(owner, (Hit<SketchChamber>) this));
      } else if (shape instanceof SketchText) {
        return state.setHandler(new EditTextHandler(owner, (Hit<SketchText>) this))
            .mutate()
            .remove((SketchText) shape)
            .build();
      } else if (shape instanceof SketchMeasurement) {
        return state.setHandler(new EditMeasurementHandler(owner, (Hit<SketchMeasurement>) this))
            .mutate()
            .remove((SketchMeasurement) shape)
            .build();
      } else if (shape instanceof SketchArrow) {
        return state.setHandler(new EditArrowHandler(owner, (Hit<SketchArrow>) this))
            .mutate()
            .remove((SketchArrow) shape)
            .build();
      } else if (shape instanceof SketchNode) {
        // An active DrawNodeHandler is passed to the node editor; otherwise it receives null.
        DrawNodeHandler vertexHandler = null;
        if (state.handler instanceof DrawNodeHandler) {
          vertexHandler = (DrawNodeHandler) state.handler;
        }
        return state.setHandler(new EditNodeHandler(owner, (Hit<SketchNode>) this, vertexHandler));
      } else {
        // Unsupported shape types are logged and the state returned unchanged, with the current
        // handler kept.
        Log.e(TAG, "no edit state for " + shape.toString());
        return state;
      }
    }
  }

  /**
   * Collects changes to a snapshot's fields; each call replaces a field's reference with a new
   * persistent vector, and build() creates the next snapshot from them.
   */
  static class Mutator<B> {
    StateOwner owner;

    Float base_scale;

    PVector<SketchRoom> rooms;
    PVector<SketchPath> paths;
    PVector<SketchArea> areas;
    PVector<SketchText> text;
    PVector<SketchMeasurement> measurements;
    PVector<SketchArrow> arrows;

    StateHandler<B> handler;
    B handlerState;

    private Mutator(SketchState<B> state) {
      this.owner = state.owner;

      this.base_scale = state.base_scale;

      this.rooms = state.rooms;
      this.paths = state.paths;
      this.areas = state.areas;
      this.text = state.text;
      this.measurements = state.measurements;
      this.arrows = state.arrows;

      this.handler = state.handler;
      this.handlerState = state.handlerState;
    }

    public Mutator<B> add(SketchPath path) {
      this.paths = this.paths.plus(path);
      return this;
    }

    /**
     * Inserts at index and shifts later elements up, which can restore a shape to its former
     * Hit.layerIndex.
     */
    public Mutator<B> add(int index, SketchPath path) {
      this.paths = this.paths.plus(index, path);
      return this;
    }

    public Mutator<B> remove(SketchPath path) {
      // minus removes the first element equal to path; when none matches, the vector is left as it
      // was.
      this.paths = this.paths.minus(path);
      return this;
    }

    public Mutator<B> add(SketchText text) {
      this.text = this.text.plus(text);
      return this;
    }

    public Mutator<B> add(int index, SketchText text) {
      this.text = this.text.plus(index, text);
      return this;
    }

    public Mutator<B> remove(SketchText text) {
      this.text = this.text.minus(text);
      return this;
    }

    public Mutator<B> add(SketchRoom room) {
      this.rooms = this.rooms.plus(room);
      return this;
    }

    public Mutator<B> add(int index, SketchRoom room) {
      this.rooms = this.rooms.plus(index, room);
      return this;
    }

    /**
     * Appends, then points a Hit at the new last element of the updated vector: with 3 rooms, the
     * Hit gets index 3 in a 4-element vector.
     */
    public Hit<SketchRoom> addHit(SketchRoom room) {
      this.rooms = this.rooms.plus(room);
      return new Hit<>(rooms, rooms.size() - 1);
    }

    public Mutator<B> remove(SketchRoom room) {
      this.rooms = this.rooms.minus(room);
      return this;
    }

    public Mutator<B> add(SketchArea area) {
      this.areas = this.areas.plus(area);
      return this;
    }

    public Mutator<B> add(int index, SketchArea area) {
      this.areas = this.areas.plus(index, area);
      return this;
    }

    public Hit<SketchArea> addHit(SketchArea area) {
      this.areas = this.areas.plus(area);
      return new Hit<>(areas, areas.size() - 1);
    }

    public Mutator<B> remove(SketchArea area) {
      this.areas = this.areas.minus(area);
      return this;
    }

    public Mutator<B> add(SketchMeasurement measurement) {
      this.measurements = this.measurements.plus(measurement);
      return this;
    }

    public Mutator<B> add(int index, SketchMeasurement measurement) {
      this.measurements = this.measurements.plus(index, measurement);
      return this;
    }

    public Mutator<B> remove(SketchMeasurement measurement) {
      this.measurements = this.measurements.minus(measurement);
      return this;
    }

    public Mutator<B> add(SketchArrow arrow) {
      this.arrows = this.arrows.plus(arrow);
      return this;
    }

    public Mutator<B> add(int index, SketchArrow arrow) {
      this.arrows = this.arrows.plus(index, arrow);
      return this;
    }

    public Mutator<B> remove(SketchArrow arrow) {
      this.arrows = this.arrows.minus(arrow);
      return this;
    }

    /**
     * Only fills a missing scale, so the first captured value wins and a recorded scale is never
     * overwritten.
     */
    public Mutator<B> captureBaseScale(float baseScale) {
      if (this.base_scale == null) {
        this.base_scale = baseScale;
      }
      return this;
    }

    public Mutator<B> set(B newState) {
      this.handlerState = newState;
      return this;
    }

    /**
     * Keeps the same handler; the state stores references to the vectors collected so far.
     */
    public SketchState<B> build() {
      return new SketchState<>(owner, base_scale, rooms, areas, paths, text, measurements, arrows,
          handler, handlerState);
    }

    /**
     * Same default of 1 as SketchState.getBaseScale.
     */
    public float getBaseScale() {
      return this.base_scale == null ? 1 : this.base_scale;
    }
  }
}
