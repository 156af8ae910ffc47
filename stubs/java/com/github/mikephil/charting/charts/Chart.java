// Stand-in for MPAndroidChart's chart base (com.github.mikephil.charting), which is not served by
// any registry. Written from the project's callers: a View that keeps its data and settings and
// draws the data (see LineChart and PieChart); the description and legend are kept, not drawn.
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.ComponentBase;
import com.github.mikephil.charting.components.Description;

public abstract class Chart<T> extends View {
    protected T data;
    protected Description description = new Description();
    protected final ComponentBase legend = new ComponentBase();
    protected boolean touchEnabled = true;
    /** How much of the data animateY has drawn so far, 0 to 1. */
    protected float phaseY = 1f;

    public Chart(Context context) {
        super(context);
    }

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(T data) {
        this.data = data;
        invalidate();
    }

    public void setDescription(Description description) {
        this.description = description;
    }

    public ComponentBase getLegend() {
        return legend;
    }

    public void setTouchEnabled(boolean enabled) {
        this.touchEnabled = enabled;
    }

    /** Grows the drawing along the y axis (pie: the slices' angles) from nothing over the time. */
    public void animateY(int durationMillis) {
        final ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(durationMillis);
        animator.addUpdateListener(a -> {
            phaseY = (float) a.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    protected float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }
}
