/*
 * Every text change marks the fragment dirty. Typing also drops any stored completion, so
 * serialize reports a completion only until the user edits the text.
 */
package com.jalriro.page.annotate;

import android.text.Editable;
import android.text.TextWatcher;

import com.jalriro.R;
import com.jalriro.ui.EnAutoCompleteTextView;

class AutoCompleteTextWatcher implements TextWatcher {
	AnnotatePageFragment fragment;
	EnAutoCompleteTextView textview;

	public AutoCompleteTextWatcher(AnnotatePageFragment frag, EnAutoCompleteTextView tv) {
		fragment = frag;
		textview = tv;
	}

	@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		fragment.setDirty(true);
		// Text that a picked suggestion puts in keeps its completion tag.
		if(!textview.isPerformingCompletion()) {
			textview.setTag(R.id.page_annotate_input_completion, null); //remove any old completion tag
		}
	}

	@Override public void afterTextChanged(Editable s) {}
}
