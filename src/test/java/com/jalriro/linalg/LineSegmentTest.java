/*
 * Checks two static LineSegment helpers under Robolectric, which supplies working PointF and
 * RectF: segment-to-segment intersection, which can report the meeting point, and
 * segment-to-rectangle hit testing.
 */
package com.jalriro.linalg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;
import android.graphics.RectF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The segment rules that the sketch's hit tests and snapping rest on. */
@RunWith(RobolectricTestRunner.class)
public class LineSegmentTest {

    @Test
    public void crossingSegmentsMeetAtTheirIntersectionAndParallelOnesDoNot() {
        // Receives the meeting point; the two diagonals of the 10×10 square cross at its centre,
        // (5,5).
        PointF at = new PointF();
        assertTrue(LineSegment.intersect(new PointF(0, 0), new PointF(10, 10), new PointF(0, 10), new PointF(10, 0), at));
        assertEquals(5f, at.x, 1e-4);
        assertEquals(5f, at.y, 1e-4);
        // Parallel horizontal segments never meet; null is passed for the output point because no
        // point is expected.
        assertFalse(LineSegment.intersect(new PointF(0, 0), new PointF(10, 0), new PointF(0, 1), new PointF(10, 1), null));
        // The infinite lines would cross at (5,5), but the first segment stops at (1,1), so only
        // the segments themselves count.
        assertFalse(LineSegment.intersect(new PointF(0, 0), new PointF(1, 1), new PointF(0, 10), new PointF(10, 0), null));
    }

    @Test
    public void aSegmentHitsARectInsideItAcrossItOrNotAtAll() {
        // Both ends lie inside and no edge is crossed, yet this still counts as a hit.
        assertTrue(LineSegment.intersectRect(new PointF(2, 2), new PointF(3, 3), new RectF(0, 0, 5, 5)));
        // This rectangle has left 5 and right 0, and top 5 and bottom 0, so the corners are not
        // sorted; the segment at y=2 still crosses the span x 0..5.
        assertTrue(LineSegment.intersectRect(new PointF(-5, 2), new PointF(10, 2), new RectF(5, 5, 0, 0)));
        assertFalse(LineSegment.intersectRect(new PointF(6, 6), new PointF(9, 9), new RectF(0, 0, 5, 5)));
    }
}
