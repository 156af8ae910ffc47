package com.jalriro.model.sketch.state;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.jalriro.R;
import com.jalriro.linalg.LinAlgUtil;
import com.jalriro.linalg.LineSegment;
import com.jalriro.linalg.Vector;
import com.jalriro.model.sketch.SketchHistory;
import com.jalriro.model.sketch.SketchTouchSlop;
import com.jalriro.model.sketch.matrix.QueryableMatrix;
import com.jalriro.model.sketch.shape.SketchChamber;
import com.jalriro.model.sketch.shape.SketchShape;
import com.jalriro.model.sketch.state.util.PointHandle;
import com.jalriro.model.sketch.state.util.SnapStack;

import java.util.ArrayList;

import org.json.JSONObject;
import org.pcollections.PVector;
import org.pcollections.TreePVector;

/**
 * Handler for editing a chamber.
 * <p/>
 * If a user touches and moves any point inside the chamber or on a wall,
 * move the chamber.
 * <p/>
 * If a user touches a vertex, drag it - deleting it if it's dropped onto one
 * of its two neighbors.
 * <p/>
 * If a user touches a wall midpoint, add a vertex - which is discarded if it's
 * dropped onto one of the wall's two end points.
 */
public class EditChamberHandler extends StateHandler<EditChamberHandler.EditChamberState> {

    private static final String TAG = "EditChamberHandler";

    /**
     * Immutable representation of the state.
     */
    public static class EditChamberState implements WallCollection {

        /**
         * Persistent vector: edits never change it in place. translate and replaceCollection each
         * build a whole new state.
         */
        final PVector<SketchChamber.Wall> walls;

        public EditChamberState(final PVector<SketchChamber.Wall> walls) {
            this.walls = walls;
        }

        /**
         * Produce a new state from replacing the current chamber's
         * walls with a new set of walls.
         */
        public EditChamberState replaceCollection(
            final WallCollection collection
        ) {
            // Turns any view of the vertices into real walls. This is how a DragWall or InsertWall
            // overlay becomes the committed polygon. For example, an InsertWall over 4 vertices
            // that is not deleting gives 5 walls.
            final int size = collection.size();
            final ArrayList<SketchChamber.Wall> accum
                = new ArrayList<SketchChamber.Wall>(size);

            for (int i = 0; i < size; i++) {
                accum.add(new SketchChamber.Wall(
                    collection.points(i)
                ));
            }

            return new EditChamberState(TreePVector.from(accum));
        }

        /**
         * Produce a new state offset from current state by the given (x, y)
         * delta.
         */
        public EditChamberState translate(final float dx, final float dy) {
            // Every vertex moves by the same delta. For example, (10, 20) with dx = 5, dy = -3
            // becomes (15, 17). New PointFs are made, so the previous state's points are
            // untouched.
            final int size = walls.size();
            final ArrayList<SketchChamber.Wall> accum
                = new ArrayList<SketchChamber.Wall>(size);

            for (int i = 0; i < size; i++) {
                final SketchChamber.Wall point = walls.get(i);

                final PointF p = new PointF(
                    point.point.x + dx,
                    point.point.y + dy
                );

                accum.add(new SketchChamber.Wall(p));
            }

            return new EditChamberState(TreePVector.from(accum));
        }

        /**
         * Create a new state holding the walls of the given chamber.
         */
        public static EditChamberState fromChamber(
            final SketchChamber chamber
        ) {
            // Uses the chamber's wall vector directly without copying. Later edits go through
            // translate or replaceCollection, which build new vectors.
            return new EditChamberState(chamber.walls);
        }

        /**
         * Number of vertices in the polygon.
         */
        @Override
        public int size() {
            return walls.size();
        }

        /**
         * The i-th vertex of the polygon.
         */
        @Override
        public PointF points(final int i) {
            // Returns the stored PointF itself. Changing it would change this state and every
            // state sharing the vector.
            return walls.get(i).point;
        }
    }

    /**
     * Interface for vertex iteration helpers.
     */
    interface WallCollection {
        /**
         * Read-only indexed view of the polygon's vertices. Edges run from i to (i + 1) % size(),
         * so the last vertex joins back to the first. This lets an overlay stand in for the real
         * state while drawing and flushing.
         */
        int size();
        PointF points(int i);
    }

    /**
     * Wrapper around a set of 3 or more vertices to enable a single vertex's
     * position to be dragged to another location.
     */
    static class DragWall implements WallCollection {

        /**
         * The parent is held, not copied. Every lookup reads through to it, and neighbor lookups
         * always use the parent's original vertices.
         */
        private final WallCollection parent;
        private final int index;
        private final PointF point;
        private final boolean isDeleting;

        DragWall(
            WallCollection parent,
            int index,
            PointF point,
            boolean isDeleting
        ) {
            this.parent = parent;
            this.index = index;
            // Cloned because callers pass eventPoint, which is reused and overwritten on every
            // touch event.
            this.point = LinAlgUtil.clone(point);
            this.isDeleting = isDeleting;
        }

        @Override
        public int size() {
            // While deleting, the dragged vertex drops out of the view, leaving one vertex fewer.
            return isDeleting ? (parent.size() - 1) : parent.size();
        }

        @Override
        public PointF points(int index) {
            if (isDeleting) {
                // Skips the parent's vertex at this.index. For example, with 5 parent vertices and
                // index 2, view indices 0..3 map to parent 0, 1, 3, 4.
                return parent.points(
                    index >= this.index ? (index + 1) : index
                );
            } else {
                // Not deleting: only the dragged vertex is replaced by the finger position.
                return index == this.index ? point : parent.points(index);
            }
        }

        /**
         * Keeps the same parent and index. The delete flag is recomputed for each new position, so
         * dragging back off a neighbor restores the vertex.
         */
        DragWall replace(
            SketchTouchSlop slop,
            PointHandle handle,
            PointF point
        ) {
            return new DragWall(
                parent,
                index,
                point,
                shouldDelete(slop, handle, point)
            );
        }

        PointF getPoint() {
            return point;
        }

        /**
         * Wraps backwards. For example, with 4 vertices and index 0 this gives (−1 + 4) % 4 = 3.
         */
        PointF prevPoint() {
            return parent.points(
                ((index - 1) + parent.size()) % parent.size()
            );
        }

        PointF nextPoint() {
            return parent.points((index + 1) % parent.size());
        }

        /**
         * A vertex may only be deleted if at least 3 would remain, so a triangle never loses a
         * vertex.
         */
        boolean allowDelete() {
            return parent.size() > 3;
        }

        boolean shouldDelete(
            SketchTouchSlop slop,
            PointHandle handle,
            PointF point
        ) {
            // Dropping the vertex within 15 of either original neighbor marks it for deletion.
            // This is the same threshold used for the touch-down hit test.
            return allowDelete() &&
                (
                    handle.didTouch(slop, prevPoint(), point, 15.f) ||
                        handle.didTouch(slop, nextPoint(), point, 15.f)
                );
        }
    }

    /**
     * Wrapper around a set of 3 or more vertices to enable insertion of a new
     * vertex in the middle of a single edge.
     */
    static class InsertWall implements WallCollection {

        /**
         * The parent is held, not copied. The new vertex sits between parent vertices index and
         * (index + 1) % size.
         */
        private final WallCollection parent;
        private final int index;
        private final PointF point;
        private final boolean isDeleting;

        InsertWall(
            WallCollection parent,
            int index,
            PointF point,
            boolean isDeleting
        ) {
            this.parent = parent;
            this.index = index;
            this.point = LinAlgUtil.clone(point);
            this.isDeleting = isDeleting;
        }

        @Override
        public int size() {
            // While deleting, the insertion is discarded and the view equals the parent.
            return isDeleting ? parent.size() : (parent.size() + 1);
        }

        @Override
        public PointF points(int i) {
            if (isDeleting) {
                return parent.points(i);
            }

            // With index 1 over 4 vertices, view 0 and 1 map to parent 0 and 1. View 2 is the new
            // point, and view 3 and 4 map to parent 2 and 3. With index equal to the last vertex,
            // the new point goes at the end, on the closing edge.
            if (i <= this.index) {
                return parent.points(i);
            } else if (i - 1 == this.index) {
                return this.point;
            } else {
                return parent.points(i - 1);
            }
        }

        InsertWall replace(
            SketchTouchSlop slop,
            PointHandle handle,
            PointF point
        ) {
            return new InsertWall(
                parent,
                index,
                point,
                shouldDelete(slop, handle, point)
            );
        }

        PointF getPoint() {
            return point;
        }

        PointF prevInnerPoint() {
            return parent.points(index);
        }

        PointF nextInnerPoint() {
            // The far end of the split edge wraps to vertex 0 when index is the last vertex.
            return parent.points((index + 1) % parent.size());
        }

        boolean shouldDelete(
            SketchTouchSlop slop,
            PointHandle handle,
            PointF point
        ) {
            // No minimum-size check here, because discarding an insert leaves the parent as it
            // was.
            return handle.didTouch(slop, prevInnerPoint(), point, 15.f) ||
                handle.didTouch(slop, nextInnerPoint(), point, 15.f);
        }
    }

    /*
     * Persistent state.
     */
    final SketchState.Hit<SketchChamber> hit;
    final PointHandle pointHandle;
    final PointHandle.Icon pointDeleteIcon;

    /*
     * Transient state.
     */

    /**
     * If non-null, this is a special vertex drag state to override default
     * behavior.
     */
    WallCollection overrideCollection;

    /**
     * Temporarily reused for drawing vertices.
     */
    final Path path = new Path();

    /**
     * Temporarily reused for filling chamber interiors.
     */
    final Path fillPath = new Path();

    /**
     * To fill in the interior of the chamber.
     */
    final Paint fillPaint = new Paint();

    final RectF bounds = new RectF();

    /**
     * Temporarily reused for translating paths.
     */
    final Matrix matrix = new Matrix();

    /**
     * Temporarily reused for getting midpoint of a line segment.
     */
    final PointF midPoint = new PointF();

    /**
     * Set up to test intersections with this rectangle centered around
     * eventDown.
     */
    final RectF downRect = new RectF();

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
     * The (sketch, translated to match child coordinates) location of the
     * event currently being handled.
     */
    final PointF eventPoint = new PointF();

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
     * True if the user is down at a wall or inside the chamber, trying to move.
     */
    boolean didTouch = false;

    /**
     * True if the user has ever moved outside of touch slop
     */
    boolean didMove = false;

    /**
     * Handle colour and delete icon are loaded once from resources.
     */
    public EditChamberHandler(
        final StateOwner owner,
        final SketchState.Hit<SketchChamber> hit
    ) {
        super(owner);
        this.hit = hit;

        final Resources res = owner.getContext().getResources();
        this.pointHandle = new PointHandle(
            owner.getContext(),
            res.getColor(R.color.enBlack)
        );
        this.pointDeleteIcon = new PointHandle.Icon(
            res.getDrawable(R.drawable.sketch_handle_delete)
        );
    }

    @Override
    EditChamberState getInitialState() {
        return EditChamberState.fromChamber(hit.shape);
    }

    @Override
    void draw(
        final Canvas canvas,
        final QueryableMatrix matrix,
        final SketchState<EditChamberState> sketchState
    ) {
        drawNormal(canvas, matrix, sketchState);
    }

    @Override
    boolean touch(
        final SketchTouchSlop slop,
        final MotionEvent screenEvent,
        final MotionEvent sketchEvent,
        final SketchState<EditChamberState> sketchState
    ) {
        return touchNormal(
            slop,
            screenEvent,
            sketchEvent,
            sketchState
        );
    }

    void drawNormal(
        final Canvas canvas,
        final QueryableMatrix matrix,
        final SketchState<EditChamberState> sketchState
    ) {
        fillPaint.setColor(hit.shape.color);
        // Alpha 200 of 255, so the fill stays partly transparent.
        fillPaint.setAlpha(200);
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);

        /*
         * Clear any transient state.
         */
        final Path path = new Path();
        this.path.rewind();
        this.fillPath.rewind();

        pointHandle.setColor(
            owner.getConfig().getResources().getColor(R.color.enBlack),
            0
        );

        /*
         * Select the set of walls we are drawing. It may be temporary if there
         * is an override collection set.
         */
        final WallCollection collection = overrideCollection != null ?
            overrideCollection : sketchState.handlerState;

        // Also keeps the points(0) lookup below from running on an empty collection.
        if (collection.size() == 0) {
            /*
             * Cannot draw walls for an empty collection.
             */
            return;
        }

        /*
         * Check for active translation, i.e, touch and drag near the middle of
         * the shape that alters position but no walls.
         */
        float totalDx = eventMove.x - eventDown.x;
        float totalDy = eventMove.y - eventDown.y;
        // Same condition as flush uses. The preview therefore shows a translation exactly when
        // releasing would commit one.
        boolean isTranslating = didTouch && (totalDx != 0 || totalDy != 0);

        final int size = collection.size();

        fillPath.moveTo(
            collection.points(0).x,
            collection.points(0).y
        );

        // One move-line pair per edge, with the last edge closing back to vertex 0. The outline
        // path is made of separate segments, while fillPath is one continuous polygon.
        for (int i = 0; i < size; i++) {
            final int k = (i + 1) % size;
            final PointF vi = collection.points(i);
            final PointF vk = collection.points(k);

            this.path.moveTo(vi.x, vi.y);
            this.path.lineTo(vk.x, vk.y);
            fillPath.lineTo(vk.x, vk.y);

            // Vertex handles are hidden during a vertex edit or a bulk move, so stale positions
            // are not shown.
            if (overrideCollection == null && !isTranslating) {
                /*
                 * Draw vertices but only if we're not temporarily
                 * changing them.
                 */
                pointHandle.drawPoint(canvas, matrix, vi);
            }
        }

        // The move is previewed by offsetting the paths in sketch coordinates. The stored walls
        // only change when flush runs.
        if (isTranslating) {
            this.matrix.reset();
            this.matrix.postTranslate(totalDx, totalDy);
            this.path.transform(this.matrix);
            this.fillPath.transform(this.matrix);
        }

        /*
         * Fill in the path. (Do before drawing handle, so handle lines are
         * on top.)
         */
        matrix.transformPath(this.fillPath, path);
        canvas.drawPath(path, fillPaint);

        /*
         * Draw shape outline.
         */
        pointHandle.drawPath(canvas, matrix, this.path, PointHandle.BG_ALPHA_NORMAL);

        /*
         * Draw midpoints of each wall.
         */
        if (!isTranslating && overrideCollection == null) {
            for (int i = 0; i < size; i++) {
                LineSegment.midpoint(
                    this.midPoint,
                    collection.points(i),
                    collection.points((i + 1) % size)
                );

                pointHandle.drawPoint(
                    canvas,
                    matrix,
                    this.midPoint,
                    10.f
                );
            }
        }

        /*
         * If we're editing the walls, draw points associated with that edit
         * operation.
         */
        if (overrideCollection instanceof DragWall) {
            final DragWall dragWall = (DragWall)overrideCollection;

            // Neighbors get a delete icon only when deletion is permitted, meaning more than 3
            // vertices.
            if (dragWall.allowDelete()) {
                pointHandle.drawIcon(
                    canvas,
                    matrix,
                    dragWall.prevPoint(),
                    pointDeleteIcon
                );
                pointHandle.drawIcon(
                    canvas,
                    matrix,
                    dragWall.nextPoint(),
                    pointDeleteIcon
                );
            }

            pointHandle.drawPoint(
                canvas,
                matrix,
                dragWall.getPoint()
            );
        }

        // Both ends of the split edge always show the icon, since dropping onto either one
        // discards the insert.
        if (overrideCollection instanceof InsertWall) {
            final InsertWall insertWall = (InsertWall)overrideCollection;

            pointHandle.drawIcon(
                canvas,
                matrix,
                insertWall.prevInnerPoint(),
                pointDeleteIcon
            );

            pointHandle.drawIcon(
                canvas,
                matrix,
                insertWall.nextInnerPoint(),
                pointDeleteIcon
            );

            pointHandle.drawPoint(
                canvas,
                matrix,
                insertWall.getPoint()
            );
        }
    }

    public String getChamberId() {
        return hit.shape.id;
    }

    public JSONObject getNativeChamberModel() {
        return hit.shape.nativeModel;
    }

    /**
     * Returns true when the event was consumed. Touch-down claims the gesture only on a vertex, a
     * wall midpoint, near a wall, or inside the chamber.
     */
    boolean touchNormal(
        final SketchTouchSlop slop,
        final MotionEvent screenEvent,
        final MotionEvent sketchEvent,
        final SketchState<EditChamberState> sketchState
    ) {
        eventPoint.set(sketchEvent.getX(), sketchEvent.getY());

        switch (sketchEvent.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                screenDown.set(screenEvent.getX(), screenEvent.getY());
                screenMove.set(screenDown);

                eventDown.set(eventPoint);
                eventMove.set(eventPoint);

                /*
                 * Downrect is used for line intersection tests - we test if
                 * the user touched near a wall.
                 */
                downRect.set(
                    eventPoint.x,
                    eventPoint.y,
                    eventPoint.x,
                    eventPoint.y
                );
                // A negative inset grows the rect by the slop on every side. For example, a touch
                // at (100, 50) with slop 8 gives x 92..108 and y 42..58.
                downRect.inset(
                    -slop.getSketchTouchSlop(),
                    -slop.getSketchTouchSlop()
                );

                didTouch = false;
                didMove = false;
                overrideCollection = null;
                int intersections = 0;
                final int size = sketchState.handlerState.walls.size();

                // Direction for a horizontal ray from the touch, used for the even-odd inside
                // test.
                final Vector downVec = new Vector(
                    eventPoint,
                    new PointF(eventPoint.x + 1.f, eventPoint.y)
                );

                // The first vertex or midpoint hit wins and returns at once. Wall and inside
                // checks only decide a bulk move when nothing else was hit.
                for (int i = size - 1; i >= 0; i--) {
                    /*
                     * Prioritize touching on the vertices. Compare in reverse
                     * order so that iteration matches render order.
                     *
                     * IMPORTANT: the significance of the threshold chosen here
                     * is that it must not be greater than the radius of any
                     * point used in the drawing functions, so that it's
                     * possible to see what you're about to touch before you've
                     * touched it.
                     */
                    final PointF vi = sketchState.handlerState.walls.get(i).point;
                    if (pointHandle.didTouch(slop, vi, eventPoint, 15.f)) {
                        /*
                         * Mark this wall as being drag operation.
                         */
                        overrideCollection = new DragWall(
                            sketchState.handlerState,
                            i,
                            eventPoint,
                            false
                        );

                        // A vertex edit never also counts as a bulk move.
                        didTouch = false;
                        owner.invalidate();
                        return true;
                    }

                    final PointF vj = sketchState.handlerState.walls.get(i).point;
                    final PointF vk = sketchState.handlerState.walls.get((i + 1) % size).point;

                    LineSegment.midpoint(this.midPoint, vj, vk);

                    /*
                     * Prioritize inserts over any bulk drag operation.
                     */
                    if (pointHandle.didTouch(
                        slop,
                        this.midPoint,
                        eventPoint,
                        15.f
                    )) {
                        /*
                         * Mark this wall as being an insert operation.
                         */
                        overrideCollection = new InsertWall(
                            sketchState.handlerState,
                            i,
                            eventPoint,
                            false
                        );

                        didTouch = false;
                        owner.invalidate();
                        return true;
                    }

                    /*
                     * Determine whether we can perform a bulk drag operation
                     * across the whole wall.
                     */
                    if (LineSegment.intersectRect(vj, vk, downRect)) {
                        didTouch = true;
                    }

                    if (LineSegment.intersectRay(vj, vk, eventPoint, downVec)) {
                        intersections++;
                    }
                }

                /*
                 * An odd number of ray crossings means the touch is inside
                 * the chamber.
                 */
                if (intersections % 2 != 0) {
                    didTouch = true;
                }

                // If nothing was hit, the event falls through to return false and is not consumed.
                if ((didTouch))
                    return true;
                else break;
            }

            case MotionEvent.ACTION_MOVE: {
                screenMove.set(screenEvent.getX(), screenEvent.getY());

                if (slop.didMove(screenDown, screenMove)) {
                    didMove = true;
                }

                // Only the bulk translation uses the snapped position. The vertex overlays follow
                // the raw eventPoint.
                eventMove.set(eventPoint);
                SnapStack.snap(pointHandle, slop, eventMove, 15.f, owner.getGridSnapProvider(), sketchState);

                // The overlay is replaced on every move so that its delete flag follows the
                // finger.
                if (overrideCollection instanceof DragWall) {
                    final DragWall dragWall = (DragWall)overrideCollection;
                    overrideCollection = dragWall.replace(
                        slop,
                        pointHandle,
                        eventPoint
                    );
                    owner.invalidate();
                    return true;
                }

                if (overrideCollection instanceof InsertWall) {
                    final InsertWall insertWall = (InsertWall)overrideCollection;
                    overrideCollection = insertWall.replace(
                        slop,
                        pointHandle,
                        eventPoint
                    );
                    owner.invalidate();
                    return true;
                }

                if (didTouch) {
                    owner.invalidate();
                    return true;
                }
                break;
            }

            case MotionEvent.ACTION_UP: {
                screenMove.set(screenEvent.getX(), screenEvent.getY());

                if (slop.didMove(screenDown, screenMove)) {
                    didMove = true;
                }

                eventMove.set(eventPoint);
                SnapStack.snap(pointHandle, slop, eventMove, 15.f, owner.getGridSnapProvider(), sketchState);

                // The release position decides whether the vertex is kept, moved or deleted.
                if (overrideCollection instanceof DragWall) {
                    final DragWall dragWall = (DragWall)overrideCollection;
                    overrideCollection = dragWall.replace(
                        slop,
                        pointHandle,
                        eventPoint
                    );
                }

                if (overrideCollection instanceof InsertWall) {
                    final InsertWall insertWall = (InsertWall)overrideCollection;
                    overrideCollection = insertWall.replace(
                        slop,
                        pointHandle,
                        eventPoint
                    );
                }

                // The overlay or translation is committed as a single history state, and then all
                // gesture state is reset.
                if (overrideCollection != null || didTouch) {
                    owner.pushState(flush(sketchState));
                    didMove = false;
                    didTouch = false;
                    overrideCollection = null;
                    return true;
                } else if (didMove) {
                    break;
                }

                // A tap off the chamber switches editing to whatever shape is at the down point,
                // or back to MoveHandler if none.
                if (!didMove) {
                    SketchState.Hit<? extends SketchShape> hitTmp = sketchState.hit(
                        slop,
                        this.eventDown.x,
                        this.eventDown.y,
                        SketchState.HIT_MOISTURE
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
                    return true;
                } else {
                    break;
                }
            }

            /*
             * On cancel, clear out any temporary touch and offset variables.
             */
            case MotionEvent.ACTION_CANCEL: {
                // Any overlay or preview offset is dropped without pushing a state.
                didTouch = false;
                didMove = false;
                overrideCollection = null;
                owner.invalidate();
                break;
            }
        }

        return false;
    }

    /**
     * Commits any pending edit, writes the walls back into the chamber and notifies listeners. It
     * then leaves MoveHandler as the handler.
     */
    @Override
    SketchState<?> finish(
        final SketchState<EditChamberState> sketchState
    ) {
        final SketchState<EditChamberState> flushState = flush(sketchState);

        // Built only to take its walls and its serialized form. The existing shape object is
        // updated in place through setWalls.
        final SketchChamber newTemplate = new SketchChamber(
            owner.getConfig(),
            flushState.handlerState.walls,
            hit.shape.color,
            hit.shape.nativeModel
        );
        /*
         * Set the chamber's wall array.
         */
        hit.shape.setWalls(newTemplate.walls);

        /*
         * Notify listeners of the edited chamber.
         */
        owner.trigger(
            "moisture:editChamber",
            newTemplate.serialize(owner.getConfig())
        );

        /*
         * Replace the current history entry without running a finish.
         */
        if (owner instanceof SketchHistory) {
            ((SketchHistory) owner).set(
                sketchState.setHandlerNoFinish(new MoveHandler(owner))
            );
        }

        return sketchState.setHandlerNoFinish(new MoveHandler(owner));
    }

    /**
     * Final pass to apply changes to the underlying data store.
     */
    private SketchState<EditChamberState> flush(
        final SketchState<EditChamberState> sketchState
    ) {
        // A pending overlay takes precedence over a translation. It is cleared so that a second
        // flush does not apply it again.
        if (overrideCollection != null) {
            final SketchState<EditChamberState> newState =
                sketchState
                    .mutate()
                    .set(
                        sketchState.handlerState.replaceCollection(
                            overrideCollection
                        )
                    )
                    .build();

            overrideCollection = null;
            return newState;
        }

        if (didTouch) {
            // The delta uses the snapped eventMove, which matches what drawNormal previewed.
            float totalDx = eventMove.x - eventDown.x;
            float totalDy = eventMove.y - eventDown.y;
            if (totalDx != 0 || totalDy != 0) {
                final SketchState<EditChamberState> newState =
                    sketchState.mutate()
                        .set(
                            sketchState.handlerState.translate(totalDx, totalDy)
                        )
                        .build();

                didTouch = false;
                return newState;
            }
        }

        return sketchState;
    }
}
