/*
 * Draws a rounded card, inset from the view's edges by margins, over a full-size background fill
 * with an optional border stroke, and clips the layout's children to the inside of that card. Each
 * constructor runs setup, which builds an EnCardDrawable from XML attributes or resource defaults
 * and installs it as the view background. The drawable paints the shapes, and onDraw recomputes
 * the same inset rectangle to clip. The view reads the drawable's margins, corner radius and
 * border width, so the clip and the painted card line up. The color setters change the drawable's
 * paints in place rather than replacing the background.
 */
package com.jalriro.ui;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalriro.R;
import com.jalriro.drawable.PressableDrawable;

import static androidx.core.content.ContextCompat.getColor;

public class EnCard extends RelativeLayout {
    /**
     * Installed as this view's background by setup; the color setters change its paints directly.
     */
    final EnCardDrawable drawable;
    final Path clipPath = new Path();
    final RectF bounds = new RectF();

    public EnCard(Context context) {
        super(context);
        this.drawable = setup(context, null);
    }

    public EnCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.drawable = setup(context, attrs);
    }

    public EnCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.drawable = setup(context, attrs);
    }

    /**
     * Changes only the card paint and does not invalidate, so the new color appears on the next
     * redraw.
     */
    public void setForegroundColor(int color) {
        drawable.card.setColor(color);
    }

    /**
     * Reads the styled attributes once, passes them to the drawable's attribute constructor and
     * then recycles them, so every read must happen before recycle. Without attrs, the drawable
     * uses resource defaults.
     */
    EnCardDrawable setup(@NonNull Context context,
                         @Nullable AttributeSet attrs) {
        final EnCardDrawable ret;
        if (attrs != null) {
            TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.EnCard);
            ret = new EnCardDrawable(context, attributes);

            // Index 0 falls back to enGray5 and index 5 to enWhite, the same defaults the drawable
            // constructor uses.
            int background_color = attributes.getColor(0, getColor(context, R.color.enGray5));
            int foreground_color = attributes.getColor(5, getColor(context, R.color.enWhite));
            attributes.recycle();

            ret.background.setColor(background_color);
            ret.card.setColor(foreground_color);
        } else {
            ret = new EnCardDrawable(context);
        }

        // Installing the drawable as the background is what makes it paint; EnCard itself only
        // clips.
        setBackground(ret);
        return ret;
    }

    /**
     * Recolors the drawable's background paint instead of replacing the background, which would
     * drop the card and its border.
     */
    @Override
    public void setBackgroundColor(@ColorInt int color) {
        drawable.background.setColor(color);
        drawable.invalidateSelf();
    }

    public void setCardColor(@ColorInt int color) {
        drawable.card.setColor(color);
        drawable.invalidateSelf();
    }

    /**
     * Runs after the background drawable has drawn, so the clip affects only what is drawn later
     * on this canvas, such as the children.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        bounds.set(drawable.getBounds());
        // Insets by the margins to match the card rectangle; for example, 200x100 bounds with
        // margins of 16 give 16,16,184,84.
        bounds.set(bounds.left + drawable.marginLeft,
                bounds.top + drawable.marginTop,
                bounds.right - drawable.marginRight,
                bounds.bottom - drawable.marginBottom);

        // With a border, insets further by the full border width so children stay inside the
        // stroke; a width of 2 turns 16..184 into 18..182.
        if (drawable.borderEnabled)
            bounds.set(bounds.left + drawable.borderWidth,
                    bounds.top + drawable.borderWidth,
                    bounds.right - drawable.borderWidth,
                    bounds.bottom - drawable.borderWidth);

        // The path is reused across draws, so without reset the rounded rects would accumulate.
        clipPath.reset();
        clipPath.addRoundRect(bounds, drawable.cornerRadius, drawable.cornerRadius, Path.Direction.CW);
        canvas.clipPath(clipPath);
    }

    /**
     * Paints the full background, then the card, then the border; the pressed state comes from
     * PressableDrawable through isPressed.
     */
    static class EnCardDrawable extends PressableDrawable {
        final float marginTop, marginBottom, marginLeft, marginRight;
        final float cornerRadius;

        final Paint background, card;

        final boolean borderEnabled;
        final Paint border;
        final float borderWidth;
        final int borderColor;

        final RectF bounds = new RectF();
        final RectF card_bounds = new RectF();

        /**
         * Defaults used when there are no attributes: equal margins on all sides and the border
         * always on.
         */
        EnCardDrawable(Context context) {
            Resources res = context.getResources();

            marginTop = res.getDimension(R.dimen.skipMedium);
            marginBottom = res.getDimension(R.dimen.skipMedium);
            marginLeft = res.getDimension(R.dimen.skipMedium);
            marginRight = res.getDimension(R.dimen.skipMedium);
            cornerRadius = res.getDimension(R.dimen.inboxCornerRadius);

            borderWidth = res.getDimension(R.dimen.singlePixel);
            borderEnabled = true;
            borderColor = getColor(context, R.color.enBorderGray);

            background = new Paint();
            background.setAntiAlias(true);
            background.setStyle(Paint.Style.FILL);
            background.setColor(getColor(context, R.color.enGray5));

            // Copying the background paint keeps its anti-aliasing and fill style; only the color
            // changes.
            card = new Paint(background);
            card.setColor(getColor(context, R.color.enWhite));

            border = new Paint(background);
            border.setStyle(Paint.Style.STROKE);
            border.setColor(getColor(context, R.color.enBorderGray));
            border.setStrokeWidth(res.getDimension(R.dimen.singlePixel));
        }

        /**
         * Each dimension and color comes from a styleable index, with the same resource default as
         * the plain constructor.
         */
        EnCardDrawable(Context context, TypedArray attributes) {
            marginLeft = attributes.getDimension(7, context.getResources().getDimension(R.dimen.skipMedium));
            marginTop = attributes.getDimension(9, context.getResources().getDimension(R.dimen.skipMedium));
            marginRight = attributes.getDimension(8, context.getResources().getDimension(R.dimen.skipMedium));
            marginBottom = attributes.getDimension(6, context.getResources().getDimension(R.dimen.skipMedium));
            cornerRadius = attributes.getDimension(4, context.getResources().getDimension(R.dimen.inboxCornerRadius));

            borderWidth = attributes.getDimension(3, context.getResources().getDimension(R.dimen.singlePixel));
            borderColor = attributes.getColor(1, getColor(context, R.color.enBorderGray));

            int background_color = attributes.getColor(0, getColor(context, R.color.enGray5));
            int foreground_color = attributes.getColor(5, getColor(context, R.color.enWhite));

            background = new Paint();
            background.setAntiAlias(true);
            background.setStyle(Paint.Style.FILL);
            background.setColor(background_color);

            card = new Paint(background);
            card.setColor(foreground_color);

            // When the border is off, border stays null, so every use must be guarded by
            // borderEnabled, as draw does.
            borderEnabled = attributes.getBoolean(2, true);
            if (borderEnabled) {
                border = new Paint(card);
                border.setStyle(Paint.Style.STROKE);
                border.setColor(borderColor);
                border.setStrokeWidth(borderWidth);
            } else
                border = null;
        }

        @Override
        public void setAlpha(int i) {
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }

        @Override
        public void draw(@NonNull Canvas canvas) {
            // Copies into reusable rects so nothing is allocated per draw.
            bounds.set(getBounds());
            card_bounds.set(bounds.left + marginLeft,
                    bounds.top + marginTop,
                    bounds.right - marginRight,
                    bounds.bottom - marginBottom);

            canvas.drawRect(bounds, background);
            // While pressed, the card uses the background paint and blends into the background,
            // leaving only the border visible.
            canvas.drawRoundRect(card_bounds, cornerRadius, cornerRadius, isPressed() ? background : card);
            if (borderEnabled) {
                // A stroke is centered on its path, so insetting by half the width keeps it inside
                // the card; with width 2, each edge moves in by 1 and the stroke covers the card's
                // outer 2 pixels.
                card_bounds.set(card_bounds.left + borderWidth / 2,
                        card_bounds.top + borderWidth / 2,
                        card_bounds.right - borderWidth / 2,
                        card_bounds.bottom - borderWidth / 2);
                canvas.drawRoundRect(card_bounds, cornerRadius, cornerRadius, border);
            }
        }
    }
}
