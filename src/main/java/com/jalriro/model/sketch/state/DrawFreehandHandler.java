/*
 * Records a freehand stroke as smoothed quadratic segments and adds it to the sketch as a
 * SketchPath when the finger lifts. The stroke is built in two parallel forms: an android Path for
 * the live preview in draw, and a list of SerializablePath actions that goes into the final shape.
 * Both forms are reset on down and cancel, and after an UP that adds a shape. The handler keeps no
 * sketch state of its own, so the stroke in progress lives in its fields.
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

import java.util.ArrayList;

public class DrawFreehandHandler extends AbstractDrawHandler<Void> {
    final SerializablePathPaint paint;
    /**
     * These are screen points for the slop test. screenLastPoint advances with each accepted
     * segment, so the slop applies to each segment rather than to the whole gesture.
     */
    final PointF screenLastPoint = new PointF();
    final PointF screenCurrentPoint = new PointF();
    boolean didMove = false;

    final PointF eventPoint = new PointF();
    /**
     * The sketch-space sample where the last accepted segment stopped. It serves as the next
     * curve's control point.
     */
    final PointF lastDrawnPoint = new PointF();
    final Path freehandPath = new Path();
    final ArrayList<SerializablePath.Action> actions = new ArrayList<>();
    final PointHandle pointHandle;

    public DrawFreehandHandler(StateOwner owner, SerializablePathPaint paint) {
        super(owner);
        this.paint = paint;
        pointHandle = new PointHandle(paint);
    }

    @Override
    Void getInitialState() {
        return null;
    }

    @Override
    boolean touch(
            final SketchTouchSlop slop,
            final MotionEvent screenEvent,
            final MotionEvent event,
            final SketchState<Void> state) {
        eventPoint.set(event.getX(), event.getY());
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                screenLastPoint.set(screenEvent.getX(), screenEvent.getY());
                screenCurrentPoint.set(screenLastPoint);
                didMove = false;
                freehandPath.rewind();
                freehandPath.moveTo(eventPoint.x, eventPoint.y);
                lastDrawnPoint.set(eventPoint);
                actions.clear();
                actions.add(new SerializablePath.Move(eventPoint));
                owner.invalidate();
                // The down is not consumed. The stroke only counts once a move leaves the slop.
                return false;
            case MotionEvent.ACTION_MOVE:
                screenCurrentPoint.set(screenEvent.getX(), screenEvent.getY());
                if (slop.didMove(screenLastPoint, screenCurrentPoint)) {
                    // Each segment bends toward the previous sample and ends halfway to the
                    // current one. For example, last (0,0) and event (10,4) give control (0,0) and
                    // end (5,2), which rounds the corners between samples.
                    final float x0 = lastDrawnPoint.x;
                    final float y0 = lastDrawnPoint.y;
                    final float x1 = (lastDrawnPoint.x + eventPoint.x) / 2;
                    final float y1 = (lastDrawnPoint.y + eventPoint.y) / 2;
                    didMove = true;
                    freehandPath.quadTo(x0, y0, x1, y1);
                    actions.add(new SerializablePath.Quad(x0, y0, x1, y1));
                    screenLastPoint.set(screenCurrentPoint);
                    lastDrawnPoint.set(eventPoint);
                    owner.invalidate();
                    return true;
                }
                else {
                    // Small moves add nothing, but they stay consumed once the stroke has started.
                    return didMove;
                }
            case MotionEvent.ACTION_CANCEL:
                didMove = false;
                freehandPath.rewind();
                actions.clear();
                owner.invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                // A tap that never left the slop adds no shape, and its UP is left unconsumed.
                if (didMove) {
                    final SketchState<?> next = state.mutate().add(
                            new SketchPath(paint, new SerializablePath(actions))).build();
                    didMove = false;
                    freehandPath.rewind();
                    actions.clear();
                    owner.pushState(next);
                    return true;
                }
                else {
                    return false;
                }
        }
        return false;
    }

    @Override
    void draw(Canvas canvas, QueryableMatrix transformation, SketchState<Void> state) {
        // The preview appears only once a segment exists. It is drawn in the handle's path style
        // with the ephemeral alpha.
        if (didMove) {
            pointHandle.drawPath(canvas, transformation, freehandPath, PointHandle.BG_ALPHA_EPHEMERAL);
        }
    }

    @Override
    public String getMinibarDescription(Context context) {
        String stroke = AbstractDrawHandler.getStrokeDescription(context, paint.getForeground());
        String fill = AbstractDrawHandler.getFillDescription(context, paint.getBackground());
        String free = context.getResources().getString(R.string.sketch_button_freehand);
        // The minibar text combines the tool name with the stroke and fill labels taken from the
        // paint's foreground and background colors.
        return context.getResources().getString(R.string.sketch_minibar_draw_text, free, stroke, fill);
    }

    @Override
    SketchState<?> finish(SketchState<Void> state) {
        return state;
    }

}
