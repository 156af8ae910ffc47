/*
 * Lays out two text children as a label pair centred over one of several equal-width sections, and
 * draws a vertical line ending in a filled triangle that points down at that section near the
 * bottom edge. setSection stores the section and requests layout. onLayout computes the target
 * point through getTarget, then places both labels and the start of the line. onDraw renders the
 * line and the triangle from those stored results.
 */
package com.jalriro.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.jalriro.R;

public class EnPicturePagerPlaceholderLayout extends FrameLayout {
    /**
     * Both stay null until setSection runs; getTarget then leaves target untouched, so it keeps
     * (0,0) and onDraw draws nothing.
     */
    Integer active_section = null, num_sections = null;
    /**
     * Filled by getTarget during onLayout and read by onDraw; the same instance is reused on every
     * pass.
     */
    PointF target = new PointF();
    /**
     * Top end of the vertical line, set in onLayout just below the lower label.
     */
    float arrow_start_y = 0;

    /**
     * xoffset insets the section strip and the label clamping from both sides, yoffset lifts the
     * arrow tip off the bottom, and padding spaces the labels, the line and the tip.
     */
    final float xoffset, yoffset, padding;
    final Paint fg_stroke;
    final Paint fg_fill;
    final Path stroke, arrow;
    final float arrow_width, arrow_height;

    public EnPicturePagerPlaceholderLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Attributes are read by index into the styleable array; every dimension defaults to 0
        // when absent.
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.EnPicturePagerPlaceholderLayout);
        xoffset = a.getDimension(6, 0.0f);
        yoffset = a.getDimension(7, 0.0f);
        padding = a.getDimension(4, 0.0f);
        int color = a.getColor(3, 0xFFFFFFFF);
        float stroke_width = a.getDimension(5, 0.0f);
        // Both paints share one colour: the stroke paint draws the line and the fill paint draws
        // the arrowhead.
        fg_stroke = new Paint();
        fg_stroke.setStyle(Paint.Style.STROKE);
        fg_stroke.setStrokeWidth(stroke_width);
        fg_stroke.setColor(color);
        fg_fill = new Paint();
        fg_fill.setStyle(Paint.Style.FILL);
        fg_fill.setColor(color);
        stroke = new Path();
        arrow = new Path();

        arrow_width = a.getDimension(1, 0.0f);
        arrow_height = a.getDimension(0, 0.0f);
        // Only in the layout editor is a section taken from the attributes, out of 3, so previews
        // show the arrow.
        if (isInEditMode()) {
            setSection(a.getInt(2, 0), 3);
        }
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getChildCount();

        // Children may be at most as wide as the spec minus both xoffsets, e.g. 1000 with xoffset
        // 20 gives 960, and at most the full height; onLayout then uses their measured sizes.
        int max_width = MeasureSpec.makeMeasureSpec(
                Math.round(MeasureSpec.getSize(widthMeasureSpec) - 2 * xoffset), MeasureSpec.AT_MOST);
        int max_height = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.AT_MOST);

        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);

            if (child.getVisibility() != GONE) {
                child.measure(max_width, max_height);
            }
        }
        // The layout's own size ignores its children: it is the suggested minimum resolved against
        // the parent's specs.
        setMeasuredDimension(
                resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Coordinates here are local, so the width is right - left and the height is bottom - top.
        float bottom_y = (bottom - top), left_x = xoffset, right_x = (right - left) - xoffset;
        getTarget(right - left, bottom - top, target);
        // Child 0 is the upper label and child 1 the lower one; both must exist and be EnTextView,
        // or the casts fail.
        EnTextView text_above = (EnTextView)getChildAt(0);
        // integer half width
        float half_width = text_above.getMeasuredWidth() / 2;
        float x_1 = target.x - half_width, x_2 = target.x + half_width;
        EnTextView text_below = (EnTextView)getChildAt(1);
        float half_label_width = text_below.getMeasuredWidth() / 2;
        float x_3 = target.x - half_label_width, x_4 = target.x + half_label_width;

        // label_y is the boundary between the labels: the upper one ends there and the lower one
        // starts there, halfway up the height above yoffset.
        float bottom_height = text_below.getMeasuredHeight(), label_y = (bottom_y - yoffset) / 2;
        arrow_start_y = label_y + bottom_height + padding;
        // If the line would be shorter than 2 * padding, it starts exactly 2 * padding above the
        // target and both labels move up with it. Example: target.y 300 and padding 10 give
        // arrow_start_y 280 and label_y 270 minus the lower label's height.
        if (target.y - arrow_start_y < padding * 2) {
            arrow_start_y = target.y - padding * 2;
            label_y = arrow_start_y - padding - text_below.getMeasuredHeight();
        }

        float final_x_1 = x_1, final_x_2 = x_2, final_x_3 = x_3, final_x_4 = x_4;
        int gravity = Gravity.CENTER;
        // If either label would cross the left inset, both are pinned to left_x and left-aligned.
        // Otherwise, if either crosses the right inset, both end at right_x and are right-aligned.
        // The left check wins when both overflow.
        if (Math.min(x_1, x_3) < left_x) {
            final_x_1 = left_x;
            final_x_3 = left_x;
            final_x_2 = left_x + text_above.getMeasuredWidth();
            final_x_4 = left_x + text_below.getMeasuredWidth();
            gravity = Gravity.LEFT;
        } else if (Math.max(x_2, x_4) > right_x) {
            final_x_1 = right_x - text_above.getMeasuredWidth();
            final_x_3 = right_x - text_below.getMeasuredWidth();
            final_x_2 = right_x;
            final_x_4 = right_x;
            gravity = Gravity.RIGHT;
        }

        text_above.setGravity(gravity);
        text_above.layout(Math.round(final_x_1), Math.round(label_y - text_above.getMeasuredHeight()),
                Math.round(final_x_2), Math.round(label_y));
        text_below.setGravity(gravity);
        text_below.layout(Math.round(final_x_3), Math.round(label_y),
                Math.round(final_x_4), Math.round(label_y + text_below.getMeasuredHeight()));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // (0,0) means no target has been computed yet.
        if (!target.equals(0.0f, 0.0f)) {
            stroke.rewind();
            // The line runs from below the lower label down to the target, which getTarget puts
            // arrow_height above the arrow tip, so the line meets the triangle's base.
            stroke.moveTo(target.x, arrow_start_y);
            stroke.lineTo(target.x, target.y);
            arrow.rewind();
            // The tip sits at height - yoffset - padding. The first relative line goes up and left
            // by half the width and by arrow_height, the second goes across the full width, and
            // close returns to the tip.
            arrow.moveTo(target.x, getMeasuredHeight() - yoffset - padding);
            arrow.rLineTo(-arrow_width / 2, -arrow_height);
            arrow.rLineTo(arrow_width, 0);
            arrow.close();

            canvas.drawPath(stroke, fg_stroke);
            canvas.drawPath(arrow, fg_fill);
        }
    }

    /**
     * Requests a layout, where the target and label positions are recomputed, and a redraw.
     */
    public void setSection(int section, int num_sections) {
        this.active_section = section;
        this.num_sections = num_sections;
        requestLayout();
        invalidate();
    }

    /**
     * Splits the width inside both xoffsets into num_sections equal parts and returns the centre
     * of active_section. Example: width 1000, xoffset 20, 3 sections and section 1 give parts of
     * 320, a centre of 480 and x = 500. If no section is set, out is left unchanged.
     */
    void getTarget(float width, float height, PointF out) {
        if (active_section == null || num_sections == null) {
            return;
        }
        float section_width = (width - 2 * xoffset) / num_sections;
        float center = section_width * active_section + section_width / 2;
        out.set(xoffset + center, height - yoffset - padding - arrow_height);
    }
}
