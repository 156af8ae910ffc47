/*
 * Vertical ScrollView that leaves mostly horizontal gestures to its children: from ACTION_DOWN it
 * sums absolute x and y movement, and once the horizontal total exceeds the vertical one it
 * declines to intercept; otherwise ScrollView decides as usual.
 */
package com.jalriro.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class EnScrollView extends ScrollView
{
	private float last_x;
	private float last_y;
	private float x_distance;
	private float y_distance;

	public EnScrollView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		switch (ev.getAction())
		{
			case MotionEvent.ACTION_DOWN:
				x_distance = y_distance = 0.0f;
				last_x = ev.getX();
				last_y = ev.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				final float cur_x = ev.getX();
				final float cur_y = ev.getY();
				x_distance += Math.abs(cur_x - last_x);
				y_distance += Math.abs(cur_y - last_y);
				last_x = cur_x;
				last_y = cur_y;
				// Totals are cumulative, so 30 px horizontal against 10 px vertical keeps the
				// child in control.
				if (x_distance > y_distance)
					return false;
		}
		return super.onInterceptTouchEvent(ev);
	}
}
