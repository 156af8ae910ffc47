/*
 * Builds SketchArrow shapes from either a drag or two separate taps. A drag runs from its snapped
 * down point to its snapped release point. A tap made while no start point exists only stores that
 * point, and the next gesture's release ends the arrow there. Live gesture positions are kept in
 * mutable fields rather than in the sketch state, so draw previews the arrow from them while a
 * finger is down. Each completed step is pushed to the owner as a new state.
 */
package com.jalriro.model.sketch.state;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.view.MotionEvent;

import com.jalriro.R;
import com.jalriro.linalg.LinAlgUtil;
import com.jalriro.model.sketch.SketchTouchSlop;
import com.jalriro.model.sketch.matrix.QueryableMatrix;
import com.jalriro.model.sketch.shape.SketchArrow;
import com.jalriro.model.sketch.state.util.PointHandle;
import com.jalriro.model.sketch.state.util.SnapStack;

public class DrawArrowHandler extends AbstractDrawHandler<DrawArrowHandler.DrawArrowState> {

    /**
     * initialPoint set to null means no start point has been stored yet.
     */
    static class DrawArrowState {
        final PointF initialPoint;
        DrawArrowState(PointF p) {
            initialPoint = LinAlgUtil.clone(p);
        }
    }

    final PointF screenDownPoint = new PointF();
    final PointF screenMovePoint = new PointF();
    /**
     * isDown tracks whether a gesture is in progress and drives the live preview. didMove records
     * whether the finger left the slop radius.
     */
    boolean isDown = false;
    boolean didMove = false;

    final PointF eventDownPoint = new PointF();
    final PointF eventMovePoint = new PointF();
    final Path path = new Path();
    final Path drawPath = new Path();
    final int color;
    final Paint paint;
    final PointHandle pointHandle;

    public DrawArrowHandler(final StateOwner owner, final int color) {
        super(owner);
        this.color = color;
        this.paint = SketchArrow.createPaint(owner.getContext(), color);
        this.pointHandle = new PointHandle(owner.getContext(), color);
    }

    @Override
    DrawArrowState getInitialState() {
        return new DrawArrowState(null);
    }

    @Override
    boolean touch(
            final SketchTouchSlop slop,
            final MotionEvent screenEvent,
            final MotionEvent event,
            final SketchState<DrawArrowState> state) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                isDown = true;
                didMove = false;
                this.screenDownPoint.set(screenEvent.getX(), screenEvent.getY());
                this.screenMovePoint.set(screenDownPoint);
                this.eventDownPoint.set(event.getX(), event.getY());
                SnapStack.snap(pointHandle, slop, eventDownPoint, 15, state);
                eventMovePoint.set(eventDownPoint);
                // The base scale is captured at touch-down, so both the preview and the final
                // arrow read it via state.getBaseScale().
                owner.pushState(state.mutate().captureBaseScale(owner.captureBaseScale()).build());
                return true;
            case MotionEvent.ACTION_UP:
                this.screenMovePoint.set(screenEvent.getX(), screenEvent.getY());
                eventMovePoint.set(event.getX(), event.getY());
                SnapStack.snap(pointHandle, slop, eventMovePoint, 15, state);
                if (slop.didMove(screenDownPoint, screenMovePoint)) {
                    didMove = true;
                }
                // A tap made with no stored start point becomes the start point. Its snapped
                // position is saved and no arrow is added.
                if (!didMove && state.handlerState.initialPoint == null) {
                    // user is positioning initial point, reset handler state to use it
                    owner.pushState(state.mutate().set(new DrawArrowState(eventMovePoint)).build());
                    isDown = false;
                    didMove = false;
                    return true;
                }
                // When a start point is stored, the arrow runs from it even if this gesture was a
                // drag. Otherwise it runs from this gesture's snapped down point.
                final PointF p0 = LinAlgUtil.clone(state.handlerState.initialPoint == null ? eventDownPoint : state.handlerState.initialPoint);
                final PointF p1 = LinAlgUtil.clone(eventMovePoint);
                // Equal ends give a zero-length arrow, for example when a second tap lands on the
                // stored start. In that case the start point is cleared and nothing is added.
                if (p0.equals(p1)) {
                    owner.pushState(state.mutate().set(new DrawArrowState(null)).build());
                    isDown = false;
                    didMove = false;
                    return true;
                }
                final SketchArrow sa = new SketchArrow(owner.getConfig(), state.getBaseScale(), color, p0, p1);
                // The arrow is added and the start point is reset in one state, so every arrow
                // needs a new start.
                final SketchState<DrawArrowState> next = state.mutate().add(sa).set(new DrawArrowState(null)).build();
                owner.pushState(next);
                isDown = false;
                didMove = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                screenMovePoint.set(screenEvent.getX(), screenEvent.getY());
                eventMovePoint.set(event.getX(), event.getY());
                SnapStack.snap(pointHandle, slop, eventMovePoint, 15, state);
                // A move is consumed only while the finger lies beyond the slop radius from the
                // down point. The snapped move point is kept either way for the preview.
                if (slop.didMove(screenDownPoint, screenMovePoint)) {
                    didMove = true;
                    return true;
                } else {
                    return false;
                }
            // Cancel stops the preview but keeps any stored start point.
            case MotionEvent.ACTION_CANCEL:
                isDown = false;
                didMove = false;
                return true;
            default:
                return false;
        }
    }

    @Override
    void draw(Canvas canvas, QueryableMatrix transformation, SketchState<DrawArrowState> state) {
        // Nothing is drawn until a start point is stored or a finger is down. With a stored point
        // and no touch, only its handle shows.
        if (state.handlerState.initialPoint == null && !isDown) {
            return;
        }
        final PointF p0 = (state.handlerState.initialPoint == null ? this.eventDownPoint : state.handlerState.initialPoint);
        final PointF p1 = (isDown ? this.eventMovePoint : null);

        pointHandle.drawPoint(canvas, transformation, p0);
        if (p1 != null) {
            pointHandle.drawPoint(canvas, transformation, p1);
            // SketchArrow.draw fills path in sketch coordinates, and the path is transformed into
            // drawPath for the screen before painting.
            SketchArrow.draw(owner.getConfig(), state.getBaseScale(), p0, p1, path);
            transformation.transformPath(path, drawPath);
            canvas.drawPath(drawPath, paint);
        }
    }

    @Override
    public String getMinibarDescription(Context context) {
        final String args = AbstractDrawHandler.getStrokeDescription(context, color);
        return context.getResources().getString(R.string.arrow_arg0, args);
    }

    @Override
    SketchState<?> finish(SketchState<DrawArrowState> state) {
        return state;
    }

}
