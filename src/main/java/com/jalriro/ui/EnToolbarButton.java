/*
 * Draws a toolbar button as its background Drawable: an icon centered above a centered label, over
 * a background that depends on one of three styles. EnToolbarButtonStyle supplies tinted icons,
 * label paints and background paints for the normal and highlighted states.
 * EnToolbarButtonDrawable builds the icons and paints once at construction, positions the icon in
 * onBoundsChange, and in draw picks the highlighted or normal set through isPressed, which also
 * counts a forced highlight. The view only creates the drawable from code arguments or XML
 * attributes and forwards the highlight and top bar switches to it.
 */
package com.jalriro.ui;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.jalriro.R;
import com.jalriro.drawable.PressableDrawable;
import com.jalriro.ui.brand.Brand;

public class EnToolbarButton extends View {

    public enum EnToolbarButtonStyle {
        /**
         * Muted gray icon and label on a white background; highlight recolors the icon, label and
         * top bar in the brand primary, while the background keeps the same paint.
         */
        white {
            @Override
            Drawable createNormalIcon(Context ctx, Drawable source) {
                Resources res = ctx.getResources();
                return loadDrawable(res, source, res.getColor(R.color.enMutedGray));
            }

            @Override
            Drawable createHighlightIcon(Context ctx, Drawable source) {
                Resources res = ctx.getResources();
                return loadDrawable(res, source, Brand.getPrimary());
            }

            @Override
            Paint createNormalPaint(Context ctx) {
                Paint paint = createPaint(ctx);
                paint.setColor(ctx.getResources().getColor(R.color.enMutedGray));
                return paint;
            }

            @Override
            Paint createHighlightPaint(Context ctx, Paint normal) {
                Paint paint = new Paint(normal);
                paint.setColor(Brand.getPrimary());
                return paint;
            }

            @Override
            Paint createBackgroundNormalPaint(Context ctx, Paint normal, Rect bounds) {
                Paint paint = new Paint(normal);
                paint.setColor(ctx.getResources().getColor(R.color.enWhite));
                return paint;
            }

            @Override
            Paint createBackgroundHighlightPaint(Context ctx, Paint normal, Rect bounds) {
                // normal here is the normal background paint (see draw), so returning it leaves
                // the background unchanged when highlighted.
                Paint paint = normal;
                return paint;
            }

            @Override
            boolean hasTopBar() {
                return true;
            }
        },
        /**
         * White icon and label on a muted gray background; highlight keeps the icon and label and
         * switches the background to the brand primary. No top bar.
         */
        gray {
            @Override
            Drawable createNormalIcon(Context ctx, Drawable source) {
                Resources res = ctx.getResources();
                return loadDrawable(res, source, res.getColor(R.color.enWhite));
            }

            @Override
            Drawable createHighlightIcon(Context ctx, Drawable source) {
                // source is the already tinted normal icon, so both states use the same Drawable.
                return source;
            }

            @Override
            Paint createNormalPaint(Context ctx) {
                Paint paint = createPaint(ctx);
                paint.setColor(ctx.getResources().getColor(R.color.enWhite));
                return paint;
            }

            @Override
            Paint createHighlightPaint(Context ctx, Paint normal) {
                // The same paint object, so the label doesn't change when highlighted.
                return normal;
            }

            @Override
            Paint createBackgroundNormalPaint(Context ctx, Paint normal, Rect bounds) {
                Paint paint = new Paint(normal);
                paint.setColor(ctx.getResources().getColor(R.color.enMutedGray));
                return paint;
            }

            @Override
            Paint createBackgroundHighlightPaint(Context ctx, Paint normal, Rect bounds) {
                Paint paint = new Paint(normal);
                paint.setColor(Brand.getPrimary());
                return paint;
            }

            @Override
            boolean hasTopBar() {
                return false;
            }
        },
        /**
         * White icon and label over a black-to-transparent gradient that rises from the bottom;
         * highlight turns the icon and label light orange.
         */
        faded_black {
            @Override
            Drawable createNormalIcon(Context ctx, Drawable source) {
                Resources res = ctx.getResources();
                return loadDrawable(res, source,
                    ContextCompat.getColor(ctx, R.color.enWhite));
            }

            @Override
            Drawable createHighlightIcon(Context ctx, Drawable source) {
                Resources res = ctx.getResources();
                return loadDrawable(res, source,
                    ContextCompat.getColor(ctx, R.color.enLightOrange));
            }

            @Override
            Paint createNormalPaint(Context ctx) {
                Paint paint = createPaint(ctx);
                paint.setColor(ContextCompat.getColor(ctx, R.color.enWhite));
                return paint;
            }

            @Override
            Paint createHighlightPaint(Context ctx, Paint normal) {
                Paint paint = new Paint(normal);
                paint.setColor(ContextCompat.getColor(ctx, R.color.enLightOrange));
                return paint;
            }

            @Override
            Paint createBackgroundNormalPaint(Context ctx, Paint normal, Rect bounds) {
                Paint paint = new Paint(normal);
                // The gradient runs in bounds coordinates from bottom to top: black at 0, stage 1
                // at halfway, stage 2 at three quarters and transparent at the top, clamped
                // outside. It depends on the bounds, which is why draw rebuilds background paints
                // after onBoundsChange.
                paint.setShader(new LinearGradient(
                    0, bounds.bottom, 0, bounds.top,
                    new int[]{ // from bottom up
                        ContextCompat.getColor(ctx, android.R.color.black),
                        ContextCompat.getColor(ctx, R.color.enBlackGradientStage1),
                        ContextCompat.getColor(ctx, R.color.enBlackGradientStage2),
                        ContextCompat.getColor(ctx, R.color.transparent)
                    },
                    new float[]{ 0, 0.5f, 0.75f, 1 },
                    Shader.TileMode.CLAMP
                ));
                return paint;
            }

            @Override
            Paint createBackgroundHighlightPaint(Context ctx, Paint normal, Rect bounds) {
                Paint paint = normal;
                return paint;
            }

            @Override
            boolean hasTopBar() {
                return false;
            }
        };

        /**
         * Cached copy of values(), so attribute integers can index it without cloning the array on
         * each lookup.
         */
        public static final EnToolbarButtonStyle[] VALUES = values();

        // Copy the Drawable and tint the copy with the given color
        public static Drawable loadDrawable(Resources res, Drawable drawable, @ColorInt int color) {
            // newDrawable from the constant state followed by mutate gives a copy whose color
            // filter doesn't change other drawables sharing that state.
            Drawable out = drawable.getConstantState().newDrawable(res).mutate();
            out.setColorFilter(Brand.getFilter(color));
            return out;
        }

        abstract Drawable createHighlightIcon(Context ctx, Drawable unfiltered);
        abstract Drawable createNormalIcon(Context ctx, Drawable unfiltered);

        abstract Paint createNormalPaint(Context ctx);
        abstract Paint createHighlightPaint(Context ctx, Paint normal);

        abstract Paint createBackgroundNormalPaint(Context ctx, Paint normal, Rect bounds);
        abstract Paint createBackgroundHighlightPaint(Context ctx, Paint normal, Rect bounds);

        abstract boolean hasTopBar();

        public static Paint createPaint(Context ctx) {
            // Base paint for every style: anti-aliased, default typeface and textBase size; each
            // style sets only the color.
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            paint.setTypeface(Typeface.DEFAULT);
            paint.setTextSize(ctx.getResources().getDimension(R.dimen.textBase));
            return paint;
        }
    }

    /**
     * A Drawable that fills its bounds with a background and draws an icon
     * with a label below it.
     * When pressed or force-highlighted, it uses the style's highlight icon and paints.
     */
    static class EnToolbarButtonDrawable extends PressableDrawable {
        final Context context;
        final EnToolbarButtonStyle style;

        final float skip_small;
        /**
         * Equals skip_small when the style has a top bar, else 0; this strip is kept at the top of
         * the bounds.
         */
        final float topbar_height;

        final float icon_width;
        final float icon_height;
        final Drawable normal_icon;
        /**
         * For the gray style highlight_icon is the same object as normal_icon.
         */
        final Drawable highlight_icon;

        final float label_lineheight;
        /**
         * Text layouts are built lazily in draw because they need the canvas width, and are
         * cleared on every bounds change.
         */
        StaticLayout normalSL;
        StaticLayout highlightSL;
        final String label;

        // foreground paints for the label and the top bar
        final Paint normal_paint;
        final Paint highlight_paint;

        // Computed from icon and label
        final Rect label_bounds;
        /**
         * content_width is the wider of icon and label; content_height stacks the icon, a
         * skip_small gap and one label line of 1.25 × textBase.
         */
        final float content_width;
        final float content_height;

        /**
         * Background paints built lazily in draw from the current bounds; null means they must be
         * rebuilt.
         */
        Paint bg_normal_paint;
        Paint bg_highlight_paint;

        boolean force_highlight = false;
        /**
         * show_topbar only has an effect when topbar_height > 0.
         */
        boolean show_topbar = true;

        public EnToolbarButtonDrawable(Context context, Drawable sourceIcon, String resource_title, EnToolbarButtonStyle style) {
            this.label = resource_title;
            this.style = style;
            this.context = context;

            Resources res = context.getResources();
            skip_small = res.getDimension(R.dimen.skipSmall);
            topbar_height = style.hasTopBar() ? skip_small : 0;

            icon_width = sourceIcon.getIntrinsicWidth();
            icon_height = sourceIcon.getIntrinsicHeight();
            label_lineheight = res.getDimension(R.dimen.textBase) * 1.25f;

            normal_icon = this.style.createNormalIcon(context, sourceIcon);
            // The highlight icon is derived from the tinted normal icon, not from the source icon.
            highlight_icon = this.style.createHighlightIcon(context, normal_icon);

            normal_paint = this.style.createNormalPaint(context);
            highlight_paint = this.style.createHighlightPaint(context, normal_paint);

            label_bounds = new Rect();
            // The label is measured with the normal paint; the highlight paint shares its text
            // size because every style copies or reuses it.
            normal_paint.getTextBounds(resource_title, 0, resource_title.length(), label_bounds);
            content_width = Math.max(icon_width, label_bounds.width());
            content_height = icon_height + skip_small + label_lineheight;
        }

        public void setForceHighlight(boolean force_highlight) {
            this.force_highlight = force_highlight;
            invalidateSelf();
        }

        public void setTopbarVisibility(boolean show_topbar) {
            this.show_topbar = show_topbar;
            invalidateSelf();
        }

        @Override
        protected boolean isPressed() {
            // A forced highlight makes every draw use the highlight icon and paints, whatever
            // pressed state PressableDrawable reports.
            return force_highlight || super.isPressed();
        }

        @Override
        public int getIntrinsicWidth() {
            // With skip_small 8, an icon 24 wide and a label 40 wide: 2×8 + 40 = 56.
            return Math.round(2*skip_small + content_width);
        }

        @Override
        public int getIntrinsicHeight() {
            return Math.round(2*skip_small + content_height);
        }

        @Override
        protected void onBoundsChange(Rect bounds) {
            int top, bottom, left, right;

            // Content is centered in the area below the top bar: with height 100, topbar 8 and
            // content 60, top = 8 + (100 - 8 - 60)/2 = 24, and the icon spans 24 to 24 +
            // icon_height. Horizontal centering uses only the icon width.
            top = Math.round(topbar_height + (bounds.height() - topbar_height - content_height)/2);
            bottom = top + Math.round(icon_height);

            left = Math.round((bounds.width() - icon_width)/2);
            right = left + Math.round(icon_width);

            normal_icon.setBounds(left, top, right, bottom);
            highlight_icon.setBounds(left, top, right, bottom);

            // invalidate cached text layouts and bounds-dependent background paints
            normalSL = null;
            highlightSL = null;
            bg_normal_paint = null;
            bg_highlight_paint = null;
        }

        @Override public void setAlpha(int i) { }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            // Not supported
        }

        /**
         * Reported as TRANSLUCENT for every style, which covers the transparent top of the
         * faded_black gradient.
         */
        @Override public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }

        @Override
        public void draw(@NonNull Canvas canvas) {
            Rect bounds = getBounds();

            Paint paint_fg = isPressed() ? highlight_paint : normal_paint;

            if (bg_normal_paint == null) {
                bg_normal_paint = style.createBackgroundNormalPaint(context, normal_paint, bounds);
            }
            if (bg_highlight_paint == null) {
                // The normal background paint, not the label paint, is the base here; white and
                // faded_black return it unchanged, and only gray builds a distinct paint.
                bg_highlight_paint = style.createBackgroundHighlightPaint(context, bg_normal_paint, bounds);
            }
            Paint paint_bg = isPressed() ? bg_highlight_paint : bg_normal_paint;

            // icon
            Drawable icon = isPressed() ? highlight_icon : normal_icon;

            // The top bar uses the foreground paint, so it takes the label color and changes with
            // the highlight.
            if (topbar_height > 0 && show_topbar) {
                // Draw top bar, a rectangle with a little line on the top
                canvas.drawRect(bounds.left, bounds.top,
                    bounds.right, bounds.top + topbar_height, paint_fg);

                // draw the rest
                canvas.drawRect(bounds.left, bounds.top + topbar_height,
                    bounds.right, bounds.bottom, paint_bg);
            } else {
                // Without a top bar, this covers the full area
                canvas.drawRect(bounds.left, bounds.top,
                        bounds.right, bounds.bottom, paint_bg);
            }

            // Center Content horizontally, and vertically within height-topbar_height
            icon.draw(canvas);

            // Label goes below the icon
            float text_top = topbar_height +
                ((bounds.height() - topbar_height - content_height)/2) +
                icon_height + skip_small + // skips
                (label_lineheight - label_bounds.height())/2; // base alignment, yo

            if (normalSL == null) {
                normalSL = new StaticLayout(
                    label,
                    new TextPaint(normal_paint),
                    canvas.getWidth(),
                    Layout.Alignment.ALIGN_CENTER,
                    1.0f,
                    0.0f,
                    false
                );
            }
            if (highlightSL == null) {
                highlightSL = new StaticLayout(
                    label,
                    new TextPaint(highlight_paint),
                    canvas.getWidth(),
                    Layout.Alignment.ALIGN_CENTER,
                    1.0f,
                    0.0f,
                    false
                );
            }
            // The canvas is moved only vertically and restored afterwards, so later drawing on the
            // shared canvas is not shifted.
            int saveCount = canvas.save();
            canvas.translate(0, text_top);
            StaticLayout sl = isPressed() ? highlightSL : normalSL;
            sl.draw(canvas);
            canvas.restoreToCount(saveCount);
        }
    }

    /**
     * Null when setup received no icon or no title.
     */
    EnToolbarButtonDrawable drawable;

    public EnToolbarButton(Context ctx, Drawable icon, String title, EnToolbarButtonStyle style) {
        super(ctx);
        setup(icon, title, style);
    }

    public EnToolbarButton(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);

        Drawable icon;
        String title;
        EnToolbarButtonStyle style;
        boolean forceHighlight;
        TypedArray a = ctx.obtainStyledAttributes(attrs, R.styleable.EnToolbarButton);
        {
            icon = a.getDrawable(1);
            title = a.getString(2);
            // Attribute 3 picks the style by ordinal in VALUES; the default 0 is white.
            style = EnToolbarButtonStyle.VALUES[a.getInt(3, 0)];
            forceHighlight = a.getBoolean(0, false);
        }
        a.recycle();

        setup(icon, title, style);
        // Guarded because setForceHighlight dereferences drawable, which is still null when the
        // icon or title attribute was missing.
        if (drawable != null) {
            setForceHighlight(forceHighlight);
        }
    }

    void setup(Drawable icon, String title, EnToolbarButtonStyle style) {
        // Without both an icon and a title nothing is built and drawable stays null.
        if (icon == null || title == null) {
            return;
        }

        drawable = new EnToolbarButtonDrawable(getContext(), icon, title, style);
        setBackgroundDrawable(drawable);
    }

    public void setForceHighlight(boolean force) {
        // Requires that setup created the drawable, that is, it received a non-null icon and
        // title.
        drawable.setForceHighlight(force);
    }

    public void setTopbarVisibility(boolean isVisible) {
        // Same requirement as setForceHighlight: drawable must have been created by setup.
        drawable.setTopbarVisibility(isVisible);
    }
}
