/*
 * Collects tapped corner points for a chamber outline. Once the outline is closed, it becomes a
 * SketchChamber that is sent out as a serialized event rather than added to the sketch. Taps
 * within the slop are snapped and appended to an immutable point vector, each step is pushed as a
 * new state, and a tap near the first point ends the outline. finish builds the walls, calls
 * owner.trigger with "moisture:addChamber" and switches the history's current state to a
 * MoveHandler.
 */
package com.jalriro.model.sketch.state;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.PointF;
import android.view.MotionEvent;

import com.jalriro.R;
import com.jalriro.linalg.LinAlgUtil;
import com.jalriro.model.sketch.SketchHistory;
import com.jalriro.model.sketch.SketchTouchSlop;
import com.jalriro.model.sketch.matrix.QueryableMatrix;
import com.jalriro.model.sketch.shape.SketchChamber;
import com.jalriro.model.sketch.state.util.PointHandle;
import com.jalriro.model.sketch.state.util.SnapStack;

import java.util.ArrayList;

import org.pcollections.PVector;
import org.pcollections.TreePVector;

public class DrawChamberHandler extends AbstractDrawHandler<DrawChamberHandler.DrawChamberState> {

    /**
     * didMove marks a drag or a cancel, so the following UP records no point.
     */
    final PointF screenDown = new PointF();
    final PointF screenMove = new PointF();
    boolean didMove = false;

    final PointF eventPoint = new PointF();
    final Path path = new Path();
    final PointHandle pointHandle;

    static class DrawChamberState {
        final PVector<PointF> points;

        DrawChamberState() {
            this(TreePVector.<PointF>empty());
        }

        DrawChamberState(PVector<PointF> points) {
            this.points = points;
        }

        /**
         * Returns a new state holding a copy of the point and leaves this one unchanged, so
         * earlier history states keep their points.
         */
        DrawChamberState add(PointF p) {
            return new DrawChamberState(points.plus(LinAlgUtil.clone(p)));
        }

    }

    public DrawChamberHandler(StateOwner owner) {
        super(owner);
        pointHandle = new PointHandle(owner.getContext(), owner.getContext().getResources().getColor(R.color.enBlack));
    }

    @Override
    DrawChamberState getInitialState() {
        return new DrawChamberState();
    }

    @Override
    boolean touch(
            final SketchTouchSlop slop,
            final MotionEvent screenEvent,
            final MotionEvent event,
            final SketchState<DrawChamberState> state) {
        eventPoint.set(event.getX(), event.getY());
        switch (event.getAction()) {
            case MotionEvent.ACTION_CANCEL:
                didMove = true;
                break;
            case MotionEvent.ACTION_MOVE:
                screenMove.set(screenEvent.getX(), screenEvent.getY());
                if (slop.didMove(screenDown, screenMove)) {
                    didMove = true;
                }
                break;
            case MotionEvent.ACTION_DOWN:
                didMove = false;
                screenDown.set(screenEvent.getX(), screenEvent.getY());
                break;
            case MotionEvent.ACTION_UP:
                screenMove.set(screenEvent.getX(), screenEvent.getY());
                if (slop.didMove(screenDown, screenMove)) {
                    didMove = true;
                }
                if (!didMove) {
                    // Closing needs at least one stored point and a tap within 15 of the first
                    // one. The raw tap position is tested before any snapping.
                    if (state.handlerState.points.size() > 0 &&
                            pointHandle.didTouch(slop, state.handlerState.points.get(0), eventPoint, 15)) {
                        SketchState<DrawChamberState> next = finish(state);
                        // finish returns its input state, so the pushed state still holds the
                        // points, now under a MoveHandler.
                        owner.pushState(next.setHandlerNoFinish(new MoveHandler(owner)));
                        return true;
                    }
                    // we're not finished just record the new point
                    SnapStack.snap(pointHandle, slop, eventPoint, 15.f, owner.getGridSnapProvider(), state);
                    // The stored corner is the position after snapping to handles and the grid.
                    final SketchState<DrawChamberState> next = state.mutate().set(state.handlerState.add(eventPoint)).build();
                    owner.pushState(next);
                    return true;
                }
                break;
        }
        return false;
    }

    @Override
    void draw(Canvas canvas, QueryableMatrix matrix, SketchState<DrawChamberState> state) {
        for (final PointF p : state.handlerState.points) {
            pointHandle.drawPoint(canvas, matrix, p);
        }
        // Only the open polyline between consecutive points is previewed. The edge back to the
        // first point is not drawn here.
        if (state.handlerState.points.size() > 1) {
            path.rewind();
            final PointF p0 = state.handlerState.points.get(0);
            path.moveTo(p0.x, p0.y);
            for (int i=1; i<state.handlerState.points.size(); ++i) {
                final PointF p = state.handlerState.points.get(i);
                path.lineTo(p.x, p.y);
            }
            pointHandle.drawPath(canvas, matrix, path, PointHandle.BG_ALPHA_EPHEMERAL);
        }
    }

    @Override
    SketchState<DrawChamberState> finish(SketchState<DrawChamberState> state) {
        // With fewer than three points no chamber is made. The history's current state moves to a
        // MoveHandler and the input is returned unchanged.
        if (state.handlerState.points.size() < 3) {
            final SketchState<?> next = state.setHandlerNoFinish(new MoveHandler(owner));
            ((SketchHistory)owner).set(next);
            return state;
        }

        final ArrayList<SketchChamber.Wall> walls = new ArrayList<>();
        for (final PointF p : state.handlerState.points) {
            walls.add(new SketchChamber.Wall(p));
        }
        // The chamber is built with a null third argument and is only serialized. It is never
        // added to the returned state.
        final SketchChamber sc = new SketchChamber(owner.getConfig(), walls, null);
        // The chamber leaves through owner.trigger under this event name, and the state returned
        // below gains no shape.
        owner.trigger("moisture:addChamber", sc.serialize(owner.getConfig()));
        // On this path the history update happens only when the owner is a SketchHistory.
        if (owner instanceof SketchHistory) {
            final SketchState<?> next = state.setHandlerNoFinish(new MoveHandler(owner));
            ((SketchHistory)owner).set(next);
        }
        return state;
    }

    @Override
    public String getMinibarDescription(Context context) {
        return context.getString(R.string.action_tap_to_add_chamber);
    }

}
