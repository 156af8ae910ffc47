/*
 * A ViewGroup that places its visible children side by side in equal-width slots and widens each
 * inner edge so neighbours overlap by the skipLarge dimension. onMeasure counts the non-GONE
 * children into active_children and measures them. onLayout depends on that count, so it needs a
 * measure pass first. The group's own size comes from the suggested minimum and the parent spec,
 * not from its children.
 */
package com.jalriro.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RemoteViews;

import com.jalriro.R;

@RemoteViews.RemoteView
public class EnOverlappingLinearLayout extends ViewGroup {
	/**
	 * The total overlap between two neighbours; each of the two contributes half.
	 */
	final int overlap;
	int active_children = 0;

	public EnOverlappingLinearLayout(Context context) {
		super(context);
		overlap = context.getResources().getDimensionPixelSize(R.dimen.skipLarge);
	}

	public EnOverlappingLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		overlap = context.getResources().getDimensionPixelSize(R.dimen.skipLarge);
	}

	public EnOverlappingLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		overlap = context.getResources().getDimensionPixelSize(R.dimen.skipLarge);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		this.active_children = 0;
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != View.GONE) {
				this.active_children++;
				measureChild(child, widthMeasureSpec, heightMeasureSpec);
			}
		}
		int mwidth = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		int mheight = resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);
		setMeasuredDimension(mwidth, mheight);
	}

	@Override
	public boolean shouldDelayChildPressedState() {
		return false;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (this.active_children == 0) {
			return;
		}

		int width = r - l;
		int item_overlap = overlap / 2;
		int count = getChildCount();

		// Integer division leaves any remainder unused at the right: width 100 with 3 children
		// gives 33 each and leaves 1px.
		int each_width = width / this.active_children;
		int j = 0;
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != View.GONE) {
				// Every child except the first extends left by item_overlap, and every child
				// except the last extends right. With overlap 20, child 0 ends at 43 and child 1
				// starts at 23 around the slot edge at 33.
				int child_left = j * each_width;
				int child_right = child_left + each_width;

				// adjust over-lapping values
				if (j != 0) {
					child_left -= item_overlap;
				}
				if (j != this.active_children - 1) {
					child_right += item_overlap;
				}

				// Each child fills the full height of the group.
				child.layout(child_left, 0, child_right, b - t);
				j++;
			}
		}
	}
}
