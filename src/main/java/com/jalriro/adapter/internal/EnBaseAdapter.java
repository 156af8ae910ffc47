/*
 * Base for list adapters that take their data through setData and also act as sticky-header
 * adapters. By default every row shares header id 0, and that header is an empty View, reused when
 * recycled.
 */
package com.jalriro.adapter.internal;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public abstract class EnBaseAdapter<T> extends BaseAdapter implements StickyListHeadersAdapter {
	
	public abstract void setData(T data);
	
	public void setExtraData(Object data) { }
	
	public Object getExtraData() { return null; }

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		if (convertView != null) {
			return convertView;
		} else {
			return new View(parent.getContext());
		}
	}

	@Override
	public long getHeaderId(int position) {
		return 0;
	}

}
