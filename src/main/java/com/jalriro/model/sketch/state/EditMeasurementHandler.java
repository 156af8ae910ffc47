/*
 * Edits one selected measurement shape. It draws the end handles, the line with a gap around the
 * text, and a box around the text, and it turns touches into a move of the whole measurement, a
 * drag of either end, or a tap. The working values live in an immutable EditMeasurementState held
 * as the sketch state's handler state; every committed edit builds a new one and pushes a new
 * SketchState through the owner. During a gesture only the scratch points and flags change, and
 * draw offsets its output by the finger delta until ACTION_UP commits it. finish turns the final
 * handler state back into a SketchMeasurement and adds it at the hit's layer index.
 */
package com.jalriro.model.sketch.state;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Region;
import android.view.MotionEvent;

import com.jalriro.R;
import com.jalriro.linalg.LinAlgUtil;
import com.jalriro.linalg.LineSegment;
import com.jalriro.model.sketch.SketchTouchSlop;
import com.jalriro.model.sketch.matrix.QueryableMatrix;
import com.jalriro.model.sketch.serializable.SerializableTextPaint;
import com.jalriro.model.sketch.shape.SketchMeasurement;
import com.jalriro.model.sketch.shape.SketchShape;
import com.jalriro.model.sketch.state.util.PointHandle;
import com.jalriro.model.sketch.state.util.SnapStack;
import com.jalriro.ui.brand.Brand;
import com.jalriro.ui.sketch.EnSketchEditToolbar;
import com.jalriro.util.EnDrawUtil;
import com.jalriro.util.JalriroError;

public class EditMeasurementHandler extends StateHandler<EditMeasurementHandler.EditMeasurementState> {
  private static final String TAG = "EditMeasurementHandler";

  final Path path = new Path();
  /**
   * Reused for every event; the event* points are in sketch coordinates from event, while the
   * screen* points come from screenEvent and serve only the touch-slop move test.
   */
  final PointF eventPoint = new PointF();
  final PointF eventDownPoint = new PointF();
  final PointF eventMovePoint = new PointF();
  final PointF screenDownPoint = new PointF();
  final PointF screenMovePoint = new PointF();
  final RectF touchRect = new RectF();
  /**
   * Reused scratch matrix that shifts paths by the drag delta in sketch coordinates, so draw
   * allocates no matrix per frame.
   */
  final Matrix matrix = new Matrix();

  /**
   * Per-gesture flags set on ACTION_DOWN and cleared on ACTION_UP and ACTION_CANCEL; after
   * ACTION_DOWN at most one of isDragging, isDraggingStart and isDraggingEnd is true, and didMove
   * stays true once the touch has left the slop.
   */
  boolean isDragging = false;
  boolean didMove = false;
  boolean didTouchText = false;
  boolean isDraggingStart = false;
  boolean isDraggingEnd = false;

  // invariant
  final SketchState.Hit<SketchMeasurement> hit;
  final PointHandle pointHandle;
  final Paint textBoundsPaint;

  public EditMeasurementHandler(final StateOwner owner, final SketchState.Hit<SketchMeasurement> hit) {
    super(owner);
    this.hit = hit;

    // The handle colour set here is overwritten from the handler state at the start of every draw,
    // so colour edits show without rebuilding the handler.
    pointHandle = new PointHandle(
            owner.getContext(),
            hit.shape.getColor(),
            Color.TRANSPARENT,
            owner.getContext().getResources().getDimension(R.dimen.sketchMeasurementStroke));

    textBoundsPaint = new Paint();
    textBoundsPaint.setColor(Brand.getPrimary());
    textBoundsPaint.setAntiAlias(true);
    textBoundsPaint.setStyle(Paint.Style.STROKE);
    textBoundsPaint.setStrokeJoin(Paint.Join.ROUND);
    textBoundsPaint.setStrokeCap(Paint.Cap.ROUND);
    textBoundsPaint.setStrokeWidth(
            owner.getContext().getResources().getDimension(R.dimen.singlePixel));
  }

  @Override
  EditMeasurementState getInitialState() {
    // Seeds the editable values from the measurement that was hit.
    return new EditMeasurementState(hit.shape);
  }

  @Override
  void draw(final Canvas canvas, final QueryableMatrix matrix, SketchState<EditMeasurementState> state) {
    // apply style
    pointHandle.setColor(state.handlerState.color, Color.TRANSPARENT);

    // find points for drawing
    PointF drawStart = isDraggingStart ? eventMovePoint : state.handlerState.start;
    // While an end is dragged, the live finger point stands in for that end, so the line stretches
    // before anything is committed.
    PointF drawEnd = isDraggingEnd ? eventMovePoint : state.handlerState.end;

    // draw circles at ends
    if (!isDragging) {
      // End handles are hidden while the whole measurement is being moved.
      pointHandle.drawPoint(canvas, matrix, drawStart);
      pointHandle.drawPoint(canvas, matrix, drawEnd);
    }

    // build draw info for the measurement
    final SketchMeasurement.DrawInfo drawInfo = new SketchMeasurement.DrawInfo(
            owner.getConfig(),
            state.getBaseScale(),
            state.handlerState.placement,
            drawStart,
            drawEnd,
            state.handlerState.text,
            SerializableTextPaint.create(
                    owner.getContext(),
                    state.handlerState.color,
                    Color.TRANSPARENT,
                    getSize(state)));

    // if dragging the whole object, translate whole object
    if (isDragging && didMove) {
      // Preview of a whole-object move: the line and its clip area are shifted by the finger
      // delta, e.g. down (10,20) and move (40,25) give a shift of (30,5).
      this.matrix.reset();
      this.matrix.postTranslate(eventMovePoint.x - eventDownPoint.x, eventMovePoint.y - eventDownPoint.y);
      drawInfo.path.transform(this.matrix);
      drawInfo.clipPath.transform(this.matrix);
    }

    // draw lines (with gaps)
    canvas.save();
    matrix.transformPath(drawInfo.clipPath, drawInfo.drawClipPath);
    // DIFFERENCE removes the screen-space clip area from the drawable region, which leaves the gap
    // in the line; save and restore keep this clip from affecting the box and text drawn next.
    canvas.clipPath(drawInfo.drawClipPath, Region.Op.DIFFERENCE);
    pointHandle.drawPath(canvas, matrix, drawInfo.path, PointHandle.BG_ALPHA_NORMAL);
    canvas.restore();

    // find text bounds and move
    drawInfo.path.rewind();
    // The path is reused for the text box, which is not part of the shifted line path, so it needs
    // its own drag offset below.
    drawInfo.path.addRect(drawInfo.textBounds, Path.Direction.CCW);
    if (isDragging && didMove) {
      this.matrix.reset();
      this.matrix.postTranslate(eventMovePoint.x - eventDownPoint.x, eventMovePoint.y - eventDownPoint.y);
      drawInfo.path.transform(this.matrix);
    }

    // draw boundary box
    matrix.transformPath(drawInfo.path, drawInfo.drawPath);
    canvas.drawPath(drawInfo.drawPath, textBoundsPaint);

    // draw text
    canvas.save();
    // The canvas is put into sketch coordinates so the text layout lands at the box corner plus
    // padding, shifted by the same drag delta as the box.
    matrix.mutableTransformCanvas(canvas);
    canvas.translate(
            drawInfo.textBounds.left + drawInfo.textPadding,
            drawInfo.textBounds.top + drawInfo.textPadding);
    if (isDragging && didMove) {
      canvas.translate(eventMovePoint.x - eventDownPoint.x, eventMovePoint.y - eventDownPoint.y);
    }
    drawInfo.textLayout.draw(canvas);
    canvas.restore();
  }

  @Override
  boolean touch(final SketchTouchSlop touchSlop, final MotionEvent screenEvent, final MotionEvent event, SketchState<EditMeasurementState> state) {
    // Returns true when the gesture is consumed by this handler and false otherwise.
    eventPoint.set(event.getX(), event.getY());

    switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN:
        didMove = false;
        screenDownPoint.set(screenEvent.getX(), screenEvent.getY());
        screenMovePoint.set(screenDownPoint);
        eventDownPoint.set(eventPoint);
        eventMovePoint.set(eventPoint);
        // Both ends are tested independently and can both match when they lie close together; the
        // start then wins below.
        isDraggingStart = pointHandle.didTouch(touchSlop, state.handlerState.start, eventPoint, 15f);
        isDraggingEnd = pointHandle.didTouch(touchSlop, state.handlerState.end, eventPoint, 15f);

        // determine whether touch lies on line itself
        path.rewind();
        final SketchMeasurement.DrawInfo drawInfo = new SketchMeasurement.DrawInfo(
                owner.getConfig(),
                state.getBaseScale(),
                state.handlerState.placement,
                state.handlerState.start,
                state.handlerState.end,
                state.handlerState.text,
                SerializableTextPaint.create(
                        owner.getContext(),
                        state.handlerState.color,
                        Color.TRANSPARENT,
                        state.handlerState.size));
        // The touch point grows into a square by the slop on every side, e.g. slop 12 at (100,50)
        // gives (88,38)-(112,62); the line segment and the text box are tested against it.
        touchRect.set(eventDownPoint.x, eventDownPoint.y, eventDownPoint.x, eventDownPoint.y);
        touchRect.inset(-touchSlop.getSketchTouchSlop(), -touchSlop.getSketchTouchSlop());
        isDragging = LineSegment.intersectRect(drawInfo.offsetStart, drawInfo.offsetEnd, touchRect);

        // determine whether touch lies on text
        didTouchText = EnDrawUtil.overlap(touchRect, drawInfo.textBounds);

        // only one drag mode at a time
        if (isDraggingStart) {
          // Grabbing an end takes priority over moving the whole measurement.
          isDragging = false;
          isDraggingEnd = false;
        } else if (isDraggingEnd) {
          isDragging = false;
          isDraggingStart = false;
        }

        if (isDragging || isDraggingStart || isDraggingEnd) {
          owner.invalidate();
          return true;
        }
        break;
      case MotionEvent.ACTION_MOVE:
        screenMovePoint.set(screenEvent.getX(), screenEvent.getY());
        // The move test runs in screen coordinates, so the slop does not depend on zoom.
        if (touchSlop.didMove(screenDownPoint, screenMovePoint)) {
          didMove = true;
        }
        eventMovePoint.set(eventPoint);

        // snap while moving
        if (isDraggingStart || isDraggingEnd) {
          // Snapping is applied to eventMovePoint only for end drags, before it is drawn or
          // committed.
          SnapStack.snap(pointHandle, touchSlop, eventMovePoint, 15f, state);
        }

        // invalidate view
        if (isDragging || isDraggingStart || isDraggingEnd) {
          owner.invalidate();
          return true;
        }
        break;
      case MotionEvent.ACTION_UP:
        screenMovePoint.set(screenEvent.getX(), screenEvent.getY());
        if (touchSlop.didMove(screenDownPoint, screenMovePoint)) {
          didMove = true;
        }
        eventMovePoint.set(eventPoint);

        // perform snapping (if necessary)
        if (isDraggingStart || isDraggingEnd) {
          SnapStack.snap(pointHandle, touchSlop, eventMovePoint, 15f, state);
        }

        // Stays identical to state unless an edit is built, which the reference check at the end
        // relies on.
        SketchState newState = state;

        // if moving whole object, update state
        if (isDragging && didMove) {
          // A whole-object move commits only after the touch left the slop, so a tap on the line
          // never shifts it.
          float dx = eventMovePoint.x - eventDownPoint.x;
          float dy = eventMovePoint.y - eventDownPoint.y;
          newState = state.mutate().set(state.handlerState.offset(dx, dy)).build();
        }

        // if dragging one end, update state
        if (isDraggingStart) {
          // Chains on newState; replaceStart clones the point, so the state does not share the
          // reused eventMovePoint. An end drag commits even without a move past the slop.
          newState = newState
                  .mutate()
                  .set(state.handlerState.replaceStart(eventMovePoint))
                  .build();
        }
        if (isDraggingEnd) {
          newState = newState
                  .mutate()
                  .set(state.handlerState.replaceEnd(eventMovePoint))
                  .build();
        }

        // if just tapped (not dragged) open edit panel
        if (!didMove && !isDraggingEnd && !isDraggingStart) {
          // A tap on the text opens the toolbar editor, a tap on the line alone does nothing, and
          // a tap elsewhere hit-tests the sketch at the down point.
          if (didTouchText) {
            // tap on text edits
            final EnSketchEditToolbar toolbar = owner.getDrawable().getToolbar();
            if (toolbar != null) {
              toolbar.editMeasurement();
            }
          } else if (!isDragging) {
            // select whatever shape was tapped
            final SketchState.Hit<? extends SketchShape> hit = state.hit(touchSlop, eventDownPoint.x, eventDownPoint.y, SketchState.HIT_SKETCH);
            if (hit != null) {
              owner.pushState(hit.editState(owner, state));
            } else {
              // nothing hit, fall back to the move handler
              owner.pushState(state.setHandler(new MoveHandler(owner)));
            }
          }
        }

        // Flags are cleared before returning so the next gesture starts fresh.
        isDragging = false;
        didMove = false;
        didTouchText = false;
        isDraggingStart = false;
        isDraggingEnd = false;

        // if state changed, update state
        if (newState != state) {
          owner.pushState(newState);
          return true;
        }

        break;
      case MotionEvent.ACTION_CANCEL:
        // Cancel drops the preview without committing, and the redraw shows the stored state
        // again.
        isDragging = false;
        didMove = false;
        didTouchText = false;
        isDraggingStart = false;
        isDraggingEnd = false;
        owner.invalidate();
        break;
    }

    return false;
  }

  @Override
  SketchState<?> finish(final SketchState<EditMeasurementState> state) {
    // commit measurement change
    final SketchMeasurement measurement = new SketchMeasurement(
            owner.getConfig(),
            state.getBaseScale(),
            state.handlerState.color,
            state.handlerState.size,
            state.handlerState.start,
            state.handlerState.end,
            state.handlerState.text,
            state.handlerState.placement);
    return state.mutate().add(hit.layerIndex, measurement).build();
  }

  public String getMinibarDescription(final Context context) {
    return context.getString(R.string.action_tap_and_drag_to_move_measurement);
  }

  public SketchMeasurement.ButtonInfo getMinibarButtonInfo(final Context context, final SketchState<?> state) {
    final EditMeasurementState handlerState = (EditMeasurementState) state.handlerState;
    // Casts without a type check, so it expects an EditMeasurementState; the button info is
    // derived from the placement and the end coordinates.
    return SketchMeasurement.ButtonInfo.getButtonInfo(
            context,
            handlerState.placement,
            handlerState.start.x,
            handlerState.start.y,
            handlerState.end.x,
            handlerState.end.y);
  }

  public void onMinibarButtonClick(final int index, final SketchState<?> state, final SketchMeasurement.ButtonInfo info) {
    if (state.handlerState instanceof EditMeasurementState) {
      // The index selects a placement; when info.inverted is set, index 0 maps to 1 and 1 to 0.
      // Colour, size, points and text are carried over.
      final EditMeasurementState newState = new EditMeasurementState(
              ((EditMeasurementState) state.handlerState).color,
              ((EditMeasurementState) state.handlerState).size,
              ((EditMeasurementState) state.handlerState).start,
              ((EditMeasurementState) state.handlerState).end,
              ((EditMeasurementState) state.handlerState).text,
              SketchMeasurement.Placement.VALUES[info.inverted ? 1 - index : index]);
      owner.pushState(((SketchState.Mutator) state.mutate()).set(newState).build());
    } else {
      JalriroError.nonfatal(TAG, "illegal state downcast", new Throwable());
    }
  }

  /** Returns the current text */
  public String getText(final SketchState<?> state) {
    if (state.handlerState instanceof EditMeasurementState) {
      return ((EditMeasurementState) state.handlerState).text;
    }

    // On a handler state of another type each getter logs a nonfatal error and returns a default:
    // an empty string, normal size, transparent colour, left placement, or null for the points.
    JalriroError.nonfatal(TAG, "illegal state downcast", new Throwable());
    return "";
  }

  /** Returns the current size */
  public SerializableTextPaint.TextSize getSize(final SketchState<?> state) {
    if (state.handlerState instanceof EditMeasurementState) {
      return ((EditMeasurementState) state.handlerState).size;
    }

    JalriroError.nonfatal(TAG, "illegal state downcast", new Throwable());
    return SerializableTextPaint.TextSize.normal;
  }

  /** Returns the current color */
  public int getColor(final SketchState<?> state) {
    if (state.handlerState instanceof EditMeasurementState) {
      return ((EditMeasurementState) state.handlerState).color;
    }

    JalriroError.nonfatal(TAG, "illegal state downcast", new Throwable());
    return Color.TRANSPARENT;
  }

  /** Returns the current placement */
  public SketchMeasurement.Placement getPlacement(final SketchState<?> state) {
    if (state.handlerState instanceof EditMeasurementState) {
      return ((EditMeasurementState) state.handlerState).placement;
    }

    JalriroError.nonfatal(TAG, "illegal state downcast", new Throwable());
    return SketchMeasurement.Placement.left;
  }

  /** Returns the current start */
  public PointF getStart(final SketchState<?> state) {
    if (state.handlerState instanceof EditMeasurementState) {
      return ((EditMeasurementState) state.handlerState).start;
    }

    JalriroError.nonfatal(TAG, "illegal state downcast", new Throwable());
    return null;
  }

  /** Returns the current end */
  public PointF getEnd(final SketchState<?> state) {
    if (state.handlerState instanceof EditMeasurementState) {
      return ((EditMeasurementState) state.handlerState).end;
    }

    JalriroError.nonfatal(TAG, "illegal state downcast", new Throwable());
    return null;
  }

  public void replace(final SketchState<?> state, final String text, final SketchMeasurement.Placement placement, final SerializableTextPaint.TextSize size, final int color) {
    if (state.handlerState instanceof EditMeasurementState) {
      // Keeps the current start and end, takes the other four values from the caller, and pushes
      // the result as a new state.
      final EditMeasurementState newHandlerState = new EditMeasurementState(
              color,
              size,
              ((EditMeasurementState) state.handlerState).start,
              ((EditMeasurementState) state.handlerState).end,
              text,
              placement);
      owner.pushState(((SketchState.Mutator) state.mutate())
              .set(newHandlerState)
              .build());
    } else {
      JalriroError.nonfatal(TAG, "illegal state downcast", new Throwable());
    }
  }

  /**
   * Immutable value set; each edit method returns a new instance and leaves this one unchanged.
   */
  static class EditMeasurementState {
    final int color;
    final SerializableTextPaint.TextSize size;
    final PointF start;
    final PointF end;
    final String text;
    final SketchMeasurement.Placement placement;

    private EditMeasurementState(final int color, final SerializableTextPaint.TextSize size, final PointF start, final PointF end, final String text, final SketchMeasurement.Placement placement) {
      this.color = color;
      this.size = size;
      this.start = start;
      this.end = end;
      this.text = text;
      this.placement = placement;
    }

    EditMeasurementState(final SketchMeasurement measurement) {
      this(
              measurement.getColor(),
              measurement.getSize(),
              measurement.getStart(),
              measurement.getEnd(),
              measurement.getText(),
              measurement.getPlacement());
    }

    public EditMeasurementState replaceStart(final PointF start) {
      // Only the replaced end is cloned; the other point and the remaining fields are shared with
      // the old instance.
      return new EditMeasurementState(color, size, LinAlgUtil.clone(start), end, text, placement);
    }

    public EditMeasurementState replaceEnd(final PointF end) {
      return new EditMeasurementState(color, size, start, LinAlgUtil.clone(end), text, placement);
    }

    public EditMeasurementState offset(float dx, float dy) {
      // Both ends move by the same delta into new points, e.g. start (0,0) and end (100,0) with dx
      // 5 and dy -3 give (5,-3) and (105,-3).
      return new EditMeasurementState(
              color,
              size,
              new PointF(start.x + dx, start.y + dy),
              new PointF(end.x + dx, end.y + dy),
              text,
              placement);
    }
  }
}
