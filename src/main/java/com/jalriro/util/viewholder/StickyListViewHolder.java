package com.jalriro.util.viewholder;

import android.view.View;

import com.jalriro.Jalriro;
import com.jalriro.adapter.internal.EnBaseAdapter;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Coordinates the asynchronous setting of a StickyListHeadersListView and an attached adapter and
 * set data.  This guarantees that the list isn't unhidden by `update()` (that is, `setVisibility`
 * is not set to `View.VISIBLE`) until after the data has been set and passed to the adapter.
 *
 * The scenario that generally goes on is:
 *
 * * Create a new `StickyListViewHolder` instance.
 * * Set the view and adapter, which in most cases are inflated from an XML view.
 *   - The view is now present but hidden.
 * * Fetch data asynchronously.
 * * When ready set the data.
 *   - The adapter is given the new data.
 * * Set the the instructions for what to do when the view is unhidden via `withView`.
 *
 * If, at any point, any part of the process isn't ready, the view will be hidden. However, any
 * parts that were accomplished, stick around. This is especially useful when processes are in
 * synchronous or asynchronous blocks that execute serially. For example, if the data is set
 * before the view, you can assume that the data will still be there when the view is set later.
 *
 */
public class StickyListViewHolder<A extends EnBaseAdapter<T> & StickyListHeadersAdapter, T> {
	A adapter = null;
	StickyListHeadersListView list_view = null;
	Integer index = null;
	Integer top = null;
	View progress = null;
	/**
	 * This listener receives the list view itself, not the holder.
	 */
	ViewHolder.OnViewSet<StickyListHeadersListView> listener = null;
	boolean data_set = false;
	boolean showLoading = false;
	T data = null;
	Object extra_data = null;

	public StickyListHeadersListView getList() { return list_view; }
	public A getAdapter() { return adapter; }

	public StickyListViewHolder<A, T> setProgress( View progress ) {
		this.progress = progress;
		return this;
	}

	public StickyListHeadersListView setList( final StickyListHeadersListView list_view, final A adapter ) {
		this.list_view = list_view;
		this.adapter = adapter;

		list_view.setAdapter(adapter);
		// Restore the scroll position saved by destroy.
		if ( index != null && top != null ) {
			list_view.setSelectionFromTop(index, top);
		}

		// update runs once the adapter is attached and the position restored, so the list is
		// shown and the listener called only then. Data set earlier reaches the new adapter here.
		update();

		return list_view;
	}

	public void setData( T data ) {
		data_set = true;
		this.data = data;
		// New data always ends any loading state.
		showLoading = false;
		update();
	}

	public void showLoading( boolean loading ) {
		showLoading = loading;
		update();
	}

	public void withView( ViewHolder.OnViewSet<StickyListHeadersListView> listener ) {
		this.listener = listener;

		// Fires now if the list is already visible. Otherwise it fires on the first
		// GONE-to-VISIBLE change in update.
		if ( list_view != null && list_view.getVisibility() == View.VISIBLE ) {
			this.listener.onViewSet(list_view);
		}
	}

	void update() {
		if ( !data_set ) {
			if ( progress != null ) { progress.setVisibility(View.VISIBLE); }
			if ( list_view != null ) { list_view.setVisibility(View.GONE); }
			return;
		}

		// Data was set but is null, or there is no adapter yet: hide both the progress view and
		// the list.
		if ( adapter == null || data == null ) {
			if ( progress != null ) { progress.setVisibility(View.GONE); }
			if ( list_view != null ) { list_view.setVisibility(View.GONE); }
			return;
		}

		// While loading, the data is not passed to the adapter and the list stays hidden.
		if ( showLoading ) {
			if ( progress != null ) { progress.setVisibility(View.VISIBLE); }
			if ( list_view != null ) { list_view.setVisibility(View.GONE); }
			return;
		}

		// Extra data is kept after it is applied, so every update applies it again to the current
		// adapter.
		if ( extra_data != null ) {
			adapter.setExtraData(extra_data);
		}

		adapter.setData(data);

		if ( progress != null ) { progress.setVisibility(View.GONE); }
		// Only a change from GONE fades in and notifies. A list left INVISIBLE is never shown
		// here.
		if ( list_view != null && list_view.getVisibility() == View.GONE ) {
			list_view.setVisibility(View.VISIBLE);
			list_view.setAnimation(Jalriro.fadeInAnimation());
			if (listener != null) {listener.onViewSet(list_view);}
		}
	}

	/**
	 * Any value other than VISIBLE, INVISIBLE or GONE is ignored. This skips update's data checks,
	 * so it can show the list before data is set.
	 */
	public void setVisibility( int visibility ){
		if ( visibility == View.VISIBLE || visibility == View.INVISIBLE || visibility == View.GONE ) {
			if ( progress != null ) { progress.setVisibility(visibility); }
			if ( list_view != null ) { list_view.setVisibility(visibility); }
		}
	}


	/**
	 * Saves the adapter's extra data and the scroll position for the next setList. A list and an
	 * adapter must both be set.
	 */
	public void destroy() {

		extra_data = adapter.getExtraData();

		index = list_view.getFirstVisiblePosition();
		View v = list_view.getChildAt(0);
		// Pixel offset of the first visible row, or 0 when the list has no children.
		top = v == null ? 0 : v.getTop();

		progress = null;
		list_view = null;
		adapter = null;
	}
}
