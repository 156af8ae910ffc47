/*
 * Lets the user edit a sketch area's closed outline by touch: drag a corner, drag a new corner out
 * of an edge's midpoint, move the whole outline, or, in opening mode, tap two points on one wall
 * to turn the span between them into an opening. EditAreaState holds the committed walls as an
 * immutable vector. During a drag, a DragWall or InsertWall view over that state sits in
 * overrideCollection, and drawing reads from the view instead. When the finger lifts, flush turns
 * the pending view or translation into a new state pushed to the owner; finish flushes and adds a
 * rebuilt SketchArea at the hit's layer. Both touch and draw branch on isAddingOpening, which
 * toggleOpening flips.
 */
package com.jalriro.model.sketch.state;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.jalriro.R;
import com.jalriro.linalg.LinAlgUtil;
import com.jalriro.linalg.LineSegment;
import com.jalriro.linalg.Vector;
import com.jalriro.model.sketch.SketchTouchSlop;
import com.jalriro.model.sketch.matrix.QueryableMatrix;
import com.jalriro.model.sketch.shape.SketchArea;
import com.jalriro.model.sketch.shape.SketchShape;
import com.jalriro.model.sketch.state.util.PointHandle;
import com.jalriro.model.sketch.state.util.SnapStack;
import com.jalriro.ui.brand.Brand;
import com.jalriro.util.JalriroError;

import java.util.ArrayList;
import java.util.List;

import org.pcollections.PVector;
import org.pcollections.TreePVector;

/**
 * Handles touch events for editing a sketch area
 */
public class EditAreaHandler extends StateHandler<EditAreaHandler.EditAreaState> {
    /**
     * Tag passed to the nonfatal error reports raised by the two downcast guards at the end of the
     * class.
     */
    private static final String TAG = "EditAreaHandler";

    /*package*/ final Path path = new Path();
    /*package*/ final RectF bounds = new RectF();
    /*package*/ final Matrix matrix = new Matrix();
    /*package*/ final PointF midPoint = new PointF();

    /*package*/ final RectF downRect = new RectF();
    /*package*/ final PointF eventDown = new PointF();
    /*package*/ final PointF eventMove = new PointF();
    /*package*/ final PointF eventPoint = new PointF();
    /*package*/ final PointF screenDown = new PointF();
    /*package*/ final PointF screenMove = new PointF();

    /*package*/ boolean hasOpeningPoint = false;
    /*package*/ final PointF openingPoint1 = new PointF();
    /*package*/ final PointF openingPoint2 = new PointF();

    /*package*/ boolean didTouch = false;
    /*package*/ boolean didMove = false;

    /*package*/ WallCollection overrideCollection;

    final PointHandle pointHandle;
    final PointHandle.Icon pointDeleteIcon;

    /**
     * The area being edited together with its layer index; finish adds the rebuilt area at that
     * layer.
     */
    final SketchState.Hit<SketchArea> hit;

    public EditAreaHandler(StateOwner owner, SketchState.Hit<SketchArea> hit) {
        super(owner);
        this.hit = hit;
        final Resources resources = owner.getContext().getResources();
        pointHandle = new PointHandle(owner.getContext(), resources.getColor(R.color.enBlack));
        pointDeleteIcon = new PointHandle.Icon(resources.getDrawable(R.drawable.sketch_handle_delete));
    }

    @Override
    EditAreaState getInitialState() {
        // Starts from the area's own walls with opening mode off.
        return EditAreaState.fromArea(hit.shape);
    }

    @Override
    void draw(Canvas canvas, QueryableMatrix m, SketchState<EditAreaState> state) {
        if (state.handlerState.isAddingOpening) {
            drawOpening(canvas, m, state);
        } else {
            drawNormal(canvas, m, state);
        }
    }

    @Override
    boolean touch(SketchTouchSlop slop, MotionEvent screenEvent, MotionEvent event, SketchState<EditAreaState> state) {
        if (state.handlerState.isAddingOpening) {
            return touchOpening(slop, screenEvent, event, state);
        } else {
            return touchNormal(slop, screenEvent, event, state);
        }
    }

    /*package*/ void drawNormal(Canvas canvas, QueryableMatrix m, SketchState<EditAreaState> state) {
        path.rewind();

        pointHandle.setColor(owner.getConfig().getResources().getColor(R.color.enBlack), 0);
        // Reads the pending view when one exists, so the outline follows the finger before
        // anything is committed.
        WallCollection wallCollection = overrideCollection != null ? overrideCollection : state.handlerState;

        // Translation preview offset in sketch units. For example, down at (10,10) and move to
        // (14,7) gives mdx 4 and mdy -3; it only applies when an edge, not a handle, was touched.
        final float mdx = eventMove.x - eventDown.x;
        final float mdy = eventMove.y - eventDown.y;
        final boolean isTranslating = didTouch && (mdx != 0f || mdy != 0f);

        final int n = wallCollection.size();
        for (int i = 0; i < n; ++i) {
            // Index of the previous edge, wrapping so vertex 0 also sees its incoming edge; with n
            // = 4 and i = 0, s0 = 3.
            final int s0 = (i - 1 + n) % n;
            final int s1 = (i + 1) % n;

            PointF pn = wallCollection.points(i);
            PointF p1 = wallCollection.points(s1);

            // Entry i stands for the edge from point i to point i+1. Only wall edges are stroked,
            // so openings appear as gaps.
            if (wallCollection.wallType(i) == SketchArea.WallType.wall) {
                path.moveTo(pn.x, pn.y);
                path.lineTo(p1.x, p1.y);
            }

            // A vertex handle is drawn when either adjoining edge is a wall. Handles are hidden
            // during a drag or translation so they do not sit at stale positions.
            if ((wallCollection.wallType(i) == SketchArea.WallType.wall || wallCollection.wallType(s0) == SketchArea.WallType.wall) &&
                    overrideCollection == null && !isTranslating) {
                pointHandle.drawPoint(canvas, m, pn);
            }
        }

        // The offset moves only the drawn path; the state itself changes only when flush runs on
        // finger lift.
        if (isTranslating) {
            matrix.reset();
            matrix.postTranslate(mdx, mdy);
            path.transform(matrix);
        }
        pointHandle.drawPath(canvas, m, path, PointHandle.BG_ALPHA_NORMAL);

        // Small handles at the midpoint of each wall edge mark where touchNormal starts an
        // InsertWall.
        if (!isTranslating && overrideCollection == null) {
            for (int i=0; i<n; ++i) {
                if (wallCollection.wallType(i) == SketchArea.WallType.wall) {
                    PointF p0 = wallCollection.points(i);
                    PointF p1 = wallCollection.points((i+1) % n);
                    LineSegment.midpoint(midPoint, p0, p1);
                    pointHandle.drawPoint(canvas, m, midPoint, PointHandle.POINT_SMALL);
                }
            }
        }

        // While a vertex is dragged, delete icons mark its two neighbours, but only when more than
        // three points exist. Dropping the vertex on either icon removes it.
        if (overrideCollection instanceof DragWall) {
            DragWall dragWall = (DragWall) overrideCollection;
            if (dragWall.allowDelete()) {
                pointHandle.drawIcon(canvas, m, dragWall.prevPoint(), pointDeleteIcon);
                pointHandle.drawIcon(canvas, m, dragWall.nextPoint(), pointDeleteIcon);
            }
            pointHandle.drawPoint(canvas, m, dragWall.getPoint());
        }

        // While a new vertex is dragged, icons mark both ends of the split edge. Dropping on
        // either one turns the view back into an exact copy of the parent, which cancels the
        // insertion.
        if (overrideCollection instanceof InsertWall) {
            InsertWall insertWall = (InsertWall) overrideCollection;
            pointHandle.drawIcon(canvas, m, insertWall.prevInnerPoint(), pointDeleteIcon);
            pointHandle.drawIcon(canvas, m, insertWall.nextInnerPoint(), pointDeleteIcon);
            pointHandle.drawPoint(canvas, m, insertWall.getPoint());
        }
    }

    /*package*/ boolean touchNormal(SketchTouchSlop slop, MotionEvent screenEvent, MotionEvent event, SketchState<EditAreaState> state) {
        eventPoint.set(event.getX(), event.getY());
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                screenDown.set(screenEvent.getX(), screenEvent.getY());
                screenMove.set(screenDown);

                eventDown.set(eventPoint);
                eventMove.set(eventPoint);

                // A negative inset grows the zero-size rect by the slop on every side; for
                // example, point (100,50) with slop 8 becomes (92,42,108,58).
                downRect.set(eventPoint.x, eventPoint.y, eventPoint.x, eventPoint.y);
                downRect.inset(-slop.getSketchTouchSlop(), -slop.getSketchTouchSlop());

                // Clears whatever the previous gesture left behind before the new one is
                // classified.
                didTouch = false;
                didMove = false;
                overrideCollection = null;

                final int n = state.handlerState.walls.size();

                // Scans from the last edge to the first, checking each vertex handle before its
                // edge's midpoint handle. A handle hit ends the scan at once. An edge hit only
                // sets didTouch and keeps scanning, so a handle further along still wins.
                for (int i = n - 1; i >= 0; --i) {
                    PointF p0 = state.handlerState.walls.get(i).point;
                    if (pointHandle.didTouch(slop, p0, eventPoint, 15f)) {
                        // The drag view starts at the touch position, not at the vertex, so the
                        // vertex jumps under the finger.
                        overrideCollection = new DragWall(state.handlerState, i, eventPoint, false);
                        didTouch = false;
                        owner.invalidate();
                        return true;
                    }

                    p0 = state.handlerState.walls.get(i).point;
                    PointF p1 = state.handlerState.walls.get((i+1) % n).point;

                    LineSegment.midpoint(midPoint, p0, p1);
                    if (pointHandle.didTouch(slop, midPoint, eventPoint, 15f)) {
                        overrideCollection = new InsertWall(state.handlerState, i, eventPoint, false);
                        didTouch = false;
                        owner.invalidate();
                        return true;
                    }

                    // This edge test does not check the wall type, so touching an opening edge
                    // also starts a translation.
                    if (LineSegment.intersectRect(p0, p1, downRect)) {
                        didTouch = true;
                    }
                }

                // When nothing was hit, control falls through to return false and the event is
                // left unconsumed.
                if (didTouch) {
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
                screenMove.set(screenEvent.getX(), screenEvent.getY());
                // Movement is judged in screen pixels, so the tap threshold does not change with
                // zoom.
                if (slop.didMove(screenDown, screenMove)) {
                    didMove = true;
                }
                eventMove.set(eventPoint);

                SnapStack.snap(pointHandle, slop, eventMove, 15f, owner.getGridSnapProvider(), state);

                // The views are rebuilt once more from the lift position, so whether a drop
                // deletes depends on where the finger was released.
                if (overrideCollection instanceof DragWall) {
                    overrideCollection = ((DragWall) overrideCollection).replace(slop, pointHandle, eventPoint);
                }
                if (overrideCollection instanceof InsertWall) {
                    overrideCollection = ((InsertWall) overrideCollection).replace(slop, pointHandle, eventPoint);
                }

                // Commits the pending drag or translation as one new pushed state, then resets the
                // gesture fields.
                if (overrideCollection != null || didTouch) {
                    owner.pushState(flush(state));
                    didTouch = didMove = false;
                    overrideCollection = null;
                    return true;
                } else if (!didMove) {
                    final SketchState.Hit<? extends SketchShape> hit = state.hit(slop, eventDown.x, eventDown.y, SketchState.HIT_SKETCH);
                    if (hit != null) {
                        owner.pushState(hit.editState(owner, state));
                        return true;
                    } else {
                        owner.pushState(state.setHandler(new MoveHandler(owner)));
                        return true;
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                screenMove.set(screenEvent.getX(), screenEvent.getY());
                if (slop.didMove(screenDown, screenMove)) {
                    didMove = true;
                }
                eventMove.set(eventPoint);

                SnapStack.snap(pointHandle, slop, eventMove, 15f, owner.getGridSnapProvider(), state);

                // Each move builds a fresh view from the same committed parent, so the delete
                // decision is recomputed on every move rather than stacking up.
                if (overrideCollection instanceof DragWall) {
                    overrideCollection = ((DragWall) overrideCollection).replace(slop, pointHandle, eventPoint);
                    owner.invalidate();
                    return true;
                }
                if (overrideCollection instanceof InsertWall) {
                    overrideCollection = ((InsertWall) overrideCollection).replace(slop, pointHandle, eventPoint);
                    owner.invalidate();
                    return true;
                }
                if (didTouch) {
                    owner.invalidate();
                    return true;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // Cancel drops the pending preview without committing anything.
                didTouch = didMove = false;
                overrideCollection = null;
                owner.invalidate();
                break;
        }
        return false;
    }

    /*package*/ void drawOpening(Canvas canvas, QueryableMatrix m, SketchState<EditAreaState> state) {
        path.rewind();

        WallCollection wallCollection = overrideCollection != null ? overrideCollection : state.handlerState;
        final int n = wallCollection.size();
        for (int i=0; i<n; ++i) {
            int i1 = (i + 1) % n;
            PointF p0 = wallCollection.points(i);
            PointF p1 = wallCollection.points(i1);
            if (wallCollection.wallType(i) == SketchArea.WallType.wall) {
                path.moveTo(p0.x, p0.y);
                path.lineTo(p1.x, p1.y);
            }
        }

        // In opening mode the walls are drawn in the brand highlight colour with no corner or
        // midpoint handles; only the first chosen opening point is marked.
        pointHandle.setColor(Brand.getHighlight(), 0);
        pointHandle.drawPath(canvas, m, path, PointHandle.BG_ALPHA_NORMAL);

        if (hasOpeningPoint) {
            pointHandle.drawPoint(canvas, m, openingPoint1);
        }

    }

    /*package*/ boolean touchOpening(SketchTouchSlop slop, MotionEvent screenEvent, MotionEvent event, SketchState<EditAreaState> state) {
        eventPoint.set(event.getX(), event.getY());
        WallCollection wallCollection = overrideCollection != null ? overrideCollection : state.handlerState;
        // Size of the outline being edited, using the pending view when one exists.
        final int m = wallCollection.size();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:

                eventDown.set(eventPoint);
                eventMove.set(eventPoint);

                downRect.set(eventPoint.x, eventPoint.y, eventPoint.x, eventPoint.y);
                downRect.inset(-slop.getSketchTouchSlop(), -slop.getSketchTouchSlop());

                screenDown.set(screenEvent.getX(), screenEvent.getY());
                screenMove.set(screenDown);

                didTouch = didMove = false;

                // Only wall edges can receive an opening. The first wall whose edge crosses the
                // slop rect claims the gesture.
                for (int i = 0; i < m; ++i) {
                    PointF p0 = wallCollection.points(i);
                    PointF p1 = wallCollection.points((i + 1) % m);
                    if (wallCollection.wallType(i) == SketchArea.WallType.wall) {
                        didTouch = LineSegment.intersectRect(p0, p1, downRect);
                        if (didTouch) {
                            return true;
                        }
                    }
                }
                // Returning false leaves a down that missed every wall unconsumed.
                return false;
            case MotionEvent.ACTION_UP:
                eventMove.set(eventPoint);
                screenMove.set(screenEvent.getX(), screenEvent.getY());
                if (slop.didMove(screenDown, screenMove)) {
                    didMove = true;
                }
                // Only taps count here; a drag that went past the slop places no point.
                if (didTouch && !didMove) {
                    if (!hasOpeningPoint) {
                        // The point is snapped from the down position, not the lift position.
                        if (pointOnWall(slop, wallCollection, eventDown, openingPoint1)) {
                            hasOpeningPoint = true;
                            return true;
                        } else {
                            return false;
                        }
                    } else {
                        if (pointOnWall(slop, wallCollection, eventDown, openingPoint2)) {
                            // Looks for a single wall edge holding both points. The first such
                            // edge gets the opening, and the new state returned by insertOpening
                            // has opening mode off.
                            for (int i=0; i<m; ++i) {
                                PointF p0 = wallCollection.points(i);
                                PointF p1 = wallCollection.points((i+1) % m);
                                if (wallCollection.wallType(i) == SketchArea.WallType.wall) {
                                    boolean onWall1 = LineSegment.isPointOnLine(p0, p1, openingPoint1);
                                    boolean onWall2 = LineSegment.isPointOnLine(p0, p1, openingPoint2);
                                    if (onWall1 && onWall2) {
                                        EditAreaState newState = state.handlerState.insertOpening(wallCollection, i, openingPoint1, openingPoint2);
                                        if (newState != state.handlerState) {
                                            owner.pushState(state.mutate().set(newState).build());
                                            didTouch = didMove = false;
                                            return true;
                                        }
                                    }
                                }
                            }
                            // When no single wall holds both points, the second point becomes the
                            // new first, so further taps keep looking for a pair on one wall.
                            openingPoint1.set(openingPoint2);
                            return true;
                        } else {
                            return false;
                        }
                    }
                } else {
                    return false;
                }
            case MotionEvent.ACTION_MOVE:
                eventMove.set(eventPoint);
                screenMove.set(screenEvent.getX(), screenEvent.getY());
                if (slop.didMove(screenDown, screenMove)) {
                    didMove = true;
                }
                // Moves are consumed only when the down hit a wall.
                return didTouch;
            case MotionEvent.ACTION_CANCEL:
                didTouch = didMove = false;
                return false;
        }
        return false;
    }

    /**
     * Snaps a point onto the first wall edge that accepts it: an end within the handle radius
     * snaps to that vertex, and otherwise LineSegment.pointOnLine, given the slop, decides and
     * fills wallPoint. Returns false when no wall edge accepts the point.
     */
    private boolean pointOnWall(SketchTouchSlop slop, WallCollection wallCollection, PointF point, PointF wallPoint) {
        final int n = wallCollection.size();
        for (int i=0; i<n; ++i) {
            PointF p0 = wallCollection.points(i);
            PointF p1 = wallCollection.points((i+1) % n);
            if (wallCollection.wallType(i) == SketchArea.WallType.wall) {
                if (pointHandle.didTouch(slop, p0, point, 15f)) {
                    wallPoint.set(p0);
                    return true;
                } else if (pointHandle.didTouch(slop, p1, point, 15f)) {
                    wallPoint.set(p1);
                    return true;
                } else if (LineSegment.pointOnLine(slop.getSketchTouchSlop(), p0, p1, point, wallPoint)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    SketchState<?> finish(SketchState<EditAreaState> state) {
        // Flushes any pending drag or translation first so an unfinished gesture is kept, then
        // rebuilds the area from the final walls.
        SketchState<EditAreaState> newState = flush(state);
        final SketchArea newArea = new SketchArea(owner.getConfig(), newState.handlerState.walls);
        return newState.mutate().add(hit.layerIndex, newArea).build();
    }

    /**
     * An indexed closed polygon. Entry i gives point i and the type of the edge from point i to
     * point (i+1) mod size.
     */
    interface WallCollection {
        int size();
        PointF points(int index);
        SketchArea.WallType wallType(int index);
    }

    /**
     * Immutable handler state: every edit returns a new instance and leaves the persistent wall
     * vector of the old one untouched.
     */
    public static class EditAreaState implements WallCollection {
        final PVector<SketchArea.Wall> walls;
        final boolean isAddingOpening;

        public EditAreaState(PVector<SketchArea.Wall> walls, boolean isAddingOpening) {
            this.walls = walls;
            this.isAddingOpening = isAddingOpening;
        }

        /**
         * Turns a view such as DragWall or InsertWall into concrete walls and keeps the current
         * mode.
         */
        public EditAreaState replaceCollection(WallCollection wallCollection) {
            final List<SketchArea.Wall> newWalls = new ArrayList<>(wallCollection.size());
            final int n = wallCollection.size();
            for (int i=0; i<n; ++i) {
                newWalls.add(new SketchArea.Wall(wallCollection.wallType(i), wallCollection.points(i)));
            }

            return new EditAreaState(TreePVector.from(newWalls), isAddingOpening);
        }

        /**
         * Moves every point by the same offset and keeps each wall's type.
         */
        public EditAreaState translate(float dx, float dy) {
            int n = walls.size();
            final List<SketchArea.Wall> movedWalls = new ArrayList<>(n);
            for (int i = 0; i < n; ++i) {
                SketchArea.Wall wall0 = walls.get(i);
                PointF p0 = new PointF(wall0.point.x + dx, wall0.point.y + dy);
                movedWalls.add(new SketchArea.Wall(wall0.type, p0));
            }
            return new EditAreaState(TreePVector.from(movedWalls), isAddingOpening);
        }

        /**
         * Splits edge index0 at the two chosen points. Their distances from p0 are sorted, so tap
         * order does not matter. For example, with p0 (0,0), p1 (10,0) and taps at (7,0) and
         * (3,0): a = 3, b = 7, u = (3,0), v = (7,0), giving a wall from 0 to 3, an opening from 3
         * to 7 and a wall from 7 onward. A point close to either end reuses that vertex instead of
         * adding one; if both ends are close, the whole edge becomes an opening.
         */
        public EditAreaState insertOpening(WallCollection wallCollection, int index0, PointF point1, PointF point2) {
            final int n = wallCollection.size();
            PointF p0 = wallCollection.points(index0);
            PointF p1 = wallCollection.points((index0 + 1) % n);

            final Vector wall = new Vector(p0, p1);
            final float length = wall.magnitude();
            final float da = new Vector(p0, point1).magnitude();
            final float db = new Vector(p0, point2).magnitude();
            final float a = Math.min(da, db);
            final float b = Math.max(da, db);

            final PointF u = wall.scale(a/length).add(p0);
            final PointF v = wall.scale(b/length).add(p0);

            final boolean closeAtStart = LinAlgUtil.isClose(a, 0f);
            final boolean closeAtEnd = LinAlgUtil.isClose(b, length);

            final List<SketchArea.Wall> list = new ArrayList<>(n);
            for (int i=0; i<n; ++i) {
                if (index0 == i) {
                    if (closeAtStart && closeAtEnd) {
                        list.add(new SketchArea.Wall(SketchArea.WallType.opening, p0));
                    } else if (closeAtStart) {
                        list.add(new SketchArea.Wall(SketchArea.WallType.opening, p0));
                        list.add(new SketchArea.Wall(SketchArea.WallType.wall, v));
                    } else if (closeAtEnd) {
                        list.add(new SketchArea.Wall(SketchArea.WallType.wall, p0));
                        list.add(new SketchArea.Wall(SketchArea.WallType.opening, u));
                    } else {
                        list.add(new SketchArea.Wall(SketchArea.WallType.wall, p0));
                        list.add(new SketchArea.Wall(SketchArea.WallType.opening, u));
                        list.add(new SketchArea.Wall(SketchArea.WallType.wall, v));
                    }
                } else {
                    list.add(new SketchArea.Wall(wallCollection.wallType(i), wallCollection.points(i)));
                }
            }

            // The result always leaves opening mode.
            return new EditAreaState(TreePVector.from(list), false);
        }

        public static EditAreaState fromArea(SketchArea area) {
            // Shares the area's persistent vector directly; edits build new vectors instead of
            // changing it.
            return new EditAreaState(area.walls, false);
        }

        @Override
        public int size() {
            return walls.size();
        }

        @Override
        public PointF points(int index) {
            return walls.get(index).point;
        }

        @Override
        public SketchArea.WallType wallType(int index) {
            return walls.get(index).type;
        }
    }

    /**
     * View that moves the vertex at index to the finger point. When isDeleting is set, it hides
     * that vertex instead: size drops by one and later indices shift. For example, with 5 parent
     * points, index 2 and deleting, view index 2 maps to parent index 3 and size is 4.
     */
    static class DragWall implements WallCollection {

        private final WallCollection parent;
        private final int index;
        private final PointF point;
        private final boolean isDeleting;

        DragWall(WallCollection parent, int index, PointF inPoint, boolean isDeleting) {
            this.parent = parent;
            this.index = index;
            // Copied because eventPoint is a shared scratch point that changes on every event.
            point = LinAlgUtil.clone(inPoint);
            this.isDeleting = isDeleting;
        }

        @Override
        public int size() {
            return isDeleting ? parent.size() - 1 : parent.size();
        }

        @Override
        public PointF points(int index) {
            if (isDeleting) {
                return parent.points(index >= this.index ? index + 1 : index);
            } else if (index == this.index) {
                return point;
            } else {
                return parent.points(index);
            }
        }

        @Override
        public SketchArea.WallType wallType(int index) {
            // When not deleting, only the point moves; edge types are unchanged.
            if (isDeleting) {
                // With the vertex removed, the previous edge (wrapping for index 0) now runs
                // straight from parent point index-1 to index+1. It is forced to a solid wall
                // whatever the two merged edges were.
                if (index == (this.index - 1 + size()) % size()) {
                    return SketchArea.WallType.wall;
                } else {
                    return parent.wallType(index >= this.index ? index + 1 : index);
                }
            } else {
                return parent.wallType(index);
            }
        }

        DragWall replace(SketchTouchSlop slop, PointHandle pointHandle, PointF inPoint) {
            // Always built from the original parent, so successive moves replace the preview
            // rather than nesting views.
            return new DragWall(parent, index, inPoint, shouldDelete(slop, pointHandle, inPoint));
        }

        PointF getPoint() {
            return point;
        }

        /**
         * Neighbours wrap around the closed outline; for index 0 with 4 points, prevPoint is
         * parent point 3.
         */
        PointF prevPoint() {
            return parent.points((index - 1 + parent.size()) % parent.size());
        }

        PointF nextPoint() {
            return parent.points((index + 1) % parent.size());
        }

        /**
         * Deleting is allowed only when more than three points exist, so the outline keeps at
         * least a triangle.
         */
        boolean allowDelete() {
            return parent.size() > 3;
        }

        boolean shouldDelete(SketchTouchSlop slop, PointHandle pointHandle, PointF inPoint) {
            return allowDelete() && (
                    pointHandle.didTouch(slop, prevPoint(), inPoint, 15f) ||
                    pointHandle.didTouch(slop, nextPoint(), inPoint, 15f));
        }
    }

    /**
     * View that inserts a new vertex after parent point index, splitting that edge in two. For
     * example, with 4 parent points and index 1, view points 0 and 1 are parent 0 and 1, view 2 is
     * the new point, and views 3 and 4 are parent 2 and 3. The first half of the split edge is
     * forced to a wall; the second half keeps the parent edge's type. When isDeleting is set, the
     * view matches the parent exactly.
     */
    static class InsertWall implements WallCollection {

        private final WallCollection parent;
        private final int index;
        private final PointF point;
        private final boolean isDeleting;

        InsertWall(WallCollection parent, int index, PointF inPoint, boolean isDeleting) {
            this.parent = parent;
            this.index = index;
            this.point = LinAlgUtil.clone(inPoint);
            this.isDeleting = isDeleting;
        }

        @Override
        public int size() {
            return isDeleting ? parent.size() : parent.size() + 1;
        }

        @Override
        public PointF points(int index) {
            if (isDeleting) {
                return parent.points(index);
            } else if (index <= this.index) {
                return parent.points(index);
            } else  {
                final int off = index - 1;
                if (off == this.index) {
                    return point;
                } else {
                    return parent.points(off);
                }
            }
        }

        @Override
        public SketchArea.WallType wallType(int index) {
            if (isDeleting) {
                return parent.wallType(index);
            } else if (index < this.index) {
                return parent.wallType(index);
            } else if (index == this.index) {
                return SketchArea.WallType.wall;
            } else {
                return parent.wallType(index - 1);
            }
        }

        /**
         * Rebuilt from the same parent on each move, like DragWall.replace.
         */
        InsertWall replace(SketchTouchSlop slop, PointHandle pointHandle, PointF inPoint) {
            return new InsertWall(parent, index, inPoint, shouldDelete(slop, pointHandle, inPoint));
        }

        PointF getPoint() {
            return point;
        }

        PointF prevInnerPoint() {
            return parent.points(index);
        }

        PointF nextInnerPoint() {
            return parent.points((index + 1) % parent.size());
        }

        /**
         * Dropping onto either end of the split edge cancels the insertion.
         */
        boolean shouldDelete(SketchTouchSlop slop, PointHandle pointHandle, PointF inPoint) {
            return pointHandle.didTouch(slop, prevInnerPoint(), inPoint, 15f) ||
                    pointHandle.didTouch(slop, nextInnerPoint(), inPoint, 15f);
        }
    }

    /**
     * Pending view first, then a translation when an edge was touched and the finger moved.
     * Otherwise the state comes back unchanged. Only the gesture field that was consumed is
     * cleared.
     */
    private SketchState<EditAreaState> flush(SketchState<EditAreaState> state) {
        if (overrideCollection != null) {
            SketchState<EditAreaState> newState = state.mutate().set(state.handlerState.replaceCollection(overrideCollection)).build();
            overrideCollection = null;
            return newState;
        } else {
            final float mdx = eventMove.x - eventDown.x;
            final float mdy = eventMove.y - eventDown.y;

            if (didTouch && (mdx != 0f || mdy != 0f)) {
                SketchState<EditAreaState> newState = state.mutate().set(state.handlerState.translate(mdx, mdy)).build();
                didTouch = false;
                return newState;
            }
        }
        return state;
    }

    /**
     * Reads the mode from a state of unknown handler type, reporting a nonfatal error and
     * answering false when the state does not belong to this handler.
     */
    public boolean isAddingOpening(SketchState<?> state) {
        if (state.handlerState instanceof EditAreaState) {
            return ((EditAreaState) state.handlerState).isAddingOpening;
        } else {
            JalriroError.nonfatal(TAG, "illegal state downcast", new Throwable());
            return false;
        }
    }

    /**
     * Flips opening mode while keeping the walls, and clears any half-chosen opening so the next
     * tap starts a new pair. The raw Mutator cast is needed because the state is wildcard-typed.
     */
    public void toggleOpening(SketchState<?> state) {
        if (state.handlerState instanceof EditAreaState) {
            final EditAreaState newState = new EditAreaState(((EditAreaState) state.handlerState).walls, !((EditAreaState) state.handlerState).isAddingOpening);
            hasOpeningPoint = false;
            owner.pushState(((SketchState.Mutator) state.mutate()).set(newState).build());
        } else {
            JalriroError.nonfatal(TAG, "illegal state downcast", new Throwable());
        }
    }
}
