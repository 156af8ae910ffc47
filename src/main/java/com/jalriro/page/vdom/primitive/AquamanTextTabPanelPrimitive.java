/*
 * Renders a tab panel as one plain View whose background is a custom Drawable. The drawable paints
 * a fill color, a centered and wrapped title, and optional gradient shadows along the left, right
 * and bottom edges. On each render pass, render compares the old and new JSON props key by key and
 * passes only changed values to the drawable's setters, each of which requests a redraw. The
 * onClick thunk field is shared with the view's click listener: render disposes and replaces it on
 * every pass, and destroy disposes and clears it.
 */
package com.jalriro.page.vdom.primitive;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalriro.en8.Thunk;
import com.jalriro.jsenv.EventLoop;
import com.jalriro.jsenv.JsEnv;
import com.jalriro.page.vdom.diff.BooleanDiff;
import com.jalriro.page.vdom.diff.StringDiff;
import com.jalriro.page.vdom.render.Orchestrator;
import com.jalriro.page.vdom.render.RenderPass;
import com.jalriro.util.EnDrawUtil;

import org.json.JSONObject;

public final class AquamanTextTabPanelPrimitive extends Primitive {
    /**
     * Holds all of the panel's drawing state; each setter updates a field and calls invalidateSelf
     * so the hosting view redraws.
     */
    static final class TabViewPanelDrawable extends Drawable {
        private static final int TEXT_SIZE_SP = 14;
        private static final int SHADOW_SIDE_WIDTH_DP = 7;
        private static final int SHADOW_BOTTOM_HEIGHT_DP = 7;
        /**
         * Shadows fade from fully transparent to black at alpha 30 of 255.
         */
        private static final int SHADE_LIGHTEST = Color.argb(0x00, 0x00, 0x00, 0x00);
        private static final int SHADE_DARKEST = Color.argb(30, 0x00, 0x00, 0x00);
        /**
         * The left shadow is darkest at its own x=0 and fades inward. The right and bottom arrays
         * are reversed because draw translates them to the far edge, which keeps their darkest end
         * on the outer side of the panel.
         */
        private static final int[] SHADOW_LEFT_COLORS = new int[]{SHADE_DARKEST, SHADE_LIGHTEST};
        private static final int[] SHADOW_RIGHT_COLORS = new int[]{SHADE_LIGHTEST, SHADE_DARKEST};
        private static final int[] SHADOW_BOTTOM_COLORS = new int[]{SHADE_LIGHTEST, SHADE_DARKEST};
        private final TextPaint textPaint;
        private final Paint shadowLeftPaint;
        private final Paint shadowRightPaint;
        private final Paint shadowBottomPaint;
        /**
         * Pixel sizes are converted once from dp using display density; for example, 7dp at
         * density 2.0 gives 14px.
         */
        private final int shadowSideWidthPx;
        private final int shadowBottomHeightPx;
        private boolean showLeftShadow = false;
        private boolean showRightShadow = false;
        private boolean showBottomShadow = false;
        private String title = null;
        /**
         * Cached wrapped title, rebuilt only when the title or the bounds change, because its wrap
         * width is the bounds width.
         */
        private StaticLayout titleLayout;
        /**
         * Until setBackgroundColor is called, the fill uses Paint's default color, opaque black.
         */
        private Paint backgroundPaint;

        TabViewPanelDrawable(Context context) {
            final DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            // The size is in sp, so the title follows the user's font scale as well as density.
            final int textSizePx = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_SP, displayMetrics));
            shadowBottomHeightPx= Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, SHADOW_BOTTOM_HEIGHT_DP, displayMetrics));
            shadowSideWidthPx = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, SHADOW_SIDE_WIDTH_DP, displayMetrics));

            textPaint = new TextPaint();
            textPaint.setTextSize(textSizePx);

            backgroundPaint = new Paint();
            backgroundPaint.setStyle(Paint.Style.FILL);
            backgroundPaint.setAntiAlias(true);

            shadowLeftPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
            shadowRightPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
            shadowBottomPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);

            // Each gradient is defined in local coordinates starting at 0. draw therefore
            // translates the canvas to the edge instead of rebuilding shaders, and CLAMP holds the
            // end colors beyond the gradient span.
            shadowLeftPaint.setShader(new LinearGradient(0, 0, shadowSideWidthPx, 0, SHADOW_LEFT_COLORS, null, Shader.TileMode.CLAMP));
            shadowRightPaint.setShader(new LinearGradient(0, 0, shadowSideWidthPx, 0, SHADOW_RIGHT_COLORS, null, Shader.TileMode.CLAMP));
            shadowBottomPaint.setShader(new LinearGradient(0, 0, 0, shadowBottomHeightPx, SHADOW_BOTTOM_COLORS, null, Shader.TileMode.CLAMP));
        }

        public void setTextColor(@ColorInt int color) {
            textPaint.setColor(color);

            invalidateSelf();
        }

        public void setTitle(String title) {
            this.title = title;

            // The layout is rebuilt before invalidateSelf so the next draw uses the new text.
            invalidateTitle();
            invalidateSelf();
        }

        void setShowLeftShadow(boolean showLeftShadow) {
            this.showLeftShadow = showLeftShadow;

            invalidateSelf();
        }

        void setShowBottomShadow(boolean showBottomShadow) {
            this.showBottomShadow = showBottomShadow;

            invalidateSelf();
        }

        void setShowRightShadow(boolean showRightShadow) {
            this.showRightShadow = showRightShadow;

            invalidateSelf();
        }

        @Override
        protected void onBoundsChange(@NonNull final Rect bounds) {
            super.onBoundsChange(bounds);

            // The wrap width comes from the bounds, so a resize must re-wrap the title.
            invalidateTitle();
        }

        private void invalidateTitle() {
            if (title == null) {
                titleLayout = null;
            } else {
                // A null title clears the layout so draw skips the text. Otherwise the text wraps
                // at the bounds width, is centered per line, and uses line spacing multiplier 1.0
                // with 0 extra.
                titleLayout = new StaticLayout(title, textPaint, getBounds().width(), Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);
            }
        }

        @Override
        public void draw(@NonNull Canvas canvas) {
            Rect bounds = getBounds();

            canvas.drawRect(bounds, backgroundPaint);

            if (titleLayout != null) {
                canvas.save();
                // Centers the text block vertically: for a height of 100 and a layout height of
                // 40, the text is shifted down 30. Text taller than the bounds gets a negative
                // offset.
                canvas.translate(0, (bounds.height() - titleLayout.getHeight()) / 2f);
                titleLayout.draw(canvas);
                canvas.restore();
            }
            // Shadows are painted after the title, so they overlay any text near the edges.
            if (showLeftShadow) {
                canvas.drawRect(0, 0, shadowSideWidthPx, bounds.height(), shadowLeftPaint);
            }
            if (showRightShadow) {
                canvas.save();
                // For example, with width 300 and a 14px shadow, the canvas shifts by 286 so the
                // local 0..14 gradient ends at the right edge.
                canvas.translate(bounds.width() - shadowSideWidthPx, 0);
                canvas.drawRect(0, 0, shadowSideWidthPx, bounds.height(), shadowRightPaint);
                canvas.restore();
            }
            if (showBottomShadow) {
                canvas.save();
                // Same approach as the right shadow, shifted to the bottom strip so it is darkest
                // at the bottom edge.
                canvas.translate(0, bounds.height() - shadowBottomHeightPx);
                canvas.drawRect(0, 0, bounds.width(), shadowBottomHeightPx, shadowBottomPaint);
                canvas.restore();
            }
        }

        @Override
        public void setAlpha(int i) {

        }

        @Override
        public void setColorFilter(@Nullable ColorFilter colorFilter) {

        }

        @Override
        public int getOpacity() {
            // Reported as translucent because the fill color may carry alpha and the shadows are
            // semi-transparent.
            return PixelFormat.TRANSLUCENT;
        }

        /**
         * render only calls this with a non-null parsed color; a null Integer would fail when
         * unboxed.
         */
        public void setBackgroundColor(Integer color) {
            backgroundPaint.setColor(color);

            invalidateSelf();
        }
    }

    private final View root;
    private final TabViewPanelDrawable panelDrawable;
    /**
     * Current click thunk, replaced on every render pass.
     */
    private Thunk onClick;

    public AquamanTextTabPanelPrimitive(@NonNull final Orchestrator orchestrator) {
        super();

        panelDrawable = new TabViewPanelDrawable(orchestrator.context);

        root = new View(orchestrator.context);
        root.setBackground(panelDrawable);

        final AquamanTextTabPanelPrimitive primitive = this;

        // The listener reads primitive.onClick at click time, not at construction, so a click
        // always runs the thunk set by the latest render.
        root.setOnClickListener((view) -> {
            EventLoop.runThunk(EventLoop.ThunkMode.INCLUSIVE, primitive.onClick);
        });
    }

    @Override
    @NonNull
    public View getRootView() {
        return root;
    }

    @Override
    public void render(@NonNull RenderPass renderPass, @Nullable JSONObject oldProps, @NonNull JSONObject props) {
        // A prop whose next value is null is treated as false, so removing showLeftShadow hides
        // the shadow.
        final BooleanDiff showLeftShadowDiff = new BooleanDiff(oldProps, props, "showLeftShadow");
        if (showLeftShadowDiff.hasChanged) {
            if (showLeftShadowDiff.next == null) {
                panelDrawable.setShowLeftShadow(false);
            } else {
                panelDrawable.setShowLeftShadow(showLeftShadowDiff.next);
            }
        }

        final BooleanDiff showBottomShadowDiff = new BooleanDiff(oldProps, props, "showBottomShadow");
        if (showBottomShadowDiff.hasChanged) {
            if (showBottomShadowDiff.next == null) {
                panelDrawable.setShowBottomShadow(false);
            } else {
                panelDrawable.setShowBottomShadow(showBottomShadowDiff.next);
            }
        }

        final BooleanDiff showRightShadowDiff = new BooleanDiff(oldProps, props, "showRightShadow");
        if (showRightShadowDiff.hasChanged) {
            if (showRightShadowDiff.next == null) {
                panelDrawable.setShowRightShadow(false);
            } else {
                panelDrawable.setShowRightShadow(showRightShadowDiff.next);
            }
        }

        // The value is forwarded as is; a null next value clears the title layout.
        final StringDiff titleDiff = new StringDiff(oldProps, props, "title");
        if (titleDiff.hasChanged) {
            panelDrawable.setTitle(titleDiff.next);
        }

        final StringDiff backgroundColorDiff = new StringDiff(oldProps, props, "backgroundColor");
        if (backgroundColorDiff.hasChanged) {
            // An unparseable color string yields null, and the previous background color is kept.
            final Integer backgroundColor = EnDrawUtil.parseRgba(backgroundColorDiff.next);
            if (backgroundColor != null) {
                panelDrawable.setBackgroundColor(backgroundColor);
            }
        }

        final StringDiff textColorDiff = new StringDiff(oldProps, props, "textColor");
        if (textColorDiff.hasChanged) {
            // As with the background, an unparseable text color leaves the current color
            // unchanged.
            final Integer textColor = EnDrawUtil.parseRgba(textColorDiff.next);
            if (textColor != null) {
                panelDrawable.setTextColor(textColor);
            }
        }

        // The previous thunk is disposed before being replaced on every pass, changed or not, so
        // only one thunk is held at a time.
        EventLoop.disposeThunk(this.onClick);
        this.onClick = JsEnv.nullThunk(props, "onClick");
    }

    @Override
    public void destroy(@NonNull JSONObject oldProps) {
        // Clearing the field after disposal means a late click passes null to runThunk instead of
        // a disposed thunk.
        EventLoop.disposeThunk(onClick);

        onClick = null;
    }
}
