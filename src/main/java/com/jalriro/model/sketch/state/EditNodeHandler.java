/*
 * Selects one node shape. It draws the node with a rectangle around it and turns touches into node
 * events: a tap on the node triggers a click event with the node's data, and a drag moves the node
 * on release and triggers a move event with dp coordinates. A tap that misses the node hit-tests
 * other nodes and switches to the edit state of a node it finds, or else to the done handler.
 * There is no handler state, so edits go straight into the shape and finish returns the state
 * unchanged. bounds is a cached, padded rectangle that must be recomputed whenever the hit or the
 * node location changes.
 */
package com.jalriro.model.sketch.state;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.jalriro.R;
import com.jalriro.jsenv.JsEnv;
import com.jalriro.model.sketch.SketchTouchSlop;
import com.jalriro.model.sketch.matrix.QueryableMatrix;
import com.jalriro.model.sketch.shape.SketchNode;
import com.jalriro.model.sketch.shape.SketchShape;
import com.jalriro.ui.brand.Brand;
import com.jalriro.util.EnDrawUtil;

public class EditNodeHandler extends StateHandler<Void> {
  final Path path = new Path();
  final Path drawPath = new Path();

  final PointF eventDown = new PointF();
  final PointF eventMove = new PointF();
  final PointF screenDown = new PointF();
  final PointF screenMove = new PointF();
  final RectF touchRect = new RectF();

  /**
   * Per-gesture flags; didTouch records whether ACTION_DOWN landed inside the padded bounds.
   */
  boolean isDown = false;
  boolean didMove = false;
  boolean didTouch = false;

  /**
   * Not final because replace swaps in another hit for the same handler.
   */
  SketchState.Hit<SketchNode> hit;
  /**
   * May be null, in which case getDoneHandler falls back to a new MoveHandler.
   */
  final DrawNodeHandler oldHandler;
  final Paint paint;
  final RectF bounds;

  public EditNodeHandler(final StateOwner owner, final SketchState.Hit<SketchNode> hit, final DrawNodeHandler oldHandler) {
    super(owner);
    this.hit = hit;
    this.oldHandler = oldHandler;

    final Resources resources = owner.getContext().getResources();

    paint = new Paint();
    paint.setAntiAlias(true);
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeJoin(Paint.Join.ROUND);
    paint.setStrokeCap(Paint.Cap.ROUND);
    paint.setStrokeWidth(resources.getDimension(R.dimen.sketchPathStroke));
    paint.setColor(Brand.getPrimary());

    bounds = new RectF();
    recomputeBounds();
  }

  @Override
  Void getInitialState() {
    return null;
  }

  @Override
  SketchState<?> finish(SketchState<Void> state) {
    return state;
  }

  @Override
  void draw(final Canvas canvas, final QueryableMatrix matrix, final SketchState<Void> state) {
    float dx = 0;
    float dy = 0;
    // The drag preview applies only once the node was grabbed and the touch has left the slop.
    if (isDown && didMove && didTouch) {
      dx = eventMove.x - eventDown.x;
      dy = eventMove.y - eventDown.y;
    }

    // draw node
    canvas.save();
    matrix.mutableTransformCanvas(canvas);
    canvas.translate(dx, dy);
    hit.shape.drawInSketchCoords(canvas, matrix);
    canvas.restore();

    // draw halo
    path.rewind();

    final String iconName = JsEnv.nonNullString(hit.shape.getData(), "icon");
    // For moisture icons the cached bounds are rebuilt at the current view scale during each draw,
    // so the later touch test uses the bounds from the last frame; the two scale calls cancel out.
    if (iconName.equals("moisture")) {
      // moisture nodes get their bounding box computed at the current view scale
      canvas.scale(1f / matrix.getScale(), 1f / matrix.getScale());
      recomputeBounds(matrix.getScale());
      path.addRect(bounds.left + dx, bounds.top + dy, bounds.right + dx, bounds.bottom + dy, Path.Direction.CCW);
      matrix.transformPath(path, drawPath);
      canvas.scale(matrix.getScale(), matrix.getScale());
    } else {
      path.addRect(bounds.left + dx, bounds.top + dy, bounds.right + dx, bounds.bottom + dy, Path.Direction.CCW);
      matrix.transformPath(path, drawPath);
    }
    canvas.drawPath(drawPath, paint);
  }

  @Override
  boolean touch(final SketchTouchSlop touchSlop, final MotionEvent screenEvent, final MotionEvent event, final SketchState<Void> state) {
    switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN:
        isDown = true;
        didMove = false;
        screenDown.set(screenEvent.getX(), screenEvent.getY());
        screenMove.set(screenDown);
        eventDown.set(event.getX(), event.getY());
        eventMove.set(eventDown);

        touchRect.set(eventDown.x, eventDown.y, eventDown.x, eventDown.y);
        touchRect.inset(-touchSlop.getSketchTouchSlop(), -touchSlop.getSketchTouchSlop());
        // Compares the padded node bounds with a square grown by the slop around the touch point.
        didTouch = EnDrawUtil.overlap(bounds, touchRect);

        if (didTouch) {
          owner.invalidate();
          return true;
        }

        break;
      case MotionEvent.ACTION_MOVE:
        eventMove.set(event.getX(), event.getY());
        screenMove.set(screenEvent.getX(), screenEvent.getY());
        if (touchSlop.didMove(screenDown, screenMove)) {
          didMove = true;
        }

        if (didTouch) {
          owner.invalidate();
          return true;
        }
        break;
      case MotionEvent.ACTION_UP:
        boolean changed = false;
        eventMove.set(event.getX(), event.getY());
        screenMove.set(screenEvent.getX(), screenEvent.getY());
        if (touchSlop.didMove(screenDown, screenMove)) {
          didMove = true;
        }
        // A tap on the node triggers a click event and consumes the gesture without moving
        // anything.
        if (didTouch && !didMove) {
          // just clicked the node
          owner.trigger("node:" + hit.shape.getNamespace() + ":click", hit.shape.getData());
          changed = true;
        } else if (didTouch && didMove) {
          // dragging the node
          final float newX = hit.shape.getLocation().x + (eventMove.x - eventDown.x);
          final float newY = hit.shape.getLocation().y + (eventMove.y - eventDown.y);
          hit.shape.setLocation(newX, newY);
          recomputeBounds();
          // report the new location
          owner.trigger("node:" + hit.shape.getNamespace() + ":move", hit.shape.getData(), (double)owner.getConfig().dp(newX), (double)owner.getConfig().dp(newY));
          changed = true;
        } else if (!didTouch && !didMove) {
          // check for tapping another shape
          final SketchState.Hit<? extends SketchShape> hit = state.hit(touchSlop, eventMove.x, eventMove.y, SketchState.HIT_NODE);
          if (hit != null) {
            owner.pushState(hit.editState(owner, state));
          } else {
            // no other shape tapped, switch to the done handler
            owner.pushState(state.setHandler(getDoneHandler()));
          }
          changed = true;
        }

        isDown = false;
        didTouch = false;
        didMove = false;

        // A drag that started outside the node changes nothing and is not consumed.
        if (changed) {
          owner.invalidate();
          return true;
        }

        break;
      case MotionEvent.ACTION_CANCEL:
        isDown = false;
        didTouch = false;
        didMove = false;
        break;
    }
    return false;
  }

  public SketchNode getNode() {
    return hit.shape;
  }

  public void replace(final SketchState.Hit<SketchNode> hit) {
    // The bounds must follow the new node before the redraw.
    this.hit = hit;
    recomputeBounds();
    owner.invalidate();
  }

  void recomputeBounds() {
    final Resources resources = owner.getContext().getResources();
    // Padding is scaled by the node's base scale and applied on every side of the node's own
    // bounds.
    final float pathPadding = hit.shape.getBaseScale() * resources.getDimension(R.dimen.skipMedium);
    bounds.set(hit.shape.getBounds());
    bounds.inset(-pathPadding, -pathPadding);
  }

  void recomputeBounds(float scale) {
    final Resources resources = owner.getContext().getResources();
    final float pathPadding = resources.getDimension(R.dimen.skipMedium) / scale;
    // Centres the node's bounds, divided by the scale, on its location, e.g. location (100,100),
    // bounds 40 by 20, scale 2 and padding 8 give (86,91)-(114,109).
    float top = hit.shape.getLocation().y - hit.shape.getBounds().height() / 2f / scale;
    float bottom = hit.shape.getLocation().y + hit.shape.getBounds().height() / 2f / scale;
    float left = hit.shape.getLocation().x - hit.shape.getBounds().width() / 2f / scale;
    float right = hit.shape.getLocation().x + hit.shape.getBounds().width() / 2f / scale;
    bounds.set(left, top, right, bottom);
    bounds.inset(-pathPadding, -pathPadding);
  }

  public StateHandler<?> getDoneHandler() {
    // Returns to the handler that was active before this node was selected, if there was one.
    return oldHandler != null ? oldHandler : new MoveHandler(owner);
  }
}
