/*
 * Compares floats and points within a relative tolerance and copies points, turning a null input
 * into a null result.
 */
package com.jalriro.linalg;

import android.graphics.PointF;

public class LinAlgUtil {
    public static boolean isClose(float f1, float f2) {
        // handle infinities
        if (f1 == f2) {
            return true;
        }

        final float EPSILON = 1e-4f;
        float diff = Math.abs(f2 - f1);
        // The tolerance scales with the values: 1.0 and 1.00005 differ by 5e-5, under 1e-4 of
        // either, so they match; near zero both bounds shrink, so 0 and 1e-10 do not match.
        return diff <= Math.abs(f2 * EPSILON) || diff <= Math.abs(f1 * EPSILON);
    }

    public static boolean isClose(PointF p1, PointF p2) {
        return isClose(p1.x, p2.x) && isClose(p1.y, p2.y);
    }

    public static PointF clone(PointF v){
        if (v == null) {
            return null;
        } else {
            PointF p = new PointF();
            p.set(v);
            return p;
        }
    }
}
