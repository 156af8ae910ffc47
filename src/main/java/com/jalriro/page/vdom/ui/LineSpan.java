/*
 * Turns a JSON array of span descriptions into a Spannable whose inline pieces scale with a given
 * text size, and decides whether a new array needs a rebuild. Each enum constant handles one
 * spanType value: build looks the constant up by that string with valueOf and lets it append
 * characters, plus an ImageSpan for drawable kinds, to one shared builder. arrayShouldUpdate
 * compares old and new arrays position by position and asks the matching constant whether its own
 * fields differ.
 */
package com.jalriro.page.vdom.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalriro.R;
import com.jalriro.page.vdom.diff.StringDiff;
import com.jalriro.page.vdom.drawable.CircleTextDrawable;
import com.jalriro.util.EnDrawUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A span that appears inline a text line and its appearance is accommodated with the text size.
 */
public enum LineSpan {

    /**
     * Plain text: rebuilt when the text field differs, appended with no span.
     */
    text {
        @Override
        public boolean shouldUpdate(@NonNull JSONObject from, @NonNull JSONObject to) {
            return new StringDiff(from, to, "text").hasChanged;
        }

        @Override
        public void append(float textSize, SpannableStringBuilder builder, JSONObject fromDart, Context context) {
            String textContent = fromDart.optString("text");
            builder.append(textContent);
        }
    },
    /**
     * A numbered circle drawable sized from the line's text size; only a change of the number
     * field triggers a rebuild.
     */
    circleNumber {
        @Override
        public boolean shouldUpdate(@NonNull JSONObject from, @NonNull JSONObject to) {
            return new StringDiff(from, to, "number").hasChanged;
        }

        @Override
        public void append(float textSize, SpannableStringBuilder builder, JSONObject fromDart, Context context) {
            // For textSize 40 the circle text size comes from 28f and the drawable is 48 by 48 px,
            // so the badge stays slightly taller than the text.
            int circleTextSize = EnDrawUtil.floatToIntSize(textSize * .7f);
            int drawableSize = Math.round(textSize * 1.2f);
            String number = fromDart.optString("number");
            CircleTextDrawable drawable = new CircleTextDrawable(circleTextSize);
            //Square bounds sized from the passed in text size
            drawable.setBounds(0, 0, drawableSize, drawableSize);
            drawable.setText(number);
            ImageSpan span = new ImageSpan(drawable, DynamicDrawableSpan.ALIGN_BOTTOM);
            // The number itself is appended and covered by the ImageSpan, so the drawable shows in
            // its place while the underlying text still holds the digits; text later inserted at
            // the span's start joins the span, text at its end does not.
            int start = builder.length();
            builder.append(number);
            builder.setSpan(span, start, builder.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }
    },
    /**
     * A tinted down-arrow in a box one text size wide; only iconColor is compared.
     */
    dropDownIcon {
        @Override
        public boolean shouldUpdate(@NonNull JSONObject from, @NonNull JSONObject to) {
            return new StringDiff(from, to, "iconColor").hasChanged;
        }

        @Override
        public void append(float textSize, SpannableStringBuilder builder, JSONObject fromDart, Context context) {
            String iconColor = fromDart.optString("iconColor");
            Drawable container = new DropDownIconContainer(textSize, context);
            // Bounds come from the container's intrinsic size because ImageSpan measures its
            // drawable by those bounds.
            container.setBounds(0, 0, container.getIntrinsicWidth(), container.getIntrinsicHeight());
            // The resulting colour filter is passed through to the arrow drawable, tinting its
            // pixels with SRC_ATOP.
            container.setColorFilter(EnDrawUtil.parseRgba(iconColor), PorterDuff.Mode.SRC_ATOP);
            ImageSpan span = new ImageSpan(container, DynamicDrawableSpan.ALIGN_BOTTOM);
            int start = builder.length();
            // A single space stands in for the icon so the ImageSpan has one character to replace.
            builder.append(" ");
            builder.setSpan(span, start, builder.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }

        // Box is textSize wide and 1.2 times textSize tall, with the arrow, 0.75 times textSize
        // square, centred in it; for textSize 24 the box comes from 24f by 28.8f and the arrow
        // from 18f, so if those round to 24 and 18 the horizontal offset is 3 px.
        class DropDownIconContainer extends Drawable {
            final float DROP_DOWN_ICON_SIZE_MULTIPLIER = 9f / 12;
            final float CONTAINER_HEIGHT_SIZE_MULTIPLIER = 1.2f;
            final int dropDownIconSize;
            final float textSize;
            final Drawable dropDown;

            DropDownIconContainer(float textSize, Context context) {
                this.textSize = textSize;
                this.dropDownIconSize = EnDrawUtil.floatToIntSize(textSize * DROP_DOWN_ICON_SIZE_MULTIPLIER);
                dropDown = context.getResources().getDrawable(R.drawable.vdom_arrow_down);
                dropDown.setBounds(0, 0, dropDownIconSize, dropDownIconSize);
            }

            @Override
            public void draw(@NonNull Canvas canvas) {
                int available_height = getBounds().height();
                int available_width = getBounds().width();
                canvas.save();
                //center the icon
                canvas.translate((available_width - dropDownIconSize) / 2, (available_height - dropDownIconSize) / 2);
                dropDown.draw(canvas);
                canvas.restore();
            }

            @Override
            public void setColorFilter(ColorFilter colorFilter) {
                dropDown.setColorFilter(colorFilter);
            }

            @Override
            public int getOpacity () {
                return PixelFormat.TRANSLUCENT;
            }

            @Override
            public void setAlpha(int alpha) {

            }

            @Override
            public int getIntrinsicHeight() {
                return EnDrawUtil.floatToIntSize(textSize * CONTAINER_HEIGHT_SIZE_MULTIPLIER);
            }

            @Override
            public int getIntrinsicWidth() {
                return EnDrawUtil.floatToIntSize(textSize);
            }
        }
    },
    /**
     * A small fixed-size numbered circle raised above the text bottom; rebuilt when either the
     * number or the color field changes.
     */
    topCircleNumber {
        @Override
        public boolean shouldUpdate(@NonNull JSONObject from, @NonNull JSONObject to) {
            final StringDiff numberDiff = new StringDiff(from, to, "number");
            final StringDiff colorDiff = new StringDiff(from, to, "color");
            return numberDiff.hasChanged || colorDiff.hasChanged;
        }

        @Override
        public void append(float textSize, SpannableStringBuilder builder, JSONObject fromDart, Context context) {
            String number = fromDart.optString("number");
            String color = fromDart.optString("color");
            Drawable container = new CircleContainer(textSize, number, context);
            // SRC_IN paints the filter colour wherever the circle drawable draws, using that
            // drawable's alpha.
            container.setColorFilter(EnDrawUtil.parseRgba(color), PorterDuff.Mode.SRC_IN);
            container.setBounds(0, 0, container.getIntrinsicWidth(), container.getIntrinsicHeight());
            ImageSpan imageSpan = new ImageSpan(container, DynamicDrawableSpan.ALIGN_BOTTOM);
            int start = builder.length();
            builder.append(number);
            builder.setSpan(imageSpan, start, builder.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }

        // Unlike the other drawables the circle is 13dp with 8sp text regardless of textSize; only
        // the container's height scales. The circle sits at the top, shifted right by 2dp of
        // padding, and the extra 0.6 times textSize below it, with ALIGN_BOTTOM, lifts it above
        // the line bottom: for textSize 30 the height is drawableSize plus 18 px.
        class CircleContainer extends Drawable {
            private final float CIRCLE_DRAWABLE_SIZE_DP = 13f;
            private final float CIRCLE_TEXT_SIZE_SP = 8f;
            private final float LEFT_PADDING_DP = 2f;
            private final float HEIGHT_MULTIPLIER = .6f;
            private final float textSize;
            private final int drawableSize;
            private final int leftPadding;
            private final CircleTextDrawable circleTextDrawable;

            CircleContainer(float textSize, String text, Context context) {
                this.textSize = textSize;
                final DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
                drawableSize = EnDrawUtil.dpToPxSize(displayMetrics, CIRCLE_DRAWABLE_SIZE_DP);
                int circleTextSize = EnDrawUtil.spToPxSize(displayMetrics, CIRCLE_TEXT_SIZE_SP);
                leftPadding = EnDrawUtil.dpToPxSize(displayMetrics, LEFT_PADDING_DP);
                circleTextDrawable = new CircleTextDrawable(circleTextSize);
                circleTextDrawable.setBounds(leftPadding, 0, drawableSize + leftPadding, drawableSize);
                circleTextDrawable.setText(text);
            }

            @Override
            public void draw(@NonNull Canvas canvas) {
                circleTextDrawable.draw(canvas);
            }

            @Override
            public void setColorFilter(ColorFilter colorFilter) {
                circleTextDrawable.setColorFilter(colorFilter);
            }

            @Override
            public int getOpacity() {
                return PixelFormat.TRANSLUCENT;
            }

            @Override
            public void setAlpha(int alpha) {
            }

            @Override
            public int getIntrinsicWidth() {
                return drawableSize + leftPadding;
            }

            @Override
            public int getIntrinsicHeight() {
                return EnDrawUtil.floatToIntSize(textSize * HEIGHT_MULTIPLIER + drawableSize);
            }
        }
    },
    /**
     * A short string drawn at half the text size and lifted above the baseline; rebuilt when the
     * text or textColor field changes.
     */
    superScript {
        @Override
        public boolean shouldUpdate(JSONObject from, JSONObject to) {
            final StringDiff textDiff = new StringDiff(from, to, "text");
            final StringDiff colorDiff = new StringDiff(from, to, "textColor");
            return textDiff.hasChanged || colorDiff.hasChanged;
        }

        @Override
        public void append(float textSize, SpannableStringBuilder builder, JSONObject fromDart, Context context) {
            String text = fromDart.optString("text");
            int color = EnDrawUtil.parseRgba(fromDart.optString("textColor"));
            Drawable drawableContainer = new SuperScriptContainer(textSize, text, context);
            drawableContainer.setBounds(0, 0, drawableContainer.getIntrinsicWidth(), drawableContainer.getIntrinsicHeight());
            drawableContainer.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            // ALIGN_BASELINE rests the drawable's bottom on the text baseline, so the empty space
            // below the symbol raises it.
            ImageSpan builtSpan = new ImageSpan(drawableContainer, DynamicDrawableSpan.ALIGN_BASELINE);
            int start = builder.length();
            builder.append(" ");
            builder.setSpan(builtSpan, start, builder.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }

        // Height is textHeight plus 0.4 times textSize with the symbol drawn at the top, its
        // baseline at textHeight, so for textSize 20 the symbol, painted at size 10, sits about 8
        // px above the line's baseline; width is the measured advance of the symbol.
        class SuperScriptContainer extends Drawable {
            private static final float HEIGHT_MULTIPLIER = .4f;
            private final float textSize;
            private final String symbol;
            private final int textHeight;
            private final TextPaint textPaint = new TextPaint();

            SuperScriptContainer(float textSize, String symbol, Context context) {
                // Black is only a base colour; the SRC_ATOP filter set in append replaces it with
                // the parsed textColor.
                textPaint.setColor(Color.BLACK);
                int symbolSize = EnDrawUtil.floatToIntSize(textSize / 2);
                textPaint.setTextSize(symbolSize);
                this.symbol = symbol;
                this.textSize = textSize;
                Rect measuredText = new Rect();
                textPaint.getTextBounds(symbol, 0, symbol.length(), measuredText);
                textHeight = measuredText.height();
            }

            @Override
            public void draw(Canvas canvas) {
                canvas.drawText(symbol, 0, textHeight, textPaint);
            }

            @Override
            public void setColorFilter(ColorFilter colorFilter) {
                textPaint.setColorFilter(colorFilter);
            }

            @Override
            public int getOpacity() {
                return PixelFormat.TRANSLUCENT;
            }

            @Override
            public void setAlpha(int alpha) {
            }

            @Override
            public int getIntrinsicWidth() {
                return EnDrawUtil.floatToIntSize(textPaint.measureText(symbol));
            }

            @Override
            public int getIntrinsicHeight() {
                return EnDrawUtil.floatToIntSize(textSize * HEIGHT_MULTIPLIER + textHeight);
            }
        }
    };

    /**
     * Receives two span objects already known to share a spanType and reports whether the fields
     * that constant reads differ.
     */
    public abstract boolean shouldUpdate(@NonNull JSONObject from, @NonNull JSONObject to);

    /**
     * A null old array means nothing was built yet, so it always updates. Otherwise elements are
     * compared by index: a length change, a differing spanType or that type's own shouldUpdate
     * forces a rebuild, so moving the same spans to new positions also counts as a change; for
     * example an old array holding one text span against a new one holding text and circleNumber
     * returns true on length alone.
     */
    public static boolean arrayShouldUpdate(@Nullable JSONArray from, @NonNull JSONArray to) {
        if (from == null) {
            return true;
        }
        if (from.length() != to.length()) {
            return true;
        }
        for (int i = 0; i < to.length(); i++) {
            JSONObject fromSpan = from.optJSONObject(i);
            JSONObject toSpan = to.optJSONObject(i);
            final String fromType = fromSpan.optString("spanType");
            final String toType = toSpan.optString("spanType");
            if (!fromType.equals(toType)) {
                return true;
            }
            // Types already match here, so the constant for toType can compare both objects by its
            // own fields.
            if (valueOf(toType).shouldUpdate(fromSpan, toSpan)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the line span contents.
     *
     * @param textSize  The text size that the spans should accommodate.
     * @param fromDart  The serialized json data of the spans.
     * @param context   The context where the line span is used.
     * @return the built spannable
     */
    public static Spannable build(float textSize, JSONArray fromDart, Context context) {
        // Constants append in array order onto this one builder, and each takes its span start
        // from the builder's current length, so every span lands after all earlier content.
        SpannableStringBuilder builder = new SpannableStringBuilder();
        for (int i = 0; i < fromDart.length(); i++) {
            final JSONObject fromSpan = fromDart.optJSONObject(i);
            final String spanType = fromSpan.optString("spanType");
            // valueOf throws IllegalArgumentException when spanType names no constant.
            valueOf(spanType).append(textSize, builder, fromSpan, context);
        }
        return builder;
    }

    /**
     * Each constant appends its characters at the builder's end and, for drawable kinds, covers
     * them with an ImageSpan sized from textSize.
     */
    public abstract void append(float textSize, SpannableStringBuilder builder, JSONObject fromDart, Context context);
}
