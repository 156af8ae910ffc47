/*
 * Shows a text input above a filterable list of JSON results, and reports user actions to the page
 * as named events through trigger. The page creates one fragment in its constructor. Its setters
 * store spec values on that fragment from the UI thread, then call the fragment's update methods,
 * which act only while views exist, so values set early are applied in onCreateView and survive
 * view recreation. Results passed to setResults replace the loading indicator with the list.
 * Scroll position is saved in onDestroyView and restored on the next onCreateView.
 */
package com.jalriro.page;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import androidx.annotation.NonNull;

import com.jalriro.Jalriro;
import com.jalriro.R;
import com.jalriro.adapter.AutoCompleteAdapter;
import com.jalriro.adapter.JSONArrayAdapter;
import com.jalriro.build.JalriroPlatform;
import com.jalriro.jsenv.EventLoop;
import com.jalriro.page.internal.BaseFragment;
import com.jalriro.page.internal.BasePage;

import org.json.JSONArray;

/**
 * <p>A search box with results</p>
 *
 * */
public class TypeaheadPage extends BasePage {

	protected TypeaheadPageFragment fragment = null;

	public TypeaheadPage() {
		createFragment();
	}

	/**
	 * Called from the constructor; the back link lets the fragment's listeners fire trigger events
	 * on this page.
	 */
	protected void createFragment() {
		fragment = new TypeaheadPageFragment();
		fragment.setParent( this );
	}

	public static class TypeaheadPageFragment extends BaseFragment {

		private static final String FILTER = "name";

		private TypeaheadPage parent = null;
		@SuppressWarnings("rawtypes")
		private ListView list = null;
		/**
		 * First visible row and its pixel offset, both captured in onDestroyView; they stay null
		 * until a view has been destroyed once.
		 */
		private Integer list_index = null;
		private Integer list_top = null;
		private View loading = null;
		private JSONArray data = null;
		@SuppressWarnings("rawtypes")
		private AutoCompleteAdapter adapter = null;
		private EditText input = null;

		// Spec values we want to apply once we're up
		private String spec_needle = null;
		/**
		 * When true, onResume focuses the input and forces the soft keyboard, and onAppear skips
		 * the superclass call.
		 */
		private boolean spec_immediate_focus = true;
		private String spec_hint = null;
		/**
		 * Null hides the button in updateButton; any other value becomes its label and shows it.
		 */
		private String spec_button = null;
		private Button button = null;

		public void setParent( TypeaheadPage parent ) {
			this.parent = parent;
		}

		/**
		 * Called on every onCreateView, so each new view gets a fresh adapter built with the
		 * "name" key.
		 */
		protected AutoCompleteAdapter<?> createAdapter(LayoutInflater inflater) {
			return new AutoCompleteAdapter<>(
				new JSONArrayAdapter( FILTER )
			);
		}

		@SuppressLint("ClickableViewAccessibility")
		@SuppressWarnings("unchecked")
		@Override
		public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			TypeaheadPageFragment self = this;

			View rtn = inflater.inflate(R.layout.page_typeahead,container,false);

			loading = rtn.findViewById(R.id.page_typeahead_loading);
			adapter = createAdapter(inflater);
			list = (ListView)rtn.findViewById(R.id.page_typeahead_list);
			list.setAdapter(adapter);
			// Restores the scroll position saved by onDestroyView; on first creation both values
			// are null and the list starts at the top.
			if ( list_index != null && list_top != null )
				list.setSelectionFromTop(list_index,list_top);
			list.setOnItemClickListener(new OnItemClickListener() {
				@Override public void onItemClick(AdapterView<?> parent, View view, int position, long rowid ) {
					// The clicked row view's tag is sent as the event payload.
					if ( self.parent != null )
						self.parent.trigger("select-result",view.getTag());
				}
			});
			list.setOnItemLongClickListener(new OnItemLongClickListener() {
				@Override public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long rowid ) {
					if ( self.parent != null ) {
						self.parent.trigger("longpress-result",view.getTag());
						// Returning true consumes the long press; without a parent it falls
						// through to normal handling.
						return true;
					}
					return false;
				}
			});
			// Runs before input is looked up in this view, so any existing data is first filtered
			// with a null constraint; a preset needle refilters below.
			updateList();

			input = (EditText)rtn.findViewById(R.id.page_typeahead_input);
			input.setOnEditorActionListener(new OnEditorActionListener() {
				@Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					if ( JalriroPlatform.matchEditorAction(event,actionId,EditorInfo.IME_ACTION_DONE) ) {
						// The done action sends the current input text rather than a row tag.
						self.parent.trigger("select-placeholder",v.getText().toString());
						return true;
					} else {
						return false;
					}
				}
			});
			input.addTextChangedListener(new TextWatcher() {
				@Override public void afterTextChanged(Editable s) {
					/* Nothing to do; look at on changed */
				}
				@Override public void beforeTextChanged( CharSequence s, int start, int count, int after ) {
					/* Nothing to do; look at on changed */
				}
				@Override public void onTextChanged( CharSequence s, int start, int before, int count ) {
					// Filters on every text change, including changes made by setText.
					if ( adapter != null )
						adapter.getFilter().filter(s);
				}
			});
			// Runs after the text listener is attached, so a preset needle also refilters the list
			// through onTextChanged.
			updateNeedle();

			updateHint();

			button = (Button)rtn.findViewById(R.id.page_typeahead_button);
			button.setOnClickListener(new OnClickListener() {
				@Override public void onClick( View unused ) {
					if ( input != null )
						self.parent.trigger("button",input.getText().toString());
				}
			});
			updateButton();

			return rtn;
		}

		@Override
		public void onAppear( Jalriro activity ) {
			// if our immediate focus won't happen, we'll appear immediately
			// once loaded
			if ( !spec_immediate_focus )
				super.onAppear(activity);
		}

		@Override
		public void onResume() {
			super.onResume();

			// Runs on every resume, so returning to the page reopens the keyboard.
			if ( spec_immediate_focus ) {
				input.requestFocus();
				InputMethodManager imm =
					(InputMethodManager)getActivity().getSystemService(
						Context.INPUT_METHOD_SERVICE
					);
				imm.showSoftInput(input,InputMethodManager.SHOW_FORCED);
			}

		}

		@Override
		public void onDestroyView() {
			super.onDestroyView();
			// Saved before view references are dropped; with no child rows there is no child 0, so
			// the top offset becomes 0.
			list_index = list.getFirstVisiblePosition();
			View list_view = list.getChildAt(0);
			list_top = list_view == null ? 0 : list_view.getTop();
			// With view references cleared, the update methods do nothing until the next
			// onCreateView, while spec fields and data are kept.
			loading = null;
			list = null;
			adapter = null;
			input = null;
			button = null;
		}

		private void updateNeedle() {
			if ( input != null && spec_needle != null )
				input.setText(spec_needle);
		}

		private void updateHint() {
			if ( input != null && spec_hint != null )
				input.setHint(spec_hint);
		}

		private void updateButton() {
			if ( button == null )
				return;
			button.setText(spec_button);
			button.setVisibility(spec_button == null ? View.GONE : View.VISIBLE);
		}

		@SuppressWarnings("unchecked")
		private void updateList() {

			// With data, the list is refiltered with the current input and the fade-in runs only
			// when switching from GONE, so later result updates do not replay it; without data the
			// loading view is shown instead.
			if ( data != null && adapter != null ) {
				adapter.setData(data);
				adapter.getFilter().filter(input==null ? null : input.getText());
				if ( loading != null && list != null && list.getVisibility() == View.GONE ) {
					loading.setVisibility(View.GONE);
					list.setVisibility(View.VISIBLE);
					list.setAnimation(Jalriro.fadeInAnimation());
				}
			} else if ( loading != null && list != null ) {
				loading.setVisibility(View.VISIBLE);
				list.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public BaseFragment getFragment() {
		return fragment;
	}

	/**
	 * Each setter stores the value before updating, so a value set before the view exists is
	 * applied in onCreateView.
	 */
	public void setNeedle(String needle) {
		EventLoop.runOnUiThread(() -> {
			fragment.spec_needle = needle;
			fragment.updateNeedle();
		});
	}

	public void setResults(JSONArray data) {
		EventLoop.runOnUiThread(() -> {
			fragment.data = data;
			fragment.updateList();
		});
	}

	public void setButton( String action ) {
		EventLoop.runOnUiThread(() -> {
			fragment.spec_button = action;
			fragment.updateButton();
		});
	}

	public void setHint( String hint ) {
		EventLoop.runOnUiThread(() -> {
			fragment.spec_hint = hint;
			fragment.updateHint();
		});
	}

	public void setImmediateFocus(boolean immediate_focus) {
		// Only stored, so it takes effect on the next onResume or onAppear.
		EventLoop.runOnUiThread(() -> fragment.spec_immediate_focus = immediate_focus);
	}

}
