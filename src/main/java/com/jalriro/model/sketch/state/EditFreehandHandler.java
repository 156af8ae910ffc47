/*
 * Lets the user drag one freehand sketch path and change its colors. A down on the path starts a
 * drag, each move stores an offset that draw applies to a translated copy of the path, and the up
 * pushes a new EditFreehandState shifted by the full offset. A release that neither moved past
 * slop nor began on the path instead looks for another shape under the down point and switches to
 * its edit state, or to a MoveHandler if none is found. finish adds the edited path to the layer
 * at hit.layerIndex, and the minibar methods read or replace the paint held in the state.
 */
package com.jalriro.model.sketch.state;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PointF;
import android.view.MotionEvent;

import com.jalriro.R;
import com.jalriro.model.sketch.SketchTouchSlop;
import com.jalriro.model.sketch.matrix.QueryableMatrix;
import com.jalriro.model.sketch.serializable.SerializablePath;
import com.jalriro.model.sketch.serializable.SerializablePathPaint;
import com.jalriro.model.sketch.shape.SketchPath;
import com.jalriro.model.sketch.shape.SketchShape;
import com.jalriro.model.sketch.state.util.HitTest;
import com.jalriro.model.sketch.state.util.PointHandle;
import com.jalriro.util.JalriroError;

public class EditFreehandHandler
    extends StateHandler<EditFreehandHandler.EditFreehandState>
    implements EditHandlerInterface {

    private static final String TAG = "EditFreehandHandler";

    /**
     * The (sketch, translated to match child coordinates) location when the
     * user first put their finger down.
     */
    final PointF eventDown = new PointF();

    /**
     * The (sketch, translated to match child coordinates) current location
     * that the user's finger is at.
     */
    final PointF eventMove = new PointF();

    /**
     * The (screen, not sketch) location when the user first put their finger
     * down.
     */
    final PointF screenDown = new PointF();

    /**
     * The (screen, not sketch) current location that the user's finger is at.
     */
    final PointF screenMove = new PointF();

    /**
     * Temporarily reused for transforming paths
     */
    final Matrix matrix;

    /**
     * Temporarily reused for the translated path being drawn.
     */
    final Path path;

    /**
     * True if the user touched down on the path and is dragging it.
     */
    boolean didTouch;

    /**
     * True if the user has ever moved outside of touch slop
     */
    boolean didMove;

    /**
     * Offset to display when an on-going translation is occurring
     */
    float eventTranslateX, eventTranslateY;

    /*
     * Persistent state.
     */
    final SketchState.Hit<SketchPath> hit;
    final PointHandle pointHandle;

    public EditFreehandHandler(
        final StateOwner owner,
        final SketchState.Hit<SketchPath> hit
    ) {
        super(owner);
        didTouch = false;
        didMove = false;
        matrix = new Matrix();
        path = new Path();
        // A zero offset makes draw show the path at its stored position until a drag starts.
        eventTranslateX = eventTranslateY = 0.f;
        this.hit = hit;
        this.pointHandle = new PointHandle(hit.shape.getPaint());
    }

    @Override
    EditFreehandState getInitialState() {
        return new EditFreehandState(hit.shape);
    }

    @Override
    void draw(
        final Canvas canvas,
        final QueryableMatrix matrix,
        final SketchState<EditFreehandState> sketchState
    ) {
        // The color comes from the current state's paint on every draw, so a paint pushed by
        // replacePaint shows on the next frame.
        pointHandle.setColor(sketchState.handlerState.path.getPaint());
        /*
         * Translate the cached path if there's a translation occurring
         */
        this.matrix.reset();
        this.matrix.postTranslate(eventTranslateX, eventTranslateY);
        // The stored path is transformed into the reused this.path, so the state itself is never
        // shifted while a drag is in progress.
        sketchState.handlerState.path.getPath().getPath().transform(this.matrix, this.path);
        pointHandle.drawPath(
            canvas,
            matrix,
            this.path,
            PointHandle.BG_ALPHA_NORMAL
        );
    }

    @Override
    boolean touch(
        final SketchTouchSlop slop,
        final MotionEvent screenEvent,
        final MotionEvent sketchEvent,
        final SketchState<EditFreehandState> sketchState
    ) {
        switch (sketchEvent.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                /*
                 * Track down locations.
                 */
                eventDown.set(sketchEvent.getX(), sketchEvent.getY());
                eventMove.set(eventDown);

                screenDown.set(screenEvent.getX(), screenEvent.getY());
                screenMove.set(screenDown);

                // Flags are reset on each down, so nothing from an earlier gesture carries over.
                didTouch = false;
                didMove = false;

                /*
                 * If the touch hits the path, start dragging it.
                 */
                if (HitTest.path(
                    sketchState.handlerState.path,
                    slop,
                    sketchEvent.getX(),
                    sketchEvent.getY()
                )) {
                    didTouch = true;
                } else {
                    // A down that misses the path is not consumed; didTouch stays false, so later
                    // moves are not consumed either.
                    return false;
                }
                return true;
            }

            case MotionEvent.ACTION_MOVE: {
                eventMove.set(sketchEvent.getX(), sketchEvent.getY());

                screenMove.set(screenEvent.getX(), screenEvent.getY());
                // Movement is checked against slop in screen coordinates, not the sketch
                // coordinates held in eventDown and eventMove.
                if (slop.didMove(screenDown, screenMove)) {
                    didMove = true;
                }

                // Moves are declined unless the gesture began on the path.
                if (!didTouch) {
                    return false;
                }

                /*
                 * Display the in-progress translation.
                 */
                eventTranslateX = sketchEvent.getX() - eventDown.x;
                eventTranslateY = sketchEvent.getY() - eventDown.y;
                owner.invalidate();
                return true;
            }

            case MotionEvent.ACTION_UP: {
                eventMove.set(sketchEvent.getX(), sketchEvent.getY());

                screenMove.set(screenEvent.getX(), screenEvent.getY());
                if (slop.didMove(screenDown, screenMove)) {
                    didMove = true;
                }

                /**
                 * Check for hits on lower levels, and switch to the edit
                 * state that corresponds to them
                 */
                if (!didMove && !didTouch) {
                    // Only a plain tap reaches this branch; the hit test uses the down point and
                    // the HIT_SKETCH flag, and the state it pushes takes this handler's place.
                    SketchState.Hit<? extends SketchShape> hitTmp = sketchState.hit(
                        slop,
                        this.eventDown.x,
                        this.eventDown.y,
                        SketchState.HIT_SKETCH
                    );

                    if (hitTmp != null) {
                        owner.pushState(
                            hitTmp.editState(
                                owner,
                                sketchState
                            )
                        );
                    } else {
                        owner.pushState(
                            sketchState.setHandler(new MoveHandler(owner))
                        );
                    }
                }

                /**
                 * If the path was being dragged, apply the movement and clear
                 * the in-progress offset
                 */
                if (didTouch) {
                    // The preview offset is cleared before the shifted state is pushed, so the
                    // committed path is not drawn shifted a second time.
                    eventTranslateX = eventTranslateY = 0.f;
                    owner.pushState(
                        sketchState
                            .mutate()
                            .set(sketchState.handlerState.offset(sketchEvent.getX() - eventDown.x, sketchEvent.getY() - eventDown.y))
                            .build()
                    );
                }

                // Both flags are cleared after every up, so the next gesture starts from a down.
                didMove = false;
                didTouch = false;
                return true;
            }

            case MotionEvent.ACTION_CANCEL: {
                // Cancel drops the preview offset and the drag without pushing a state, so the
                // path is drawn back at its stored position.
                eventTranslateX = eventTranslateY = 0.f;
                didTouch = false;
                owner.invalidate();
                return true;
            }
        }
        return false;
    }

    @Override
    SketchState<?> finish(
        final SketchState<EditFreehandState> sketchState
    ) {
        // The edited path, with any offset and paint changes, is added to the layer index recorded
        // in the original hit.
        return sketchState
            .mutate()
            .add(
                hit.layerIndex,
                sketchState.handlerState.path
            )
            .build();
    }

    /**
     * Holds the path being edited; offset and replacePaint each return a new state instead of
     * changing this one, so each edit can be pushed as its own state.
     */
    static class EditFreehandState {
        final SketchPath path;
        EditFreehandState(final SketchPath path) {
            this.path = path;
        }

        EditFreehandState offset(
            final float dx,
            final float dy
        ) {
            // Keeps the current paint and builds a SerializablePath from the current path and the
            // (dx, dy) offset.
            return new EditFreehandState(
                new SketchPath(
                    path.getPaint(),
                    new SerializablePath(
                        path.getPath(),
                        dx,
                        dy
                    )
                )
            );
        }

        EditFreehandState replacePaint(
            final SerializablePathPaint paint
        ) {
            // Keeps the geometry and swaps only the paint.
            return new EditFreehandState(
                new SketchPath(
                    paint,
                    path.getPath()
                )
            );
        }
    }

    @Override
    public String getMinibarDescription(
        final Context context
    ) {
        return context
            .getResources()
            .getString(R.string.sketch_path_highlight_default);
    }

    @Override
    public String getMinibarButton(final Context context) {
        return null;
    }

    @Override
    public void onMinibarButtonClick(final SketchState<?> state) {
    }

    public int getStrokeColor(final SketchState<?> state) {
        // The state is typed with a wildcard, so the handler state is checked before the cast; on
        // a mismatch a nonfatal error is reported and 0 is returned.
        if (!(state.handlerState instanceof EditFreehandState)) {
            JalriroError.nonfatal(
                TAG,
                "illegal state downcast",
                new Throwable()
            );
            return 0;
        }
        // Stroke color is the paint's foreground; getFillColor below reads its background.
        return ((EditFreehandState)state.handlerState).path.getPaint().getForeground();
    }

    public int getFillColor(final SketchState<?> state) {
        if (!(state.handlerState instanceof EditFreehandState)) {
            JalriroError.nonfatal(
                TAG,
                "illegal state downcast",
                new Throwable()
            );
            return 0;
        }
        return ((EditFreehandState)state.handlerState).path.getPaint().getBackground();
    }

    public void replacePaint(
        final SketchState<?> state,
        final int foreground,
        final int background
    ) {
        // Same guard as the getters: on a mismatch nothing is pushed.
        if (!(state.handlerState instanceof EditFreehandState)) {
            JalriroError.nonfatal(
                TAG,
                "illegal state downcast",
                new Throwable()
            );
            return;
        }

        // The new paint is built from the owner's context and the two colors, then pushed as a new
        // state.
        final SerializablePathPaint paint = SerializablePathPaint.create(
            owner.getContext(),
            foreground,
            background
        );
        // The raw Mutator cast lets set accept an EditFreehandState even though the state's
        // handler type is a wildcard.
        owner.pushState(
            ((SketchState.Mutator)state.mutate())
                .set(((EditFreehandState)state.handlerState).replacePaint(paint))
                .build()
        );
    }
}
