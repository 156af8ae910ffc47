/*
 * Wraps a TextInputBackground and paints a grey dropdown arrow over its right side. Padding, state
 * and bounds go to the inner drawable; getPadding widens the right padding so content stops before
 * the arrow, and draw places the arrow using the inner right padding it recorded there.
 */
package com.jalriro.page.vdom.drawable;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalriro.R;
import com.jalriro.page.vdom.ui.Interaction;

public final class DropdownInputBackground extends Drawable {

    private final TextInputBackground textInputBackground;
    private final Drawable arrow;

    /**
     * Both stay 0 until getPadding succeeds, so a draw before that puts the arrow flush against
     * the right edge.
     */
    private int paddingRightForArrow = 0;
    private int paddingRightForContents = 0;

    @ColorInt
    private static final int arrowColor = Color.argb(255, 102, 102, 102);

    public DropdownInputBackground(@NonNull Context context) {
        textInputBackground = new TextInputBackground(context);

        arrow = context.getResources().getDrawable(R.drawable.optionfield_droparrow);
        arrow.setColorFilter(arrowColor, PorterDuff.Mode.SRC_ATOP);
        // The arrow keeps its intrinsic size at the origin; draw positions it by translating the
        // canvas instead of changing these bounds.
        arrow.setBounds(0, 0, arrow.getIntrinsicWidth(), arrow.getIntrinsicHeight());
    }

    @Override
    public boolean isStateful() {
        return textInputBackground.isStateful() || arrow.isStateful();
    }

    @Override
    public boolean getPadding(@NonNull Rect padding) {
        if (textInputBackground.getPadding(padding)) {
            paddingRightForArrow = padding.right;
            // Keeps the inner padding on both sides of the arrow: inner right padding 9 and arrow
            // width 24 give 2 * 9 + 24 = 42.
            paddingRightForContents = (2 * paddingRightForArrow) + arrow.getBounds().width();
            padding.right = paddingRightForContents;
            return true;
        }

        return false;
    }

    @Override
    protected boolean onStateChange(int[] state) {
        // State goes only to the inner drawable, whose onStateChange always returns true, so every
        // state change here leads to a redraw.
        return textInputBackground.onStateChange(state);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);

        textInputBackground.onBoundsChange(bounds);
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        textInputBackground.draw(canvas);

        // Draw the arrow on the right side.
        Rect bounds = getBounds();
        Rect arrowBounds = arrow.getBounds();
        // Places the arrow's right edge paddingRightForArrow in from the right and centres it
        // vertically: width 300, padding 9 and arrow width 24 give x = 267.
        int arrowX = bounds.width() - paddingRightForArrow - arrowBounds.width();
        int arrowY = (bounds.height() - arrowBounds.height()) / 2;

        canvas.save();
        canvas.translate(arrowX, arrowY);
        arrow.draw(canvas);
        canvas.restore();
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

    public void setFocusColor(@Nullable Interaction.Color color) {
        textInputBackground.setFocusColor(color);
        // The inner drawable has no state or callback of its own.
        textInputBackground.onStateChange(getState());
        invalidateSelf();
    }
}
