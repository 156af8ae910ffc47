/*
 * Coordinates a RecyclerView, its adapter, the data and a progress view, so the list is shown only
 * after data reaches the adapter. Every setter stores its part and calls updateUI, which decides
 * what is visible from whatever has arrived so far. The withView listener runs when the list first
 * turns visible, or at once if it already is.
 */
package com.jalriro.util.viewholder;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.jalriro.Jalriro;
import com.jalriro.adapter.internal.EnBaseRecyclerViewAdapter;

public class RecyclerViewHolder<D, VH extends RecyclerView.ViewHolder, A extends EnBaseRecyclerViewAdapter<D, VH>> {

	RecyclerView recyclerView = null;
	A adapter = null;
	View progress = null;
	ViewHolder.OnViewSet<RecyclerViewHolder<D, VH, A>> listener = null;
	D data = null;
	boolean dataSet = false;
	boolean showLoading = false;

	public RecyclerView getRecyclerView() { return recyclerView; }
	public A getAdapter() { return adapter; }
	public D getData() { return data; }


	public void setProgress( View progress ) {
		this.progress = progress;
	}


	public RecyclerView setRecyclerView( final RecyclerView recyclerView, final A adapter ) {
		this.recyclerView = recyclerView;
		this.adapter = adapter;

		// The adapter is attached before updateUI so data already held is passed to an adapter
		// that is on the view.
		this.recyclerView.setAdapter(adapter);
		updateUI();

		return this.recyclerView;
	}


	public void setData( D data ) {
		dataSet = true;
		this.data = data;
		// New data ends any loading state, so the list can appear straight away.
		showLoading = false;
		updateUI();
	}


	public void showLoading( boolean loading ) {
		showLoading = loading;
		updateUI();
	}


	public void withView( ViewHolder.OnViewSet<RecyclerViewHolder<D, VH, A>> listener ) {
		this.listener = listener;

		// A list that is already visible won't pass through the GONE-to-VISIBLE step again, so the
		// listener is called here instead.
		if ( recyclerView != null && recyclerView.getVisibility() == View.VISIBLE ) {
			this.listener.onViewSet(this);
		}
	}


	/**
	 * Checks run in order: no data yet, missing adapter or null data, then loading; each shows
	 * progress and hides the list. For example, setData(null) leaves the progress view showing.
	 */
	private void updateUI() {
		if ( !dataSet ) {
			if ( recyclerView != null ) { recyclerView.setVisibility(View.GONE); }
			if ( progress != null ) { progress.setVisibility(View.VISIBLE); }
			return;
		}

		if ( adapter == null || data == null ) {
			if ( recyclerView != null ) { recyclerView.setVisibility(View.GONE); }
			if ( progress != null ) { progress.setVisibility(View.VISIBLE); }
			return;
		}

		if ( showLoading ) {
			if ( progress != null ) { progress.setVisibility(View.VISIBLE); }
			if ( recyclerView != null ) { recyclerView.setVisibility(View.GONE); }
			return;
		}

		adapter.setData(data);

		if ( progress != null ) { progress.setVisibility(View.GONE); }
		// Only a GONE list is revealed, so repeated setData calls refresh the adapter without
		// re-animating or re-calling the listener.
		if ( recyclerView != null && recyclerView.getVisibility() == View.GONE ) {
			recyclerView.setVisibility(View.VISIBLE);
			recyclerView.setAnimation(Jalriro.fadeInAnimation());
			if (listener != null) {listener.onViewSet(this);}
		}
	}

}
