/*
 * Lets the user draw either a single straight line by dragging or a polyline by tapping successive
 * points, and commits each result to the sketch as a path shape. touch() turns each gesture into a
 * new immutable SketchState pushed to the owner. The placed vertices live in DrawLineState, while
 * the live drag lives in mutable PointF fields that draw() reads to preview the segment. A drag
 * with no vertices yet becomes a two-point line; taps add vertices, a tap on the first vertex
 * closes the polyline and a tap on the last one ends it open. finish() commits any vertices still
 * pending.
 */
package com.jalriro.model.sketch.state;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.PointF;
import android.view.MotionEvent;

import com.jalriro.R;
import com.jalriro.model.sketch.SketchTouchSlop;
import com.jalriro.model.sketch.matrix.QueryableMatrix;
import com.jalriro.model.sketch.serializable.SerializablePath;
import com.jalriro.model.sketch.serializable.SerializablePathPaint;
import com.jalriro.model.sketch.shape.SketchPath;
import com.jalriro.model.sketch.state.util.PointHandle;
import com.jalriro.model.sketch.state.util.SnapStack;

import java.util.ArrayList;
import java.util.List;

import org.pcollections.PVector;
import org.pcollections.TreePVector;

public class DrawLineHandler extends AbstractDrawHandler<DrawLineHandler.DrawLineState> {

    /**
     * Immutable record of the polyline vertices placed so far; each change returns a new instance,
     * so earlier states keep their own vertex lists.
     */
    static class DrawLineState {
        final PVector<PointF> points;

        DrawLineState() {
            this.points = TreePVector.empty();
        }

        private DrawLineState(PVector<PointF> points) {
            this.points = points;
        }

        boolean isDrawingPoly() {
            return points.size() > 0;
        }

        boolean hasOnePoint() {
            return points.size() == 1;
        }

        PointF getFirstPoint() {
            return points.get(0);
        }

        PointF getLastPoint() {
            return points.get(points.size() - 1);
        }

        /**
         * Stores a copy because callers pass the handler's reused segment fields, which later
         * events overwrite; without the copy the stored vertex would move with the finger.
         */
        DrawLineState addPoint(final PointF point) {
            final PointF copy = new PointF();
            copy.set(point);
            return new DrawLineState(points.plus(copy));
        }

        /**
         * Returns the vertices with the first one appended again, without changing this state, so
         * [A,B,C] gives [A,B,C,A] and the path ends where it began.
         */
        PVector<PointF> close() {
            return points.plus(getFirstPoint());
        }
    }

    /**
     * Touch position in sketch coordinates, overwritten and snapped on every event.
     */
    final PointF eventPoint = new PointF();
    /**
     * Screen-space positions used only for the slop test that separates a tap from a drag.
     */
    final PointF screenDownPoint = new PointF();
    final PointF screenMovePoint = new PointF();
    final PointF screenUpPoint = new PointF();
    /**
     * Gesture flags read by draw(); didMove becomes true once the finger leaves the slop around
     * the down point.
     */
    boolean isDown = false;
    boolean didMove = false;
    /**
     * Endpoints of the previewed segment: it starts at the last vertex, or at the touch when no
     * polyline is open, and ends at the latest snapped touch.
     */
    final PointF segmentStart = new PointF();
    final PointF segmentEnd = new PointF();

    final SerializablePathPaint paint;

    final PointHandle pointHandle;

    public DrawLineHandler(StateOwner owner,
                           SerializablePathPaint paint) {
        super(owner);
        this.paint = paint;
        pointHandle = new PointHandle(paint);
    }

    @Override
    DrawLineState getInitialState() {
        return new DrawLineState();
    }

    @Override
    boolean touch(SketchTouchSlop slop, MotionEvent screenEvent, MotionEvent event, SketchState<DrawLineState> state) {
        // Snapping happens before the action switch, so every case sees the snapped point.
        eventPoint.set(event.getX(), event.getY());
        SnapStack.snap(pointHandle, slop, eventPoint, 15, owner.getGridSnapProvider(), state);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                screenDownPoint.set(screenEvent.getX(), screenEvent.getY());
                screenMovePoint.set(screenEvent.getX(), screenEvent.getY());
                isDown = true;
                didMove = false;
                // With vertices already placed, the preview segment runs from the last vertex
                // toward the finger.
                if (state.handlerState.isDrawingPoly()) {
                    segmentStart.set(state.handlerState.getLastPoint());
                    segmentEnd.set(eventPoint);
                } else {
                    segmentStart.set(eventPoint);
                    segmentEnd.set(eventPoint);
                }
                owner.invalidate();
                return true;
            case MotionEvent.ACTION_UP: {
                screenUpPoint.set(screenEvent.getX(), screenEvent.getY());
                segmentEnd.set(eventPoint);
                // A real drag with no polyline open commits a standalone two-point line; the
                // didMove flag and a fresh slop check on the up position must both agree.
                if (didMove && slop.didMove(screenDownPoint, screenUpPoint) && !state.handlerState.isDrawingPoly()) {
                    final List<SerializablePath.Action> actions = new ArrayList<>(2);
                    actions.add(new SerializablePath.Move(segmentStart));
                    actions.add(new SerializablePath.Line(segmentEnd));
                    final SketchState<DrawLineState> next = state.mutate().add(new SketchPath(paint,
                            new SerializablePath(actions))).build();
                    owner.pushState(next);
                } else {
                    if (state.handlerState.isDrawingPoly()) {
                        // Closing is tested before finishing, so with a single vertex, which is
                        // both first and last, a tap near it counts as closing.
                        final boolean isClosing = pointHandle.didTouch(slop, state.handlerState.getFirstPoint(), segmentEnd, 15);
                        final boolean isFinishing = pointHandle.didTouch(slop, state.handlerState.getLastPoint(), segmentEnd, 15);
                        PVector<PointF> points = null;
                        if (isClosing) { // we're closing the poly, so we ignore segmentEnd and use identical first point
                            points = state.handlerState.close();
                        } else if (isFinishing) {
                            points = state.handlerState.points; // we're finishing, so we ignore segmentEnd
                        }
                        // A drag while a polyline is open also lands here, so the drag's end point
                        // becomes the next vertex.
                        if (points == null) { // we're continuing the poly, so add the point
                            final SketchState<DrawLineState> nextState = state.mutate()
                                    .set(state.handlerState.addPoint(segmentEnd))
                                    .build();
                            owner.pushState(nextState);
                        } else if (state.handlerState.hasOnePoint()) {
                            // if the poly has only one point then we don't actually create a shape, we just go back to "didn't draw anything" state
                            owner.pushState(state.mutate().set(new DrawLineState()).build());
                        } else {
                            // Commits the closed or open polyline as a path and clears the
                            // vertices; for example [A,B,C] closed near A yields Move A, Line B,
                            // Line C, Line A.
                            final SketchState<DrawLineState> nextState = state.mutate()
                                    .add(createPath(points))
                                    .set(new DrawLineState())
                                    .build();
                            owner.pushState(nextState);
                        }
                    } else {
                        // First tap of a new polyline: its snapped down point becomes the first
                        // vertex.
                        final SketchState<DrawLineState> nextState = state.mutate()
                                .set(state.handlerState.addPoint(segmentStart))
                                .build();
                        owner.pushState(nextState);
                    }
                }
            }
            // The ACTION_UP block falls through to here, so the gesture flags reset after every
            // commit branch.
            isDown = false;
            didMove = false;
            break;
            case MotionEvent.ACTION_MOVE:
                screenMovePoint.set(screenEvent.getX(), screenEvent.getY());
                segmentEnd.set(eventPoint);
                // Once the slop is exceeded, didMove stays true for the rest of the gesture, even
                // if the finger comes back near the start.
                if (slop.didMove(screenDownPoint, screenMovePoint)) {
                    didMove = true;
                }
                // Only moves past the slop return true; smaller moves fall through to the shared
                // invalidate and return false.
                if (didMove) {
                    owner.invalidate();
                    return true;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                isDown = false;
                didMove = false;
                break;
        }

        // Reached by up, cancel, sub-slop moves and unlisted actions: the view is redrawn but the
        // event is reported unhandled.
        owner.invalidate();
        return false;
    }

    @Override
    void draw(Canvas canvas, QueryableMatrix matrix, SketchState<DrawLineState> state) {
        // While a polyline is open, draws a handle on each vertex and an open path through them,
        // plus the live segment while the finger is down.
        if (state.handlerState.isDrawingPoly()) {
            for (final PointF point : state.handlerState.points) {
                pointHandle.drawPoint(canvas, matrix, point);
            }
            if (isDown) {
                pointHandle.drawPoint(canvas, matrix, segmentStart);
                pointHandle.drawPoint(canvas, matrix, segmentEnd);
            }

            // draw previous state segments
            PointF lastPoint = state.handlerState.getFirstPoint();
            segmentPath.rewind();
            segmentPath.moveTo(lastPoint.x, lastPoint.y);
            for (int i = 1; i < state.handlerState.points.size(); i++) {
                lastPoint = state.handlerState.points.get(i);
                segmentPath.lineTo(lastPoint.x, lastPoint.y);
            }
            // draw current drag segment
            if (isDown) {
                segmentPath.lineTo(segmentEnd.x, segmentEnd.y);
            }
            pointHandle.drawPath(canvas, matrix, segmentPath, PointHandle.BG_ALPHA_EPHEMERAL);
        } else if (didMove) {
            pointHandle.drawPoint(canvas, matrix, segmentStart);
            pointHandle.drawPoint(canvas, matrix, segmentEnd);
            segmentPath.rewind();
            segmentPath.moveTo(segmentStart.x, segmentStart.y);
            segmentPath.lineTo(segmentEnd.x, segmentEnd.y);
            pointHandle.drawPath(canvas, matrix, segmentPath, PointHandle.BG_ALPHA_EPHEMERAL);
        }
    }

    /**
     * Scratch path rewound on each draw rather than reallocated.
     */
    final Path segmentPath = new Path();

    /**
     * The committed path is left open; unlike a tap on the first vertex, no closing vertex is
     * appended.
     */
    @Override
    SketchState<?> finish(SketchState<DrawLineState> state) {
        // if current draw-line is in progress, flush out its whole sketch path
        if (!state.handlerState.isDrawingPoly()) {
            return state;
        }

        final SketchState<DrawLineState> sketchState = state.mutate()
                .add(createPath(state.handlerState.points))
                .set(new DrawLineState())
                .build();
        return sketchState;
    }

    /**
     * Builds a Move to the first point, then a Line to each later point; expects at least one
     * point, since points.get(0) is read unconditionally.
     */
    SketchPath createPath(final PVector<PointF> points) {
        final List<SerializablePath.Action> actions = new ArrayList<>(points.size());
        actions.add(new SerializablePath.Move(points.get(0)));
        for (int i = 1; i < points.size(); i++) {
            final PointF point = points.get(i);
            actions.add(new SerializablePath.Line(point));
        }
        return new SketchPath(paint, new SerializablePath(actions));
    }

    /**
     * Fills the shared draw-tool template with this tool's name and the paint's stroke and fill
     * descriptions.
     */
    @Override
    public String getMinibarDescription(Context activity) {
        return activity.getResources().getString(R.string.sketch_minibar_draw_text,
                activity.getResources().getString(R.string.sketch_button_line),
                getStrokeDescription(activity, paint.getForeground()),
                getFillDescription(activity, paint.getBackground()));
    }
}
