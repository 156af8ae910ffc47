/*
 * Gathers candidate snap targets from any number of providers and moves a touch point onto the
 * best one. Candidates are grouped by type, each group is sorted by distance to the touch, and
 * groups are tried in the declaration order of SnapPointType. The first candidate the PointHandle
 * accepts is copied into the caller's point. Collection lets an iterable of providers act as one
 * provider.
 */
package com.jalriro.model.sketch.state.util;

import android.graphics.PointF;
import android.util.SparseArray;

import com.jalriro.model.sketch.SketchTouchSlop;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SnapStack
{
    /**
     * Does nothing when either list is null.
     */
    public static void addAll(final List<SnapPoint> target, final List<SnapPoint> source)
    {
        if (null != target && null != source)
            target.addAll(source);
    }

    /**
     * Declaration order is the snapping priority used by snap.
     */
    public enum SnapPointType
    {
        SHAPE_POINT,
        GRID_POINT,
        SHAPE_LINE
    }

    public static class SnapPoint
    {
        SnapPointType type;
        PointF point;

        public SnapPoint(final SnapPointType type, final PointF point)
        {
            this.type = type;
            this.point = point;
        }
    }

    public interface Provider
    {
        List<SnapPoint> snapPoints(final PointHandle handle, final SketchTouchSlop slop, final PointF touchPoint, final float snapRadiusInDip);
    }

    public static class Collection<T extends Provider> implements Provider
    {
        final Iterable<T> iter;

        public Collection(final Iterable<T> iter)
        {
            this.iter = iter;
        }

        /**
         * Concatenates each provider's results in iteration order.
         */
        @Override
        public List<SnapPoint> snapPoints(final PointHandle handle, final SketchTouchSlop slop, PointF touchPoint, final float snapRadiusInDip)
        {
            final List<SnapPoint> snapPoints = new ArrayList<>();
            for (final T instance : iter)
                snapPoints.addAll(instance.snapPoints(handle, slop, touchPoint, snapRadiusInDip));

            return snapPoints;
        }
    }

    public static boolean snap(final PointHandle handle, final SketchTouchSlop slop, final PointF point, final float snapRadiusInDip, final Provider... providers)
    {
        // One bucket per type, keyed by ordinal; the capacity of 3 matches the three types.
        final SparseArray<List<SnapPoint>> snaps = new SparseArray<>(3);
        for (final SnapPointType type : SnapPointType.values())
            snaps.put(type.ordinal(), new ArrayList<SnapPoint>());

        for (final Provider provider : providers)
        {
            final List<SnapPoint> provided = provider.snapPoints(handle, slop, point, snapRadiusInDip);
            // A provider returning null simply contributes no candidates.
            if (null != provided)
                for (final SnapPoint snapPoint  : provided)
                    snaps.get(snapPoint.type.ordinal()).add(snapPoint);
        }

        // Closest points to the finger across the entire provider stack
        Comparator<SnapPoint> closestDistance = new Comparator<SnapPoint>()
        {
            @Override
            public int compare(final SnapPoint lhs, final SnapPoint rhs)
            {
                // Distances are measured from the original touch, since point is not changed until
                // a snap succeeds.
                final double l = SketchTouchSlop.distance(point.x, point.y, lhs.point.x, lhs.point.y);
                final double r = SketchTouchSlop.distance(point.x, point.y, rhs.point.x, rhs.point.y);
                return Double.compare(l, r);
            }
        };

        for (int i = 0; i < snaps.size(); i++)
            Collections.sort(snaps.valueAt(i), closestDistance);

        // Type beats distance: a shape point 9 units away wins over a grid point 2 units away when
        // both are within the snap radius.
        for (final SnapPointType type : SnapPointType.values())
        {
            for (final SnapPoint snap : snaps.get(type.ordinal()))
            {
                // Succeeds when the touch lies within the slop-adjusted radius of the candidate,
                // and then overwrites the caller's point with the candidate.
                if (handle.snapPoint(slop, snap.point, snapRadiusInDip, point))
                    return true;
            }
        }

        return false;
    }
}
