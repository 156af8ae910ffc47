/*
 * A ListView that watches touch moves for a horizontal swipe. Once a swipe is detected and a
 * listener is present, it passes the movement to OnSwipeListener in place of list scrolling.
 * onInterceptTouchEvent resets the gesture state on each ACTION_DOWN. Both onInterceptTouchEvent
 * and onTouchEvent add to it through addDistance. A swipe counts once the total horizontal
 * distance exceeds the vertical distance and twice the platform touch slop.
 */
package com.jalriro.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ListView;

public class EnListView extends ListView {
	public interface OnSwipeListener {
		/**
		 * Notify of height of view and distance currently swiped
		 * @param delta_x Delta X distance swiped
		 * @param width Width of parent view
		 * @param height Height of parent view
		 * @return True to take action and stop delivering this event
		 */
		boolean onSwipe(float delta_x, float width, float height);
		void onSwipeEnd();
	}

	private final int touch_slop;

	private float x_distance;
	private float y_distance;
	private float start_x;
	private float start_y;
	private boolean handle_swipe;
	private boolean touch_list;
	private boolean done_swipe;
	private OnSwipeListener swipe_listener;

	public EnListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Doubled, so a swipe needs more travel than the system's own scroll threshold.
		this.touch_slop = (ViewConfiguration.get(context).getScaledTouchSlop()) * 2;
	}

	public void setOnSwipeListener(OnSwipeListener listener) {
	}

	/**
	 * Each move adds its offset from the down point, not the step since the last move. For
	 * example, moves at 10px and then 20px from the start add up to 30.
	 */
	private void addDistance(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();

		this.x_distance += Math.abs(x - this.start_x);
		this.y_distance += Math.abs(y - this.start_y);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		boolean handled = super.onInterceptTouchEvent(event);
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				this.handle_swipe = false;
				this.done_swipe = false;
				this.touch_list = false;
				this.start_x = event.getX();
				this.start_y = event.getY();
				this.x_distance = 0;
				this.y_distance = 0;
				break;

			case MotionEvent.ACTION_MOVE:
				if (!handle_swipe) {
					addDistance(event);
					// When horizontal movement leads but is under the slop, or no listener is set,
					// false keeps the list from intercepting. A move where vertical leads returns
					// ListView's own result.
					if (this.x_distance > this.y_distance) {
						if (this.x_distance > this.touch_slop && this.swipe_listener != null) {
							this.handle_swipe = true;
						}
						else {
							return false;
						}
					}
				}
				break;
		}
		return handled;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Marks that the list itself received the down event, so moves handled here also
				// add to the distance totals.
				this.touch_list = true;
				break;

			case MotionEvent.ACTION_MOVE:
				if (this.touch_list) {
					addDistance(event);
					if (this.x_distance > this.y_distance && this.x_distance > this.touch_slop) {
						this.handle_swipe = true;
					}
				}
				break;
		}

		if (this.handle_swipe && this.swipe_listener != null) {
			switch (event.getAction()) {
				case MotionEvent.ACTION_MOVE:
					if (!this.done_swipe) {
						// The listener is asked on each move until it returns true. The case then
						// falls through to end the swipe, just as lifting the finger does.
						this.done_swipe = this.swipe_listener.onSwipe(event.getX() - this.start_x, this.getWidth(), this.getHeight());
					}
					if (!this.done_swipe) {
						break;
					}

				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP:
					this.handle_swipe = false;
					this.swipe_listener.onSwipeEnd();
					break;
			}
			// While a swipe is being handled, each event is consumed and ListView never sees it.
			return true;
		}

		return super.onTouchEvent(event);
	}

	@Override
	public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
		super.requestDisallowInterceptTouchEvent(disallowIntercept);
	}
}
