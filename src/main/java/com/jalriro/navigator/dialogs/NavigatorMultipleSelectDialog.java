/*
 * Shows a bottom-anchored dialog of JSON choice objects that the user toggles on and off,
 * optionally narrowed by a search box, with buttons built from a JSON button array. setData must
 * run before the view is created, and onCreateView then hands the choices to the inner adapter.
 * Each row tap comes back through onItemClicked, which flips the "selected" flag in the shared
 * choices array and rebuilds the adapter's lists. A button press passes that same mutated array to
 * the button's thunk and cancels the dialog. The last applied search text is kept, so a rebuild
 * after a toggle stays filtered.
 */
package com.jalriro.navigator.dialogs;

import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalriro.R;
import com.jalriro.adapter.AutoCompleteAdapter;
import com.jalriro.adapter.internal.EnBaseRecyclerViewAdapter;
import com.jalriro.en8.Thunk;
import com.jalriro.jsenv.EventLoop;
import com.jalriro.jsenv.JsEnv;
import com.jalriro.ui.EnEditText;
import com.jalriro.ui.EnTextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NavigatorMultipleSelectDialog extends AbstractNavigatorDialog implements NavigatorDialogCallbacks {

    private String title;
    /**
     * Shared with the adapter and changed in place by onItemClicked; the same array object is what
     * button thunks receive.
     */
    private JSONArray choices;
    private JSONArray originalList;
    private JSONArray buttonArray;
    /**
     * A non-null hint is the only thing that makes the search box visible.
     */
    private String hint;

    /**
     * Key read and written on each choice object to hold its checked state.
     */
    private final String OPTION_SELECTED = "selected";
    private final String TAG = "NavigatorMultiSelect";

    private NavigatorMultipleSelectDialogAdapter adapter;
    private EnEditText inputSearch;

    /**
     * Caches one row's views; linearLayout is both the tap target and the background that is
     * recoloured for selection.
     */
    class NavigatorMultipleSelectDialogViewHolder extends RecyclerView.ViewHolder {

        EnTextView title;
        EnTextView subtitle;
        LinearLayout linearLayout;
        ImageView checkbox;

        NavigatorMultipleSelectDialogViewHolder(final View view) {
            super(view);

            linearLayout = view.findViewById(R.id.navigator_multiple_select_choice_layout);
            title = view.findViewById(R.id.navigator_multiple_select_choice_text);
            subtitle = view.findViewById(R.id.navigator_multiple_select_choice_subtitle);
            checkbox = view.findViewById(R.id.navigator_multiple_select_choice_checkbox);
        }
    }

    /**
     * The adapter is made once per fragment instance, with this dialog as its click callback.
     */
    public NavigatorMultipleSelectDialog() {
        adapter = new NavigatorMultipleSelectDialogAdapter(this);
    }

    /**
     * Null choiceList or buttons become empty arrays, so the adapter's length() loops and the
     * button helper always get an array; title and searchHint are kept as given.
     */
    public void setData(String Title, JSONArray choiceList, JSONArray buttons, String searchHint) {
        title = Title;
        choices = choiceList == null ? new JSONArray() : choiceList;
        buttonArray = buttons == null ? new JSONArray() : buttons;
        hint = searchHint;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.navigator_multiple_choice, container);

        EnTextView titleView = view.findViewById(R.id.navigator_multiple_choice_title);
        titleView.setText(title);

        inputSearch = view.findViewById(R.id.navigator_multiple_choice_searchbox);

        // With a hint the search box is shown and the choice container is given match-parent size
        // params.
        if (hint != null) {
            inputSearch.setHint(hint);
            inputSearch.setVisibility(View.VISIBLE);

            View choiceBox  =  view.findViewById(R.id.navigator_multiple_choice_container);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            choiceBox.setLayoutParams( layoutParams );
        }

        LinearLayout buttons = view.findViewById(R.id.navigator_multiple_choice_buttons);
        // Buttons are built from buttonArray with this dialog as callback, so presses reach
        // onButtonClicked.
        NavigatorDialogButtonHelper.inflate(buttons, buttonArray, getContext(), this);

        RecyclerView recyclerView = view.findViewById(R.id.navigator_multiple_choice_choices);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        DividerItemDecoration decoration = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
        decoration.setDrawable(ContextCompat.getDrawable(getContext(), R.drawable.divider));
        recyclerView.addItemDecoration(decoration);

        // Rows are loaded before the adapter is attached; unless a search was applied earlier,
        // this builds the full list.
        adapter.setData(choices);
        recyclerView.setAdapter(adapter);

        inputSearch.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {            }
            // Each change runs the adapter's Filter, which computes off the main thread and then
            // replaces the adapter's visible rows.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                adapter.getFilter().filter(s);

            }
        });

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The dialog sits at the screen bottom, resizes for the keyboard, and is cancelled by back
        // or an outside touch.
        getDialog().getWindow().setGravity(Gravity.BOTTOM);
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        getDialog().setCancelable(true);
        getDialog().setCanceledOnTouchOutside(true);
    }

    /**
     * position is the choice's index in choices, not the row index; e.g. if a search leaves only
     * choice 3 on row 0, a tap toggles choices[3]. The adapter is then rebuilt from choices so the
     * row shows the flipped flag.
     */
    @Override
    public void onItemClicked(int position) {
        try {
            JSONObject choice = choices.optJSONObject(position);
            Boolean isSelected = choice.optBoolean(OPTION_SELECTED, false);
            choice.put(OPTION_SELECTED, !isSelected);
            adapter.setData(choices);
        } catch (JSONException e) {
            Log.i(TAG, "Could not save select");
        }
    }

    /**
     * The thunk gets the choices array carrying every current selected flag, and cancel then
     * closes the dialog, which ends in onDismiss.
     */
    @Override
    public void onButtonClicked(Thunk callback) {
        EventLoop.runThunk(EventLoop.ThunkMode.INCLUSIVE, callback, choices);
        getDialog().cancel();
    }

    /**
     * The button array goes to the helper's dispose on every dismissal, whatever closed the
     * dialog.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        NavigatorDialogButtonHelper.dispose(buttonArray);
    }

    /**
     * Keeps two lists: originalData, an item for every choice in array order, and data, the rows
     * shown, which is either all choices or the subset matching searchText.
     */
    private class NavigatorMultipleSelectDialogAdapter extends EnBaseRecyclerViewAdapter<JSONArray, NavigatorMultipleSelectDialogViewHolder> implements Filterable {
        final NavigatorDialogCallbacks callback;
        /**
         * Replaced whole by setData on the main thread and read by filterHelper from the Filter's
         * worker thread, hence volatile.
         */
        volatile ArrayList<MultipleSelectItem> originalData = new ArrayList<>();
        ArrayList<MultipleSelectItem> data = new ArrayList<>();
        /**
         * Last constraint published by the filter; null or empty means rows are unfiltered.
         */
        CharSequence searchText;

        NavigatorMultipleSelectDialogAdapter(NavigatorDialogCallbacks callback) {
            super();
            this.callback = callback;
        }

        /**
         * Builds fresh item snapshots from choiceArray, storing each index i as the item's
         * position so taps map back to the array. Items copy the selected flag at this moment, so
         * later JSON changes show only after another setData.
         */
        @Override
        public void setData(JSONArray choiceArray) {
        	ArrayList<MultipleSelectItem> newOriginal = new ArrayList<>();
            for (Integer i = 0; i < choiceArray.length(); i++) {
                JSONObject choice = choiceArray.optJSONObject(i);

                MultipleSelectItem item = new MultipleSelectItem(JsEnv.nonNullString(choice, "title"), i, JsEnv.nonNullString(choice, "subtitle"), choice.optBoolean(OPTION_SELECTED));
                newOriginal.add(item);
            }
            originalData = newOriginal;
            
			// With an active search, rows are recomputed from the new originalData, so a toggle
			// keeps the filtered view; e.g. if "ab" matches choices 2 and 5, tapping row 1 toggles
			// choices[5] and the rows stay 2 and 5.
			if (searchText != null && searchText.length() != 0) {
				data = filterHelper(searchText);
			} else {
	            // Without a search, data is a separate list of new items rather than originalData
	            // itself.
	            data = new ArrayList<>();
	            for (Integer i = 0; i < choiceArray.length(); i++) {
	                JSONObject choice = choiceArray.optJSONObject(i);
	
	                MultipleSelectItem item = new MultipleSelectItem(JsEnv.nonNullString(choice, "title"), i, JsEnv.nonNullString(choice, "subtitle"), choice.optBoolean(OPTION_SELECTED));
	                data.add(item);
	            }
			}

            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public NavigatorMultipleSelectDialogViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.navigator_multiple_select_choice, parent, false);
            return new NavigatorMultipleSelectDialogViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull NavigatorMultipleSelectDialogViewHolder holder, int position) {
            // Row position indexes data; choice.position is the index into choices.
            final MultipleSelectItem choice = data.get(position);

            if (choice == null) {
                return;
            }

            holder.title.setText(choice.title);
            // Rows are recycled, so both branches set the subtitle's visibility; an empty subtitle
            // hides the line.
            if (choice.subtitle.length() == 0) {
                holder.subtitle.setVisibility(View.GONE);
            } else {
                holder.subtitle.setVisibility(View.VISIBLE);
                holder.subtitle.setText(choice.subtitle);
            }

            // Both icon and background are set in each branch so a recycled row never keeps a
            // previous item's state.
            if (choice.selected) {
                holder.checkbox.setImageDrawable(ContextCompat.getDrawable(holder.checkbox.getContext(), R.drawable.checkbox_checked));
                holder.linearLayout.setBackground(new ColorDrawable(ContextCompat.getColor(holder.linearLayout.getContext(), R.color.dialogLightGreen)));
            } else {
                holder.checkbox.setImageDrawable(ContextCompat.getDrawable(holder.checkbox.getContext(), R.drawable.checkbox_unchecked));
                holder.linearLayout.setBackground(new ColorDrawable(ContextCompat.getColor(holder.linearLayout.getContext(), R.color.enWhite)));
            }

            // The listener captures the item's index into choices, which stays right even when the
            // list is filtered.
            holder.linearLayout.setOnClickListener(view -> callback.onItemClicked(choice.position));
        }

        @Override
        public int getItemCount() {
            return data.size();
        }

        /**
         * Tokenizes the constraint once and keeps each original item whose tokenized title
         * matches, in original order. For a null or empty constraint it returns originalData
         * itself, not a copy.
         */
        private ArrayList<MultipleSelectItem> filterHelper(CharSequence constraint) {
            ArrayList<MultipleSelectItem> filteredList = new ArrayList<>();
            
            String[] constraintTokens = AutoCompleteAdapter.tokenize(constraint);

            if (constraint != null && constraint.length() != 0 && data != null) {
                for (MultipleSelectItem c : originalData) {
                	
                	String[] itemTokens = AutoCompleteAdapter.tokenize(c.title);
                	
                    if (AutoCompleteAdapter.match(constraintTokens,itemTokens)) {
                    	filteredList.add(c);
                    }
                }

            } else {
                filteredList = originalData;
            }

            return filteredList;

        }

        /**
         * Android's Filter runs performFiltering on a worker thread and publishResults on the main
         * thread.
         */
        Filter filterItem = new Filter() {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                ArrayList<MultipleSelectItem> filteredList;

                filteredList = filterHelper(constraint);
                filterResults.values = filteredList;
                filterResults.count = filteredList.size();
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Stored so a later setData keeps applying this search.
                searchText = constraint;
                // Items don't override equals, so contains below tests identity: a first item from
                // the current originalData marks the result as current, and an empty result is
                // taken as is.
                ArrayList<MultipleSelectItem> filtered = (ArrayList<MultipleSelectItem>) results.values;
                // A result built from an older originalData is recomputed from the current one.
                data = filtered.isEmpty() || originalData.contains(filtered.get(0)) ? filtered : filterHelper(constraint);
                notifyDataSetChanged();
            }
        };

        @Override
        public Filter getFilter() {
            return filterItem;
        }
    }

    /**
     * Immutable snapshot of one choice; position is its index in the choices array.
     */
    private static class MultipleSelectItem {
        final String title;
        final String subtitle;
        final Integer position;
        final Boolean selected;

        MultipleSelectItem(String title, Integer position, String subtitle, Boolean selected) {
            this.title = title;
            this.position = position;
            this.selected = selected;
            this.subtitle = subtitle;
        }
    }
}
