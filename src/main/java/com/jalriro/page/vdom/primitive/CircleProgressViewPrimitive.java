/*
 * Draws a circular progress gauge as the background of a square ViewGroup that centers a single
 * child inside the ring. Whenever its bounds change, the drawable derives three concentric circle
 * sizes. It then draws a gray track with thin border rings, a blue sweep-gradient progress arc
 * starting at the bottom, and a shaded target band with black ticks at both ends. The layout sets
 * the drawable's bounds during onMeasure, before measuring the child, so the inner square size it
 * hands the child is already current. render mounts or removes the child through a Slot and
 * forwards changed angle, targetStart and targetEnd integer props to the drawable.
 */
package com.jalriro.page.vdom.primitive;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.jalriro.page.vdom.diff.IntegerDiff;
import com.jalriro.page.vdom.render.Orchestrator;
import com.jalriro.page.vdom.render.RenderPass;
import com.jalriro.page.vdom.slot.Slot;

import org.json.JSONObject;

public final class CircleProgressViewPrimitive extends Primitive {
    private static final String CHILD = "child";

    public final static class CircleProgressDrawable extends Drawable {
        @Override
        public void setAlpha(int i) {

        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {

        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }

        /**
         * Ring thicknesses in dp, converted to px in the constructor by display density.
         */
        private final static float MAIN_THICKNESS_DP = 22;
        private final static float TARGET_THICKNESS_DP = 21;
        private final static float MAIN_BORDER_THICKNESS_DP = 1;
        private final static float TARGET_STRIKE_WIDTH_DP = 21;
        private final static int TARGET_STRIKE_BLACK = 0xFF000000;
        private final static int MOISTURE_BLUE_LIGHT = Color.argb(255, 0, 217, 255);
        private final static int MOISTURE_BLUE_MID = Color.argb(255, 0, 160, 254);
        private final static int MOISTURE_BLUE_DARK = Color.argb(255, 64, 125, 254);
        private final static int MAIN_BACKGROUND_COLOR = Color.argb(255, 244, 245, 247);
        private final static int MAIN_BORDER_COLOR = Color.argb(255, 204, 204, 204);
        private final static int TARGET_GRAY_DARK = Color.argb(255, 244, 245, 247);
        private final static int TARGET_GRAY_LIGHT = Color.argb(255, 255, 255, 255);
        private final static int[] MAIN_GRADIENT_COLORS = new int[]{MOISTURE_BLUE_LIGHT, MOISTURE_BLUE_MID, MOISTURE_BLUE_DARK};
        /**
         * Paired with the stop positions [0, start, middle, end, 1] built in
         * invalidateTargetBackgroundColor. The dark gray falls on the band's two ends and white on
         * its midpoint, so the band lightens toward its center.
         */
        private final static int[] TARGET_GRADIENT_COLORS = new int[]{TARGET_GRAY_LIGHT, TARGET_GRAY_DARK, TARGET_GRAY_LIGHT, TARGET_GRAY_DARK, TARGET_GRAY_LIGHT};
        private final Rect mainRect = new Rect();
        private final Rect mainBorderInnerRect = new Rect();
        private final Rect mainBorderOuterRect = new Rect();
        private final Rect targetRect = new Rect();
        private final int mainThicknessPx;
        private final int targetThicknessPx;
        private final int mainBorderThicknessPx;
        private final int targetStrikeWidthPx;
        private final Paint mainPaint;
        private final Paint mainBackgroundPaint;
        private final Paint mainBorderPaint;
        private final Paint targetBackgroundPaint;
        private final Paint targetStrikePaint;
        private final Paint mainStartAndEndPaint;
        /**
         * Degrees measured clockwise from the bottom of the circle. setAngle clamps arcAngle to
         * 0..360; the target angles are stored unclamped.
         */
        private float arcAngle = 0f;
        private float targetStartAngle = 0f;
        private float targetEndAngle = 0f;

        CircleProgressDrawable(Context context) {
            final DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            mainThicknessPx = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, MAIN_THICKNESS_DP, displayMetrics));
            targetThicknessPx = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, TARGET_THICKNESS_DP, displayMetrics));
            mainBorderThicknessPx = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, MAIN_BORDER_THICKNESS_DP, displayMetrics));
            targetStrikeWidthPx = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, TARGET_STRIKE_WIDTH_DP, displayMetrics));

            targetStrikePaint = new Paint();
            targetStrikePaint.setAntiAlias(true);
            targetStrikePaint.setStyle(Paint.Style.STROKE);
            targetStrikePaint.setStrokeWidth(targetStrikeWidthPx);
            targetStrikePaint.setColor(TARGET_STRIKE_BLACK);

            targetBackgroundPaint = new Paint();
            targetBackgroundPaint.setAntiAlias(true);
            targetBackgroundPaint.setStyle(Paint.Style.STROKE);
            targetBackgroundPaint.setStrokeWidth(targetThicknessPx);

            mainBackgroundPaint = new Paint();
            mainBackgroundPaint.setAntiAlias(true);
            mainBackgroundPaint.setStyle(Paint.Style.STROKE);
            mainBackgroundPaint.setColor(MAIN_BACKGROUND_COLOR);
            mainBackgroundPaint.setStrokeWidth(mainThicknessPx);

            mainBorderPaint = new Paint();
            mainBorderPaint.setAntiAlias(true);
            mainBorderPaint.setStyle(Paint.Style.STROKE);
            mainBorderPaint.setColor(MAIN_BORDER_COLOR);
            mainBorderPaint.setStrokeWidth(mainBorderThicknessPx);

            mainPaint = new Paint();
            mainPaint.setAntiAlias(true);
            mainPaint.setStyle(Paint.Style.STROKE);
            mainPaint.setStrokeWidth(mainThicknessPx);

            mainStartAndEndPaint = new Paint();
            mainStartAndEndPaint.setAntiAlias(true);
            mainStartAndEndPaint.setStyle(Paint.Style.STROKE);
            mainStartAndEndPaint.setStrokeWidth(mainThicknessPx);
            mainStartAndEndPaint.setColor(MAIN_BORDER_COLOR);
        }

        @Override
        protected void onBoundsChange(@NonNull final Rect bounds) {
            super.onBoundsChange(bounds);

            // Worked example: with 300x300 bounds at density 2, targetThickness is 42 and
            // mainThickness is 44. That gives targetSize 258, mainSize 170, outer border 214 and
            // inner border 126. The 44px main stroke on a 170 circle spans 126..214, so the
            // borders trace its edges, and the 42px target stroke reaches exactly the 300px
            // bounds.
            int targetSize = Math.min(bounds.height(),bounds.width()) - targetThicknessPx;
            int mainSize = targetSize - mainThicknessPx * 2;
            int mainBorderOuterSize = mainThicknessPx + mainSize;
            int mainBorderInnerSize = mainSize - mainThicknessPx;

            // Every rect is anchored at 0,0; draw translates the canvas to center each one, so
            // each centerX is half its size.
            targetRect.set(0,0,targetSize,targetSize);
            mainRect.set(0,0,mainSize,mainSize);
            mainBorderInnerRect.set(0,0,mainBorderInnerSize, mainBorderInnerSize);
            mainBorderOuterRect.set(0,0,mainBorderOuterSize, mainBorderOuterSize);

            SweepGradient shader = new SweepGradient(mainRect.centerX(), mainRect.centerY(), MAIN_GRADIENT_COLORS, null);
            Matrix gradientMatrix = new Matrix();
            // Rotating the sweep by 90 degrees moves the gradient's first color to the bottom,
            // where the progress arc starts.
            gradientMatrix.preRotate(90, mainRect.centerX(), mainRect.centerY());
            shader.setLocalMatrix(gradientMatrix);
            mainPaint.setShader(shader);

            invalidateTargetBackgroundColor();
        }

        void invalidateTargetBackgroundColor() {
            // Example: start 30 and end 120 give stops 0.083, 0.208 (midpoint) and 0.333 within
            // the full turn.
            float startFraction = (this.targetStartAngle)/360f;
            float endFraction = (this.targetEndAngle)/360f;

            // Only the slice from start to end is drawn with this paint, so only that part of the
            // gradient is ever visible.
            SweepGradient shader = new SweepGradient(targetRect.centerX(), targetRect.centerY(), TARGET_GRADIENT_COLORS, new float[]{0f, startFraction, (startFraction+endFraction)/2, endFraction, 1f});
            Matrix gradientMatrix = new Matrix();
            gradientMatrix.preRotate(90, targetRect.centerX(), targetRect.centerY());
            shader.setLocalMatrix(gradientMatrix);
            targetBackgroundPaint.setShader(shader);
        }

        @Override
        public void draw(Canvas canvas) {
            final Rect bounds = getBounds();

            canvas.save();
            // Order matters: track first, then the border rings, then progress, then the target.
            // Each later layer paints over the earlier ones.
            canvas.translate((bounds.width() - mainRect.width()) / 2, (bounds.height() - mainRect.height()) / 2);
            canvas.drawArc(new RectF(mainRect), 0.0f, 360.0f, false, mainBackgroundPaint);
            canvas.restore();

            canvas.save();
            canvas.translate((bounds.width() - mainBorderOuterRect.width()) / 2, (bounds.height() - mainBorderOuterRect.width()) / 2);
            canvas.drawArc(new RectF(mainBorderOuterRect), 0.0f, 360.0f, false, mainBorderPaint);
            canvas.restore();

            canvas.save();
            canvas.translate((bounds.width() - mainBorderInnerRect.width()) / 2, (bounds.height() - mainBorderInnerRect.width()) / 2);
            canvas.drawArc(new RectF(mainBorderInnerRect), 0.0f, 360.0f, false, mainBorderPaint);
            canvas.restore();

            canvas.save();
            canvas.translate((bounds.width() - mainRect.width()) / 2, (bounds.height() - mainRect.height()) / 2);
            // Adding 90 turns the drawable's bottom-based angles into Canvas angles, where 0 is
            // three o'clock. The arc starts one degree past the bottom, and the 2-degree gray cap
            // over 90..92 marks its start only when there is progress.
            canvas.drawArc(new RectF(mainRect), 91.0f, arcAngle, false, mainPaint);
            if (arcAngle != 0f) {
                canvas.drawArc(new RectF(mainRect), 90.0f, 2.0f, false, mainStartAndEndPaint);
            }
            canvas.restore();

            canvas.save();
            canvas.translate((bounds.width() - targetRect.width()) / 2, (bounds.height() - targetRect.height()) / 2);
            // The band spans start to end clockwise from the bottom. Each tick starts 1 degree
            // before its angle (+89) and runs 2 degrees, so it is centered on the band's ends.
            canvas.drawArc(new RectF(targetRect), this.targetStartAngle + 90f, this.targetEndAngle - this.targetStartAngle, false, targetBackgroundPaint);
            canvas.drawArc(new RectF(targetRect), this.targetStartAngle + 89f, 2.0f, false, targetStrikePaint);
            canvas.drawArc(new RectF(targetRect), this.targetEndAngle + 89f, 2.0f, false, targetStrikePaint);
            canvas.restore();
        }

        // Side length of the square inscribed in the inner border circle.
        public Double getInnerSquareSpace() {
            // Example: an inner width of 126 gives 126*126/2 = 7938 in int arithmetic, whose root
            // is about 89.1.
            int width = mainBorderInnerRect.width();

            return Math.sqrt(width*width/2);
        }

        void setAngle(float angle) {
            // Example: 400 is drawn as a full 360-degree ring and -10 as no arc.
            if (angle > 360f) {
               this.arcAngle = 360f;
            } else if (angle < 0f) {
                this.arcAngle = 0f;
            } else {
                this.arcAngle = angle;
            }

            invalidateSelf();
        }

        void setTargetStartAngle(float startAngle) {
            this.targetStartAngle = startAngle;

            // The target gradient's stop positions depend on both target angles, so the shader is
            // rebuilt before redrawing.
            invalidateTargetBackgroundColor();
            invalidateSelf();
        }

        void setTargetEndAngle(float endAngle) {
            this.targetEndAngle = endAngle;

            invalidateTargetBackgroundColor();
            invalidateSelf();
        }
    }

    /**
     * An inner (non-static) class, so it can reach the enclosing primitive's
     * circleProgressDrawable.
     */
    final class CircleProgressViewLayout extends ViewGroup {
        View innerView = null;

        public CircleProgressViewLayout(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(final int widthSpec, final int heightSpec) {
            final int width = MeasureSpec.getSize(widthSpec);
            final int height = MeasureSpec.getSize(heightSpec);
            // Spec sizes are used regardless of spec mode, and the gauge is a square sized to the
            // smaller side.
            final int size = Math.min(width, height);

            // Setting bounds here triggers onBoundsChange, so getInnerSquareSpace reflects the new
            // size before the child is measured to that exact square.
            circleProgressDrawable.setBounds(0, 0, size, size);

            if (null != innerView) {
                innerView.measure(
                    MeasureSpec.makeMeasureSpec(circleProgressDrawable.getInnerSquareSpace().intValue(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(circleProgressDrawable.getInnerSquareSpace().intValue(), MeasureSpec.EXACTLY)
                );
            }

            setMeasuredDimension(
                    MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY)
            );
        }

        @Override
        protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
            // With no child there is nothing to place; the ring itself is the background.
            if (null == innerView) {
                return;
            }

            final int innerWidth = innerView.getMeasuredWidth();
            final int innerHeight = innerView.getMeasuredHeight();

            final int parentWidth = right - left;
            final int parentHeight = bottom - top;

            // Centers the child: a parent width of 300 and a child width of 89 give l = 105 and r
            // = 194.
            final int l = (parentWidth - innerWidth) / 2;
            final int t = (parentHeight - innerHeight) / 2;
            final int r = l + innerWidth;
            final int b = t + innerHeight;

            innerView.layout(l, t, r, b);
        }

        public void setInnerView(View innerView) {
            // Removes any previous child so the layout hosts at most one view, then requests
            // layout so the new child is measured and placed.
            removeAllViews();
            this.innerView = innerView;
            addView(innerView);
            requestLayout();
        }
    }

    private final CircleProgressDrawable circleProgressDrawable;
    private final CircleProgressViewLayout root;
    /**
     * Holds the rendered child primitive described by the child prop.
     */
    private final Slot child = new Slot();

    public CircleProgressViewPrimitive(@NonNull final Orchestrator orchestrator) {
        super();

        circleProgressDrawable = new CircleProgressDrawable(orchestrator.context);
        root = new CircleProgressViewLayout(orchestrator.context);
        root.setBackground(circleProgressDrawable);
    }

    @Override
    @NonNull
    public View getRootView() {
        return root;
    }

    @Override
    public void render(@NonNull RenderPass renderPass, JSONObject oldProps, @NonNull JSONObject props) {
        // isNull is true both for a JSON null and for a missing key, so either case removes the
        // hosted view and destroys the slot.
        if (props.isNull(CHILD)) {
            root.removeAllViews();
            child.destroy();
        } else {
            final Slot.ReplaceTransaction childTransaction = child.replace(renderPass, props.optJSONObject(CHILD));
            // When the transaction reports a remount, its new view is attached to the layout
            // before the transaction executes.
            if (childTransaction.remount) {
                root.setInnerView(childTransaction.newView);
            }
            childTransaction.execute();
        }

        final IntegerDiff angleDiff = new IntegerDiff(oldProps, props, "angle");
        if (angleDiff.hasChanged) {
            // A cleared angle becomes 0, which hides both the progress arc and its start cap.
            if (angleDiff.next == null) {
                circleProgressDrawable.setAngle(0);
            } else {
                circleProgressDrawable.setAngle((float)angleDiff.next);
            }
        }

        // The targetStart and targetEnd props feed the band's angles; a cleared value resets that
        // end to 0 degrees, the bottom of the circle.
        final IntegerDiff targetStartAngleDiff = new IntegerDiff(oldProps, props, "targetStart");
        if (targetStartAngleDiff.hasChanged) {
            if (targetStartAngleDiff.next == null) {
                circleProgressDrawable.setTargetStartAngle(0);
            } else {
                circleProgressDrawable.setTargetStartAngle((float)targetStartAngleDiff.next);
            }
        }

        final IntegerDiff targetEndAngleDiff = new IntegerDiff(oldProps, props, "targetEnd");
        if (targetEndAngleDiff.hasChanged) {
            if (targetEndAngleDiff.next == null) {
                circleProgressDrawable.setTargetEndAngle(0);
            } else {
                circleProgressDrawable.setTargetEndAngle((float)targetEndAngleDiff.next);
            }
        }
    }

    @Override
    public void destroy(@NonNull JSONObject oldProps) {
        // Detaches the child view and releases the slot, mirroring the null-child path in render.
        root.removeAllViews();
        child.destroy();
    }
}
