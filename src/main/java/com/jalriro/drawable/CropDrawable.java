/*
 * Shades everything outside a centred square window and outlines that window. The square's side is
 * the shorter bounds dimension minus twice the margin. Four fill rectangles cover the area around
 * it, and one stroked rectangle traces its edge in the brand primary colour, which is read once in
 * the constructor.
 */
package com.jalriro.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;

import com.jalriro.ui.brand.Brand;

public class CropDrawable extends Drawable {

    private Paint fill;
    private Paint stroke;
    private float margin;

    public CropDrawable(int background_fill_color, float margin, float stroke_weight) {
        super();

        this.margin = margin;

        fill = new Paint();
        fill.setStyle(Paint.Style.FILL);
        fill.setColor(background_fill_color);

        stroke = new Paint();
        stroke.setStyle(Paint.Style.STROKE);
        stroke.setColor(Brand.getPrimary());
        stroke.setStrokeWidth(stroke_weight);
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        Rect bounds = getBounds();
        int w_full = bounds.width();
        int h_full = bounds.height();

        // Example: 1080x1920 bounds with margin 40 give a 1000px side, with x = 40 and y = 460, so
        // the window spans 40..1040 by 460..1460.
        final float w = (float)(Math.min(w_full, h_full) - (margin * 2));
        final float h = w;

        int x = Math.round((w_full - w) / 2f);
        int y = Math.round((h_full - h) / 2f);

        canvas.drawRect(0, 0, w_full, y, fill);            // top
        // The left and right strips run from y down to the full height, so the bottom strip only
        // spans the gap between them and no area is filled twice.
        canvas.drawRect(0, y, x, h_full, fill);            // left
        canvas.drawRect(w_full - x, y, w_full, h_full, fill);   // right
        canvas.drawRect(x, h_full - y, w_full - x, h_full, fill);   // bottom
        canvas.drawRect(x, y, w_full - x, h_full - y, stroke);      // middle rect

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
