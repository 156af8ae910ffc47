/*
 * Extends TextView with optional adaptive text size. When both bounds are non-negative, the text
 * size is set to the largest whole pixel size in that range at which the whole text, measured as a
 * single line, is narrower than the content width. Changes to size, text or bounds set a flag, and
 * the size is recomputed lazily in onDraw before the text is drawn.
 */
package com.jalriro.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.jalriro.R;

public class EnTextView extends TextView {
    private static final String DOUBLE_BYTE_WORDJOINER = "\u2060";

    /**
     * A negative bound, the default when the attribute is absent, turns adaptive sizing off.
     */
    private float minAdaptiveSize = -1;
    private float maxAdaptiveSize = -1;
    private boolean needAdapt = false;

    /**
     * A separate paint copy used only for measuring, so trial sizes never touch the view's own
     * paint.
     */
    private final TextPaint textPaint;

    private float spacingMult = 1.0f;
    private float spacingAdd = 0.0f;

    public EnTextView(Context context) {
        super(context);
        textPaint = new TextPaint(getPaint());
    }

    public EnTextView(Context context, Typeface font) {
        super(context);
        textPaint = new TextPaint(getPaint());
        if (font != null) {
            setTypeface(font);
        }
    }

    public EnTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint = new TextPaint(getPaint());
        setupAttrs(context, attrs);
    }

    public EnTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        textPaint = new TextPaint(getPaint());
        setupAttrs(context, attrs);
    }

    private void setupAttrs(Context context, AttributeSet attrs) {
        // Indices are attribute positions within R.styleable.EnTextView
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.EnTextView);
        float min = ta.getDimension(1, -1);
        float max = ta.getDimension(0, -1);
        ta.recycle();
        setAdaptive(min, max);
    }

    /**
     * Bounds are in pixels, and the next draw recomputes the size.
     */
    public void setAdaptive(float minTextSize, float maxTextSize) {
        minAdaptiveSize = minTextSize;
        maxAdaptiveSize = maxTextSize;
        needAdapt = true;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (needAdapt) {
            adaptTextSize();
        }
        super.onDraw(canvas);
    }

    /**
     * Returns early, leaving needAdapt set so a later draw retries, when sizing is off, there is
     * no content width yet, or the text is empty.
     */
    private void adaptTextSize() {
        if (minAdaptiveSize < 0 || maxAdaptiveSize < 0) {
            return;
        }

        CharSequence text = getText();

        int width = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        if (width == 0) {
            return;
        }

        if (TextUtils.isEmpty(text)) {
            return;
        }

        int min = (int) Math.floor(minAdaptiveSize);
        int max = (int) Math.ceil(maxAdaptiveSize);
        int median = 0;

        // Binary search. With bounds 10 and 20, a width of 100 and text measuring 6 px per unit of
        // size, the medians are 15 (90, fits), 18 (108), 16 (96, fits) and 17 (102). The search
        // ends with max at 16.
        while (min <= max) {
            median = (min+max)/2;
            textPaint.setTextSize(median);
            int size = (int) textPaint.measureText(text, 0, text.length());
            if (size < width) {
                min = median + 1;
            }
            else {
                max = median - 1;
            }
        }
        // max is the largest size that fit. If even the minimum does not fit, max ends one below
        // the minimum.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, max);
        needAdapt = false;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        needAdapt = true;
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        needAdapt = true;
    }

    @Override
    public void setLineSpacing(float add, float mult) {
        super.setLineSpacing(add, mult);
        spacingMult = mult;
        spacingAdd = add;
    }
}
