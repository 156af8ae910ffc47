/*
 * Lets the user edit one arrow already picked from the sketch: drag the whole arrow, drag either
 * endpoint with snapping, or tap away to leave. Touch events fill scratch points held on the
 * handler, and draw previews the arrow from those points without touching the sketch state. Only
 * ACTION_UP builds a new EditArrowState and pushes it through the owner. finish rebuilds a
 * SketchArrow from the final state and adds it at the hit's layer index.
 */
package com.jalriro.model.sketch.state;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.jalriro.R;
import com.jalriro.linalg.LinAlgUtil;
import com.jalriro.linalg.LineSegment;
import com.jalriro.model.sketch.SketchTouchSlop;
import com.jalriro.model.sketch.matrix.QueryableMatrix;
import com.jalriro.model.sketch.shape.SketchArrow;
import com.jalriro.model.sketch.shape.SketchShape;
import com.jalriro.model.sketch.state.util.PointHandle;
import com.jalriro.model.sketch.state.util.SnapStack;
import com.jalriro.util.JalriroError;

public class EditArrowHandler extends StateHandler<EditArrowHandler.EditArrowState> implements EditHandlerInterface {

  private static final String TAG = "EditArrowHandler";

  /**
   * The arrow being edited: its shape seeds the initial state and its layerIndex places the
   * rebuilt arrow in finish.
   */
  final SketchState.Hit<SketchArrow> hit;

  /**
   * Scratch objects reused on every draw and touch call; path is rewound before each rebuild.
   */
  final Path path = new Path();
  final PointF eventPoint = new PointF();
  /**
   * Down and move points in sketch coordinates from event; the screen pair below comes from
   * screenEvent and is used only for the slop test.
   */
  final PointF eventDownPoint = new PointF();
  final PointF eventMovePoint = new PointF();
  final PointF screenDownPoint = new PointF();
  final PointF screenMovePoint = new PointF();
  final RectF touchRect = new RectF();
  final Matrix matrix = new Matrix();

  /**
   * isDragging means the down landed within slop of the arrow's segment, so the whole arrow moves;
   * didMove latches once the screen distance passes the slop and stays set until UP or CANCEL.
   */
  boolean isDragging = false;
  boolean didMove = false;

  /**
   * After ACTION_DOWN at most one of isDragging, isDraggingStart and isDraggingEnd is true.
   */
  boolean isDraggingStart = false;
  boolean isDraggingEnd = false;
  final PointHandle pointHandle;

  public EditArrowHandler(StateOwner owner, SketchState.Hit<SketchArrow> hit) {
    super(owner);
    this.hit = hit;
    pointHandle = new PointHandle(
        owner.getContext(),
        hit.shape.getColor(),
        hit.shape.getColor(),
        owner.getContext().getResources().getDimension(R.dimen.sketchArrowStroke));
  }

  @Override
  EditArrowState getInitialState() {
    return new EditArrowState(hit.shape);
  }

  @Override
  void draw(Canvas canvas, QueryableMatrix matrix, SketchState<EditArrowState> state) {

    // Handle color follows the state color, so a replace call shows at once.
    pointHandle.setColor(state.handlerState.color, state.handlerState.color);

    // While an endpoint is dragged the live point stands in for it, so the preview follows the
    // finger before any state change.
    final PointF start = isDraggingStart ? eventMovePoint : state.handlerState.start;
    final PointF end = isDraggingEnd ? eventMovePoint : state.handlerState.end;

    // Handles are hidden while the whole arrow is dragged.
    if (!isDragging) {
      pointHandle.drawPoint(canvas, matrix, start);
      pointHandle.drawPoint(canvas, matrix, end);
    }

    path.rewind();
    SketchArrow.draw(owner.getConfig(), state.getBaseScale(), start, end, path);

    // Shifts the preview by the drag offset, e.g. down at (10,10) and move at (25,4) shift the
    // path by (15,-6); gated on didMove to match the offset that ACTION_UP commits.
    if (isDragging && didMove) {
      this.matrix.reset();
      this.matrix.postTranslate(eventMovePoint.x - eventDownPoint.x, eventMovePoint.y - eventDownPoint.y);
      path.transform(this.matrix);
    }
    pointHandle.drawPath(canvas, matrix, path, PointHandle.BG_ALPHA_FULL);
  }

  @Override boolean touch(SketchTouchSlop sketchTouchSlop, MotionEvent screenEvent, MotionEvent event, SketchState<EditArrowState> state) {
    eventPoint.set(event.getX(), event.getY());
    SketchState newState = state;

    switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN: {
        didMove = false;
        screenDownPoint.set(screenEvent.getX(), screenEvent.getY());
        screenMovePoint.set(screenDownPoint);

        eventDownPoint.set(eventPoint);
        eventMovePoint.set(eventPoint);
        // Both handles are tested against the down point; if both hit, start wins below.
        isDraggingStart = pointHandle.didTouch(sketchTouchSlop, state.handlerState.start, eventPoint, 15.f);
        isDraggingEnd   = pointHandle.didTouch(sketchTouchSlop, state.handlerState.end, eventPoint, 15.f);

        // A zero-size rect at the down point grown by the slop on each side, e.g. slop 8 at
        // (100,50) gives x 92..108, y 42..58; the arrow counts as hit if its segment crosses it.
        touchRect.set(eventDownPoint.x, eventDownPoint.y, eventDownPoint.x, eventDownPoint.y);
        touchRect.inset(-sketchTouchSlop.getSketchTouchSlop(), -sketchTouchSlop.getSketchTouchSlop());
        isDragging = LineSegment.intersectRect(state.handlerState.start, state.handlerState.end, touchRect);

        // An endpoint hit overrides a body drag, so grabbing a handle never moves the whole arrow.
        if (isDraggingStart) {
          isDraggingEnd = false;
          isDragging = false;
        } else if (isDraggingEnd) {
          isDraggingStart = false;
          isDragging = false;
        }

        // Returns true and redraws only when this down starts one of the three drags.
        if (isDragging || isDraggingStart || isDraggingEnd) {
          owner.invalidate();
          return true;
        }
        return false;
      }
      case MotionEvent.ACTION_MOVE: {
        screenMovePoint.set(screenEvent.getX(), screenEvent.getY());
        if (sketchTouchSlop.didMove(screenDownPoint, screenMovePoint)) {
          didMove = true;
        }

        eventMovePoint.set(eventPoint);
        if (isDraggingStart || isDraggingEnd) {
          // eventMovePoint is handed to SnapStack.snap with the state before it is previewed.
          SnapStack.snap(pointHandle, sketchTouchSlop, eventMovePoint, 15.f, state);
        }
        if (isDragging || isDraggingStart || isDraggingEnd) {
          owner.invalidate();
          return true;
        }
        return false;
      }
      case MotionEvent.ACTION_UP: {
        // UP repeats the slop test and snap so the committed point follows the same rules as the
        // last preview.
        screenMovePoint.set(screenEvent.getX(), screenEvent.getY());
        if (sketchTouchSlop.didMove(screenDownPoint, screenMovePoint)) {
          didMove = true;
        }

        eventMovePoint.set(eventPoint);
        if (isDraggingStart || isDraggingEnd) {
          SnapStack.snap(pointHandle, sketchTouchSlop, eventMovePoint, 15.f, state);
        }

        // The offset is committed only after a real move, so a tap on the arrow leaves it where it
        // was.
        if (isDragging && didMove) {
          final float sx = eventMovePoint.x - eventDownPoint.x,  sy = eventMovePoint.y - eventDownPoint.y;
          newState = state.mutate().set(state.handlerState.offset(sx, sy)).build();
        }

        // replaceStart and replaceEnd read the original handler state; only one flag can be set,
        // so they never need to combine with the offset.
        if (isDraggingStart) {
          newState = newState.mutate().set(state.handlerState.replaceStart(eventMovePoint)).build();
        }
        if (isDraggingEnd) {
          newState = newState.mutate().set(state.handlerState.replaceEnd(eventMovePoint)).build();
        }
        // A plain tap away from the arrow re-runs the hit test at the down point: another shape
        // opens its own editor, empty space switches to MoveHandler.
        if (!didMove && !isDragging && !isDraggingStart && !isDraggingEnd) {
          final SketchState.Hit<? extends SketchShape> tapHit = state.hit(sketchTouchSlop, eventDownPoint.x, eventDownPoint.y, SketchState.HIT_SKETCH);
          if (tapHit != null) {
            owner.pushState(tapHit.editState(owner, state));
          } else {
            owner.pushState(state.setHandler(new MoveHandler(owner)));
          }
        }
        // Flags are cleared so the next gesture starts from nothing.
        isDragging = false;
        didMove = false;
        isDraggingStart = false;
        isDraggingEnd = false;
        // Reference comparison: a state is pushed only if one of the branches above built a new
        // one.
        if (newState != state) {
          owner.pushState(newState);
          return true;
        }
        return false;
      }
      // Cancel commits nothing; the redraw puts the arrow back at its stored position.
      case MotionEvent.ACTION_CANCEL: {
        if (isDragging || isDraggingStart || isDraggingEnd) {
          owner.invalidate();
        }
        isDragging = false;
        didMove = false;
        isDraggingStart = false;
        isDraggingEnd = false;
        return false;
      }
    }
    return false;
  }

  /**
   * Rebuilds the arrow from the final color and endpoints and adds it back at the layer it was hit
   * in.
   */
  @Override SketchState<?> finish(SketchState<EditArrowState> state) {
    final SketchArrow arrow = new SketchArrow(
        owner.getConfig(),
        state.getBaseScale(),
        state.handlerState.color,
        state.handlerState.start,
        state.handlerState.end);
    return state.mutate().add(hit.layerIndex, arrow).build();
  }

  /**
   * Immutable snapshot of the arrow being edited; each change returns a new instance, e.g.
   * offset(5,5) on (0,0)-(10,0) gives (5,5)-(15,5).
   */
  static class EditArrowState {
    final int color;
    final PointF start;
    final PointF end;

    EditArrowState(int color, PointF start, PointF end) {
      this.color = color;
      this.start = start;
      this.end = end;
    }

    EditArrowState(SketchArrow arrow) {
      this(arrow.getColor(), arrow.getStart(), arrow.getEnd());
    }

    public EditArrowState replaceStart(PointF start) {
      return new EditArrowState(color, LinAlgUtil.clone(start), end);
    }

    public EditArrowState replaceEnd(PointF end) {
      return new EditArrowState(color, start, LinAlgUtil.clone(end));
    }

    public EditArrowState offset(float sx, float sy) {
      return new EditArrowState(color, new PointF(start.x + sx, start.y + sy), new PointF(end.x + sx, end.y + sy));
    }
  }

  @Override public String getMinibarDescription(Context context) {
    return context.getString(R.string.action_tap_and_drag_to_move_arrow);
  }

  /**
   * No minibar button is offered, so the click handler below does nothing.
   */
  @Override public String getMinibarButton(Context context) {
    return null;
  }

  @Override public void onMinibarButtonClick(SketchState<?> state) {

  }

  /**
   * These accessors report a nonfatal error and return 0 or null when the handler state is not an
   * EditArrowState, so callers must handle a null point.
   */
  public int getColor(SketchState<?> state) {
    if (!(state.handlerState instanceof EditArrowState)) {
      JalriroError.nonfatal(TAG, "illegal state downcast", new Throwable());
      return 0;
    }
    return ((EditArrowState)state.handlerState).color;
  }

  public PointF getStart(SketchState<?> state) {
    if (!(state.handlerState instanceof EditArrowState)) {
      JalriroError.nonfatal(TAG, "illegal state downcast", new Throwable());
      return null;
    }
    return ((EditArrowState)state.handlerState).start;
  }

  public PointF getEnd(SketchState<?> state) {
    if (!(state.handlerState instanceof EditArrowState)) {
      JalriroError.nonfatal(TAG, "illegal state downcast", new Throwable());
      return null;
    }
    return ((EditArrowState)state.handlerState).end;
  }

  /**
   * Keeps both endpoints, swaps only the color, and pushes the result as a new state; on a wrong
   * state type it only logs.
   */
  public void replace(SketchState<?> state, int color) {
    if (!(state.handlerState instanceof EditArrowState)) {
      JalriroError.nonfatal(TAG, "illegal state downcast", new Throwable());
      return;
    }

    final EditArrowState newState = new EditArrowState(color, ((EditArrowState)state.handlerState).start, ((EditArrowState)state.handlerState).end);
    owner.pushState(((SketchState.Mutator) state.mutate()).set(newState).build());
  }
}
