/*
 * Image view for choosing a crop around a tapped point: a fixed, centered square overlay marks the
 * crop area while the image pans and zooms beneath it. setImageBitmap maps the tap into bitmap
 * coordinates and installs a tap-marker drawable. getProperBaseMatrix then fits a square around
 * the tap onto the overlay, getCenter pulls the image back when it is dragged clear of the
 * overlay, and getCroppedRect converts the overlay's overlap with the image into image
 * coordinates. The overlay rect is cached and recomputed whenever the base matrix is built.
 */
package com.jalriro.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.jalriro.R;
import com.jalriro.imagezoom.ImageViewTouch;
import com.jalriro.model.picture.bitmap.RefBitmap;
import com.jalriro.page.TapsPage;

import java.util.Arrays;
import java.util.List;

public class EnCroppableImageViewTouch extends ImageViewTouch {

    /**
     * Tap position in bitmap pixels; null means there is no tap and the default base matrix is
     * used.
     */
    private PointF tap = null;

    private RectF overlay_rect = null;

    private int margin = getResources().getDimensionPixelSize(R.dimen.skipLarge);

    public EnCroppableImageViewTouch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sets the image bitmap and tap point and centers the view over the given point
     *
     * @param ref_bitmap       image to be used
     * @param tap_relative_pos position relative to full image width/height
     */
    public void setImageBitmap(RefBitmap ref_bitmap, Point tap_relative_pos) {
        Bitmap bm = ref_bitmap.getBitmap();
        if (tap_relative_pos == null) {
            tap = null;
            super.setImageBitmap(bm);
        } else {
            float clip_w = bm.getWidth();
            float clip_h = bm.getHeight();
            float w = ref_bitmap.getFullWidth();
            float h = ref_bitmap.getFullHeight();
            // Scales from full-image to bitmap coordinates; for example, with full width 4000 and
            // bitmap width 1000, x = 2000 becomes 500.
            tap = new PointF(tap_relative_pos.x * (clip_w / w), tap_relative_pos.y * (clip_h / h));

            // Side of the largest square centered on the tap that fits in the bitmap, which is
            // twice the distance to the nearest edge.
            float max_scale = 2.f * Math.min(Math.min(tap.x, clip_w - tap.x), Math.min(tap.y, clip_h - tap.y));

            List<PointF> taps = Arrays.asList(tap);
            // The third argument is that side over the bitmap's longer side, for example 400 /
            // 1000 = 0.4.
            super.setImageDrawable(new TapsPage.TapOverlayDrawable(getResources(), bm, taps), null, max_scale / Math.max(clip_w, clip_h), 4.f);
        }
    }

    /**
     * Gets the portion of the image selected for cropping
     *
     * @return the selected rectangle in image coordinates, or null if there is none
     */
    public RectF getCroppedRect() {
        RectF img_rect = getBitmapRect();
        // calculate new coordinates ignoring scaling and translation
        if (overlay_rect != null && img_rect != null) {
            // Clamps to 0 when the image starts inside the overlay, and otherwise measures from
            // the image's top-left; for example, image top -100 and overlay top 50 give 150 view
            // pixels.
            float top = img_rect.top > overlay_rect.top ? 0 : overlay_rect.top - img_rect.top;
            float bot = (img_rect.bottom < overlay_rect.bottom ? img_rect.bottom : overlay_rect.bottom) - img_rect.top;

            float left = img_rect.left > overlay_rect.left ? 0 : overlay_rect.left - img_rect.left;
            float right = (img_rect.right < overlay_rect.right ? img_rect.right : overlay_rect.right) - img_rect.left;

            // scale coordinates to full image size
            float scale = getScale(getImageViewMatrix());
            // Dividing by the matrix scale turns view pixels into image pixels, so 150 at scale 2
            // becomes 75.
            top /= scale;
            bot /= scale;
            left /= scale;
            right /= scale;

            return new RectF(left, top, right, bot);
        } else
            return null;
    }

    private RectF getOverlayRect(boolean recalculate) {
        if (!recalculate && overlay_rect != null)
            return overlay_rect;

        float w = mThisWidth;
        float h = mThisHeight;
        // Centered square of side min(w, h) - 2 * margin; a 1080x1920 view with margin 48 gives
        // side 984, left 48 and top 468.
        float size = Math.min(w, h) - 2 * margin;
        float top = (h - size) / 2;
        float bot = h - top;
        float left = (w - size) / 2;
        float right = w - left;
        overlay_rect = new RectF(left, top, right, bot);

        return overlay_rect;
    }

    @Override
    protected void getProperBaseMatrix(Drawable drawable, Matrix matrix) {
        if (tap == null) {
            super.getProperBaseMatrix(drawable, matrix);
            return;
        }

        matrix.reset();
        // Recalculated because the view size may have changed since the cached rect was built.
        RectF overlay_rect = getOverlayRect(true);
        float iw = drawable.getIntrinsicWidth();
        float ih = drawable.getIntrinsicHeight();
        // Half-side of the largest square around the tap, mapped onto the overlay with CENTER so
        // the tap lands at its middle; a tap at (300, 200) in 1000x800 gives half-side 200 and a
        // square spanning 100..500 by 0..400.
        float max_scale = Math.min(Math.min(tap.x, iw - tap.x), Math.min(tap.y, ih - tap.y));
        matrix.setRectToRect(new RectF(tap.x - max_scale, tap.y - max_scale, tap.x + max_scale, tap.y + max_scale),
                overlay_rect,
                Matrix.ScaleToFit.CENTER);
    }

    @Override
    protected void updateRect(RectF bmRect, RectF viewRect) {
        RectF crop_rect = getOverlayRect(false);
        // Zeroes viewRect's top or left when the bitmap has no vertical or horizontal overlap with
        // the overlay, or when either rect is missing.
        if (bmRect == null || crop_rect == null || bmRect.top > crop_rect.bottom || bmRect.bottom < crop_rect.top)
            viewRect.top = 0;
        if (bmRect == null || crop_rect == null || bmRect.left > crop_rect.right || bmRect.right < crop_rect.left)
            viewRect.left = 0;
    }

    @Override
    protected RectF getCenter(Matrix m, boolean horizontal, boolean vertical) {
        if (getDrawable() == null) {
            return new RectF(0, 0, 0, 0);
        }

        RectF crop_rect = getOverlayRect(false);

        float height = 0;
        float width = 0;

        mCenterRect.set(0, 0, 0, 0);
        RectF rect = getBitmapRect(m);

        // Offsets that move the image back until its nearer edge meets the overlay; a top of 900
        // against an overlay bottom of 800 gives -100, and an overlapping image gets 0. The x
        // offset goes in left and the y offset in top.
        if (vertical) {
            if (rect.top > crop_rect.bottom)
                height = crop_rect.bottom - rect.top;
            else if (rect.bottom < crop_rect.top)
                height = crop_rect.top - rect.bottom;
        }

        if (horizontal) {
            if (rect.left > crop_rect.right)
                width = crop_rect.right - rect.left;
            else if (rect.right < crop_rect.left)
                width = crop_rect.left - rect.right;
        }

        mCenterRect.set(width, height, 0, 0);
        return mCenterRect;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (!mScrollEnabled)
            return false;

        // Only single-pointer drags pan, and never during a scale gesture.
        if (e1 == null || e2 == null)
            return false;
        if (e1.getPointerCount() > 1 || e2.getPointerCount() > 1)
            return false;
        if (mScaleDetector.isInProgress())
            return false;

        mUserScaled = true;
        scrollBy(-distanceX, -distanceY);
        invalidate();
        return true;
    }
}
