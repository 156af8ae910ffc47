/*
 * Lets the user tap out the corners of a room outline one at a time and then closes it into a
 * SketchArea. Each tap that stays within the touch slop is snapped and appended to an immutable
 * point vector in the sketch state, and every change is pushed to the owner as a new state.
 * Tapping again near the first point flushes the points into walls, adds the area and passes its
 * hit to an EditAreaHandler.
 */
package com.jalriro.model.sketch.state;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.PointF;
import android.view.MotionEvent;

import androidx.core.util.Pair;

import com.jalriro.R;
import com.jalriro.linalg.LinAlgUtil;
import com.jalriro.model.sketch.SketchTouchSlop;
import com.jalriro.model.sketch.matrix.QueryableMatrix;
import com.jalriro.model.sketch.shape.SketchArea;
import com.jalriro.model.sketch.state.util.PointHandle;
import com.jalriro.model.sketch.state.util.SnapStack;

import java.util.ArrayList;

import org.pcollections.PVector;
import org.pcollections.TreePVector;

public class DrawAreaHandler extends AbstractDrawHandler<DrawAreaHandler.DrawAreaState> {

    /**
     * The screen-space down and latest positions feed the slop test. didMove marks the gesture as
     * a drag, so its UP adds no point.
     */
    final PointF screenDown = new PointF();
    final PointF screenMove = new PointF();
    boolean didMove = false;

    /**
     * These are reused scratch objects. eventPoint holds the sketch-space position of the current
     * event, and path is rebuilt on every draw.
     */
    final PointF eventPoint = new PointF();
    final Path path = new Path();
    final PointHandle pointHandle;

    /**
     * Immutable handler state. add returns a new instance holding a copy of the point, so later
     * writes to the reused eventPoint cannot alter corners already recorded.
     */
    static class DrawAreaState {
        final PVector<PointF> points;

        DrawAreaState() {
            this(TreePVector.<PointF>empty());
        }

        DrawAreaState(PVector<PointF> points) {
            this.points = points;
        }

        DrawAreaState add(PointF p) {
            return new DrawAreaState(points.plus(LinAlgUtil.clone(p)));
        }
    }

    public DrawAreaHandler(StateOwner owner) {
        super(owner);
        final int color = owner.getContext().getResources().getColor(R.color.enBlack);
        pointHandle = new PointHandle(owner.getContext(), color);
    }

    @Override
    DrawAreaState getInitialState() {
        return new DrawAreaState();
    }

    @Override
    boolean touch(
            final SketchTouchSlop slop,
            final MotionEvent screenEvent,
            final MotionEvent event,
            final SketchState<DrawAreaState> state) {
        eventPoint.set(event.getX(), event.getY());
        switch (event.getAction()) {
            // A cancelled gesture counts as moved, so an UP that arrives without a fresh DOWN adds
            // nothing.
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
                    // Closing needs an existing first point and a tap within 15 of it, as measured
                    // by pointHandle.didTouch. This test runs before snapping, so the raw tap
                    // position decides.
                    if (state.handlerState.points.size() > 0 &&
                            pointHandle.didTouch(slop, state.handlerState.points.get(0), eventPoint, 15)) {
                        Pair<SketchState<DrawAreaState>, SketchState.Hit<SketchArea>> pair = flush(state);
                        // A null hit means there were fewer than three points, so the points are
                        // simply cleared. Otherwise the new shape is taken back out of the built
                        // state and the EditAreaHandler receives the hit.
                        if (pair.second != null) {
                            final EditAreaHandler eah = new EditAreaHandler(owner, pair.second);
                            final SketchState<?> next = pair.first.setHandlerNoFinish(eah).mutate().remove(pair.second.shape).build();
                            owner.pushState(next);
                        }
                        else {
                            owner.pushState(pair.first.mutate().set(new DrawAreaState()).build());
                        }
                        return true;
                    }
                    // we're not finished just record the new point
                    SnapStack.snap(pointHandle, slop, eventPoint, 15.f, owner.getGridSnapProvider(), state);
                    // eventPoint was snapped in place just above, against handles and the grid, so
                    // the stored corner is the snapped position.
                    final SketchState<DrawAreaState> next = state.mutate().set(state.handlerState.add(eventPoint)).build();
                    owner.pushState(next);
                    return true;
                }
                break;
        }
        return false;
    }

    @Override
    void draw(Canvas canvas, QueryableMatrix matrix, SketchState<DrawAreaState> state) {
        for (final PointF p : state.handlerState.points) {
            pointHandle.drawPoint(canvas, matrix, p);
        }
        // A path needs at least two points; with a single point only its handle is drawn. No
        // segment back to the first point is added.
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

    Pair<SketchState<DrawAreaState>,SketchState.Hit<SketchArea>> flush(final SketchState<DrawAreaState> state) {
        // Fewer than three corners cannot enclose an area, so the state is returned untouched with
        // a null hit. For example, two taps followed by finish add nothing.
        if (state.handlerState.points.size() < 3) {
            return new Pair<>(state, null);
        }
        final SketchState.Mutator<DrawAreaState> m = state.mutate();
        m.captureBaseScale(owner.captureBaseScale());
        final ArrayList<SketchArea.Wall> walls = new ArrayList<>();
        // Each point becomes one wall of type wall, in tap order.
        for (final PointF p : state.handlerState.points) {
            walls.add(new SketchArea.Wall(SketchArea.WallType.wall, p));
        }
        final SketchState.Hit<SketchArea> hit = m.addHit(new SketchArea(owner.getConfig(), walls));
        return new Pair<>(m.build(), hit);
    }

    @Override
    SketchState<DrawAreaState> finish(SketchState<DrawAreaState> state) {
        // Leaving the handler commits an outline of three or more points and drops the hit, so no
        // EditAreaHandler follows.
        final Pair<SketchState<DrawAreaState>, SketchState.Hit<SketchArea>> pair = flush(state);
        return pair.first;
    }

    @Override
    public String getMinibarDescription(Context context) {
        return context.getString(R.string.tap_to_create_room_outline);
    }

}
