/*
 * Wraps at most one child in a frame that draws a 1dp gray line along its bottom edge on every
 * draw. When the showTopShadow prop is true, it also draws a 7dp gradient from faint black to
 * transparent across its top. render hands the child prop to a Slot: a null or missing child
 * removes the view and destroys the slot. Otherwise the slot's replace transaction says whether to
 * swap in a new view, and the transaction is then executed. BoxView paints both drawables after
 * its own content and children, and sets their bounds in onSizeChanged so they follow the view's
 * size.
 */
package com.jalriro.page.vdom.primitive;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;

import com.jalriro.page.vdom.diff.BooleanDiff;
import com.jalriro.page.vdom.render.Orchestrator;
import com.jalriro.page.vdom.render.RenderPass;
import com.jalriro.page.vdom.slot.Slot;
import com.jalriro.util.EnDrawUtil;

import org.json.JSONObject;

/**
 * <ShadowBorderBox />
 */
public class ShadowBorderBoxPrimitive extends Primitive {

    /**
     * Prop key for the single child description.
     */
    private static final String CHILD = "child";
    private final Slot child;
    private final BoxView rootView;

    public ShadowBorderBoxPrimitive(Orchestrator orchestrator) {
        rootView = new BoxView(orchestrator.context);
        // holds zero or one child.
        child = new Slot();
    }

    @Override
    public View getRootView() { return rootView; }

    @Override
    public void render(RenderPass pass, JSONObject old, JSONObject next) {

        // JSONObject.isNull is true both when the key is missing and when it maps to JSON null, so
        // either case clears the box.
        if (next.isNull(CHILD)) {
            rootView.removeAllViews();
            child.destroy();
        } else {
            Slot.ReplaceTransaction transaction = child.replace(pass, next.optJSONObject(CHILD));
            // On a remount the old view is removed before the new one is added, so the frame never
            // holds more than one child.
            if (transaction.remount) {
                rootView.removeAllViews();
                // Full width and wrap-content height, so the box's height follows its child.
                rootView.addView(transaction.newView, new FrameLayout.LayoutParams(
                                                              ViewGroup.LayoutParams.MATCH_PARENT,
                                                              ViewGroup.LayoutParams.WRAP_CONTENT));
            }

            // The transaction runs whether or not the view was swapped; a swap always happens
            // before it runs.
            transaction.execute();
        }


        BooleanDiff draw = new BooleanDiff(old, next, "showTopShadow");
        // A change to null leaves the previous shadow setting in place, so a shadow stays drawn
        // until the prop becomes false.
        if (draw.hasChanged && draw.next != null) {
            rootView.setDrawTopShadow(draw.next);
        }
    }

    @Override
    public void destroy(JSONObject old) { child.destroy(); }

    static class RowTopShadowDrawable extends Drawable {
        // the height in dp of the row top shadow.
        private static final float SHADOW_HEIGHT_DP = 7;
        // row shadow colors.
        private static final int SHADE_LIGHTEST = Color.argb(0, 0, 0, 0);
        /**
         * An alpha of 30 out of 255 is roughly 12% black at the top edge, fading to fully
         * transparent.
         */
        private static final int SHADE_DARKEST = Color.argb(30, 0, 0, 0);
        // gradient stops for LinearGradient, from darkest at the top to lightest.
        private static final int[] SHADOW_BOTTOM_COLORS = { SHADE_DARKEST, SHADE_LIGHTEST };
        // height in px of the row top shadow.
        private final int shadowHeightPx;
        // paint instance
        private final Paint shadowPaint;

        public RowTopShadowDrawable(Context context) {
            DisplayMetrics display = context.getResources().getDisplayMetrics();
            // The cast truncates the shadow height to whole pixels; both the gradient and the
            // drawn rectangle use this same value.
            shadowHeightPx = (int) EnDrawUtil.dpToPxSize(display, SHADOW_HEIGHT_DP);


            shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);

            shadowPaint.setStyle(Paint.Style.FILL);
            // A vertical gradient from y=0 to shadowHeightPx; with null positions the two colours
            // sit at its ends. CLAMP holds the end colours beyond that range, though draw never
            // paints past it.
            shadowPaint.setShader(new LinearGradient(0, 0, 0, shadowHeightPx,
                                                     SHADOW_BOTTOM_COLORS,
                                                     null, Shader.TileMode.CLAMP));
        }

        @Override public void draw(Canvas canvas) {
            // Paints only the top strip across the full width of the bounds; the rest of the view
            // is untouched.
            canvas.drawRect(0, 0, getBounds().width(), shadowHeightPx, shadowPaint);
        }
        /**
         * Reported as translucent because the gradient colours carry alpha.
         */
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
        /**
         * Alpha and colour filters are ignored; the paint's colours are fixed when the drawable is
         * built.
         */
        @Override public void setAlpha(int alpha) {}
        @Override public void setColorFilter(ColorFilter cf) {}
    }

    static class RowBottomBorderDrawable extends Drawable {
        @ColorInt private static final int BORDER_GRAY = Color.argb(255, 204, 204, 204);
        private static final float BORDER_THICKNESS_DP = 1;
        // Stroke paint needed for its thickness.
        private final Paint borderPaint;
        // thickness in pixels of the border line.
        private final int borderThicknessPx;

        RowBottomBorderDrawable(Context context) {
            DisplayMetrics display = context.getResources().getDisplayMetrics();
            borderThicknessPx = (int) EnDrawUtil.dpToPxSize(display, BORDER_THICKNESS_DP);

            borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);

            borderPaint.setStrokeWidth(borderThicknessPx);
            borderPaint.setStyle(Paint.Style.STROKE);
            borderPaint.setColor(BORDER_GRAY);
        }

        /**
         * Draws the border line along the bottom edge of the bounds.
         *
         * @param canvas the {@link Canvas} to render to.
         */
        @Override public void draw(@NonNull Canvas canvas) {
            // Raises the line by half the stroke width so the centred stroke stays inside the
            // bounds; for example, a height of 100 and a thickness of 3px give y = 98.5, covering
            // 97 to 100.
            float y = getBounds().height() - borderThicknessPx / 2f;
            canvas.drawLine(0, y, getBounds().width(), y, borderPaint);
        }

        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
        @Override public void setAlpha(int alpha) {}
        @Override public void setColorFilter(ColorFilter cf) {}
    }

    static final class BoxView extends FrameLayout {
        // whether the top shadow is drawn.
        private boolean drawTopShadow = false;

        private final RowTopShadowDrawable topShadowDrawable;
        private final RowBottomBorderDrawable bottomBorderDrawable;

        BoxView(Context context) {
            super(context);
            // A FrameLayout is flagged as not drawing by default, which lets the framework skip
            // draw; clearing the flag makes the draw override below run.
            setWillNotDraw(false);

            topShadowDrawable = new RowTopShadowDrawable(context);
            bottomBorderDrawable = new RowBottomBorderDrawable(context);
        }

        public void setDrawTopShadow(boolean draw) {
            drawTopShadow = draw;
            // invalidate schedules a redraw so the new shadow setting shows on the next frame.
            invalidate();
        }

        @Override public void draw(Canvas canvas) {
            // super draws the background and children first, so the border and shadow land on top
            // of them.
            super.draw(canvas);

            bottomBorderDrawable.draw(canvas);
            if (drawTopShadow) topShadowDrawable.draw(canvas);
        }

        @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);

            // Both drawables get the whole view as their bounds; the shadow uses its width, and
            // the border uses its width and height.
            topShadowDrawable.setBounds(0, 0, w, h);
            bottomBorderDrawable.setBounds(0, 0, w, h);
        }
    }
}
