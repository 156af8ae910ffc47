/*
 * Adds to the picture viewer a table of text inputs built from a JSON array, one row per entry,
 * each with an autocomplete field and optional left and right asides. Each input carries its input
 * mode, its row spec, its aside kinds and its aside views as view tags. serialize reads these tags
 * back into one JSON object per row, and every event this fragment triggers carries that array.
 * Autocomplete options are stored by row index and applied once the row exists, so they may arrive
 * before or after setInputs. Thunks created by button asides build up in a list until dispose
 * releases them.
 */
package com.jalriro.page.annotate;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.jalriro.Jalriro;
import com.jalriro.R;
import com.jalriro.adapter.AutoCompleteAdapter;
import com.jalriro.adapter.JSONArrayAdapter;
import com.jalriro.en8.Thunk;
import com.jalriro.jsenv.EventLoop;
import com.jalriro.jsenv.JsEnv;
import com.jalriro.page.internal.pictureviewer.PictureViewerFragment;
import com.jalriro.ui.EnAutoCompleteTextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnnotatePageFragment extends PictureViewerFragment implements TextView.OnEditorActionListener {
	private static final String TAG = "AnnotatePageFragment";

	private static final String INPUT_TEXT = "text";

	private static final String INPUT_COMPLETION = "completion";

	private static final String SPEC_CONTENT_TYPE = "content_type";
	private static final String SPEC_ASIDE_TYPE = "type";

	private static final String FILTER = "name";

	/**
	 * Null whenever no view exists; every update method and triggerEvent check it first.
	 */
	TableLayout input_layout;

	/**
	 * Thunks from asides are kept until dispose, including those from rows that a later rebuild
	 * removed.
	 */
	ArrayList<Thunk> thunks_to_dispose = new ArrayList<>();

	JSONArray spec_inputs = null;
	/**
	 * Options are keyed by row index and outlive view rebuilds, so a view recreated later gets
	 * them back.
	 */
	SparseArray<JSONArray> spec_autocomplete = new SparseArray<>();
	/**
	 * While true, the first input is focused with the keyboard shown on resume, and the superclass
	 * onAppear is skipped.
	 */
	boolean keyboard_up = true;

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.page_annotate, container, false);

		input_layout = view.findViewById(R.id.page_annotate_inputs);
		// The rows are built before the inflated view is handed to the picture viewer's
		// onCreateView.
		updateInputs();

		return super.onCreateView(inflater, container, savedInstanceState, view);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		input_layout = null;
		// Cleared so that a resume after the view is gone does not focus a detached input; the
		// next rebuild sets it again.
		input_to_focus = null;
	}

	@Override
	public void onAppear(final Jalriro jalriro) {
		if(!keyboard_up) {
			super.onAppear(jalriro);
		}
	}

	private View input_to_focus = null;
	@Override
	public void onResume() {
		super.onResume();

		if (input_to_focus != null) {
			input_to_focus.requestFocus();
			// The input takes focus first because showSoftInput works on the view that has focus.
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(input_to_focus, InputMethodManager.SHOW_FORCED);
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent keyEvent) {
		// The done action on any input raises "done"; the null tuples are replaced with the
		// serialized rows in triggerEvent.
		triggerEvent("done", null);
		return true;
	}

	/**
	 * Needs the view to exist and row i to be child i of the table. Example: a row with a picked
	 * completion and a right quantity of "2" gives {"text": the mode's value, "completion": {...},
	 * "right": "2"}. If a JSONException occurs, the row is still appended with whatever was put
	 * before it.
	 */
	public JSONArray serialize() {
		JSONArray data = new JSONArray();

		for(int i = 0; i < spec_inputs.length(); i++) {
			EnAutoCompleteTextView input = (EnAutoCompleteTextView) input_layout.getChildAt(i).getTag();

			JSONObject each = new JSONObject();
			try {
				each.put(INPUT_TEXT, ((InputMode) input.getTag(R.id.page_annotate_input_mode)).getValue(input));

				JSONObject completion = (JSONObject) input.getTag(R.id.page_annotate_input_completion);
				if(completion != null) {
					each.put("completion", completion);
				}

				for (AsideLocation loc : AsideLocation.VALUES) {
					Aside aside = (Aside) input.getTag(loc.getAsideTagID());
					if(aside != null) {
						// A checkbox gives a Boolean and a quantity gives a String. A button gives
						// null, so its key is left out of the row.
						Object serial = aside.serialize((View) input.getTag(loc.getViewTagID()));
						if(serial != null) {
							each.put(loc.getKey(), serial);
						}
					}
				}
			} catch (JSONException e) {
				Log.e(TAG, "error serializing input", e);
			}

			data.put(each);
		}

		return data;
	}

	@Override
	protected void triggerEvent(String type, JSONArray tuples) {
		// No event is sent while the view is gone, because serialize reads the rows.
		if(input_layout == null) return;

		super.triggerEvent(type, serialize());
	}

	public void setKeyboardUp(boolean value) {
		keyboard_up = value;
	}

	/**
	 * Updates views directly, so it must be called on the UI thread; with no view yet,
	 * onCreateView builds the rows later.
	 */
	public void setInputs(final JSONArray inputs, final boolean instant) {
		spec_inputs = inputs;
		updateInputs();
	}

	private void updateInputs() {
		if(input_layout == null) return;

		// Every row is rebuilt from scratch, which keeps row i at child index i; serialize and
		// updateAutocomplete rely on that.
		input_layout.removeAllViews();

		if(spec_inputs == null) {
			input_layout.setVisibility(View.GONE);
			return;
		}

		input_layout.setVisibility(View.VISIBLE);
		int pad = input_layout.getContext().getResources().getDimensionPixelSize(R.dimen.skipSmall);

		for(int i = 0; i < spec_inputs.length(); i++) {
			JSONObject box = spec_inputs.optJSONObject(i);

			//create a text input to go in the table
			InputMode display_mode = InputMode.valueOf(JsEnv.nonNullString(box, SPEC_CONTENT_TYPE));
			EnAutoCompleteTextView input = display_mode.createInput(getActivity(), box);

			input.setTag(R.id.page_annotate_input_mode, display_mode);

			//attach some metadata to it
			input.setTag(R.id.page_annotate_input_spec, box);
			input.setImeOptions(EditorInfo.IME_ACTION_DONE);
			input.setOnEditorActionListener(this);
			input.addTextChangedListener(new AutoCompleteTextWatcher(this, input));
			input.setOnItemClickListener(new AutoCompleteItemClickListener(input));
			input.setAdapter(new AutoCompleteAdapter<>(new JSONArrayAdapter(FILTER)));
			// Suggestions appear from the first typed character.
			input.setThreshold(1);

			//place it in a table row with any asides it requires
			TableRow inputBundle = new TableRow(getActivity());
			inputBundle.setGravity(Gravity.CENTER_VERTICAL);

			JSONObject left = box.optJSONObject(AsideLocation.LEFT.getKey());
			JSONObject right = box.optJSONObject(AsideLocation.RIGHT.getKey());

			TableRow.LayoutParams params = new TableRow.LayoutParams();
			// Each row has three columns, and the input spans whatever the asides leave free: both
			// asides give 3-1-1 = 1, one aside gives 2, none gives 3.
			params.span = 3 - (left == null ? 0 : 1) - (right == null ? 0 : 1);

			if(left != null) {
				Pair<View, TableRow.LayoutParams> aside = createAside(input, AsideLocation.LEFT, left);
				inputBundle.addView(aside.first, aside.second);
			}

			inputBundle.addView(input, params);
			if(right != null) {
				Pair<View, TableRow.LayoutParams> aside = createAside(input, AsideLocation.RIGHT, right);
				inputBundle.addView(aside.first, aside.second);
			}
			// Tagging the row with its input is how serialize and updateAutocomplete get from a
			// table child to its field.
			inputBundle.setTag(input);

			TableLayout.LayoutParams bundleParams = new TableLayout.LayoutParams();
			bundleParams.setMargins(0, pad, 0, pad);

			input_layout.addView(inputBundle, bundleParams);
			// Applies any options that were stored for this index before the row existed.
			updateAutocomplete(i);

			if(i == 0 && keyboard_up) {
				input_to_focus = input;
			}
		}
	}

	private Pair<View, TableRow.LayoutParams> createAside(EnAutoCompleteTextView input, AsideLocation loc, JSONObject box) {
		// The aside's "type" must name an Aside constant, or valueOf throws.
		Aside aside = Aside.valueOf(JsEnv.nonNullString(box, SPEC_ASIDE_TYPE));

		View view = aside.createView(this, input, box, thunks_to_dispose);

		// The tag IDs differ for each location, so a left and a right aside on one input do not
		// overwrite each other.
		input.setTag(loc.getAsideTagID(), aside);
		input.setTag(loc.getViewTagID(), view);

		Resources res = input.getResources();
		TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT);
		params.setMargins(loc.getMarginLeft(res), 0, loc.getMarginRight(res), 0);

		return new Pair<>(view, params);
	}

	public void setAutocomplete(final int index, final JSONArray options) {
		// Options are stored even when no matching row exists yet, and the next build applies
		// them.
		spec_autocomplete.put(index, options);
		updateAutocomplete(index);
	}

	private void updateAutocomplete(final int index) {
		if(input_layout == null) return;

		View row = input_layout.getChildAt(index);
		EnAutoCompleteTextView input = row == null ? null : (EnAutoCompleteTextView) row.getTag();
		JSONArray options = spec_autocomplete.get(index);

		if(input == null || options == null) return;

		((AutoCompleteAdapter)input.getAdapter()).setData(options);
	}

	public void dispose() {
		for(Thunk thunk : thunks_to_dispose) {
			EventLoop.disposeThunk(thunk);
		}
	}
}
