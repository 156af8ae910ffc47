package com.jalriro.model.sketch.matrix;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

/**
 * A Matrix, but with the propensity to re-populate values from a source-of-truth.
 */
public class QueryableMatrix {
    /** The matrix we're wrapping. */
    Matrix matrix;

    /**
     * Local copy of the underlying Matrix values.
     */
    final float[] values = new float[9];

    /** Internal mapPoint() scratch pad. */
    float[] point;

    /**
     * Create a new QueryableMatrix that's initially equivalent to values of
     * {@code matrix}.
     */
    public QueryableMatrix(Matrix matrix) {
        setValues(matrix);
    }

    /**
     * Set the values of our internal matrix and place its values into our local copy.
     */
    void setValues(Matrix matrix) {
        // The Matrix is held by reference, and the mapping, transform and invert calls use it
        // live. values is only a snapshot copied here, so getScale and getValue stay stale until
        // setValues runs again.
        this.matrix = matrix;
        this.matrix.getValues(values);
    }

    /**
     * @return the current x scale factor of our matrix.
     */
    public float getScale()                 { return getValue(Matrix.MSCALE_X); }

    /**
     * Get a value from our local copy of the matrix.
     *
     * @param index the 0-relative index of the element to return.
     * @return the value of {@code values[index]}.
     */
    public float getValue(int index)        { return values[index]; }

    /**
     * Transform {@code p_src} by our matrix, writing the result into {@code p_dst}.
     */
    public void transformPath(Path p_src, Path p_dst) {
        p_src.transform(matrix, p_dst);
    }

    /**
     * Transform {@code p_src} by our matrix in place.
     */
    public void mutableTransformPath(Path p_src) {
        p_src.transform(matrix);
    }

    /**
     * Mapping function (see Matrix) for a single point.
     *
     * @param result destination.
     * @param src source.
     */
    public void mapPoint(PointF result, PointF src) {
        // Allocated on first use and reused by every later call, so mapPoint allocates at most
        // once per instance.
        if (point == null) {
            point = new float[2];
        }
        point[0] = src.x;
        point[1] = src.y;
        // src is fully copied out before result is written, so result and src may be the same
        // PointF.
        mapPoints(point);
        result.x = point[0];
        result.y = point[1];
    }

    /**
     * Mapping function (see Matrix).
     * @see #mapPoint(PointF, PointF)
     *
     * @param pts points flattened out, and subject to modification.
     */
    public void mapPoints(float[] pts) {
        matrix.mapPoints(pts);
    }

    /**
     * A mapping function (see Matrix).
     *
     * @param result destination.
     * @param source source.
     * @return the result of Matrix.mapRect.
     */
    public boolean mapRect(RectF result, RectF source) {
        return matrix.mapRect(result, source);
    }

    /**
     * A mapping function (see Matrix).
     *
     * @param r A rectangle to map.  Will be updated with new values.
     * @return the result of Matrix.mapRect.
     */
    public boolean mutableMapRect(RectF r) {
        return matrix.mapRect(r);
    }

    /**
     * deliver the underlying matrix to a target.
     *
     * @param dst the target.
     */
    public void mutableSet(Matrix dst) {
        dst.set(matrix);
    }

    /**
     * A function delegating to Matrix.
     *
     * @param result stores the inverted matrix.
     */
    public void mutableInvert(Matrix result) {
        // Matrix.invert returns false and leaves result untouched when this matrix is singular,
        // for example with a zero scale.
        matrix.invert(result);
    }

    /**
     * A function delegating to Matrix.
     * Side Effect: the inverse is placed into {@code result}'s matrix and its local values are refreshed.
     *
     * @param result stores the inverted matrix.  Its values will be re-fetched.
     */
    public void mutableInvert(QueryableMatrix result){
        mutableInvert(result.matrix);
        // result's matrix changed underneath its snapshot, so its values are refreshed here;
        // otherwise its getValue would report the old matrix.
        result.setValues(result.matrix);
    }

    /**
     * A function delegating to canvas.concat(matrix).
     *
     * @param canvas the canvas to add this matrix to.
     */
    public void mutableTransformCanvas(Canvas canvas) {
        canvas.concat(matrix);
    }
}
