/*
 * Represents an infinite line as a point plus a unit direction, and intersects two lines by
 * solving the 2x2 linear system with Cramer's rule, returning null when they are parallel.
 */
package com.jalriro.linalg;

import android.graphics.PointF;

import androidx.annotation.Nullable;

public class Line {
    final PointF point;
    final Vector vector;

    public Line(PointF point, Vector vector){
        this.point = point;
        this.vector = vector.normalize();
    }

    @Nullable
    public PointF intersect(Line otherLine){
        if(vector.isEqual(otherLine.vector)){
            return null;
        }

        float delta = (-otherLine.vector.i * vector.j + vector.i * otherLine.vector.j);
        if(!(Math.abs(delta) <= 0.000000001)){
            // u is the distance along this line's unit vector to the crossing, so scaling the
            // direction by u and adding point gives the intersection.
            float u = (otherLine.vector.i * (point.y - otherLine.point.y) - otherLine.vector.j * (point.x - otherLine.point.x)) / delta;
            return vector.scale(u).add(point);
        } else {
            return null;
        }
    }
}
