/*
 * Draws a soft band across the bottom of a RelativeLayout that fades from dark at its top to
 * transparent at its bottom. Each constructor converts the fixed dp height to pixels and builds
 * the gradient paint once, and onDraw paints the band into the bottom shadowHeight pixels on every
 * draw.
 */
package com.jalriro.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;

public class EnRelativeLayoutWithBottomShadow extends RelativeLayout {

    /**
     * In dp; converted to pixels by display density, e.g. 16 px at density 2.
     */
    private final static float SHADOW_HEIGHT = 8f;
    private final static int SHADE_LIGHTEST = Color.argb(0, 0, 0, 0);
    /**
     * The gradient runs from this colour at the top of the band to SHADE_LIGHTEST at the bottom.
     */
    private final static int SHADE_DARKEST = Color.argb(30, 0, 0, 0);

    private final int shadowHeight;
    private final Paint shadowPaint;

    public EnRelativeLayoutWithBottomShadow(Context context) {
        super(context);
        // A ViewGroup skips onDraw by default; clearing this flag lets the shadow draw. Every
        // constructor repeats this step.
        setWillNotDraw(false);
        shadowHeight = Math.round(
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, SHADOW_HEIGHT,
                        getContext().getResources().getDisplayMetrics()));
        shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        // The gradient spans y 0 to shadowHeight in local coordinates, which is why onDraw
        // translates the canvas rather than offsetting the rectangle.
        shadowPaint.setShader(new LinearGradient(0, 0, 0, shadowHeight,
                new int[] {SHADE_DARKEST, SHADE_LIGHTEST}, null, Shader.TileMode.CLAMP));
    }

    public EnRelativeLayoutWithBottomShadow(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        shadowHeight = Math.round(
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, SHADOW_HEIGHT,
                        getContext().getResources().getDisplayMetrics()));
        shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        shadowPaint.setShader(new LinearGradient(0, 0, 0, shadowHeight,
                new int[] {SHADE_DARKEST, SHADE_LIGHTEST}, null, Shader.TileMode.CLAMP));
    }

    public EnRelativeLayoutWithBottomShadow(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setWillNotDraw(false);
        shadowHeight = Math.round(
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, SHADOW_HEIGHT,
                        getContext().getResources().getDisplayMetrics()));
        shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        shadowPaint.setShader(new LinearGradient(0, 0, 0, shadowHeight,
                new int[] {SHADE_DARKEST, SHADE_LIGHTEST}, null, Shader.TileMode.CLAMP));
    }

    /**
     * Only API 21 and later provide the four-argument super constructor.
     */
    @TargetApi(21)
    public EnRelativeLayoutWithBottomShadow(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setWillNotDraw(false);
        shadowHeight = Math.round(
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, SHADOW_HEIGHT,
                        getContext().getResources().getDisplayMetrics()));
        shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        shadowPaint.setShader(new LinearGradient(0, 0, 0, shadowHeight,
                new int[] {SHADE_DARKEST, SHADE_LIGHTEST}, null, Shader.TileMode.CLAMP));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // onDraw runs before the children are drawn, so any child reaching the bottom edge is
        // painted over the shadow.
        super.onDraw(canvas);
        // Saving and restoring undoes the translation, so later drawing uses normal coordinates.
        canvas.save();
        canvas.translate(0, getHeight() - shadowHeight);
        canvas.drawRect(0, 0, getWidth(), shadowHeight, shadowPaint);
        canvas.restore();
    }
}
