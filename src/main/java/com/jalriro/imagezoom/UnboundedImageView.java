/*
 * An ImageView that keeps its own transform in mDrawMatrix and puts no limit on how far the image
 * can be panned, bounding zoom only by minZoom and maxZoom. Setting a drawable before the view has
 * a width is postponed until onLayout. After the drawable is applied, its bounds are centred in
 * the padded view rectangle, unless setDrawMatrix was called in between. Subclasses move the image
 * through postScale, postTranslate, panBy, zoomTo and the eased scrollBy, and each of these
 * changes mDrawMatrix and posts an invalidate.
 */
package com.jalriro.imagezoom;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import com.jalriro.R;
import com.jalriro.imagezoom.easing.Cubic;
import com.jalriro.imagezoom.easing.Easing;
import com.jalriro.imagezoom.utils.UnboundedDrawable;

public class UnboundedImageView extends ImageView {

    protected static final boolean LOG_ENABLED = false;

    private static final String LOG_TAG = "UIV";

    /**
     * getDrawMatrix returns this same instance, so a caller that changes the returned matrix
     * changes the view's state directly.
     */
    protected Matrix mDrawMatrix = new Matrix();

    /**
     * Set by setImageDrawable and cleared by setDrawMatrix. If a deferred set is replayed after a
     * setDrawMatrix call, the drawable keeps that matrix and is not re-centred.
     */
    protected boolean mCenterAfterSet = false;

    /**
     * Limits on the matrix's x scale, applied only in postScale. The constructors start them at
     * Float.MIN_NORMAL and positive infinity, so by default zoom is only kept above zero.
     */
    protected float minZoom, maxZoom;

    protected Easing mEasing = new Cubic();

    protected Handler mHandler = new Handler();

    protected Runnable mLayoutRunnable = null;

    /**
     * Inset in pixels, taken off each side of the view rectangle before centreOnBounds fits bounds
     * into it.
     */
    float centerOnBoundsPadding;

    public UnboundedImageView(Context context) {
        super(context);
        this.setScaleType(ScaleType.MATRIX);
        centerOnBoundsPadding = getResources().getDimension(R.dimen.skipLarge);
        this.setMinZoom(Float.MIN_NORMAL);
        this.setMaxZoom(Float.POSITIVE_INFINITY);
    }

    public UnboundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setScaleType(ScaleType.MATRIX);
        centerOnBoundsPadding = getResources().getDimension(R.dimen.skipLarge);
        this.setMinZoom(Float.MIN_NORMAL);
        this.setMaxZoom(Float.POSITIVE_INFINITY);
    }

    public void setMinZoom(float minZoom) {
        this.minZoom = minZoom;
    }

    public void setMaxZoom(float maxZoom) {
        this.maxZoom = maxZoom;
    }

    public float getMinZoom() {
        return minZoom;
    }

    public float getMaxZoom() {
        return maxZoom;
    }

    public void setCenterOnBoundsPadding(float centerOnBoundsPadding) {
        this.centerOnBoundsPadding = centerOnBoundsPadding;
    }


    @Override
    public void setScaleType(ScaleType scaleType) {
        // Only MATRIX reaches the ImageView; any other type is logged and dropped.
        if (scaleType == ScaleType.MATRIX) {
            super.setScaleType(scaleType);
        } else {
            Log.e(LOG_TAG, "ignoring set scale type: " + scaleType);
        }
    }

    @Override
    public void setImageMatrix(Matrix m) {
        // The ImageView matrix is never changed through this call; transforms go through
        // setDrawMatrix instead.
        Log.e(LOG_TAG, "ignore set image matrix: " + m);
    }

    public Matrix getDrawMatrix() {
        return mDrawMatrix;
    }

    public void setDrawMatrix(Matrix matrix) {
        this.mDrawMatrix.set(matrix);
        mCenterAfterSet = false;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        mCenterAfterSet = true;
        _setImageDrawable(drawable, null);
    }

    /**
     * bounds is the drawable-space rectangle to centre on; null means the drawable's own centering
     * bounds.
     */
    public void setImageDrawable(Drawable drawable, RectF bounds) {
        mCenterAfterSet = true;
        _setImageDrawable(drawable, bounds);
    }

    private void _setImageDrawable(final Drawable drawable, final RectF bounds) {
        // A width of 0 means the view has not been laid out yet, so the call is stored and
        // replayed from onLayout. A second call before layout replaces the stored one, so only the
        // last drawable is applied.
        if (getWidth() > 0) {
            super.setImageDrawable(drawable);
            if (mCenterAfterSet) {
                centreOnBounds(bounds);
            }
            requestLayout();
        } else {
            // Not laid out yet: retry once onLayout has run
            mLayoutRunnable = new Runnable() {

                public void run() {
                    _setImageDrawable(drawable, bounds);
                }
            };
        }
    }

    /**
     * The view's size in its own coordinates, refreshed on every layout; centreOnBounds fits into
     * this rectangle.
     */
    protected final RectF view_bounds = new RectF();

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        view_bounds.set(0, 0, right - left, bottom - top);

        if (mLayoutRunnable != null) {
            // The field is cleared before the runnable runs, so a replay that again finds width 0
            // can store a fresh runnable without it being wiped.
            Runnable layoutRunnable = mLayoutRunnable;
            mLayoutRunnable = null;
            layoutRunnable.run();
        }
    }

    @Override
    public UnboundedDrawable getDrawable() {
        // A non-null drawable that is not an UnboundedDrawable makes this cast throw
        // ClassCastException.
        return (UnboundedDrawable) super.getDrawable();
    }

    public float getScale() {
        return getScale(mDrawMatrix);
    }

    protected float getScale(Matrix matrix) {
        // Reads only the x scale entry, which equals the zoom only while the matrix has no
        // rotation or skew.
        return getValue(matrix, Matrix.MSCALE_X);
    }

    /**
     * Scratch buffer reused by every getValue call.
     */
    protected final float[] mMatrixValues = new float[9];

    protected float getValue(Matrix matrix, int whichValue) {
        matrix.getValues(mMatrixValues);
        return mMatrixValues[whichValue];
    }

    protected void postScale(float scale, float centerX, float centerY) {

        // Fit size for min & max zoom
        float currentZoom = getScale();
        // The factor is clamped so the result lands inside the zoom limits. For example, at scale
        // 2 a factor of 3 with maxZoom 4 gives 6, so the factor becomes 4 / 2 = 2 and the final
        // scale is 4.
        float newZoom = currentZoom * scale;
        if (newZoom < minZoom) {
            scale = minZoom / getScale();
        } else if (newZoom > maxZoom) {
            scale = maxZoom / getScale();
        }

        mDrawMatrix.postScale(scale, scale, centerX, centerY);
        postInvalidate();
    }

    protected void postTranslate(float dx, float dy) {
        // Zero moves are skipped so they cause no redraw.
        if (dx != 0 || dy != 0) {
            mDrawMatrix.postTranslate(dx, dy);
            postInvalidate();
        }
    }

    /**
     * Scrolling with easing animation.
     */
    protected void scrollBy(final float dx, final float dy, final double durationTotal) {
        final long startTime = System.currentTimeMillis();
        mHandler.post(new Runnable() {

            float old_x = 0;

            float old_y = 0;

            public void run() {
                long now = System.currentTimeMillis();
                // Elapsed time is capped at durationTotal, so the last frame uses the curve's end
                // value and the loop stops.
                double currentMs = Math.min(durationTotal, now - startTime);
                float x = (float) mEasing.easeOut(currentMs, 0, dx, durationTotal);
                float y = (float) mEasing.easeOut(currentMs, 0, dy, durationTotal);
                // The curve gives the total offset reached so far, so only the change since the
                // previous frame is panned.
                panBy(x - old_x, y - old_y);
                old_x = x;
                old_y = y;
                // Re-posts itself on the handler until the whole duration in milliseconds has
                // passed.
                if (currentMs < durationTotal) {
                    mHandler.post(this);
                }
            }
        });
    }

    /**
     * Scrolling by pan.
     */
    protected void panBy(float dx, float dy) {
        postTranslate(dx, dy);
    }

    /**
     * Zooming
     */
    protected void zoomTo(float scale, float centerX, float centerY) {
        float oldScale = getScale();
        // Turns the absolute target into a relative factor: going from scale 2 to a target of 3
        // passes 1.5 to postScale, which may still clamp it.
        float deltaScale = scale / oldScale;
        postScale(deltaScale, centerX, centerY);
    }

    /**
     * With no drawable nothing happens. Empty bounds reset the matrix and put the drawable origin
     * at the view centre. Otherwise the bounds are scaled uniformly to fit the padded view
     * rectangle and centred in it. Either way any earlier zoom or pan is replaced.
     */
    public void centreOnBounds(RectF bounds) {
        UnboundedDrawable d = getDrawable();
        if (d == null) {
            return;
        }
        if (bounds == null) {
            bounds = d.getCenteringBounds();
        }
        if (bounds.isEmpty()) {
            mDrawMatrix.reset();
            mDrawMatrix.postTranslate(view_bounds.width() / 2, view_bounds.height() / 2);
        } else {
            RectF vb = new RectF(view_bounds);
            vb.inset(centerOnBoundsPadding, centerOnBoundsPadding);
            mDrawMatrix.setRectToRect(bounds, vb, Matrix.ScaleToFit.CENTER);
        }

        postInvalidate();
    }
}
