/*
 * Creates measurement shapes between two snapped points, chosen either by one drag from start to
 * end or by two taps. touch() keeps the live gesture in mutable fields and stores only a pending
 * first point in DrawMeasurementState. Once both ends are known, it opens an editor dialog whose
 * result adds the SketchMeasurement and clears the pending point. draw() previews the handles, and
 * a measurement with placeholder text, while the finger is down.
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
import com.jalriro.modal.SketchMeasurementEditorDialog;
import com.jalriro.model.sketch.SketchTouchSlop;
import com.jalriro.model.sketch.matrix.QueryableMatrix;
import com.jalriro.model.sketch.serializable.SerializableTextPaint;
import com.jalriro.model.sketch.shape.SketchMeasurement;
import com.jalriro.model.sketch.state.util.PointHandle;
import com.jalriro.model.sketch.state.util.SnapStack;

public class DrawMeasurementHandler extends AbstractDrawHandler<DrawMeasurementHandler.DrawMeasurementState> {

    /**
     * Holds the first point picked by a tap, or null when nothing is pending; the constructor
     * keeps a copy, so later reuse of the event fields cannot move it.
     */
    static class DrawMeasurementState {

        final PointF initialPoint;

        DrawMeasurementState(PointF initialPoint) {
            this.initialPoint = LinAlgUtil.clone(initialPoint);
        }
    }

    /**
     * Color, text size and default placement given to each new measurement and to its preview.
     */
    final int color;
    final SerializableTextPaint.TextSize size;
    final SketchMeasurement.Placement placement;

    final PointF screenDownPoint = new PointF();
    final PointF screenMovePoint = new PointF();
    boolean isDown = false;
    boolean didMove = false;

    final PointF eventDownPoint = new PointF();
    final PointF eventMovePoint = new PointF();

    final Path path = new Path();
    final Path drawPath = new Path();

    final Paint paint;
    final PointHandle pointHandle;
    final SerializableTextPaint textPaint;

    public DrawMeasurementHandler(StateOwner owner,
                                  int color,
                                  SerializableTextPaint.TextSize size,
                                  SketchMeasurement.Placement placement) {
        super(owner);
        this.color = color;
        this.size = size;
        this.placement = placement;
        this.paint = SketchMeasurement.createPaint(owner.getContext(), color);
        this.pointHandle = new PointHandle(owner.getContext(), color);
        this.textPaint = SerializableTextPaint.create(owner.getContext(), color,
                0, size);
    }

    @Override
    DrawMeasurementState getInitialState() {
        return new DrawMeasurementState(null);
    }

    @Override
    boolean touch(SketchTouchSlop slop, MotionEvent screenEvent, MotionEvent event, SketchState<DrawMeasurementState> state) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                isDown = true;
                didMove = false;
                screenDownPoint.set(screenEvent.getX(), screenEvent.getY());
                screenMovePoint.set(screenDownPoint);
                eventDownPoint.set(event.getX(), event.getY());
                // Snaps without a grid provider argument, unlike the line and room tools.
                SnapStack.snap(pointHandle, slop, eventDownPoint, 15, state);
                eventMovePoint.set(eventDownPoint);
                // Records the owner's current base scale in the state on each down; the new
                // measurement and the preview read it back through getBaseScale().
                owner.pushState(state.mutate().captureBaseScale(owner.captureBaseScale()).build());
                return true;
            }
            case MotionEvent.ACTION_UP: {
                screenMovePoint.set(screenEvent.getX(), screenEvent.getY());
                eventMovePoint.set(event.getX(), event.getY());
                SnapStack.snap(pointHandle, slop, eventMovePoint, 15, state);
                if (slop.didMove(screenDownPoint, screenMovePoint)) {
                    didMove = true;
                }

                // A drag, or any release while a first point is pending, completes a measurement;
                // a plain tap with nothing pending only stores its point. A tap at P then a tap at
                // Q gives start P and end Q, and so does a drag from P to Q.
                if ((didMove || state.handlerState.initialPoint != null)) {
                    // Both ends are copied because eventDownPoint and eventMovePoint are
                    // overwritten by later gestures before the dialog returns.
                    final PointF start = LinAlgUtil.clone(state.handlerState.initialPoint != null ?
                            state.handlerState.initialPoint : eventDownPoint);
                    final PointF end = LinAlgUtil.clone(eventMovePoint);
                    // Identical ends, such as a second tap snapped onto the first point, would
                    // make a zero-length measurement, so the pending point is dropped instead.
                    if (start.equals(end)) {
                        owner.pushState(state.mutate().set(new DrawMeasurementState(null)).build());
                    } else {
                        final SketchMeasurementEditorDialog dialog = SketchMeasurementEditorDialog.newInstance(null, placement, start, end);
                        // Runs when the dialog completes: the entered text and placement are
                        // applied to the captured ends, and the result is built from the state
                        // seen at release time.
                        dialog.deferred.done(v -> {
                            final SketchMeasurement measurement = new SketchMeasurement(
                                    owner.getConfig(), state.getBaseScale(), color, size, start, end, v.text, v.placement);
                            owner.pushState(state.mutate()
                                    .add(measurement)
                                    .set(new DrawMeasurementState(null))
                                    .build());
                        });
                        owner.showDialog(dialog);
                    }
                } else {
                    owner.pushState(state.mutate().set(new DrawMeasurementState(eventMovePoint)).build());
                }
            }
            // The ACTION_UP block falls through here, so both flags reset after any release.
            isDown = false;
            didMove = false;
            return true;
            case MotionEvent.ACTION_MOVE: {
                screenMovePoint.set(screenEvent.getX(), screenEvent.getY());
                eventMovePoint.set(event.getX(), event.getY());
                SnapStack.snap(pointHandle, slop, eventMovePoint, 15, state);
                if (slop.didMove(screenDownPoint, screenMovePoint)) {
                    didMove = true;
                }
                // Moves within the slop return false; once past it, every move redraws and returns
                // true.
                if (didMove) {
                    owner.invalidate();
                    return true;
                }
            }
            return false;
            case MotionEvent.ACTION_CANCEL:
                isDown = false;
                didMove = false;
                return true;
        }
        return false;
    }

    @Override
    void draw(Canvas canvas, QueryableMatrix matrix, SketchState<DrawMeasurementState> state) {
        // The first handle shows while a point is pending or the finger is down; the second handle
        // and the preview show only while down.
        if (state.handlerState.initialPoint != null || isDown) {
            final PointF initial = state.handlerState.initialPoint != null ? state.handlerState.initialPoint : eventDownPoint;
            final PointF move = isDown ? eventMovePoint : null;
            pointHandle.drawPoint(canvas, matrix, initial);
            if (move != null) {
                pointHandle.drawPoint(canvas, matrix, move);

                // Builds the preview with a fixed placeholder label in place of the real text,
                // then maps its path through matrix before drawing.
                final SketchMeasurement.DrawInfo info = new SketchMeasurement.DrawInfo(owner.getConfig(), state.getBaseScale(),
                        placement, initial, move, "xxxx", textPaint);
                matrix.transformPath(info.path, drawPath);
                canvas.drawPath(drawPath, paint);
            }
        }
    }

    /**
     * A pending first point is not committed; the state is returned as is.
     */
    @Override
    SketchState<?> finish(SketchState<DrawMeasurementState> state) {
        return state;
    }

    /**
     * Describes the tool by its name, stroke color and text size.
     */
    @Override
    public String getMinibarDescription(Context activity) {
        return activity.getResources().getString(R.string.sketch_minibar_draw_text,
                activity.getResources().getString(R.string.measurement),
                getStrokeDescription(activity, color),
                size.getDescription(activity));
    }
}
