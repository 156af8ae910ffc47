/*
 * Draws a panel with a pointed left end. The fill is a pentagon whose tip sits on the left edge at
 * mid height, with diagonals meeting the top and bottom at x = r, half the height. The fill path
 * is cached and reset by either setBounds overload. A white border, one density unit thick and
 * inset by that thickness, is drawn on every call with a fresh Paint. Coordinates start at 0,0
 * rather than bounds.left/top.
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

public class OverlayLeftBackground extends Drawable {

    private float density;
    private Paint fill;
    private Path path = null;

    public OverlayLeftBackground(float density, Paint fill) {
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

        float offset = thickness;

        // start at the middle of the left border
        float startx = offset, starty = r;

        // left
        canvas.drawLine(startx, starty, r, offset, p);

        // top
        canvas.drawLine(r, offset, bounds_w - offset, offset, p);

        // right
        canvas.drawLine(bounds_w - offset, offset, bounds_w - offset, bounds_h - offset, p);

        // bottom
        canvas.drawLine(bounds_w - offset, bounds_h - offset, r, bounds_h - offset, p);

        // left
        canvas.drawLine(r, bounds_h - offset, offset, r, p);
    }

    private Path generatePath() {
        Rect bounds = getBounds();
        float bounds_h = bounds.height();
        float bounds_w = bounds.width();
        float r = bounds_h / 2.0f;


        Path cp = new Path();
        cp.moveTo(0.f, r);
        cp.lineTo(r, 0.f);
        cp.lineTo(bounds_w, 0.f);
        cp.lineTo(bounds_w, bounds_h);
        cp.lineTo(r, bounds_h);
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
