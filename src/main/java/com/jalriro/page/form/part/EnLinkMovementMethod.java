/*
 * Returns one lazily created shared instance from getInstance and filters only finger-up events;
 * down and move events reach LinkMovementMethod unchanged.
 */
package com.jalriro.page.form.part;

import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * Link movement method that ignores taps to the right of the text on a line,
 * so they don't trigger a link.
 */
public class EnLinkMovementMethod extends LinkMovementMethod {
	private static EnLinkMovementMethod sInstance;

	public static MovementMethod getInstance() {
		if (sInstance == null)
			sInstance = new EnLinkMovementMethod();

		return sInstance;
	}

	@Override
	public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
		int action = event.getAction();

		if (action == MotionEvent.ACTION_UP) {
			int x = (int) event.getX();
			int y = (int) event.getY();

			// Turns touch coordinates into layout coordinates by removing padding and adding
			// scroll; for example, x=250 with 10 px of left padding and no scroll gives 240.
			x -= widget.getTotalPaddingLeft();
			y -= widget.getTotalPaddingTop();

			x += widget.getScrollX();
			y += widget.getScrollY();

			Layout layout = widget.getLayout();
			int line = layout.getLineForVertical(y);
			// If that line's text is 200 px wide, x=240 lies past it, so false is returned and no
			// link fires.
			boolean message_out_of_bounds = x > layout.getLineWidth(line);

			if (message_out_of_bounds) {
				return false;
			} else {
				return super.onTouchEvent(widget, buffer, event);
			}
		} else {
			return super.onTouchEvent(widget, buffer, event);
		}
	}
}
