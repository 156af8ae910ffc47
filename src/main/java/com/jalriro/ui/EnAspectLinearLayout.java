/*
 * A LinearLayout whose height is derived from its width, its aspect value and the number of weight
 * units or children that share it.
 */
package com.jalriro.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.jalriro.R;

public class EnAspectLinearLayout extends LinearLayout {

    /**
     * Stays 1 when neither XML nor the float constructor supplies a value.
     */
    private float aspect = 1f;

    public EnAspectLinearLayout( Context context ) {
        super( context );
    }

    public EnAspectLinearLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        // Uses the EnAspectLayout styleable, so both layouts accept the same XML attribute.
        TypedArray typedArray = getContext().obtainStyledAttributes(attributeSet, R.styleable.EnAspectLayout);
        aspect = typedArray.getFloat(0, 1f);
        typedArray.recycle();
    }

    public EnAspectLinearLayout(Context context, float aspect) {
        super(context);
        this.aspect = aspect;
    }

    public void setAspect(float aspect) {
        this.aspect = aspect;
        requestLayout();
    }

    @Override
    protected void onMeasure(int origW, int origH) {
        float weight_sum = getWeightSum();
        if( weight_sum <= 0 ) {
            // Without a weight sum each child counts as one unit; an empty layout gives 0, so a
            // positive aspect divides to infinity and the cap below makes the height equal the
            // width.
            weight_sum = getChildCount();
        }

        // Constrain the item aspect ratio to not be taller than the width
        float subaspect = Math.min( 1f, aspect / weight_sum );
        // Padding is added on top, so the ratio covers only the content height: aspect 3 over 4
        // children gives 0.75, and a width of 400 px gives 300 px plus padding.
        int w = MeasureSpec.getSize(origW),
                h = Math.round(w * subaspect) + getPaddingTop() + getPaddingBottom();
        super.onMeasure( MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                 MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
    }

}
