package com.jalriro.page.annotate;

import android.view.View;
import android.widget.AdapterView;

import com.jalriro.R;
import com.jalriro.ui.EnAutoCompleteTextView;

import org.json.JSONObject;

/**
 * On a picked suggestion, stores the item's JSON from the item view's tag on the input, lets each
 * aside apply it, then moves focus down.
 */
class AutoCompleteItemClickListener implements AdapterView.OnItemClickListener {
	EnAutoCompleteTextView textview;

	public AutoCompleteItemClickListener(EnAutoCompleteTextView tv) {
		textview = tv;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		//tag the TextView with the completion data so it can be retrieved when the user submits
		JSONObject completion = (JSONObject) view.getTag();
		textview.setTag(R.id.page_annotate_input_completion, completion);

		//trigger any of the completion mechanisms on the asides (e.g. setting a qty field)
		for (AsideLocation loc : AsideLocation.VALUES) {
			Aside aside = (Aside) textview.getTag(loc.getAsideTagID());
			if(aside != null) {
				// The aside's own spec is read from this side of the input's spec.
				JSONObject spec = ((JSONObject) textview.getTag(R.id.page_annotate_input_spec)).optJSONObject(loc.getKey());
				aside.performCompletion((View) textview.getTag(loc.getViewTagID()), spec, completion);
			}
		}

		// focusSearch returns null when nothing lies below.
		View next = textview.focusSearch(View.FOCUS_DOWN);
		if (next != null) {
			next.requestFocus();
		}
	}
}
