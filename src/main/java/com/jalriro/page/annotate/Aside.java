/*
 * Defines the kinds of aside widget that can sit beside an annotate input, chosen by the "type"
 * name in the aside's spec. Each kind builds its view from that spec. The serialize and
 * performCompletion calls later receive that same view, read back from a tag on the input. Only
 * checkbox fills completions, checkbox and quantity add a value to the serialized row, and button
 * adds none.
 */
package com.jalriro.page.annotate;

import android.content.Context;
import android.content.res.Resources;
import android.text.InputType;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;

import com.jalriro.R;
import com.jalriro.en8.Thunk;
import com.jalriro.jsenv.EventLoop;
import com.jalriro.jsenv.JsEnv;
import com.jalriro.ui.EnAutoCompleteTextView;
import com.jalriro.ui.EnButton2;
import com.jalriro.ui.EnCheckBox;
import com.jalriro.ui.EnEditText;
import com.jalriro.ui.EnTextView;

import java.util.ArrayList;

import org.json.JSONObject;

enum Aside {
	checkbox   {
		final String SPEC_LABEL = "label";
		final String SPEC_KEY = "key";

		@Override public View createView(AnnotatePageFragment fragment, EnAutoCompleteTextView view, JSONObject spec, ArrayList<Thunk> dispose) {
			Resources res = view.getResources();
			int pad = res.getDimensionPixelSize(R.dimen.skipSmall);

			// Built on the platform's Theme_Black, with the label colour then set to white.
			EnCheckBox checkbox = new EnCheckBox(new ContextThemeWrapper(view.getContext(), android.R.style.Theme_Black));
			checkbox.setText(JsEnv.nonNullString(spec, SPEC_LABEL));
			checkbox.setTextColor(res.getColor(R.color.enWhite));
			// Adds skipSmall to the existing left padding and zeroes the other three sides.
			checkbox.setPadding(checkbox.getPaddingLeft() + pad, 0, 0, 0);

			return checkbox;
		}

		@Override public void performCompletion(View aside, JSONObject spec, JSONObject completion) {
			String key = JsEnv.nonNullString(spec, SPEC_KEY);

			((EnCheckBox)aside).setChecked(completion.optBoolean(key));
		}

		@Override public Object serialize(View aside) {
			return ((EnCheckBox)aside).isChecked();
		}
	},
	button     { @Override public View createView(AnnotatePageFragment fragment, EnAutoCompleteTextView view, JSONObject spec, ArrayList<Thunk> dispose) {
		final String SPEC_LABEL = "label";
		final String SPEC_ONCLICK = "onclick";

		EnButton2 _button = new EnButton2(view.getContext());
		_button.setColor(EnButton2.Button2Color.gray);
		_button.setText(JsEnv.nonNullString(spec, SPEC_LABEL));

		// When no thunk is found, the button gets no listener and nothing is added to the dispose
		// list.
		final Thunk onclick = JsEnv.nullThunk(spec, SPEC_ONCLICK);
		if(onclick != null) {
			dispose.add(onclick);
			// Each tap passes the current serialized rows of every input to the thunk.
			_button.setOnClickListener(view1 -> EventLoop.runThunk(EventLoop.ThunkMode.EXCLUSIVE, onclick, fragment.serialize()));
		}

		return _button;
	}},
	quantity   {
		final String SPEC_LABEL = "label";
		final String SPEC_VALUE = "value";

		@Override public View createView(AnnotatePageFragment fragment, EnAutoCompleteTextView view, JSONObject spec, ArrayList<Thunk> dispose) {
			Context ctx = view.getContext();

			Resources res = view.getResources();
			int width = res.getDimensionPixelSize(R.dimen.skipLarge);
			int white = res.getColor(R.color.enWhite);

			//create the quantity input
			EnEditText qtyInput = new EnEditText(ctx);
			qtyInput.setInputType(InputType.TYPE_CLASS_NUMBER);
			qtyInput.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			// At least one em wide, so the field stays visible even when empty.
			qtyInput.setMinEms(1); //always be a minimum width
			qtyInput.setSelectAllOnFocus(true);
			qtyInput.setHint(JsEnv.nonNullString(spec, SPEC_LABEL));
			qtyInput.setText(JsEnv.nonNullString(spec, SPEC_VALUE));
			qtyInput.setImeOptions(EditorInfo.IME_ACTION_NEXT);
			// The next action in the quantity field sends focus back to the row's main input and
			// consumes the event.
			qtyInput.setOnEditorActionListener((tv, actionId, event) -> {
				view.requestFocus();
				return true;
			});

			//make the label beside the quantity
			EnTextView remButton = new EnTextView(ctx);
			remButton.setText("\u00D7"); //multiplication sign

			remButton.setGravity(Gravity.CENTER);
			remButton.setTextColor(white);

			//and package them up into the aside
			LinearLayout aside = new LinearLayout(ctx);
			// The quantity field takes the free width by weight 1, and the sign label gets a fixed
			// skipLarge width.
			aside.addView(qtyInput, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));
			aside.addView(remButton, new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.MATCH_PARENT));

			return aside;
		}

		@Override public Object serialize(View aside) {
			// Relies on the quantity field having been added as child 0 in createView.
			return ((EnEditText) ((LinearLayout)aside).getChildAt(0)).getText().toString();
		}
	};

	public abstract View createView(AnnotatePageFragment fragment, EnAutoCompleteTextView view, JSONObject spec, ArrayList<Thunk> dispose);

	/**
	 * With this default, a picked completion leaves the button and quantity asides unchanged.
	 */
	public void performCompletion(View aside, JSONObject box, JSONObject completion) {}

	public Object serialize(View aside) { return null; }
}
