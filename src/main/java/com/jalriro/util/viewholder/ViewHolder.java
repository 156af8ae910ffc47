/*
 * Holds a view and an optional callback; update runs from both setView and withView. Without a
 * listener it applies null_visibility, GONE by default. With one it makes the view visible and
 * calls the listener.
 */
package com.jalriro.util.viewholder;

import android.view.View;
import android.widget.TextView;

public class ViewHolder<V extends View> {
	public interface OnViewSet<W>{void onViewSet( W view );}

	OnViewSet<V> listener;
	V view = null;
	int null_visibility;

	public ViewHolder(int null_visibility) {
		this.null_visibility = null_visibility;
	}

	public ViewHolder() {
		this(View.GONE);
	}

	public V setView( V view ) {
		this.view = view;
		update();
		return view;
	}


	public V getView() {
		return view;
	}


	public void withView( OnViewSet<V> listener ) {
		this.listener = listener;
		update();
	}

	public void update() {
		if ( view == null ) { return; }

		if ( listener == null ) {
			view.setVisibility(null_visibility);
		} else {
			view.setVisibility(View.VISIBLE);
			listener.onViewSet(view);
		}
	}


	public void destroy() {
		view = null;
	}

	/**
	 * Null or empty text hides the view without clearing it; otherwise the view is shown and given
	 * the text.
	 */
	public static void setTextHelper( TextView view, String text ) {
		if ( text == null || text.length() == 0 ) {
			view.setVisibility(View.GONE);
		} else {
			view.setVisibility(View.VISIBLE);
			view.setText(text);
		}
	}
}
