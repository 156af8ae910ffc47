/*
 * Base for the handlers that interpret touches on a SketchState: each supplies its initial state
 * value, draws over the sketch, consumes touch events and, on finish, returns the state to keep.
 * SingleTap turns a press and release without movement beyond the touch slop into one onSingleTap
 * call.
 */
package com.jalriro.model.sketch.state;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.view.MotionEvent;

import com.jalriro.model.sketch.SketchTouchSlop;
import com.jalriro.model.sketch.matrix.QueryableMatrix;

public abstract class StateHandler<S> {
  final StateOwner owner;

  protected StateHandler(StateOwner owner) {
    this.owner = owner;
  }

  static public float distance(float x1, float y1, float x2, float y2) {
    return (float) Math.sqrt(square(x1 - x2) + square(y1 - y2));
  }

  /**
   * Compares squared distances to avoid a square root; points (0,0) and (3,4) with threshold 5
   * give 25 <= 25, so true.
   */
  static public boolean withinThreshold(float x1, float y1, float x2, float y2, float threshold) {
    return square(x1 - x2) + square(y1 - y2) <= square(threshold);
  }

  static public boolean withinThreshold(PointF p1, PointF p2, float threshold) {
    return withinThreshold(p1.x, p1.y, p2.x, p2.y, threshold);
  }

  static private float square(float n) {
    return n * n;
  }

  abstract S getInitialState();

  abstract void draw(Canvas canvas, QueryableMatrix matrix, SketchState<S> state);

  abstract boolean touch(SketchTouchSlop touchSlop, MotionEvent screenEvent, MotionEvent event,
                         SketchState<S> state);

  /**
   * Returns the state that replaces the given one when this handler ends.
   */
  abstract SketchState<?> finish(SketchState<S> state);

  public static abstract class SingleTap extends StateHandler<Void> {
    final PointF screenDown = new PointF();
    final PointF screenMove = new PointF();
    boolean didMove = false;

    protected SingleTap(StateOwner owner) {
      super(owner);
    }

    @Override
    Void getInitialState() {
      return null;
    }

    @Override
    void draw(Canvas canvas, QueryableMatrix matrix, SketchState<Void> state) {
    }

    abstract void onSingleTap(SketchTouchSlop touchSlop, SketchState<Void> state, float x, float y);

    @Override
    boolean touch(SketchTouchSlop touchSlop, MotionEvent screenEvent, MotionEvent event,
                  SketchState<Void> state) {
      // Movement is judged in screen coordinates from screenEvent, but the tap is reported with
      // event's coordinates.
      switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
          screenDown.set(screenEvent.getX(), screenEvent.getY());
          screenMove.set(screenDown);
          didMove = false;
          break;

        case MotionEvent.ACTION_MOVE:
          screenMove.set(screenEvent.getX(), screenEvent.getY());
          if (touchSlop.didMove(screenDown, screenMove)) {
            didMove = true;
          }
          break;

        // Marks a move so a later release cannot fire a tap.
        case MotionEvent.ACTION_CANCEL:
          didMove = true;
          return true;

        case MotionEvent.ACTION_UP:
          // didMove is set afterwards so a repeated release without a new press does not fire
          // again.
          if (!didMove) {
            onSingleTap(touchSlop, state, event.getX(), event.getY());
            didMove = true;
            return true;
          }
          break;
      }

      // Down, move and a release after movement are not consumed.
      return false;
    }

    @Override
    SketchState<?> finish(SketchState<Void> state) {
      return state;
    }
  }
}
