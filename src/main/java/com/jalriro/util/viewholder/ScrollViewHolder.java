/*
 * Remembers a ScrollView's vertical offset across view recreation. destroy records getScrollY
 * before dropping the view; setView does not restore it, so callers read getTop and pass it to
 * scrollTo.
 */
package com.jalriro.util.viewholder;

import android.widget.ScrollView;

public class ScrollViewHolder {
	ScrollView view;
	int top = 0;

	public ScrollView setView( ScrollView view ) {
		this.view = view;
		return view;
	}


	public ScrollView getView() {
		return view;
	}


	public int getTop() {
		return top;
	}


	public void scrollTo( int top ) {
		// Requires a view to be set, since the view is used without a null check.
		view.scrollTo(0,top);
		this.top = top;
	}


	public void destroy() {

		if ( view != null ) {
			top = view.getScrollY();
			view = null;
		}
	}

}
