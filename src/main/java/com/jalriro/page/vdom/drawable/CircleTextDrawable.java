/*
 * Paints a filled circle spanning the bounds' width with one line of white, centred text over it.
 * invalidateTextLayout rebuilds the cached Layout on every setText or bounds change, and draw
 * renders that cached layout; null text leaves no layout, so nothing is drawn.
 */
package com.jalriro.page.vdom.drawable;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.facebook.fbui.textlayoutbuilder.TextLayoutBuilder;

/**
 * Draws a circle with a text inside of it.
 * The text is centered and optionally truncated using an ellipsis if it is too long.
 */
public class CircleTextDrawable extends Drawable {

    /**
     * Fixed at construction and passed to every rebuilt layout.
     */
    private final int textSizePx;

    private final Paint circlePaint;

    @Nullable private String text;
    /**
     * Rebuilt when text or bounds change because its width is the bounds' width; null exactly when
     * text is null.
     */
    @Nullable private Layout textLayout;

    public CircleTextDrawable(int textSizePx) {
        this.textSizePx = textSizePx;

        circlePaint = new Paint(Paint.DITHER_FLAG | Paint.ANTI_ALIAS_FLAG);

        // Default circle color
        circlePaint.setColor(Color.BLACK);
    }

    public boolean wouldDrawNothing() {
        return textLayout == null;
    }

    public void setText(@Nullable String text) {
        this.text = text;

        invalidateTextLayout();
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);

        invalidateTextLayout();
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        if (wouldDrawNothing()) {
            return;
        }

        Rect bounds = getBounds();
        // Integer division before the float conversion: a width of 101 gives radius 50, not 50.5,
        // and the height never affects the radius.
        float radius = bounds.width() / 2;
        float cx = bounds.exactCenterX();
        float cy = bounds.exactCenterY();

        // Draw circle
        canvas.drawCircle(cx, cy, radius, circlePaint);

        // Draw text (centered to the same cx as the circle)
        float centerY = bounds.top + (bounds.height() - textLayout.getHeight()) / 2;
        canvas.save();
        // The layout is as wide as the bounds and centres its own text, so moving to cx - radius,
        // the bounds' left edge within half a pixel, lines it up with the circle; save and restore
        // keep the translation off later drawing.
        canvas.translate(cx - radius, centerY);
        textLayout.draw(canvas);
        canvas.restore();
    }

    @Override
    public void setAlpha(int alpha) {
        // Not implemented.
    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {
        circlePaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    private void invalidateTextLayout() {
        if (text == null) {
            textLayout = null;
        } else {
            textLayout =
                    new TextLayoutBuilder()
                            .setTextSize(textSizePx)
                            .setTextColor(Color.WHITE)
                            .setText(text)
                            .setWidth(getBounds().width())
                            .setAlignment(Layout.Alignment.ALIGN_CENTER)
                            .setEllipsize(TextUtils.TruncateAt.END)
                            .setSingleLine(true)
                            .build();
        }

        // Called for both null and non-null text, so clearing the text also triggers a redraw.
        invalidateSelf();
    }
}
