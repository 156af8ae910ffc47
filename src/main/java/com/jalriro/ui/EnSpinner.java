/*
 * Provides a Spinner with a custom rounded, two-tone background and a dropdown arrow that looks
 * raised when idle and sunk when pressed. On each pressed-state change, the background drawable
 * pushes extra padding into the spinner, so that the content moves with the inner face. The
 * spinner keeps caller padding and drawable adjustments apart, and applies their sum.
 */
package com.jalriro.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Spinner;

import androidx.annotation.NonNull;

import com.jalriro.R;
import com.jalriro.drawable.PressableDrawable;

public class EnSpinner extends Spinner {
    /**
     * Paints a shade-coloured rounded rectangle, then a lighter inner rectangle inset by
     * normal_border on three sides and by shade_border on one. The thicker inset goes at the
     * bottom when idle and at the top when pressed.
     */
    static class EnSpinnerDrawable extends PressableDrawable {
        final float skip_small, rounding, normal_border, shade_border;
        final EnSpinner spinner;
        final Drawable arrow;
        final Paint shade;
        final Paint fill;
        final RectF bounds = new RectF();
        final RectF fill_bounds = new RectF();

        EnSpinnerDrawable(Context context, EnSpinner spinner) {
            this.spinner = spinner;
            Resources res = context.getResources();
            skip_small = res.getDimension(R.dimen.skipSmall);
            rounding = res.getDimension(R.dimen.buttonRounding);
            normal_border = res.getDimension(R.dimen.buttonNormalBorder);
            shade_border = res.getDimension(R.dimen.buttonShadeBorder);
            arrow = res.getDrawable(R.drawable.spinner_arrow);
            arrow.setBounds(0, 0, arrow.getIntrinsicWidth(), arrow.getIntrinsicHeight());
            shade = new Paint();
            shade.setStyle(Paint.Style.FILL);
            shade.setAntiAlias(true);
            shade.setColor(res.getColor(R.color.enGray3));
            fill = new Paint(shade);
            fill.setColor(res.getColor(R.color.enGray5));
        }

        @Override
        protected boolean onStateChange(int[] states) {
            boolean result = super.onStateChange(states);
            // Padding is recomputed only when the superclass reports that the state changed.
            if (result) {
                float left_padding = normal_border + skip_small;
                float top_padding = 0;
                float right_padding = normal_border + skip_small;
                float bottom_padding = 0;
                // The padding mirrors the insets in draw. For example, with normal_border 2,
                // skip_small 4 and shade_border 4, idle gives left and right 6, top 2 and bottom
                // 4, while pressed gives top 4 and bottom 2.
                if (isPressed()) {
                    top_padding += shade_border;
                    bottom_padding += normal_border;
                }
                else {
                    top_padding += normal_border;
                    bottom_padding += shade_border;
                }
                // Values are rounded to whole pixels, and setPaddingAdjust re-applies the combined
                // padding.
                spinner.setPaddingAdjust(Math.round(left_padding), Math.round(top_padding), Math.round(right_padding), Math.round(bottom_padding));
            }
            return result;
        }

        @Override
        protected void onBoundsChange(final Rect bounds) {
            super.onBoundsChange(bounds);
            this.bounds.set(bounds);
        }

        @Override
        public void draw(@NonNull final Canvas canvas) {
            // The outer shade rectangle shows through wherever the inner fill is inset, which
            // forms the border and the thicker shade edge.
            canvas.drawRoundRect(bounds, rounding, rounding, shade);
            if (isPressed()) {
                fill_bounds.set(
                        bounds.left + normal_border,
                        bounds.top + shade_border,
                        bounds.right - normal_border,
                        bounds.bottom - normal_border
                );
                canvas.drawRoundRect(fill_bounds, rounding, rounding, fill);
            }
            else {
                fill_bounds.set(
                        bounds.left + normal_border,
                        bounds.top + normal_border,
                        bounds.right - normal_border,
                        bounds.bottom - shade_border
                );
                canvas.drawRoundRect(fill_bounds, rounding, rounding, fill);
            }
            // The arrow sits normal_border plus skip_small in from the right edge and is centred
            // vertically on the bounds' height. save and restore keep the translation from leaking
            // into later drawing.
            canvas.save();
            canvas.translate(
                    bounds.right - normal_border - skip_small - arrow.getIntrinsicWidth(),
                    (bounds.height() - arrow.getIntrinsicHeight()) / 2.0f
            );
            arrow.draw(canvas);
            canvas.restore();
        }

        /**
         * Alpha and colour filters have no effect on this drawable.
         */
        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
        }

        @Override
        public int getOpacity() {
            // Rounded corners leave transparent pixels, so the drawable reports itself as
            // translucent.
            return PixelFormat.TRANSLUCENT;
        }
    }

    /**
     * Padding set by callers, kept apart from the drawable's state-driven adjustment so that
     * neither overwrites the other.
     */
    int paddingLeft = 0, paddingTop = 0, paddingRight = 0, paddingBottom = 0;
    int paddingLeftAdjust = 0, paddingTopAdjust = 0, paddingRightAdjust = 0, paddingBottomAdjust = 0;
    final EnSpinnerDrawable drawable = new EnSpinnerDrawable(getContext(), this);

    public EnSpinner(Context context) {
        super(context);
        setup();
    }

    public EnSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    void setup() {
        // Installing the drawable makes it receive pressed states, which in turn drive
        // setPaddingAdjust.
        setBackgroundDrawable(drawable);
    }

    /**
     * Stores the caller's padding instead of applying it directly, so that the drawable's
     * adjustment is added on top.
     */
    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        paddingLeft = left;
        paddingTop = top;
        paddingRight = right;
        paddingBottom = bottom;
        updatePadding();
    }

    public void setPaddingAdjust(int left, int top, int right, int bottom) {
        paddingLeftAdjust = left;
        paddingTopAdjust = top;
        paddingRightAdjust = right;
        paddingBottomAdjust = bottom;
        updatePadding();
    }

    /**
     * The only path to the real View padding, which is always base plus adjustment on each side.
     */
    private void updatePadding() {
        super.setPadding(paddingLeft + paddingLeftAdjust, paddingTop + paddingTopAdjust, paddingRight + paddingRightAdjust, paddingBottom + paddingBottomAdjust);
    }
}
