package com.jalriro.util.viewholder;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.jalriro.Jalriro;
import com.jalriro.adapter.internal.EnBaseAdapter;

/**
 * Coordinates the asynchronous setting of a ListView and an attached adapter and set data.  This
 * guarantees that the ListView isn't unhidden (that is, `setVisibility` is not set to
 * `View.VISIBLE`) until after the data has been set and passed to the adapter.
 *
 * The scenario that generally goes on is:
 *
 * * Create a new `ListViewHolder` instance.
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
 * It's important that the listview's `setVisibility` is only ever set inside of `update()` after
 * checking to make sure that the data was set.
 *
 */
public class ListViewHolder<A extends EnBaseAdapter<T> & ListAdapter, T> {
	A adapter = null;
	ListView list_view = null;
	Integer index = null;
	Integer top = null;
	View progress = null;
	ViewHolder.OnViewSet<ListViewHolder<A, T>> listener = null;
	boolean data_set = false;
	T data = null;
	Object extra_data = null;

	public ListView getList() { return list_view; }
	public A getAdapter() { return adapter; }
	public T getData() { return data; }

	public ListView setList( final ListView list_view, final A adapter ) {
		this.list_view = list_view;
		this.adapter = adapter;

		// update runs before setAdapter, so the list is hidden before it can show rows. Data set
		// earlier reaches the new adapter here.
		update();

		list_view.setAdapter(adapter);
		// Restore the scroll position saved by destroy.
		if ( index != null && top != null ) {
			list_view.setSelectionFromTop(index, top);
		}

		return list_view;
	}

	public void setData( T data ) {
		data_set = true;
		this.data = data;
		update();
	}

	public ListViewHolder<A, T> setProgress( View progress ) {
		this.progress = progress;
		return this;
	}

	public void withView( ViewHolder.OnViewSet<ListViewHolder<A, T>> listener ) {
		this.listener = listener;

		// If the list is already showing, the listener fires now. Otherwise update fires it when
		// the list first turns visible.
		if ( list_view != null && list_view.getVisibility() == View.VISIBLE ) {
			this.listener.onViewSet(this);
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

		// Extra data saved by destroy is handed to the new adapter once and then dropped.
		if ( extra_data != null ) {
			adapter.setExtraData(extra_data);
			extra_data = null;
		}

		adapter.setData(data);

		if ( progress != null ) { progress.setVisibility(View.GONE); }
		// Only a GONE-to-VISIBLE change fades in and notifies, so repeated setData calls don't
		// rerun the listener. A list left INVISIBLE is never shown here.
		if ( list_view != null && list_view.getVisibility() == View.GONE ) {
			list_view.setVisibility(View.VISIBLE);
			list_view.setAnimation(Jalriro.fadeInAnimation());
			if (listener != null) {listener.onViewSet(this);}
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
