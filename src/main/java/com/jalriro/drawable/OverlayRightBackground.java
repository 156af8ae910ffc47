/*
 * Draws a panel with a pointed right end. The fill is a pentagon whose tip sits on the right edge
 * at mid height, with diagonals starting half the height in from that edge. A white border, one
 * density unit thick and inset by that thickness, is stroked over it with a Paint created on each
 * draw. The fill path is cached until either setBounds overload clears it. Coordinates start at
 * 0,0 rather than bounds.left/top.
 */
package com.jalriro.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;

public class OverlayRightBackground extends Drawable {

    private float density;
    private Paint fill;
    private Path path = null;

    public OverlayRightBackground(float density, Paint fill) {
        super();
        this.density = density;
        this.fill = fill;
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        if (path == null) {
            path = generatePath();
        }

        canvas.drawPath(path, fill);

        // draw borders
        float thickness = density;
        Paint p = new Paint();
        p.setColor(0xFFFFFFFF);
        p.setAntiAlias(true);
        p.setStrokeWidth(thickness);

        final Rect bounds = getBounds();
        final float bounds_w = bounds.width();
        final float bounds_h = bounds.height();
        final float r = bounds_h / 2.0f;

        // Example with 200x48 bounds and density 2: the border diagonals run from (174, 2) to the
        // tip at (198, 24) and back to (174, 46). The straight edges sit 2px in from the sides.
        float offset = thickness;

        // start at the top left corner
        float startx = offset, starty = offset;

        // top
        canvas.drawLine(startx, starty, bounds_w - r - offset, offset, p);

        // right
        canvas.drawLine(bounds_w - r - offset, offset, bounds_w - offset, r, p);

        // right
        canvas.drawLine(bounds_w - offset, r, bounds_w - r - offset, bounds_h - offset, p);

        // bottom
        canvas.drawLine(bounds_w - r - offset, bounds_h - offset, offset, bounds_h - offset, p);

        // left
        canvas.drawLine(offset, bounds_h - offset, offset, offset, p);
    }

    private Path generatePath() {
        Rect bounds = getBounds();
        float bounds_h = bounds.height();
        float bounds_w = bounds.width();
        float r = bounds_h / 2.0f;


        Path cp = new Path();
        // Example with 200x48 bounds: r = 24, giving the corners (0,0), (176,0), the tip (200,24),
        // then (176,48) and (0,48).
        cp.moveTo(0.f, 0.f);
        cp.lineTo(bounds_w - r, 0.f);
        cp.lineTo(bounds_w, r);
        cp.lineTo(bounds_w - r, bounds_h);
        cp.lineTo(0.f, bounds_h);
        cp.close();

        return cp;
    }

    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        super.setBounds(left, top, right, bottom);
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
