/*
 * Lets a LinearLayout act as a shaded button by hosting the same EnButtonDrawable as EnButton2 and
 * implementing its host interface, with the same base-plus-adjustment padding. An optional aspect
 * attribute can also fix the height as a ratio of the measured width.
 */
package com.jalriro.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.jalriro.R;

public class EnButton2LinearLayout extends LinearLayout implements EnButtonInterface {
    int paddingLeft = 0, paddingTop = 0, paddingRight = 0, paddingBottom = 0;
    int paddingLeftAdjust = 0, paddingTopAdjust = 0, paddingRightAdjust = 0, paddingBottomAdjust = 0;
    final EnButton2.EnButtonDrawable drawable;
    private boolean depressed;
    /**
     * Height-to-width ratio; null when the attribute is absent, which leaves measuring unchanged.
     */
    private Float aspect;

    public EnButton2LinearLayout(Context context) {
        super(context);
        drawable = init();
    }

    public EnButton2LinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.EnButton2);
        // Same styleable and indices as EnButton2: 1 is the depressed flag and 0 the color index
        // into Button2Color.VALUES. It is read before init so the drawable's first computePadding
        // sees it.
        depressed = a.getBoolean(1, false);
        int colorIndex = a.getInt(0, 0);
        a.recycle();

        TypedArray a2 = context.obtainStyledAttributes(attrs, R.styleable.EnAspectLayout);
        // Set only when the attribute is present, so layouts without it keep ordinary measuring.
        if(a2.hasValue(0)){
            aspect = a2.getFloat(0, 1f);
        }
        a2.recycle();
        drawable = init();
        setColor(EnButton2.Button2Color.VALUES[colorIndex]);
    }

    private EnButton2.EnButtonDrawable init() {
        EnButton2.EnButtonDrawable drawable = new EnButton2.EnButtonDrawable(this);
        setBackground(drawable);
        return drawable;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if(aspect != null) {
            int measureSize = MeasureSpec.getSize(widthMeasureSpec);
            // Rounds width times aspect to the nearest pixel: a width of 300 with aspect 0.75
            // gives 225, and with 0.5 gives 150. Both specs become EXACTLY, so the layout takes
            // exactly that size.
            int height = (int) (measureSize * aspect + .5);
            int heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(measureSize, MeasureSpec.EXACTLY);
            super.onMeasure(widthMeasureSpec, heightSpec);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    public boolean isDepressed() {
        return this.depressed;
    }

    /**
     * Only the background changes, since a layout has no text color to set.
     */
    public void setColor(EnButton2.Button2Color color) {
        drawable.setColor(color);
    }

    void setDepressed(boolean depressed) {
        this.depressed = depressed;
        drawable.computePadding();
        invalidate();
    }

    void setCorners(int corners) {
        drawable.setCorners(corners);
    }

    @Override public void setPadding(int left, int top, int right, int bottom) {
        paddingLeft = left;
        paddingTop = top;
        paddingRight = right;
        paddingBottom = bottom;
        updatePadding();
    }

    @Override
    public void setPaddingAdjust(int left, int top, int right, int bottom) {
        paddingLeftAdjust = left;
        paddingTopAdjust = top;
        paddingRightAdjust = right;
        paddingBottomAdjust = bottom;
        updatePadding();
    }

    private void updatePadding() {
        super.setPadding(paddingLeft + paddingLeftAdjust, paddingTop + paddingTopAdjust, paddingRight + paddingRightAdjust, paddingBottom + paddingBottomAdjust);
    }
}
