/*
 * Base RecyclerView adapter that takes its data through setData, with a callback interface for
 * item clicks and long clicks.
 */
package com.jalriro.adapter.internal;

import androidx.recyclerview.widget.RecyclerView;

public abstract class EnBaseRecyclerViewAdapter<D, T extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<T> {
	
	public abstract void setData(D data);
	
	public interface OnClickDelegate<E> {
		void onClick(E item);
		boolean onLongClick(E item);
	}

}
