/*
 * Edits one room of a sketch. It supports dragging inner or outer corners, inserting a corner at a
 * wall midpoint, moving the whole room, changing wall height or ceiling display, and cutting
 * openings into walls. The committed room is the immutable EditRoomState carried by SketchState.
 * While a finger is down, overrideCollection holds a light WallCollection view that wraps that
 * state and changes one thing, and drawing reads the view instead of the state. On ACTION_UP,
 * flush turns the view or the pending whole-room offset into a new EditRoomState that is pushed to
 * the owner. When isAddingOpening is set, drawing and touch switch to a two-tap mode that picks
 * two points on one wall and splits it; finish turns the result back into a SketchRoom in the hit
 * layer.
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
import com.jalriro.model.sketch.shape.SketchRoom;
import com.jalriro.model.sketch.shape.SketchShape;
import com.jalriro.model.sketch.state.util.PointHandle;
import com.jalriro.model.sketch.state.util.SnapStack;
import com.jalriro.ui.brand.Brand;
import com.jalriro.util.EnDrawUtil;
import com.jalriro.util.JalriroError;

import java.util.ArrayList;

import org.pcollections.PVector;
import org.pcollections.TreePVector;

/**
 * The handler state type is EditRoomState. The handler's own fields hold per-gesture scratch data,
 * most of which touchNormal resets on ACTION_DOWN.
 */
public class EditRoomHandler extends StateHandler<EditRoomHandler.EditRoomState> {
    /**
     * Tag for the nonfatal reports raised by the public accessors when the state is not an
     * EditRoomState.
     */
    private static final String TAG = "EditRoomHandler";

    /**
     * Previews a wall-height change. Inner corners and wall types come from parent unchanged, and
     * only the outer outline is rebuilt at the given thickness.
     */
    static class OverrideWallHeight implements WallCollection {
        final WallCollection parent;
        final ArrayList<PointF> outerPoints;
        final float wallHeight;

        OverrideWallHeight(WallCollection parent, float wallHeight) {
            this.parent = parent;
            this.wallHeight = wallHeight;
            // Outer points are computed once, here, so outer() is a plain list lookup afterwards.
            this.outerPoints = SketchRoom.offsetPoints(new SketchRoom.PointList() {
                @Override
                public int size() {
                    return parent.size();
                }

                @Override
                public PointF get(int index) {
                    return parent.inner(index);
                }
            }, wallHeight, SketchRoom.OFFSET_MODE_OUTER);
        }

        @Override
        public int size() {
            return parent.size();
        }

        @Override
        public PointF inner(int index) {
            return parent.inner(index);
        }

        @Override
        public PointF outer(int index) {
            return outerPoints.get(index);
        }

        @Override
        public SketchRoom.WallType wallType(int index) {
            return parent.wallType(index);
        }
    }

    /**
     * Previews a new corner inserted after corner index, splitting wall index in two. Example:
     * parent corners p0..p3 with index 1 give inner p0, p1, point, p2, p3 and types t0, wall, t1,
     * t2, t3. With isDeleting true the view is identical to parent, which previews dropping the
     * new corner.
     */
    static class InsertInner implements WallCollection {
        private final WallCollection parent;
        private final ArrayList<PointF> outerPoints;
        private final PointF point;
        private final float wallHeight;
        private final int index;
        /**
         * Set when the dragged point lands within 15f of either end of the wall being split;
         * replace recomputes it on each move.
         */
        private final boolean isDeleting;

        InsertInner(WallCollection parent,
                    float wallHeight,
                    int index,
                    PointF point,
                    boolean isDeleting) {
            // All fields are assigned before offsetPoints runs, because the anonymous list calls
            // inner(), which reads index, point and isDeleting.
            this.parent = parent;
            this.wallHeight = wallHeight;
            this.index = index;
            this.point = LinAlgUtil.clone(point);
            this.isDeleting = isDeleting;
            if (isDeleting) {
                outerPoints = null;
            }
            else {
                outerPoints = SketchRoom.offsetPoints(new SketchRoom.PointList() {
                    @Override
                    public int size() {
                        return parent.size() + 1;
                    }

                    @Override
                    public PointF get(int index) {
                        return inner(index);
                    }
                }, wallHeight, SketchRoom.OFFSET_MODE_OUTER);
            }
        }

        @Override
        public int size() {
            return isDeleting ? parent.size() : parent.size() + 1;
        }

        @Override
        public PointF inner(int i) {
            if (isDeleting) return parent.inner(i);
            // Index mapping for the inserting view: indices up to index come from parent, index +
            // 1 is the new point, and later ones shift back by one.
            if (i <= index) return parent.inner(i);
            if (i - 1 == index) return point;
            return parent.inner(i - 1);
        }

        /**
         * Outside delete mode, outerPoints was built from size() points, one more than parent, so
         * indices line up with inner().
         */
        @Override
        public PointF outer(int index) {
            return isDeleting ? parent.outer(index) : outerPoints.get(index);
        }

        @Override
        public SketchRoom.WallType wallType(int i) {
            if (isDeleting) return parent.wallType(i);
            // The wall starting at index now ends at the new point and is forced to a plain wall.
            // The wall starting at the new point (i = index + 1) keeps the parent's original type.
            if (i < index) return parent.wallType(i);
            if (i == index) return SketchRoom.WallType.wall;
            return parent.wallType(i - 1);
        }

        /**
         * Builds a fresh view from the same parent rather than chaining, so each move is computed
         * against the committed state, not the previous preview.
         */
        InsertInner replace(SketchTouchSlop slop, PointHandle handle, PointF point) {
            return new InsertInner(parent, wallHeight, index, point, shouldDelete(slop, handle, point));
        }

        PointF getPoint() {
            return point;
        }

        /**
         * The two ends of the wall being split, read from parent. drawNormal puts delete icons on
         * them, and dropping the new corner onto either one cancels the insert.
         */
        PointF prevInnerPoint() {
            return parent.inner(index);
        }

        PointF nextInnerPoint() {
            return parent.inner((index + 1) % parent.size());
        }

        /**
         * 15f is the same radius passed to PointHandle.didTouch for every handle hit in this
         * handler.
         */
        boolean shouldDelete(SketchTouchSlop slop, PointHandle handle, PointF point) {
            return handle.didTouch(slop, prevInnerPoint(), point, 15f) ||
                    handle.didTouch(slop, nextInnerPoint(), point, 15f);
        }
    }

    /**
     * Previews moving inner corner index to point, and the outer outline is recomputed from the
     * moved corners. With isDeleting the corner is removed instead: size drops by one, later
     * indices shift down, and the wall before the gap is forced to a plain wall because it now
     * spans both neighbours. Example: parent of 5 with index 2 gives size 4, inner(2) reads parent
     * corner 3, and the type at i = 1 (p1 to p3) is wall.
     */
    static class DragInner implements WallCollection {
        private final WallCollection parent;
        private final ArrayList<PointF> outerPoints;
        private final PointF point;
        private final float wallHeight;
        private final int index;
        private final boolean isDeleting;

        DragInner(WallCollection parent,
                  float wallHeight,
                  int index,
                  PointF point,
                  boolean isDeleting) {
            this.parent = parent;
            this.wallHeight = wallHeight;
            this.index = index;
            this.point = LinAlgUtil.clone(point);
            this.isDeleting = isDeleting;
            // In delete mode the outline skips the removed corner with the same mapping as
            // inner(). DragInner.this.index tells the field apart from the parameter named index.
            if (isDeleting) {
                outerPoints = SketchRoom.offsetPoints(new SketchRoom.PointList() {
                    @Override
                    public int size() {
                        return parent.size() - 1;
                    }

                    @Override
                    public PointF get(int index) {
                        return parent.inner(index >= DragInner.this.index ? index + 1 : index);
                    }
                }, wallHeight, SketchRoom.OFFSET_MODE_OUTER);
            }
            else {
                outerPoints = SketchRoom.offsetPoints(new SketchRoom.PointList() {
                    @Override
                    public int size() {
                        return parent.size();
                    }

                    @Override
                    public PointF get(int index) {
                        if (index == DragInner.this.index) {
                            return point;
                        }
                        return parent.inner(index);
                    }
                }, wallHeight, SketchRoom.OFFSET_MODE_OUTER);
            }
        }

        @Override
        public int size() {
            return isDeleting ? parent.size() - 1 : parent.size();
        }

        @Override
        public PointF inner(int i) {
            if (isDeleting) {
                return parent.inner(i >= index ? i + 1 : i);
            }
            return i == index ? point : parent.inner(i);
        }

        @Override
        public PointF outer(int index) {
            if (isDeleting) {
                return outerPoints.get(index);
            }
            else {
                return outerPoints.get(index);
            }
        }

        @Override
        public SketchRoom.WallType wallType(int i) {
            if (isDeleting) {
                // size() here is parent.size() - 1, so the index wraps. For index 0 with 4 corners
                // left, the forced wall is i = 3, which runs from the last corner to the old
                // corner 1.
                if (i == (index - 1 + size()) % size()) return SketchRoom.WallType.wall;
                return parent.wallType(i >= index ? i + 1 : i);
            }
            return parent.wallType(i);
        }

        DragInner replace(SketchTouchSlop slop, PointHandle handle, PointF point) {
            return new DragInner(parent, wallHeight, index, point, shouldDelete(slop, handle, point));
        }

        PointF getPoint() {
            return point;
        }

        /**
         * Neighbours of the dragged corner in parent, wrapping at both ends. Dropping onto either
         * one deletes the corner.
         */
        PointF prevInnerPoint() {
            return parent.inner((index - 1 + parent.size()) % parent.size());
        }

        PointF nextInnerPoint() {
            return parent.inner((index + 1) % parent.size());
        }

        /**
         * Deletion is offered only while parent has more than three corners, so an edit here never
         * leaves fewer than three.
         */
        boolean allowDelete() {
            return parent.size() > 3;
        }

        boolean shouldDelete(SketchTouchSlop slop, PointHandle handle, PointF point) {
            return allowDelete() && (handle.didTouch(slop, prevInnerPoint(), point, 15f) ||
                    handle.didTouch(slop, nextInnerPoint(), point, 15f));
        }
    }

    /**
     * Previews moving outer corner index. Unlike the other views, the inner corners are rebuilt by
     * offsetting the outer outline inward by wallHeight, so the inner walls follow the outer drag.
     */
    static class DragOuter implements WallCollection {
        final WallCollection parent;
        final ArrayList<PointF> innerPoints;
        final float wallHeight;
        final PointF point;
        final int index;

        DragOuter(WallCollection parent,
                  float wallHeight,
                  int index,
                  PointF point) {
            this.parent = parent;
            this.wallHeight = wallHeight;
            this.index = index;
            this.point = LinAlgUtil.clone(point);
            // The final argument OFFSET_MODE_INNER is used only here, to derive inner points from
            // outer ones; every other call passes OFFSET_MODE_OUTER to derive outer points from
            // inner ones. The list reads this.index and this.point through outer(), so those are
            // assigned first.
            this.innerPoints = SketchRoom.offsetPoints(new SketchRoom.PointList() {
                @Override
                public int size() {
                    return parent.size();
                }

                @Override
                public PointF get(int index) {
                    return outer(index);
                }
            }, wallHeight, SketchRoom.OFFSET_MODE_INNER);
        }

        @Override
        public int size() {
            return parent.size();
        }

        @Override
        public PointF inner(int i) {
            return innerPoints.get(i);
        }

        /**
         * Only outer corner index differs from parent; every inner corner comes from the
         * recomputed innerPoints.
         */
        @Override
        public PointF outer(int i) {
            return i == index ? point : parent.outer(i);
        }

        @Override
        public SketchRoom.WallType wallType(int i) {
            return parent.wallType(i);
        }

        /**
         * Rebuilt from the same parent on every move, like the other replace methods.
         */
        DragOuter replace(PointF point) {
            return new DragOuter(parent, wallHeight, index, point);
        }

        public PointF getPoint() {
            return point;
        }
    }

    /**
     * Committed handler state. walls holds each corner's inner point and the type of the wall that
     * starts there, and outer holds the matching outer corner at the same index. Both are
     * persistent vectors, and every change builds a new instance.
     */
    public static class EditRoomState implements WallCollection {
        final PVector<SketchRoom.Wall> walls;
        final PVector<PointF> outer;

        final float wallHeightMultiple;
        final boolean showCeiling;
        final boolean isAddingOpening;

        /**
         * Takes outer as given, for callers that already have matching outer points, such as
         * fromRoom, toggles and snapshots.
         */
        public EditRoomState(PVector<SketchRoom.Wall> walls, PVector<PointF> outer, float wallHeightMultiple, boolean showCeiling, boolean isAddingOpening) {
            this.walls = walls;
            this.outer = outer;
            this.showCeiling = showCeiling;
            this.wallHeightMultiple = wallHeightMultiple;
            this.isAddingOpening = isAddingOpening;
        }

        /**
         * Derives outer from the inner points at the given wallHeight; setWallHeightMultiple uses
         * it when the thickness changes.
         */
        public EditRoomState(PVector<SketchRoom.Wall> walls, float wallHeight, float wallHeightMultiple, boolean showCeiling, boolean isAddingOpening) {
            this.walls = walls;
            this.showCeiling = showCeiling;
            this.wallHeightMultiple = wallHeightMultiple;
            this.isAddingOpening = isAddingOpening;
            this.outer = TreePVector.from(SketchRoom.offsetPoints(new SketchRoom.PointList() {
                @Override
                public int size() {
                    return walls.size();
                }

                @Override
                public PointF get(int index) {
                    return walls.get(index).point;
                }
            }, wallHeight, SketchRoom.OFFSET_MODE_OUTER));
        }

        /**
         * Snapshots any WallCollection, such as a preview view, into concrete vectors; the three
         * flags carry over unchanged.
         */
        public EditRoomState replaceCollection(WallCollection collection) {
            int size = collection.size();
            ArrayList<SketchRoom.Wall> newWalls = new ArrayList<>(size);
            ArrayList<PointF> newOuter = new ArrayList<>(size);
            for (int i = 0; i < size; ++i) {
                newWalls.add(new SketchRoom.Wall(collection.wallType(i), collection.inner(i)));
                newOuter.add(collection.outer(i));
            }
            return new EditRoomState(
                    TreePVector.from(newWalls),
                    TreePVector.from(newOuter),
                    wallHeightMultiple,
                    showCeiling,
                    isAddingOpening);
        }

        /**
         * Shifts inner and outer points by the same offset, so the outline keeps its shape and
         * needs no offset recomputation.
         */
        public EditRoomState translate(float dx, float dy) {
            int size = walls.size();
            ArrayList<SketchRoom.Wall> newWalls = new ArrayList<>(size);
            ArrayList<PointF> newOuter = new ArrayList<>(size);
            for (int i = 0; i < size; ++i) {
                SketchRoom.Wall w = walls.get(i);
                PointF o = outer.get(i);
                PointF p1 = new PointF(w.point.x + dx, w.point.y + dy);
                PointF p2 = new PointF(o.x + dx, o.y + dy);
                newWalls.add(new SketchRoom.Wall(w.type, p1));
                newOuter.add(p2);
            }

            return new EditRoomState(
                    TreePVector.from(newWalls),
                    TreePVector.from(newOuter),
                    wallHeightMultiple,
                    showCeiling,
                    isAddingOpening);
        }

        /**
         * Splits wall wallIndex, from inner wallIndex to the next corner, at two picked points.
         * Each point is placed along the wall axis at its distance from wall1, and the nearer one
         * becomes op1. Example: wall (0,0) to (100,0) with p1 (70,0) and p2 (30,0) gives op1
         * (30,0) and op2 (70,0); neither touches an end, so that wall becomes wall at wall1,
         * opening at op1, wall at op2, adding two corners.
         */
        public EditRoomState insertOpening(float wallHeight,
                                           float wallHeightMultiple,
                                           final WallCollection parent,
                                           int wallIndex,
                                           PointF p1,
                                           PointF p2) {
            int size = parent.size();
            PointF wall1 = parent.inner(wallIndex);
            PointF wall2 = parent.inner((wallIndex + 1) % size);
            Vector wallAxis = new Vector(wall1, wall2);
            float wallLength = wallAxis.magnitude();
            float l1 = new Vector(wall1, p1).magnitude();
            float l2 = new Vector(wall1, p2).magnitude();
            float minLength = Math.min(l1, l2);
            float maxLength = Math.max(l1, l2);
            PointF op1 = wallAxis.scale(minLength / wallLength).add(wall1);
            PointF op2 = wallAxis.scale(maxLength / wallLength).add(wall1);

            // An end within LinAlgUtil.isClose of a wall end merges into that end, so no
            // zero-length piece is made. A start at wall1 makes the first piece the opening, and
            // an end at wall2 makes the last piece the opening.
            boolean startPointOnWall = LinAlgUtil.isClose(minLength, 0f);
            boolean endPointOnWall = LinAlgUtil.isClose(maxLength, wallLength);
            final ArrayList<SketchRoom.Wall> newRawWalls = new ArrayList<>(size);
            for (int i = 0; i < size; ++i) {
                if (i == wallIndex) {
                    if (startPointOnWall && endPointOnWall) {
                        // opening is entire wall
                        newRawWalls.add(new SketchRoom.Wall(SketchRoom.WallType.opening, wall1));
                    }
                    else if (startPointOnWall) {
                        newRawWalls.add(new SketchRoom.Wall(SketchRoom.WallType.opening, wall1));
                        newRawWalls.add(new SketchRoom.Wall(SketchRoom.WallType.wall, op2));
                    }
                    else if (endPointOnWall) {
                        newRawWalls.add(new SketchRoom.Wall(SketchRoom.WallType.wall, wall1));
                        newRawWalls.add(new SketchRoom.Wall(SketchRoom.WallType.opening, op1));
                    }
                    else {
                        newRawWalls.add(new SketchRoom.Wall(SketchRoom.WallType.wall, wall1));
                        newRawWalls.add(new SketchRoom.Wall(SketchRoom.WallType.opening, op1));
                        newRawWalls.add(new SketchRoom.Wall(SketchRoom.WallType.wall, op2));
                    }
                }
                else {
                    // Every other wall is copied with its type and inner corner.
                    newRawWalls.add(new SketchRoom.Wall(parent.wallType(i), parent.inner(i)));
                }
            }

            // The corner count changed, so the outer outline is recomputed using the wallHeight
            // passed in.
            ArrayList<PointF> newOuter = SketchRoom.offsetPoints(new SketchRoom.PointList() {
                @Override
                public int size() {
                    return newRawWalls.size();
                }

                @Override
                public PointF get(int index) {
                    return newRawWalls.get(index).point;
                }
            }, wallHeight, SketchRoom.OFFSET_MODE_OUTER);

            // isAddingOpening is forced off, so the pushed state leaves opening mode once an
            // opening is placed.
            return new EditRoomState(
                    TreePVector.from(newRawWalls),
                    TreePVector.from(newOuter),
                    wallHeightMultiple,
                    showCeiling,
                    false);
        }

        /**
         * Starts editing from the room's stored walls and outer points, with opening mode off.
         */
        public static EditRoomState fromRoom(SketchRoom room) {
            return new EditRoomState(
                    room.walls,
                    room.outerPoints,
                    room.wallHeightMultiple,
                    room.showCeiling,
                    false);
        }

        @Override
        public int size() {
            return walls.size();
        }

        @Override
        public PointF inner(int i) {
            return walls.get(i).point;
        }

        @Override
        public PointF outer(int i) {
            return outer.get(i);
        }

        @Override
        public SketchRoom.WallType wallType(int i) {
            return walls.get(i).type;
        }
    }

    /**
     * Common view over a closed room outline. Index i has an inner corner, its outer corner, and
     * the type of the wall from inner(i) to inner((i + 1) % size()). Drawing, hit-testing and
     * committing all read through this view, so states and previews behave alike.
     */
    interface WallCollection {
        int size();

        PointF inner(int i);

        PointF outer(int i);

        SketchRoom.WallType wallType(int i);
    }

    /**
     * These paths, bounds and the matrix are reused across draws and are reset at the start of
     * each one.
     */
    final Path path = new Path();
    final Path ceilingPath = new Path();
    final RectF outerBounds = new RectF();
    final RectF innerBounds = new RectF();
    final Matrix matrix = new Matrix();
    final PointF midPoint = new PointF();
    final RectF downRect = new RectF();
    /**
     * eventDown and eventMove hold event coordinates for geometry. screenDown and screenMove
     * hold screenEvent coordinates and only decide, via slop, whether the finger moved.
     */
    final PointF eventDown = new PointF();
    final PointF eventMove = new PointF();
    final PointF eventPoint = new PointF();
    final PointF screenDown = new PointF();
    final PointF screenMove = new PointF();
    /**
     * The room being edited and its layerIndex, read by getInitialState and finish.
     */
    final SketchState.Hit<SketchRoom> hit;
    final PointHandle pointHandle;
    final PointHandle.Icon pointDeleteIcon;
    /**
     * In opening mode, hasOpeningPoint tells whether openingPoint1 holds the first tap;
     * openingPoint2 receives the second.
     */
    boolean hasOpeningPoint = false;
    final PointF openingPoint1 = new PointF();
    final PointF openingPoint2 = new PointF();
    /**
     * In normal mode, didTouch marks a gesture that began on a room line and moves the whole room;
     * in opening mode it marks a down on a plain wall. didMove marks that the screen position left
     * the touch slop.
     */
    boolean didTouch = false;
    boolean didMove = false;
    /**
     * Preview view for the current drag or height override; when null, the state itself is drawn
     * and committed.
     */
    WallCollection overrideCollection;

    public EditRoomHandler(StateOwner owner, SketchState.Hit<SketchRoom> hit) {
        super(owner);
        this.hit = hit;
        // The handle colour and the delete icon are loaded once from resources.
        Resources res = owner.getContext().getResources();
        this.pointHandle = new PointHandle(owner.getContext(), res.getColor(R.color.enBlack));
        this.pointDeleteIcon = new PointHandle.Icon(res.getDrawable(R.drawable.sketch_handle_delete));
    }

    @Override
    EditRoomState getInitialState() {
        return EditRoomState.fromRoom(hit.shape);
    }

    @Override
    void draw(Canvas canvas, QueryableMatrix flatM, SketchState<EditRoomState> state) {
        // Both draw and touch dispatch on the same flag, so switching modes changes input and
        // output together.
        if (state.handlerState.isAddingOpening) {
            drawOpening(canvas, flatM, state);
        }
        else {
            drawNormal(canvas, flatM, state);
        }
    }

    @Override
    boolean touch(SketchTouchSlop slop, MotionEvent screenEvent, MotionEvent event, SketchState<EditRoomState> state) {
        if (state.handlerState.isAddingOpening) {
            return touchOpening(slop, screenEvent, event, state);
        }
        else {
            return touchNormal(slop, screenEvent, event, state);
        }
    }

    /**
     * Draws the room from overrideCollection when it is set, otherwise from the state. Corner
     * handles and midpoint markers are hidden while a preview or a whole-room drag is active; in
     * their place the preview's own point and, where relevant, delete icons are drawn.
     */
    void drawNormal(Canvas canvas, QueryableMatrix flatM, SketchState<EditRoomState> state) {
        path.rewind();
        ceilingPath.rewind();
        outerBounds.setEmpty();
        innerBounds.setEmpty();

        pointHandle.setColor(
                owner.getConfig().getResources().getColor(R.color.enBlack),
                0);

        WallCollection wc = overrideCollection != null
                ? overrideCollection
                : state.handlerState;

        // Pending whole-room offset. It is applied to the drawn paths only; the state changes
        // later, in flush.
        final float dx = eventMove.x - eventDown.x;
        final float dy = eventMove.y - eventDown.y;
        // True only for a whole-room drag whose offset is not zero.
        final boolean beingTransformed = didTouch && (dx != 0 || dy != 0);

        int size = wc.size();
        for (int i = 0; i < size; ++i) {

            int prevIndex = (i - 1 + size) % size;
            int nextIndex = (i + 1) % size;

            PointF in1 = wc.inner(i);
            PointF in2 = wc.inner(nextIndex);

            PointF out1 = wc.outer(i);
            PointF out2 = wc.outer(nextIndex);

            // Openings draw neither an inner nor an outer line.
            if (wc.wallType(i) == SketchRoom.WallType.wall) {
                path.moveTo(in1.x, in1.y);
                path.lineTo(in2.x, in2.y);
                path.moveTo(out1.x, out1.y);
                path.lineTo(out2.x, out2.y);
            }

            // A corner gets a handle and an inner-to-outer connector when either wall meeting
            // there is a plain wall; a corner between two openings gets neither.
            if (wc.wallType(i) == SketchRoom.WallType.wall || wc.wallType(prevIndex) == SketchRoom.WallType.wall) {
                if (this.overrideCollection == null) {
                    if (!beingTransformed) {
                        pointHandle.drawPoint(canvas, flatM, in1);
                        pointHandle.drawPoint(canvas, flatM, out1);
                    }
                }
                path.moveTo(out1.x, out1.y);
                path.lineTo(in1.x, in1.y);
            }

            if (state.handlerState.showCeiling) {
                // The first corner seeds both bounds. Android's RectF.union of a point widens the
                // current rectangle, so starting from the empty (0,0,0,0) rectangle would stretch
                // the bounds to the origin.
                if (i == 0) {
                    EnDrawUtil.setRect(innerBounds, in1.x, in1.y);
                    EnDrawUtil.setRect(outerBounds, in1.x, in1.y);
                }
                else {
                    innerBounds.union(in1.x, in1.y);
                    outerBounds.union(in1.x, in1.y);
                }
                // outerBounds covers inner and outer corners, while innerBounds covers inner
                // corners only.
                outerBounds.union(out1.x, out1.y);
                ceilingPath.moveTo(in1.x, in1.y);
                ceilingPath.lineTo(in2.x, in2.y);
            }
        }

        if (beingTransformed) {
            matrix.reset();
            matrix.postTranslate(dx, dy);
            path.transform(matrix);
        }

        pointHandle.drawPath(canvas, flatM, path, PointHandle.BG_ALPHA_NORMAL);

        // Midpoint markers are the insert-corner targets that touchNormal tests on ACTION_DOWN.
        if (!beingTransformed && overrideCollection == null) {
            for (int i = 0; i < size; ++i) {
                if (wc.wallType(i) == SketchRoom.WallType.wall) {
                    LineSegment.midpoint(midPoint, wc.inner(i), wc.inner((i + 1) % size));
                    pointHandle.drawPoint(canvas, flatM, midPoint, PointHandle.POINT_SMALL);
                }
            }
        }

        if (state.handlerState.showCeiling) {
            // Lifts the ceiling outline so its lowest inner point sits a margin above the top of
            // the outer outline. Example: innerBounds.bottom 200 and outerBounds.top 90 give
            // offsetY 110 plus the margin, moving y 200 to 90 minus the margin.
            float offsetY = innerBounds.bottom - outerBounds.top;
            offsetY += owner.getConfig().px(SketchRoom.CEILING_MARGIN);

            matrix.reset();
            matrix.postTranslate(0, -offsetY);
            // The ceiling follows the whole-room drag as well.
            if (beingTransformed) {
                matrix.postTranslate(dx, dy);
            }
            ceilingPath.transform(matrix);

            pointHandle.drawPath(canvas, flatM, ceilingPath, PointHandle.BG_ALPHA_NORMAL);
        }

        // Preview markers: delete targets on the neighbours (for DragInner only while deletion is
        // allowed) and the dragged point itself.
        if (this.overrideCollection instanceof DragInner) {
            DragInner dragInner = (DragInner) this.overrideCollection;
            if (dragInner.allowDelete()) {
                pointHandle.drawIcon(canvas, flatM, dragInner.prevInnerPoint(), pointDeleteIcon);
                pointHandle.drawIcon(canvas, flatM, dragInner.nextInnerPoint(), pointDeleteIcon);
            }
            pointHandle.drawPoint(canvas, flatM, dragInner.getPoint());
        }
        if (this.overrideCollection instanceof DragOuter) {
            DragOuter dragOuter = (DragOuter) this.overrideCollection;
            pointHandle.drawPoint(canvas, flatM, dragOuter.getPoint());
        }
        if (this.overrideCollection instanceof InsertInner) {
            InsertInner insertInner = (InsertInner) this.overrideCollection;
            pointHandle.drawIcon(canvas, flatM, insertInner.prevInnerPoint(), pointDeleteIcon);
            pointHandle.drawIcon(canvas, flatM, insertInner.nextInnerPoint(), pointDeleteIcon);
            pointHandle.drawPoint(canvas, flatM, insertInner.getPoint());
        }
    }

    /**
     * Handles normal-mode gestures. It returns true when the event was consumed; false lets the
     * caller handle it.
     */
    boolean touchNormal(SketchTouchSlop slop,
                        MotionEvent screenEvent,
                        MotionEvent event,
                        SketchState<EditRoomState> state) {
        eventPoint.set(event.getX(), event.getY());

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Screen coordinates feed only the slop test for movement; event coordinates drive
                // all geometry.
                screenDown.set(screenEvent.getX(), screenEvent.getY());
                screenMove.set(screenDown);

                eventDown.set(eventPoint);
                eventMove.set(eventPoint);
                downRect.set(eventPoint.x, eventPoint.y, eventPoint.x, eventPoint.y);
                // downRect is the touch point grown by the slop on every side; any room line
                // crossing it counts as touched.
                downRect.inset(-slop.getSketchTouchSlop(), -slop.getSketchTouchSlop());

                didTouch = false;
                didMove = false;
                overrideCollection = null;

                // Wall thickness in event space. For example, px(BASE_WALL_HEIGHT) of 10 with base
                // scale 2 and multiple 1.5 gives 30.
                final float wallHeight = owner.getConfig().px(SketchRoom.BASE_WALL_HEIGHT) * state.getBaseScale() * state.handlerState.wallHeightMultiple;

                final int size = state.handlerState.walls.size();
                // Walks corners from last to first. For each index it tests the inner corner, then
                // the outer corner, then the midpoint of the wall starting there, and the first
                // match starts a preview, so a later index wins over an earlier one at the same
                // spot.
                for (int i = size - 1; i >= 0; --i) {
                    PointF inner = state.handlerState.walls.get(i).point;
                    if (pointHandle.didTouch(slop, inner, eventPoint, 15f)) {
                        overrideCollection = new DragInner(state.handlerState, wallHeight, i, eventPoint, false);
                        // A handle hit is a point edit, not a whole-room drag.
                        didTouch = false;
                        owner.invalidate();
                        return true;
                    }

                    PointF outer = state.handlerState.outer.get(i);
                    if (pointHandle.didTouch(slop, outer, eventPoint, 15f)) {
                        overrideCollection = new DragOuter(state.handlerState, wallHeight, i, eventPoint);
                        didTouch = false;
                        owner.invalidate();
                        return true;
                    }

                    PointF wallP1 = state.handlerState.walls.get(i).point;
                    PointF wallP2 = state.handlerState.walls.get((i + 1) % size).point;
                    LineSegment.midpoint(midPoint, wallP1, wallP2);
                    if (pointHandle.didTouch(slop, midPoint, eventPoint, 15f)) {
                        overrideCollection = new InsertInner(state.handlerState, wallHeight, i, eventPoint, false);
                        didTouch = false;
                        owner.invalidate();
                        return true;
                    }

                    // With no handle hit at this index, touching its inner wall, outer wall or
                    // connector marks a whole-room drag of any wall type. The loop keeps going, so
                    // a handle at a lower index can still claim the gesture.
                    if (LineSegment.intersectRect(wallP1, wallP2, downRect)) {
                        didTouch = true;
                    }
                    if (LineSegment.intersectRect(state.handlerState.outer.get(i), state.handlerState.outer.get((i + 1) % size), downRect)) {
                        didTouch = true;
                    }
                    if (LineSegment.intersectRect(state.handlerState.outer.get(i), state.handlerState.walls.get(i).point, downRect)) {
                        didTouch = true;
                    }
                }

                // Nothing on the room was touched, so the event is left unconsumed.
                if (didTouch) return true;
                break;
            case MotionEvent.ACTION_MOVE:
                screenMove.set(screenEvent.getX(), screenEvent.getY());
                // didMove is read only on ACTION_UP, to tell a tap from a drag.
                if (slop.didMove(screenDown, screenMove)) {
                    didMove = true;
                }

                eventMove.set(eventPoint);
                // The snapped eventMove is what drawNormal and flush use for the whole-room
                // offset; the previews below are rebuilt from eventPoint.
                SnapStack.snap(pointHandle, slop, eventMove, 15f, owner.getGridSnapProvider(), state);

                // Each move rebuilds the preview from the committed parent; nothing is pushed
                // until ACTION_UP.
                if (overrideCollection instanceof DragInner) {
                    overrideCollection = ((DragInner) overrideCollection).replace(slop, pointHandle, eventPoint);
                    owner.invalidate();
                    return true;
                }
                if (overrideCollection instanceof DragOuter) {
                    overrideCollection = ((DragOuter) overrideCollection).replace(eventPoint);
                    owner.invalidate();
                    return true;
                }
                if (overrideCollection instanceof InsertInner) {
                    overrideCollection = ((InsertInner) overrideCollection).replace(slop, pointHandle, eventPoint);
                    owner.invalidate();
                    return true;
                }

                if (didTouch) {
                    owner.invalidate();
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
                screenMove.set(screenEvent.getX(), screenEvent.getY());
                if (slop.didMove(screenDown, screenMove)) {
                    didMove = true;
                }

                eventMove.set(eventPoint);
                SnapStack.snap(pointHandle, slop, eventMove, 15f, owner.getGridSnapProvider(), state);

                // The final position is applied to the preview before committing.
                if (overrideCollection instanceof DragInner) {
                    overrideCollection = ((DragInner) overrideCollection).replace(slop, pointHandle, eventPoint);
                }
                if (overrideCollection instanceof DragOuter) {
                    overrideCollection = ((DragOuter) overrideCollection).replace(eventPoint);
                }
                if (overrideCollection instanceof InsertInner) {
                    overrideCollection = ((InsertInner) overrideCollection).replace(slop, pointHandle, eventPoint);
                }

                // flush folds the preview or translation into a new state, which is pushed, and
                // the gesture data is cleared.
                if (overrideCollection != null || didTouch) {
                    owner.pushState(flush(state));
                    didMove = false;
                    didTouch = false;
                    overrideCollection = null;
                    return true;
                }

                // A tap that hit nothing on the room hit-tests the whole sketch at the down point,
                // then either edits the shape found or falls back to MoveHandler.
                if (!didMove) {
                    SketchState.Hit<? extends SketchShape> hit = state.hit(
                            slop,
                            eventDown.x,
                            eventDown.y,
                            SketchState.HIT_SKETCH);
                    if (hit != null) {
                        owner.pushState(hit.editState(owner, state));
                    }
                    else {
                        owner.pushState(state.setHandler(new MoveHandler(owner)));
                    }
                    return true;
                }

                // A drag that started off the room is not consumed.
                break;
            // Cancel drops the preview without pushing anything.
            case MotionEvent.ACTION_CANCEL:
                didTouch = false;
                didMove = false;
                overrideCollection = null;
                owner.invalidate();
                break;
        }
        return false;
    }

    /**
     * Opening-mode drawing shows only the plain walls of the inner outline, in the brand highlight
     * colour, plus the ceiling in black and the first picked point, if there is one. No handles or
     * translation are drawn.
     */
    void drawOpening(Canvas canvas, QueryableMatrix flatM, SketchState<EditRoomState> state) {
        path.rewind();
        ceilingPath.rewind();
        outerBounds.setEmpty();
        innerBounds.setEmpty();
        // In this mode overrideCollection is set only through overrideWallHeightMultiple, because
        // touchOpening never assigns it.
        WallCollection wc = overrideCollection != null
                ? overrideCollection
                : state.handlerState;
        final int size = wc.size();
        for (int i = 0; i < size; ++i) {
            int nextI = (i + 1) % size;
            PointF in1 = wc.inner(i);
            PointF in2 = wc.inner(nextI);
            if (wc.wallType(i) == SketchRoom.WallType.wall) {
                path.moveTo(in1.x, in1.y);
                path.lineTo(in2.x, in2.y);
            }

            if (state.handlerState.showCeiling) {
                if (i == 0) {
                    EnDrawUtil.setRect(innerBounds, in1.x, in1.y);
                    EnDrawUtil.setRect(outerBounds, in1.x, in1.y);
                }
                else {
                    innerBounds.union(in1.x, in1.y);
                    outerBounds.union(in1.x, in1.y);
                }
                PointF out = wc.outer(i);
                outerBounds.union(out.x, out.y);
                ceilingPath.moveTo(in1.x, in1.y);
                ceilingPath.lineTo(in2.x, in2.y);
            }
        }

        // The highlight colour is set before the walls; the ceiling then switches to black, and
        // both colours are set again on each draw.
        pointHandle.setColor(Brand.getHighlight(), 0);
        pointHandle.drawPath(canvas, flatM, path, PointHandle.BG_ALPHA_NORMAL);

        if (state.handlerState.showCeiling) {
            float offsetY = innerBounds.bottom - outerBounds.top;
            offsetY += owner.getConfig().px(SketchRoom.CEILING_MARGIN);
            matrix.reset();
            matrix.postTranslate(0, -offsetY);
            ceilingPath.transform(matrix);
            pointHandle.setColor(
                    owner.getConfig().getResources().getColor(R.color.enBlack),
                    0);
            pointHandle.drawPath(canvas, flatM, ceilingPath, PointHandle.BG_ALPHA_NORMAL);
        }

        if (hasOpeningPoint) {
            pointHandle.drawPoint(canvas, flatM, openingPoint1);
        }
    }

    /**
     * Two-tap opening picking. A tap is a down on a plain inner wall followed by an up within
     * slop. Both picks use the down position, snapped onto a wall by pointOnWall.
     */
    boolean touchOpening(SketchTouchSlop slop,
                         MotionEvent screenEvent,
                         MotionEvent event,
                         SketchState<EditRoomState> state) {
        eventPoint.set(event.getX(), event.getY());

        WallCollection wc = overrideCollection != null
                ? overrideCollection
                : state.handlerState;
        final int size = wc.size();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                eventDown.set(eventPoint);
                eventMove.set(eventPoint);
                downRect.set(eventPoint.x, eventPoint.y, eventPoint.x, eventPoint.y);
                downRect.inset(-slop.getSketchTouchSlop(), -slop.getSketchTouchSlop());

                screenDown.set(screenEvent.getX(), screenEvent.getY());
                screenMove.set(screenDown);
                didTouch = false;
                didMove = false;

                for (int i = 0; i < size; ++i) {
                    PointF p1 = wc.inner(i);
                    int nextInd = (i + 1) % size;
                    PointF p2 = wc.inner(nextInd);
                    if (wc.wallType(i) == SketchRoom.WallType.wall) {
                        // Only plain walls count; the first wall whose segment crosses downRect
                        // claims the gesture.
                        didTouch = LineSegment.intersectRect(p1, p2, downRect);
                        if (didTouch) return true;
                    }
                }

                break;
            case MotionEvent.ACTION_MOVE:
                eventMove.set(eventPoint);
                screenMove.set(screenEvent.getX(), screenEvent.getY());
                if (slop.didMove(screenDown, screenMove)) {
                    didMove = true;
                }
                // Moves are consumed only if the down landed on a wall, so other drags pass
                // through.
                return didTouch;
            case MotionEvent.ACTION_UP:
                eventMove.set(eventPoint);
                screenMove.set(screenEvent.getX(), screenEvent.getY());
                if (slop.didMove(screenDown, screenMove)) {
                    didMove = true;
                }

                if (didTouch && !didMove) {
                    if (!hasOpeningPoint) {
                        // First tap: store the snapped point. A miss leaves the mode waiting for a
                        // first point.
                        if (pointOnWall(slop, wc, eventDown, openingPoint1)) {
                            hasOpeningPoint = true;
                            return true;
                        }
                        break;
                    }
                    else {
                        if (pointOnWall(slop, wc, eventDown, openingPoint2)) {
                            // Second tap: look for a plain wall whose line holds both points. The
                            // first such wall gets the opening, and the new state is pushed.
                            for (int i = 0; i < size; ++i) {
                                final PointF p1 = wc.inner(i);
                                final int nextInd = (i + 1) % size;
                                final PointF p2 = wc.inner(nextInd);
                                if (wc.wallType(i) == SketchRoom.WallType.wall) {
                                    final boolean p1OnLine = LineSegment.isPointOnLine(p1, p2, openingPoint1);
                                    final boolean p2OnLine = LineSegment.isPointOnLine(p1, p2, openingPoint2);
                                    if (p1OnLine && p2OnLine) {
                                        float wallHeight = owner.getConfig().px(SketchRoom.BASE_WALL_HEIGHT) * state.getBaseScale() * state.handlerState.wallHeightMultiple;
                                        EditRoomState newRoomState = state.handlerState.insertOpening(
                                                wallHeight,
                                                state.handlerState.wallHeightMultiple,
                                                wc, i, openingPoint1, openingPoint2);
                                        if (newRoomState != state.handlerState) {
                                            owner.pushState(state.mutate().set(newRoomState).build());
                                            didMove = false;
                                            didTouch = false;
                                            return true;
                                        }
                                    }
                                }
                            }
                            // The two points share no wall, so the second tap becomes the new
                            // first point and picking starts over from there.
                            openingPoint1.set(openingPoint2);
                            return true;
                        }
                    }
                }

                break;
            case MotionEvent.ACTION_CANCEL:
                didTouch = false;
                didMove = false;
                break;
        }
        return false;
    }

    /**
     * Snaps event onto the first plain wall it touches and writes the result into pointResult. An
     * endpoint within 15f wins over a point on the segment found by LineSegment.pointOnLine within
     * the slop. It returns false when no plain wall is near.
     */
    private boolean pointOnWall(SketchTouchSlop slop, WallCollection wc, PointF event, PointF pointResult) {
        final int size = wc.size();
        for (int i = 0; i < size; ++i) {
            final PointF p1 = wc.inner(i);
            final int nextInd = (i + 1) % size;
            final PointF p2 = wc.inner(nextInd);
            if (wc.wallType(i) == SketchRoom.WallType.wall) {
                if (pointHandle.didTouch(slop, p1, event, 15f)) {
                    pointResult.set(p1);
                    return true;
                }
                if (pointHandle.didTouch(slop, p2, event, 15f)) {
                    pointResult.set(p2);
                    return true;
                }
                if (LineSegment.pointOnLine(slop.getSketchTouchSlop(), p1, p2, event, pointResult)) return true;
            }
        }
        return false;
    }

    /**
     * Commits any pending preview or translation, then adds a SketchRoom built from the walls at
     * the hit layer index. Only the walls, not the outer points, are passed.
     */
    @Override
    SketchState<?> finish(SketchState<EditRoomState> state) {
        state = flush(state);
        SketchRoom replacement = new SketchRoom(
                owner.getConfig(),
                state.getBaseScale(),
                state.handlerState.showCeiling,
                state.handlerState.wallHeightMultiple,
                state.handlerState.walls);
        return state.mutate().add(hit.layerIndex, replacement).build();
    }

    /**
     * A preview takes priority over a whole-room translation, and when neither applies the state
     * is returned as is. Each branch clears the data it consumed.
     */
    private SketchState<EditRoomState> flush(SketchState<EditRoomState> state) {
        if (overrideCollection != null) {
            // replace with transformed points
            SketchState<EditRoomState> result = state.mutate()
                    .set(state.handlerState.replaceCollection(overrideCollection))
                    .build();
            overrideCollection = null;
            return result;
        }

        // no point edits, apply whole-room translation
        final float dx = eventMove.x - eventDown.x;
        final float dy = eventMove.y - eventDown.y;

        // The offset comes from eventMove, the snapped position.
        if (didTouch && (dx != 0 || dy != 0)) {
            SketchState<EditRoomState> result = state.mutate()
                    .set(state.handlerState.translate(dx, dy)).build();
            didTouch = false;
            return result;
        }

        return state;
    }

    ///////////////////////////////////////////////////////////////////////////

    public float getWallHeightMultiple(SketchState<?> state) {
        // Each public accessor first checks that the state belongs to this handler. If not, it
        // reports a nonfatal error and returns a neutral value or does nothing.
        if (!(state.handlerState instanceof EditRoomState)) {
            JalriroError.nonfatal(TAG, "illegal state downcast", new Throwable());
            return 0;
        }
        return ((EditRoomState) state.handlerState).wallHeightMultiple;
    }

    public boolean isShowingCeiling(SketchState<?> state) {
        if (!(state.handlerState instanceof EditRoomState)) {
            JalriroError.nonfatal(TAG, "illegal state downcast", new Throwable());
            return false;
        }
        return ((EditRoomState) state.handlerState).showCeiling;
    }

    /**
     * Keeps walls and outer points, flips showCeiling, and pushes the result as a new state.
     */
    public void toggleCeiling(SketchState<?> state) {
        if (!(state.handlerState instanceof EditRoomState)) {
            JalriroError.nonfatal(TAG, "illegal state downcast", new Throwable());
            return;
        }
        EditRoomState newHandlerState = new EditRoomState(
                ((EditRoomState) state.handlerState).walls,
                ((EditRoomState) state.handlerState).outer,
                ((EditRoomState) state.handlerState).wallHeightMultiple,
                !((EditRoomState) state.handlerState).showCeiling,
                ((EditRoomState) state.handlerState).isAddingOpening);
        // The raw Mutator cast lets an EditRoomState be set on a SketchState<?>.
        owner.pushState(((SketchState.Mutator) state.mutate()).set(newHandlerState).build());
    }

    public void setWallHeightMultiple(SketchState<?> state, float wallHeightMultiple) {
        if (!(state.handlerState instanceof EditRoomState)) {
            JalriroError.nonfatal(TAG, "illegal state downcast", new Throwable());
            return;
        }
        // Same thickness formula as in touchNormal. The deriving constructor then rebuilds the
        // outer points from the inner corners at that height.
        float wallHeight = owner.getConfig().px(SketchRoom.BASE_WALL_HEIGHT) * state.getBaseScale() * wallHeightMultiple;
        EditRoomState newHandlerState = new EditRoomState(
                ((EditRoomState) state.handlerState).walls,
                wallHeight,
                wallHeightMultiple,
                ((EditRoomState) state.handlerState).showCeiling,
                ((EditRoomState) state.handlerState).isAddingOpening);
        owner.pushState(((SketchState.Mutator) state.mutate()).set(newHandlerState).build());
    }

    /**
     * Shows a height as a live preview without pushing state; null ends the preview, and the next
     * touchNormal ACTION_DOWN also clears it.
     */
    public void overrideWallHeightMultiple(SketchState<?> state, Float wallHeightMultiple) {
        if (!(state.handlerState instanceof EditRoomState)) {
            JalriroError.nonfatal(TAG, "illegal state downcast", new Throwable());
            return;
        }
        if (wallHeightMultiple == null) {
            overrideCollection = null;
        }
        else {
            float wallHeight = owner.getConfig().px(SketchRoom.BASE_WALL_HEIGHT) * state.getBaseScale() * wallHeightMultiple;
            overrideCollection = new OverrideWallHeight((WallCollection) state.handlerState, wallHeight);
        }
        owner.invalidate();
    }

    public boolean isAddingOpening(SketchState<?> state) {
        if (!(state.handlerState instanceof EditRoomState)) {
            JalriroError.nonfatal(TAG, "illegal state downcast", new Throwable());
            return false;
        }
        return ((EditRoomState) state.handlerState).isAddingOpening;
    }

    /**
     * Turning opening mode on or off discards any half-picked first point.
     */
    public void toggleOpening(SketchState<?> state) {
        if (!(state.handlerState instanceof EditRoomState)) {
            JalriroError.nonfatal(TAG, "illegal state downcast", new Throwable());
            return;
        }
        EditRoomState newHandlerState = new EditRoomState(
                ((EditRoomState) state.handlerState).walls,
                ((EditRoomState) state.handlerState).outer,
                ((EditRoomState) state.handlerState).wallHeightMultiple,
                ((EditRoomState) state.handlerState).showCeiling,
                !((EditRoomState) state.handlerState).isAddingOpening);

        hasOpeningPoint = false;

        owner.pushState(((SketchState.Mutator) state.mutate()).set(newHandlerState).build());
    }
}
