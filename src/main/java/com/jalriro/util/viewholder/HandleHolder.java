/*
 * Runs a callback with a handle once both are present, from either setHandle or withHandle, so the
 * two calls may come in any order. destroy clears only the handle, keeping the listener for the
 * next setHandle.
 */
package com.jalriro.util.viewholder;

public class HandleHolder<H> {
	public interface OnHandleSet<W> {void onHandleSet( W w );}

	H handle = null;
	OnHandleSet<H> listener;

	public H setHandle( H view ) {
		this.handle = view;
		update();
		return view;
	}


	public H getHandle() {
		return handle;
	}


	public void withHandle( OnHandleSet<H> listener ) {
		this.listener = listener;
		update();
	}

	public void update() {
		if ( handle == null || listener == null ) { return; }
		listener.onHandleSet(handle);
	}


	public void destroy() {
		handle = null;
	}

}
