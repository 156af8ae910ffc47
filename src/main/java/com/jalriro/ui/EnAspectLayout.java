/*
 * A FrameLayout whose height is its width times an aspect value, which is read from XML or set at
 * runtime.
 */
package com.jalriro.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.jalriro.R;

public class EnAspectLayout extends FrameLayout {

    private float aspect;

    public EnAspectLayout(Context context) {
        super(context);
    }

    public EnAspectLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        TypedArray typedArray = getContext().obtainStyledAttributes(attributeSet, R.styleable.EnAspectLayout);
        // Reads the first attribute of the styleable and defaults to 1, which gives a square; the
        // one-argument constructor skips this, so aspect stays 0 until setAspect is called.
        aspect = typedArray.getFloat(0, 1f);
        typedArray.recycle();
    }

    protected void onMeasure(int origW, int origH) {
        int w = MeasureSpec.getSize(origW);
        // Adding 0.5 before truncation rounds to the nearest pixel: a width of 300 with aspect
        // 0.5625 gives 169.
        int h = (int)(0.5 + w * aspect);
        super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
    }

    public void setAspect(float aspect) {
        this.aspect = aspect;
        // requestLayout makes onMeasure run again with the new ratio.
        requestLayout();
    }

}
