/*
 * Lets the user outline a room by tapping its corners, then turns the outline into a SketchRoom
 * and hands it to EditRoomHandler. Only taps count: a drag past the touch slop, or a cancel, marks
 * the gesture as moved and adds nothing. Corners pile up in the immutable DrawRoomState. Tapping
 * near the first corner calls flush(), which needs at least three corners to create the room, and
 * finish() flushes whatever outline is pending.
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
import com.jalriro.model.sketch.shape.SketchRoom;
import com.jalriro.model.sketch.state.util.PointHandle;
import com.jalriro.model.sketch.state.util.SnapStack;

import java.util.ArrayList;
import java.util.List;

import org.pcollections.PVector;
import org.pcollections.TreePVector;

public class DrawRoomHandler extends AbstractDrawHandler<DrawRoomHandler.DrawRoomState> {

    /**
     * Wall height multiplier passed to each room created here.
     */
    static final float DEFAULT_WALL_HEIGHT_MULTIPLIER = 1;

    static class DrawRoomState {

        final PVector<PointF> points;

        DrawRoomState() {
            this(TreePVector.empty());
        }

        DrawRoomState(PVector<PointF> points) {
            this.points = points;
        }

        /**
         * Copies the point because callers pass the reused eventPoint field.
         */
        DrawRoomState add(final PointF point) {
            return new DrawRoomState(points.plus(LinAlgUtil.clone(point)));
        }
    }

    final PointHandle pointHandle;

    final PointF screenDown = new PointF();
    final PointF screenMove = new PointF();
    boolean didMove = false;
    final PointF eventPoint = new PointF();

    /**
     * Scratch path rebuilt on each draw for the outline preview.
     */
    final Path path = new Path();

    public DrawRoomHandler(StateOwner owner) {
        super(owner);
        this.pointHandle = new PointHandle(owner.getContext(),
                owner.getContext().getResources().getColor(R.color.enBlack));
    }

    @Override
    DrawRoomState getInitialState() {
        return new DrawRoomState();
    }

    @Override
    boolean touch(SketchTouchSlop slop, MotionEvent screenEvent, MotionEvent event, SketchState<DrawRoomState> state) {
        eventPoint.set(event.getX(), event.getY());
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                didMove = false;
                screenDown.set(screenEvent.getX(), screenEvent.getY());
            }
            break;
            case MotionEvent.ACTION_MOVE: {
                screenMove.set(screenEvent.getX(), screenEvent.getY());
                if (slop.didMove(screenDown, screenMove)) {
                    didMove = true;
                }
            }
            break;
            // A cancelled gesture is treated as moved, so its release adds no corner.
            case MotionEvent.ACTION_CANCEL: {
                didMove = true;
            }
            break;
            case MotionEvent.ACTION_UP: {
                screenMove.set(screenEvent.getX(), screenEvent.getY());
                if (slop.didMove(screenDown, screenMove)) {
                    didMove = true;
                }
                if (!didMove) {
                    if (state.handlerState.points.size() > 0) {
                        // The closing test uses the raw touch point; snapping is applied only
                        // below, when a corner is added.
                        final boolean isClosing = pointHandle.didTouch(slop, state.handlerState.points.get(0), eventPoint, 15);
                        if (isClosing) {
                            // With three or more corners, the room is added and the handler
                            // switches to EditRoomHandler with the new room's hit, removing the
                            // room from the state passed on. With fewer corners the outline is
                            // discarded; two corners and a tap on the first reset to empty.
                            final Pair<SketchState<DrawRoomState>, SketchState.Hit<SketchRoom>> flushed = flush(state);
                            final SketchState.Hit<SketchRoom> hit = flushed.second;
                            if (hit != null) {
                                owner.pushState(flushed.first.setHandlerNoFinish(new EditRoomHandler(owner, hit)).mutate()
                                        .remove(hit.shape).build());
                            } else {
                                owner.pushState(flushed.first.mutate().set(new DrawRoomState()).build());
                            }
                            return true;
                        }
                    }
                    // Snapping, with the grid provider, is applied to eventPoint before it is
                    // stored as the next corner.
                    SnapStack.snap(pointHandle, slop, eventPoint, 15, owner.getGridSnapProvider(), state);
                    final SketchState<DrawRoomState> next = state.mutate().set(state.handlerState.add(eventPoint)).build();
                    owner.pushState(next);
                    return true;
                }
            }
            break;
        }
        // Down, move, cancel and drags report the event as unhandled.
        return false;
    }

    @Override
    void draw(Canvas canvas, QueryableMatrix matrix, SketchState<DrawRoomState> state) {
        for (final PointF point : state.handlerState.points) {
            pointHandle.drawPoint(canvas, matrix, point);
        }
        // A line needs two corners; the preview stays open, with no edge back to the first corner.
        if (state.handlerState.points.size() > 1) {
            path.rewind();
            {
                PointF lastPoint = state.handlerState.points.get(0);
                path.moveTo(lastPoint.x, lastPoint.y);
            }
            for (int i = 1; i < state.handlerState.points.size(); i++) {
                final PointF lastPoint = state.handlerState.points.get(i);
                path.lineTo(lastPoint.x, lastPoint.y);
            }
            pointHandle.drawPath(canvas, matrix, path, PointHandle.BG_ALPHA_EPHEMERAL);
        }
    }

    /**
     * Returns the state unchanged and no hit for fewer than three corners. Otherwise it captures
     * the base scale, makes one wall per corner in tap order, adds the room, and returns the new
     * state with the room's hit. The corner list in DrawRoomState is not cleared here.
     */
    Pair<SketchState<DrawRoomState>, SketchState.Hit<SketchRoom>> flush(SketchState<DrawRoomState> state) {
        if (state.handlerState.points.size() < 3) {
            return new Pair<>(state, null);
        }

        final SketchState.Mutator<DrawRoomState> mutator = state.mutate();
        mutator.captureBaseScale(owner.captureBaseScale());
        final List<SketchRoom.Wall> walls = new ArrayList<>();
        for (final PointF point : state.handlerState.points) {
            walls.add(new SketchRoom.Wall(SketchRoom.WallType.wall, point));
        }

        final SketchState.Hit<SketchRoom> hit = mutator.addHit(new SketchRoom(
                owner.getConfig(), mutator.getBaseScale(), false, DEFAULT_WALL_HEIGHT_MULTIPLIER, walls));

        return new Pair<>(mutator.build(), hit);
    }

    /**
     * Commits a pending outline of three or more corners as a room; shorter outlines leave the
     * state unchanged.
     */
    @Override
    SketchState<DrawRoomState> finish(SketchState<DrawRoomState> state) {
        return flush(state).first;
    }

    /**
     * Shows tap instructions rather than paint details.
     */
    @Override
    public String getMinibarDescription(Context activity) {
        return activity.getString(R.string.tap_to_create_room_outline);
    }
}
