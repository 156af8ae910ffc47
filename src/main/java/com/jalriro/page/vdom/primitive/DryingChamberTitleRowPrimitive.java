/*
 * Builds a title row from a custom-drawn icon, a single-line title and two icon buttons, then
 * keeps it in sync with props. The constructor creates every view once. Render rebuilds the title
 * only when its span array changes and retints the icon when "color" changes. It also swaps the
 * two click thunks. The click listeners read the onOpenMore and onGo fields at click time, so they
 * always run what the latest render stored, and destroy disposes both and clears the fields.
 */
package com.jalriro.page.vdom.primitive;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalriro.R;
import com.jalriro.en8.Thunk;
import com.jalriro.jsenv.EventLoop;
import com.jalriro.jsenv.JsEnv;
import com.jalriro.page.vdom.diff.StringDiff;
import com.jalriro.page.vdom.render.Orchestrator;
import com.jalriro.page.vdom.render.RenderPass;
import com.jalriro.page.vdom.ui.Interaction;
import com.jalriro.page.vdom.ui.InteractiveImageView;
import com.jalriro.page.vdom.ui.LineSpan;
import com.jalriro.page.vdom.ui.MonochromeIcon;
import com.jalriro.util.EnDrawUtil;

import org.json.JSONObject;

public class DryingChamberTitleRowPrimitive extends Primitive {
    /**
     * Sizes are in dp, or sp for the text, and the constructor converts each to pixels once using
     * the device's display metrics.
     */
    private static final float TEXT_SIZE_SP = 18f;
    private static final float ICON_HALF_PADDING_DP = 12f;
    private static final float ROW_LEFT_PADDING_DP = 16f;
    private static final float ROW_HEIGHT_DP = 44f;
    private static final float DRYING_CHAMBER_DRAWABLE_WIDTH_DP = 24f;
    private static final float DRYING_CHAMBER_DRAWABLE_HEIGHT_DP = 20f;
    private static final float TEXT_ICON_BOTTOM_PADDING_DP = 8f;
    private static final float TEXT_LEFT_PADDING_DP = 8f;
    private static final float ROW_RIGHT_PADDING_DP = 16f;
    @ColorInt
    private static final int ICON_GRAY = Color.argb(0xFF, 0x66, 0x66, 0x66);
    @ColorInt
    private static final int BACKGROUND_GRAY = Color.argb(0xFF, 0xF4, 0xF5, 0xF7);
    @ColorInt
    private static final int BORDER_GRAY = Color.argb(0xFF, 0xCC, 0xCC, 0xCC);

    private final LinearLayout rootView;
    private final TextView textView;
    private final DryingChamberDrawable dryingChamberDrawable;
    /**
     * Kept because render passes it to LineSpan.build each time the title spans are rebuilt.
     */
    private final int textSizePx;

    /**
     * These are null until the first render and again after destroy.
     */
    private Thunk onOpenMore = null;
    private Thunk onGo = null;

    public DryingChamberTitleRowPrimitive(final Orchestrator orchestrator) {
        final DisplayMetrics displayMetrics = orchestrator.context.getResources().getDisplayMetrics();
        // convert layout dimensions to pixels.
        final int rowLeftPaddingPx = EnDrawUtil.dpToPxSize(displayMetrics, ROW_LEFT_PADDING_DP);
        final int rowRightPaddingPx = EnDrawUtil.dpToPxSize(displayMetrics, ROW_RIGHT_PADDING_DP);
        final int dryingChamberDrawableWidthPx = EnDrawUtil.dpToPxSize(displayMetrics, DRYING_CHAMBER_DRAWABLE_WIDTH_DP);
        final int dryingChamberDrawableHeightPx = EnDrawUtil.dpToPxSize(displayMetrics, DRYING_CHAMBER_DRAWABLE_HEIGHT_DP);
        final int textLeftPaddingPx = EnDrawUtil.dpToPxSize(displayMetrics, TEXT_LEFT_PADDING_DP);
        final int iconHalfPaddingPx = EnDrawUtil.dpToPxSize(displayMetrics, ICON_HALF_PADDING_DP);
        final int rowHeightPx = EnDrawUtil.dpToPxSize(displayMetrics, ROW_HEIGHT_DP);
        final int textBottomPaddingPx = EnDrawUtil.dpToPxSize(displayMetrics, TEXT_ICON_BOTTOM_PADDING_DP);
        textSizePx = EnDrawUtil.spToPxSize(displayMetrics, TEXT_SIZE_SP);
        // create row view
        rootView = new LinearLayout(orchestrator.context);
        rootView.setOrientation(LinearLayout.HORIZONTAL);
        rootView.setPadding(rowLeftPaddingPx, 0, rowRightPaddingPx, 0);
        rootView.setMinimumHeight(rowHeightPx);
        rootView.setBackgroundColor(BACKGROUND_GRAY);
        // With baseline alignment off, each child is placed by its own CENTER_VERTICAL gravity
        // rather than by text baselines.
        rootView.setBaselineAligned(false);

        // create drying chamber icon.
        dryingChamberDrawable = new DryingChamberDrawable(displayMetrics);
        // Measures to the fixed icon size whatever the parent offers, so the drawable's bounds,
        // and its path, always come from the 24x20 dp constants.
        final View dryingChamberView = new View(orchestrator.context) {
            @Override
            protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
                setMeasuredDimension(dryingChamberDrawableWidthPx, dryingChamberDrawableHeightPx);
            }
        };

        dryingChamberView.setBackground(dryingChamberDrawable);
        rootView.addView(dryingChamberView, EnDrawUtil.linearLp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, Gravity.CENTER_VERTICAL));

        // create text view.
        textView = new TextView(orchestrator.context);
        textView.setSingleLine();
        textView.setPadding(textLeftPaddingPx, 0, 0, 0);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        // Zero width with weight 1 gives the title all the space left after the icon and both
        // buttons, and the END ellipsis truncates text that does not fit.
        rootView.addView(textView, EnDrawUtil.linearLp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f, Gravity.CENTER_VERTICAL));

        // create more button
        final InteractiveImageView moreButton = new InteractiveImageView(orchestrator.context);
        moreButton.setInteractionColor(new Interaction.Color(ICON_GRAY));
        moreButton.setImageDrawable(orchestrator.context.getResources().getDrawable(R.drawable.three_dots));
        moreButton.setScaleType(ImageView.ScaleType.CENTER);
        // The more button pads only its right side and the go button only its left, so the two
        // icons are spaced twice ICON_HALF_PADDING_DP apart.
        moreButton.setPadding(0, 0, iconHalfPaddingPx, 0);
        // The lambda reads onOpenMore when clicked, not when created, so replacing the field in
        // render is enough to rebind the button.
        moreButton.setOnClickListener(v -> EventLoop.runThunk(EventLoop.ThunkMode.EXCLUSIVE, onOpenMore));
        rootView.addView(moreButton, EnDrawUtil.linearLp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 0, Gravity.CENTER_VERTICAL));

        // create go button
        final InteractiveImageView goButton = new InteractiveImageView(orchestrator.context);
        goButton.setInteractionColor(new Interaction.Color(ICON_GRAY));
        goButton.setImageDrawable(orchestrator.context.getResources().getDrawable(MonochromeIcon.arrow_right.getResourceId()));
        goButton.setScaleType(ImageView.ScaleType.CENTER);
        goButton.setPadding(iconHalfPaddingPx, 0, 0, 0);
        goButton.setOnClickListener(v -> EventLoop.runThunk(EventLoop.ThunkMode.EXCLUSIVE, onGo));
        rootView.addView(goButton, EnDrawUtil.linearLp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 0, Gravity.CENTER_VERTICAL));
    }

    @Override
    public View getRootView() {
        return rootView;
    }

    @Override
    public void render(final RenderPass pass, @Nullable final JSONObject oldProps, @NonNull final JSONObject newProps) {
        // handle updated title.
        if (oldProps == null || LineSpan.arrayShouldUpdate(oldProps.optJSONArray("title"), newProps.optJSONArray("title"))) {
            final CharSequence spannableText = LineSpan.build(textSizePx, newProps.optJSONArray("title"), rootView.getContext());
            textView.setText(spannableText);
        }

        // handle updated color.
        final StringDiff colorDiff = new StringDiff(oldProps, newProps, "color");
        if (colorDiff.hasChanged) {
            // The filter reaches only the fill paint (see setColorFilter below). SRC_ATOP keeps
            // the polygon's shape and antialiased edges while painting it in the parsed color.
            dryingChamberDrawable.setColorFilter(EnDrawUtil.parseRgba(colorDiff.next), PorterDuff.Mode.SRC_ATOP);
        }

        // handle updated click handlers.
        EventLoop.disposeThunk(onOpenMore);
        EventLoop.disposeThunk(onGo);
        onOpenMore = JsEnv.nullThunk(newProps, "onOpenMore");
        onGo = JsEnv.nullThunk(newProps, "onGo");
    }

    @Override
    public void destroy(final JSONObject props) {
        // release click handlers.
        EventLoop.disposeThunk(onGo);
        EventLoop.disposeThunk(onOpenMore);
        onGo = null;
        onOpenMore = null;
    }

    /**
     * Draws the icon as one closed polygon, filled black unless a color filter is set, and
     * outlined with a 1 dp BORDER_GRAY stroke.
     */
    class DryingChamberDrawable extends Drawable {
        private static final int STROKE_WIDTH_DP = 1;
        private final Paint fillPaint;
        private final Paint borderPaint;
        private final Path drawablePath;
        private final int strokeWidthPx;


        DryingChamberDrawable(final DisplayMetrics displayMetrics) {
            fillPaint = new Paint(Paint.DITHER_FLAG | Paint.ANTI_ALIAS_FLAG);
            fillPaint.setColor(Color.BLACK);

            borderPaint = new Paint(Paint.DITHER_FLAG | Paint.ANTI_ALIAS_FLAG);
            strokeWidthPx = EnDrawUtil.dpToPxSize(displayMetrics, STROKE_WIDTH_DP);
            borderPaint.setStrokeWidth(strokeWidthPx);
            borderPaint.setStyle(Paint.Style.STROKE);
            borderPaint.setColor(BORDER_GRAY);

            drawablePath = new Path();
        }
        @Override
        protected void onBoundsChange(final Rect bounds) {
            super.onBoundsChange(bounds);
            // A stroke is centred on its path, so the outline is inset by half the stroke width to
            // keep the border inside the bounds. Coordinates start at 0 and ignore bounds.left and
            // bounds.top, which fits a View background. Example: with 48x40 px bounds and a 2 px
            // stroke, the inset is 1, boundsWidth is 47 and boundsHeight is 39. This gives the
            // points (1,1), (23,1), (23,19), (47,19), (47,39) and (1,39): a tab over the top-left
            // half above a full-width lower half.
            final int boundsHeight = bounds.height() - strokeWidthPx / 2;
            final int boundsWidth = bounds.width() - strokeWidthPx / 2;
            // Rewind clears the old outline so repeated bound changes do not pile up segments.
            drawablePath.rewind();
            drawablePath.moveTo(strokeWidthPx / 2, strokeWidthPx / 2);
            drawablePath.lineTo(boundsWidth / 2, strokeWidthPx / 2);
            drawablePath.lineTo(boundsWidth / 2, boundsHeight / 2);
            drawablePath.lineTo(boundsWidth, boundsHeight / 2);
            drawablePath.lineTo(boundsWidth, boundsHeight);
            drawablePath.lineTo(strokeWidthPx / 2, boundsHeight);
            drawablePath.close();
        }

        @Override
        public void draw(@NonNull final Canvas canvas) {
            canvas.drawPath(drawablePath, fillPaint);
            canvas.drawPath(drawablePath, borderPaint);
        }

        @Override
        public void setAlpha(final int alpha) {
            //do nothing
        }

        @Override
        public void setColorFilter(@Nullable final ColorFilter colorFilter) {
            fillPaint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            // The polygon leaves the top-right area empty and has antialiased edges, so the
            // drawable cannot report itself as opaque.
            return PixelFormat.TRANSLUCENT;
        }
    }

}
