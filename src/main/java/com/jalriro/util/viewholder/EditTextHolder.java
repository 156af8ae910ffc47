/*
 * Keeps an EditText's text across view recreation. destroy copies the current contents and
 * detaches the view. setView attaches a new view, adds the watcher and writes the stored text
 * back. The optional OnDirty callback fires on edits but not on the holder's own writes.
 */
package com.jalriro.util.viewholder;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

public class EditTextHolder {
	public interface OnDirty{
		void onDirty();
	}


	EditText view = null;
	String text = null;
	boolean watcher_enabled = true;
	final TextWatcher watcher;

	public EditTextHolder( final OnDirty ondirty ) {

		if ( ondirty == null ) {
			// With no callback, no watcher is created and setView attaches nothing.
			watcher = null;
		} else {
			watcher = new TextWatcher() {
				@Override public void beforeTextChanged( CharSequence s, int start, int count, int after ) {}
				@Override public void onTextChanged( CharSequence s, int start, int before, int count ) {}
				@Override public void afterTextChanged( Editable s ) {
					if ( watcher_enabled ) { ondirty.onDirty(); }
				}
			};
		}
	}

	public EditText setView( EditText view ) {
		this.view = view;

		if ( watcher != null ) { view.addTextChangedListener(watcher); }

		update();
		return view;
	}


	public EditText getView() {
		return view;
	}


	public void setText( String text ) {
		this.text = text;

		update();
	}


	public void destroy() {

		// Keep the view's current contents so they are restored when a new view is set
		text = view.getText().toString();

		view = null;
	}

	void update() {
		if ( view != null ) {
			// The flag is cleared around the holder's own setText so afterTextChanged skips
			// onDirty for programmatic restores.
			watcher_enabled = false;
			view.setText(text);
			watcher_enabled = true;
		}
	}
}
