/*
 * Draws a white rounded rectangle with a border whose colour follows the pressed or focused state
 * once a focus colour is set. Sizes are dp constants turned into pixels in the constructor;
 * onBoundsChange rebuilds the shared path, which draw fills and then strokes. onStateChange picks
 * the border colour, and setFocusColor reapplies it to the current state.
 */
package com.jalriro.page.vdom.drawable;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalriro.R;
import com.jalriro.page.vdom.ui.Interaction;

public final class TextInputBackground extends Drawable {

    /**
     * Border colour whenever no focus colour is set or the state is neither pressed nor focused.
     */
    @ColorInt
    private final int baseBorderColor;

    /**
     * Reused across bounds changes, so draw only paints the stored path and allocates nothing.
     */
    private final RectF bounds;
    @NonNull
    private final Path path;
    @NonNull
    private final Paint backgroundPaint;
    @NonNull
    private final Paint borderPaint;

    private final float borderWidth;
    private final float borderRadius;

    /**
     * The padding includes the border: at density 2, (8 + 1) dp gives round(18.0) = 18 px per
     * side.
     */
    private final int paddingHorizontal;
    private final int paddingVertical;

    /**
     * While null, onStateChange ignores the state and uses baseBorderColor.
     */
    private Interaction.Color focusColor = null;

    private static final float PADDING_HORIZONTAL = 8f;
    private static final float PADDING_VERTICAL = 8f;
    private static final float BORDER_WIDTH = 1f;
    private static final float BORDER_RADIUS = 6f;

    public TextInputBackground(@NonNull Context context) {
        Resources res = context.getResources();
        DisplayMetrics metrics = res.getDisplayMetrics();
        baseBorderColor = res.getColor(R.color.enBorderGray);

        borderWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                BORDER_WIDTH, metrics);
        borderRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                BORDER_RADIUS, metrics);

        paddingHorizontal = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                PADDING_HORIZONTAL + BORDER_WIDTH, metrics));
        paddingVertical = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                PADDING_VERTICAL + BORDER_WIDTH, metrics));

        bounds = new RectF();
        path = new Path();

        borderPaint = new Paint();
        borderPaint.setAntiAlias(true);
        // Stays black until onStateChange or setFocusColor sets the border colour.
        borderPaint.setColor(Color.BLACK);
        borderPaint.setStrokeWidth(borderWidth);
        borderPaint.setStyle(Paint.Style.STROKE);

        backgroundPaint = new Paint();
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setColor(Color.WHITE);
        backgroundPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    public boolean isStateful() {
        // Needed for state colors to operate.
        return true;
    }

    @Override
    public boolean getPadding(@NonNull Rect padding) {
        // The same padding on all four sides; returning true tells callers the drawable has
        // padding.
        padding.set(paddingHorizontal, paddingVertical, paddingHorizontal, paddingVertical);

        return true;
    }

    @Override
    protected boolean onStateChange(int[] state) {
        if (focusColor != null) {
            Interaction.State newState = Interaction.State.fromDrawableState(state);

            // Depending on the focused/pressed state, use the correct border color
            switch (newState) {
                case pressed:
                    // Pressed takes the colour from focusColor.pressed(), focused takes its normal
                    // field, and any other state falls back to the base colour.
                    borderPaint.setColor(focusColor.pressed());
                    break;

                case focused:
                    borderPaint.setColor(focusColor.normal);
                    break;

                default:
                    borderPaint.setColor(baseBorderColor);
                    break;
            }
        } else {
            borderPaint.setColor(baseBorderColor);
        }

        // Even if the color hasn't changed, we want to re-render when the state changes.
        return true;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);

        // Compute the rect in which to draw the rounded rect
        // Need to shrink the rect by half the border width since the stroke is drawn centered
        this.bounds.set(bounds);
        // With a 2 px border, bounds 0..100 become 1..99, so the outer edge of the centred stroke
        // lands on the bounds.
        this.bounds.inset(borderWidth / 2, borderWidth / 2);

        // Path that we can use to draw the edges
        path.reset();
        // The path starts empty, so nothing is drawn until the first bounds change builds it.
        path.addRoundRect(this.bounds, borderRadius, borderRadius, Path.Direction.CW);
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        // Fill goes first so the border is painted over the background's edge.
        canvas.drawPath(path, backgroundPaint);
        canvas.drawPath(path, borderPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        // Not implemented.
    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {
        // Not to be implemented.
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    public void setFocusColor(@Nullable Interaction.Color focusColor) {
        // Applies the new focus colour to the current state and requests a redraw.
        this.focusColor = focusColor;
        onStateChange(getState());
        invalidateSelf();
    }
}
