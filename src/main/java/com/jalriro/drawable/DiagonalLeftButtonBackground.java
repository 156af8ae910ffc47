package com.jalriro.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;

/**
 * Fills its bounds in one colour, except for a triangle cut from the top-left corner: the left
 * edge runs diagonally from the bottom-left corner to size px right of the top-left corner.
 * Example: 200x60 bounds and size 32 give the corners (32,0), (200,0), (200,60) and (0,60).
 */
public class DiagonalLeftButtonBackground extends Drawable {

    private final Paint fill;
    private final int size;
    private final Path path = new Path();

    public DiagonalLeftButtonBackground(int color, int size) {
        super();
        this.size = size;
        fill = new Paint();
        fill.setColor(color);
        fill.setAntiAlias(true);
        fill.setStyle(Paint.Style.FILL);
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        canvas.drawPath(path, fill);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        path.rewind();
        path.moveTo(bounds.left + size, bounds.top);
        path.lineTo(bounds.right, bounds.top);
        path.lineTo(bounds.right, bounds.bottom);
        path.lineTo(bounds.left, bounds.bottom);
        path.close();
    }

    @Override
    public void setAlpha(int alpha) {
        fill.setAlpha(alpha);
        invalidateSelf();
    }

    /**
     * The filter tints the fill, so a disabled state's filter shows.
     */
    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        fill.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

}
