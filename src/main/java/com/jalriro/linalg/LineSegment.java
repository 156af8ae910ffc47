package com.jalriro.linalg;

import android.graphics.PointF;
import android.graphics.RectF;

import androidx.annotation.Nullable;

import java.util.Collection;

public class LineSegment {
    final PointF start;
    final PointF end;

    public LineSegment(PointF start, PointF end) {
        this.start = start;
        this.end = end;
    }

    public Vector vector(){
        return new Vector(this.start, this.end);
    }

    public PointF start(){
        // Returns a copy, so callers cannot move this segment's endpoint.
        return LinAlgUtil.clone(this.start);
    }

    public PointF end(){
        return LinAlgUtil.clone(this.end);
    }

    public Line line(){
        // The Line keeps this segment's own start object, not a copy.
        return new Line(start, vector());
    }

    public LineSegment add(Vector vector){
        return new LineSegment(vector.add(start), vector.add(end));
    }

    public PointF midpoint() {
        // The static variant writes into pt and returns it, so callers can reuse one PointF.
        return LineSegment.midpoint(new PointF(), this.start, this.end);
    }

    public static PointF midpoint(PointF pt, PointF start, PointF end){
        pt.set(
                start.x + (end.x - start.x)/2,
                start.y + (end.y - start.y)/2
        );
        return pt;
    }

    /*
        Given a collection of line segments, return the area of the smallest axis-aligned bounding
        box in which all points fall.
    */
    public static float boundingArea(Collection<LineSegment> segments){
        float minx = Float.POSITIVE_INFINITY;
        float miny = Float.POSITIVE_INFINITY;
        float maxx = Float.NEGATIVE_INFINITY;
        float maxy = Float.NEGATIVE_INFINITY;

        for(LineSegment seg: segments){
            minx = Math.min(minx, Math.min(seg.start.x, seg.end.x));
            miny = Math.min(miny, Math.min(seg.start.y, seg.end.y));
            maxx = Math.max(maxx, Math.max(seg.start.x, seg.end.x));
            maxy = Math.max(maxy,Math.max(seg.start.y, seg.end.y));
        }

        // An empty collection leaves the infinities in place and yields positive infinity.
        return (maxx - minx) * (maxy - miny);
    }

    /*
        Return whether the half-infinite ray starting at to and going in direction intersects the
        line segment defined by from and through.
    */
    public static boolean intersectRay(PointF from, PointF through, PointF to, Vector direction) {
        // The segment is taken as an infinite line; isPointOnLine then limits the hit to the
        // segment.
        Line l1 = new Line(from, new Vector(from, through));
        Line l2 = new Line(to, direction);
        PointF intersection = l1.intersect(l2);

        // parallel lines
        if (intersection == null) return false;

        // if the intersection lies within the line segment
        if (isPointOnLine(from, through, intersection)) {
            // only positive t-values will intersect
            float t = (intersection.x - to.x) * direction.i + (intersection.y - to.y) * direction.j;
            // t is the dot product with the ray's direction; negative t lies behind the ray's start.
            if (t >= 0) {
                return true;
            }
        }

        return false;
    }

    /**
     * Shared scratch points, so intersectRect must not run on several threads at once.
     */
    private static final PointF intersectRectPoint1 = new PointF();
    private static final PointF intersectRectPoint2 = new PointF();

    public static boolean intersectRect(PointF p1, PointF p2, RectF rect) {
        // Sorting changes the caller's rect so that left <= right and top <= bottom for the checks
        // below.
        rect.sort();

        // shortcut: check if the line segment is fully inside the rect
        float minx = Math.min(p1.x, p2.x);
        float maxx = Math.max(p1.x, p2.x);
        float miny = Math.min(p1.y, p2.y);
        float maxy = Math.max(p1.y, p2.y);
        // A segment wholly inside the rect crosses no side, so the side tests alone would miss it.
        if (minx >= rect.left && maxx <= rect.right && miny >= rect.top && maxy <= rect.bottom) {
            return true;
        }

        // check for intersection of the 4 possible rect sides
        // top
        intersectRectPoint1.set(rect.left, rect.top);
        intersectRectPoint2.set(rect.right, rect.top);
        if (LineSegment.intersect(p1, p2, intersectRectPoint1, intersectRectPoint2, null))
            return true;
        // bottom
        intersectRectPoint1.set(rect.left, rect.bottom);
        intersectRectPoint2.set(rect.right, rect.bottom);
        if (LineSegment.intersect(p1, p2, intersectRectPoint1, intersectRectPoint2, null))
            return true;
        // left
        intersectRectPoint1.set(rect.left, rect.top);
        intersectRectPoint2.set(rect.left, rect.bottom);
        if (LineSegment.intersect(p1, p2, intersectRectPoint1, intersectRectPoint2, null))
            return true;
        // right
        intersectRectPoint1.set(rect.right, rect.top);
        intersectRectPoint2.set(rect.right, rect.bottom);
        if (LineSegment.intersect(p1, p2, intersectRectPoint1, intersectRectPoint2, null))
            return true;

        return false;
    }

    public static boolean intersect(
            PointF first_line_start,
            PointF first_line_end,
            PointF second_line_start,
            PointF second_line_end,
            @Nullable PointF intersection) {

        // vector components of the formula p + tr
        float rx = first_line_end.x - first_line_start.x;
        float ry = first_line_end.y - first_line_start.y;

        // vector components of the formula q + us
        float sx = second_line_end.x - second_line_start.x;
        float sy = second_line_end.y - second_line_start.y;

        // 2D cross product r x s; zero means parallel or collinear, and such pairs return false
        // even when they overlap.
        float rs_cross = -sx * ry + rx * sy;
        float q_p_cross_s = sx * (first_line_start.y - second_line_start.y) - sy * (first_line_start.x - second_line_start.x);
        float q_p_cross_r = -ry * (first_line_start.x - second_line_start.x) + rx * (first_line_start.y - second_line_start.y);

        // collinear lines
        if (rs_cross == 0) return false;

        // t is the position along the first segment and u along the second; both must lie in [0,
        // 1] for the crossing to be on both.
        float t = q_p_cross_s / rs_cross;
        float u = q_p_cross_r / rs_cross;
        if (!(u >= 0 && u <= 1 && t >= 0 && t <= 1)) {
            return false;
        }

        // Written only on a hit; pass null when only the yes/no answer is needed.
        if (intersection != null) {
            intersection.set(first_line_start.x + rx * t, first_line_start.y + t * ry);
        }
        return true;
    }

    public static boolean isPointOnLine(PointF from, PointF to, PointF pt) {
        // Endpoints count as on the segment within isClose tolerance.
        if (LinAlgUtil.isClose(from, pt) || LinAlgUtil.isClose(to, pt)) {
            return true;
        }

        Vector v1 = new Vector(from, to);
        Vector v2 = new Vector(from, pt);

        // pt must lie in the same direction from "from" as "to"; a point behind "from" fails here.
        if (!v1.normalize().isEqual(v2.normalize())) return false;

        // Same direction and shorter than the segment means pt lies between the endpoints.
        return v2.magnitude() < v1.magnitude();
    }

    public static boolean pointOnLine(
            float threshold,
            PointF start,
            PointF end,
            PointF pt,
            PointF result) {

        // a vector parallel to the line
        float i = end.x - start.x;
        float j = end.y - start.y;

        // a vector orthogonal to the i/j vector
        float k = j;
        float l = -i;

        // solve start + t * (i, j) = pt + u * (k, l) with Cramer's rule
        float delta = i * l - j * k;

        // make sure delta is non-zero
        if (delta == 0) return false;

        // delta above equals -(i*i + j*j), so it is zero only when start equals end.
        float ptx = pt.x - start.x;
        float pty = pt.y - start.y;

        float inverseDelta = 1 / delta;
        float t = (l * ptx - j * pty) * inverseDelta;
        // t is pt's projection onto the segment, 0 at start and 1 at end; projections past either
        // end are rejected.
        if (t < 0 || t > 1) {
            return false;
        }

        // find the parametric coefficient along the orthogonal line through pt
        float u = inverseDelta * (-j * ptx + pty * i);

        // the distance from pt to the line segment
        Vector v = new Vector(k, l).scale(u);
        // (k, l) has the segment's length, so this is the perpendicular distance from pt to the
        // segment.
        float distance = v.magnitude();
        if (distance > threshold) {
            return false;
        }

        // calculate the point on the segment which is closest to pt
        result.set(start.x + i * t, start.y + t * j);
        // Example: start (0,0), end (10,0), pt (4,3) gives t 0.4, distance 3 and result (4,0).
        return true;
    }
}
