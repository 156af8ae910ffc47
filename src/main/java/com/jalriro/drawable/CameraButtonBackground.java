/*
 * Fills a bar shape with a caller-supplied Paint: the lower half of the bounds plus a semicircular
 * bump, as wide as the bounds are tall, centred on the top edge. The Path is built on first draw
 * and cached until either setBounds overload clears it.
 */
package com.jalriro.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;

public class CameraButtonBackground extends Drawable {

    private Paint fill;
    private Path path = null;

    public CameraButtonBackground(Paint fill) {
        super();
        this.fill = fill;
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        if (path == null) {
            path = generatePath();
        }

        canvas.drawPath(path, fill);
    }

    /**
     * Coordinates start at 0,0 rather than bounds.left/top. For 200x40 bounds, r = 20, so the flat
     * top runs at y = 20 and the arc spans x = 80 to 120. The arc starts at 180 degrees (the left
     * point) and sweeps 180 degrees through the top, reaching y = 0.
     */
    private Path generatePath() {
        Rect bounds = getBounds();
        float bounds_h = bounds.height();
        float bounds_w = bounds.width();
        float r = bounds_h / 2.0f;

        Path cp = new Path();
        cp.moveTo(0.f, r);
        cp.lineTo((bounds_w / 2) - r, r);
        cp.arcTo(new RectF((bounds_w / 2) - r, 0, (bounds_w / 2) + r, bounds_h), 180.f, 180.f);
        cp.lineTo(bounds_w, r);
        cp.lineTo(bounds_w, bounds_h);
        cp.lineTo(0.f, bounds_h);
        cp.close();

        return cp;
    }

    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        super.setBounds(left, top, right, bottom);
        // Dropping the cache makes the next draw rebuild the path for the new size.
        path = null;
    }

    @Override
    public void setBounds(@NonNull Rect bounds) {
        super.setBounds(bounds);
        path = null;
    }

    @Override
    public void setAlpha(int alpha) {

    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {

    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
