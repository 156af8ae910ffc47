package com.jalriro.util;

import com.jalriro.util.viewholder.HandleHolder;
import com.jalriro.util.viewholder.ViewHolder;

/**
 * One callback for both holders: a set view or handle arrives at onCallback.
 */
public abstract class Callback<T> implements ViewHolder.OnViewSet<T>, HandleHolder.OnHandleSet<T> {
	public abstract void onCallback(T t);

	@Override
	public void onViewSet(T view) {
		onCallback(view);
	}

	@Override
	public void onHandleSet(T handle) {
		onCallback(handle);
	}
}
