/*
 * Shows a form whose fields are built from JSON specs and lets script code drive it and hear what
 * the user does. Each public method of the outer page posts its work to the UI thread, where it
 * changes the inner fragment's FormBuilder, pending anchor, shown error or button labels. The
 * fragment inflates the layout, gives its body to the FormBuilder, and reports "save" with the
 * serialized values, "negative" and "dirty" back through the parent's trigger. Reads hand their
 * results to a Thunk, which is disposed once it has run.
 */
package com.jalriro.page;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;

import com.jalriro.R;
import com.jalriro.en8.Thunk;
import com.jalriro.jsenv.EventLoop;
import com.jalriro.jsenv.JsEnv;
import com.jalriro.page.form.FormBuilder;
import com.jalriro.page.form.FormFragmentInterface;
import com.jalriro.page.form.FormPageInterface;
import com.jalriro.page.form.part.Field;
import com.jalriro.page.internal.BaseFragment;
import com.jalriro.page.internal.BasePage;
import com.jalriro.ui.EnButton2;
import com.jalriro.util.Deferred;
import com.jalriro.util.IntentDispatcher;
import com.jalriro.util.viewholder.ScrollViewHolder;

import org.json.JSONArray;
import org.json.JSONObject;

public class FormPage extends BasePage implements FormPageInterface {

	public static final String TAG = "FormPage";

	public static class FormPageFragment extends BaseFragment implements FormFragmentInterface {

		private BasePage parent = null;

		private EnButton2 primary = null;
		private EnButton2 secondary = null;

		/**
		 * Name of the field to focus and scroll to on the next layout pass. It is cleared only
		 * after that field is found, so a name with no matching field stays set and is tried again
		 * when the view is next created.
		 */
		private String anchor = null;

		/**
		 * The single field that is showing an error, kept so that dirty() and setError() can clear
		 * it.
		 */
		private Field current_error = null;
		private final FormBuilder form_builder = new FormBuilder(this);
		private ScrollViewHolder scroll = new ScrollViewHolder();

		/**
		 * Custom labels from setLabels. A null primary label means the default save text, and a
		 * null secondary label hides that button.
		 */
		private String spec_primary = null;
		private String spec_secondary = null;

		public void setParent(FormPage parent){
			this.parent = parent;
		}

		@Override
		public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View v = inflater.inflate(R.layout.page_form, container, false);
			// The layout listener removes itself on its first call, so anchor scrolling happens
			// once per view, after the field positions are known.
			scroll.setView((ScrollView) v.findViewById(R.id.page_form_scroll)).getViewTreeObserver().addOnGlobalLayoutListener(on_layout);

			form_builder.setBody((LinearLayout) v.findViewById(R.id.page_form_body));

			primary = (EnButton2) v.findViewById(R.id.page_form_primary);
			// The save event carries the form's current serialized values.
			primary.setOnClickListener(v1 -> parent.trigger("save", form_builder.serialize()));
			// Applies any labels that setLabels stored before the view existed.
			updatePrimary();

			secondary = (EnButton2) v.findViewById(R.id.page_form_secondary);
			secondary.setOnClickListener(v1 -> parent.trigger("negative"));
			updateSecondary();

			return v;
		}

		@Override
		public void onDestroyView() {
			super.onDestroyView();
			// Clearing the reference makes a later updateSecondary return early instead of
			// touching a detached view.
			secondary = null;
			scroll.destroy();
		}

		@Override
		public void dirty() {
			parent.trigger("dirty");
			if (current_error != null) {
				if (current_error.getInput() != null) {
					current_error.getInput().setError((String) null);
				}
				if (current_error.getErrorLabel() != null) {
					current_error.getErrorLabel().setText("");
					current_error.getErrorLabel().setVisibility(View.GONE);
				}
				current_error = null;
			}
		}

		/**
		 * Only one field shows an error at a time. The previous field's error is cleared before
		 * the new field is looked up. An unknown label leaves no field marked.
		 */
		public void setError(String label, String error_message) {
			if (current_error != null) {
				if (current_error.getInput() != null) {
					current_error.getInput().setError((String) null);
				}
				if (current_error.getErrorLabel() != null) {
					current_error.getErrorLabel().setText("");
					current_error.getErrorLabel().setVisibility(View.GONE);
				}
			}
			current_error = form_builder.getField(label);
			if (current_error != null) {
				EditText input = current_error.getInput();
				// Text inputs show the error inline and take focus. Other fields use their
				// separate error label, so the scroll view moves to the field's top and the soft
				// keyboard is hidden to keep the label in view.
				if (input != null) {
					input.setError(error_message);
					input.requestFocus();
				}
				else {
					current_error.getErrorLabel().setVisibility(View.VISIBLE);
					current_error.getErrorLabel().setText(error_message);
					scroll.scrollTo(current_error.getRoot().getTop());
					InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
				}
			}
		}

		ViewTreeObserver.OnGlobalLayoutListener on_layout = new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				if(scroll.getView() == null)
					return;
				scroll.getView().getViewTreeObserver().removeGlobalOnLayoutListener(this);

				// With no anchor, the form starts scrolled to the top.
				if (anchor == null) {
					scroll.scrollTo(scroll.getTop());
					return;
				}

				Field anchored_field = form_builder.getField(anchor);
				if (anchored_field == null) {
					return;
				}

				anchored_field.focus();
				scroll.scrollTo(anchored_field.getRoot().getTop());
				anchor = null;
			}
		};

		private void updatePrimary(){
			if(primary == null)
				return;

			if(this.spec_primary != null)
				primary.setText(this.spec_primary);
			else
				primary.setText(R.string.save);
		}

		private void updateSecondary(){
			if(secondary == null)
				return;

			secondary.setText(this.spec_secondary);
			// The secondary button is visible only when a label was given.
			secondary.setVisibility(this.spec_secondary != null ? View.VISIBLE : View.GONE);
		}

		@Override
		public Deferred<Intent> startActivityForResultWithDeferred(Intent src) {
			return IntentDispatcher.startActivityForResult(getActivity(), src);
		}

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			// Only RESULT_OK results are passed on, so a cancelled activity never reaches
			// IntentDispatcher from here.
			if(resultCode==Activity.RESULT_OK)
				IntentDispatcher.onActivityResult(requestCode, data);
		}
	}

	private final FormPageFragment fragment = new FormPageFragment();

	public FormPage() {
		super();
		fragment.setParent(this);
	}

	@Override
	public void dispose() {
		super.dispose();
		EventLoop.runOnUiThread(() -> fragment.form_builder.dispose());
	}

	@Override
	public void getFieldValue(String name, final Thunk cb) {
		EventLoop.runOnUiThread(() -> {
			Field field = fragment.form_builder.getField(name);
			if (field != null) {
				Object value = field.getValue();
				EventLoop.runThunk(EventLoop.ThunkMode.INCLUSIVE, cb, value);
			}
			EventLoop.disposeThunk(cb);
		});
	}

	@Override
	public BaseFragment getFragment() {
		return fragment;
	}

	@Override
	public void setAnchor(final String anchor) {
		EventLoop.runOnUiThread(() -> fragment.anchor = anchor);
	}

	@Override
	public void setError(String label, String error) {
		EventLoop.runOnUiThread(() -> fragment.setError(label, error));
	}

	@Override
	public void setFields(JSONArray specs) {
		EventLoop.runOnUiThread(() -> fragment.form_builder.setFields(specs));
	}

	@Override
	public void configureField(final String spec_name, final JSONObject spec_config) {
		EventLoop.runOnUiThread(() -> fragment.form_builder.configureField(spec_name, spec_config));
	}

	@Override
	public void setLabels(final JSONObject labels) {
		EventLoop.runOnUiThread(() -> {
			// JSONObject.isNull is true for both a missing key and an explicit null. Either case
			// restores the default save label for "positive" and hides the button for "negative".
			fragment.spec_primary = labels.isNull("positive") ? null : JsEnv.nonNullString(labels, "positive");
			fragment.updatePrimary();
			fragment.spec_secondary = labels.isNull("negative") ? null : JsEnv.nonNullString(labels, "negative");
			fragment.updateSecondary();
		});
	}

	@Override
	public void serialize(final Thunk thunk) {
		EventLoop.runOnUiThread(() -> {
			// Serialization reads the field views, so it runs on the UI thread, and the thunk is
			// disposed right after it is called.
			EventLoop.runThunk(EventLoop.ThunkMode.INCLUSIVE, thunk, fragment.form_builder.serialize());
			EventLoop.disposeThunk(thunk);
		});
	}
}
