/*
 * Shows a dialog anchored at the bottom, with a title, a tappable list of text choices, an
 * optional search box and a button row built by NavigatorDialogButtonHelper. setData must run
 * before onCreateView. Tapping a choice runs the choice thunk with that choice's index in the
 * original array. Tapping a button runs that button's thunk. Either tap then cancels the dialog.
 * Typing filters the visible rows, but each row keeps its original index. onDismiss disposes the
 * choice thunk and the button thunks.
 */
package com.jalriro.navigator.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Filter;
import android.widget.Filterable;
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

/**
 * DialogFragment class that wraps and displays a javascript presented list of options to choose
 * from.
 */
public class NavigatorMultipleChoiceDialog extends AbstractNavigatorDialog implements NavigatorDialogCallbacks {
  private Thunk callback;      // the option select callback
  /**
   * Despite the name, these are the button descriptors for the bottom row; the choice labels live
   * in choices.
   */
  private JSONArray options;
  private String title;
  private NavigatorMultipleChoiceDialogAdapter adapter = new NavigatorMultipleChoiceDialogAdapter(this);
  private EnEditText inputSearch;
  private String hint;
  private JSONArray choices;

  public NavigatorMultipleChoiceDialog() {}

  /**
   * The argument order differs from the fields: options fills choices, and buttons fills options.
   * Null arrays become empty ones. A non-null filterStr both sets the search hint and turns the
   * search box on.
   */
  public void setData(
      String title, JSONArray options, Thunk choiceCallback, JSONArray buttons, String filterStr) {
    this.title = title;
    this.choices = (options == null) ? new JSONArray() : options;
    this.callback = choiceCallback;
    this.options = (buttons == null) ? new JSONArray() : buttons;
    this.hint = filterStr;
  }

  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup container, Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.navigator_multiple_choice, container);

    EnTextView tv = v.findViewById(R.id.navigator_multiple_choice_title);
    tv.setText(title);

    inputSearch = v.findViewById(R.id.navigator_multiple_choice_searchbox);
    // The search box is shown only when there is a hint, and the choice container is then
    // stretched to fill its parent.
    if (hint != null) {
      inputSearch.setHint(hint);
      inputSearch.setVisibility(View.VISIBLE);
      View choiceBox = v.findViewById(R.id.navigator_multiple_choice_container);
      choiceBox.setLayoutParams(new RelativeLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    NavigatorDialogButtonHelper.inflate(
        v.findViewById(R.id.navigator_multiple_choice_buttons), options, getContext(), this);

    RecyclerView recyclerView = v.findViewById(R.id.navigator_multiple_choice_choices);
    recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
    DividerItemDecoration decoration =
        new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
    decoration.setDrawable(ContextCompat.getDrawable(getContext(), R.drawable.divider));
    recyclerView.addItemDecoration(decoration);
    adapter.setData(this.choices);
    recyclerView.setAdapter(adapter);

    // Each text change runs the filter again, and its results arrive through publishResults, which
    // swaps the shown rows.
    inputSearch.addTextChangedListener(new TextWatcher() {
      @Override
      public void afterTextChanged(Editable s) {}

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        adapter.getFilter().filter(s);
      }
    });

    return v;
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // Anchors the dialog at the bottom and resizes it for the soft keyboard, so the list stays
    // usable while typing in the search box.
    getDialog().getWindow().setGravity(Gravity.BOTTOM);
    getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    getDialog().setCancelable(true);
    getDialog().setCanceledOnTouchOutside(true);
  }

  @Override
  public void onItemClicked(int position) {
    // position is the index in the original choices array, not the row on screen, because rows
    // report MultipleChoiceItem.position.
    EventLoop.runThunk(EventLoop.ThunkMode.INCLUSIVE, callback, position);
    getDialog().cancel();
  }

  @Override
  public void onButtonClicked(Thunk thunk) {
    EventLoop.runThunk(EventLoop.ThunkMode.INCLUSIVE, thunk);
    getDialog().cancel();
  }

  @Override
  public void onDismiss(final DialogInterface dialog) {
    super.onDismiss(dialog);
    // Both the choice thunk and the button thunks are disposed, since this dialog holds both.
    EventLoop.disposeThunk(callback);
    NavigatorDialogButtonHelper.dispose(options);
  }


  class NavigatorMultipleChoiceDialogViewHolder extends RecyclerView.ViewHolder {
    EnTextView textView;
    NavigatorMultipleChoiceDialogViewHolder(View item) {
      super(item);
      this.textView = item.findViewById(R.id.navigator_multiple_choice_choice_text);
    }
  }

  /**
   * Pairs a label with its index in the choices array so that index survives filtering. If
   * filtering leaves only the third choice, it is shown at row 0 but still reports 2.
   */
  private static class MultipleChoiceItem {
    final String title;
    final Integer position;
    MultipleChoiceItem(String description, Integer itemPosition) {
      this.title = description;
      this.position = itemPosition;
    }
  }

  private class NavigatorMultipleChoiceDialogAdapter
      extends EnBaseRecyclerViewAdapter<JSONArray, NavigatorMultipleChoiceDialogViewHolder> implements Filterable {

    /**
     * originalData holds every choice, and data holds the rows now shown. After setData both lists
     * share the same item objects.
     */
    ArrayList<MultipleChoiceItem> originalData = new ArrayList<>();
    ArrayList<MultipleChoiceItem> data = new ArrayList<>();
    final NavigatorDialogCallbacks callback;
    NavigatorMultipleChoiceDialogAdapter(NavigatorDialogCallbacks callback) {
      this.callback = callback;
    }

    @Override
    public void setData(JSONArray data) {
      // Both lists are rebuilt, so any earlier filter is dropped and every choice is shown again.
      originalData = new ArrayList<>();
      this.data = new ArrayList<>();
      for (int i = 0; i < data.length(); i++) {
        MultipleChoiceItem element = new MultipleChoiceItem(JsEnv.nonNullString(data, i), i);
        originalData.add(element);
        this.data.add(element);
      }
      notifyDataSetChanged();
    }

    @NonNull
    @Override
    public NavigatorMultipleChoiceDialogViewHolder onCreateViewHolder(@NonNull ViewGroup parent,
        int viewType) {
      View listItem = LayoutInflater.from(parent.getContext()).inflate(
          R.layout.navigator_multiple_choice_choice, parent, false);

      return new NavigatorMultipleChoiceDialogViewHolder(listItem);
    }

    @Override
    public void onBindViewHolder(@NonNull NavigatorMultipleChoiceDialogViewHolder holder,
        int position) {
      MultipleChoiceItem item = data.get(position);
      if (item != null) {
        holder.textView.setText(item.title);
        // The listener is set on every bind because recycled holders are rebound to other items.
        holder.textView.setOnClickListener((v) -> callback.onItemClicked(item.position));
      }
    }

    @Override
    public int getItemCount() {
      return data.size();
    }

    @Override
    public Filter getFilter() {
      return filterItem;
    }

    /**
     * Filter calls performFiltering on a worker thread and publishResults on the UI thread, so
     * data is only replaced on the UI thread.
     */
    Filter filterItem = new Filter() {
      @Override
      protected FilterResults performFiltering(CharSequence input) {
        FilterResults filterResults = new FilterResults();
        ArrayList<MultipleChoiceItem> filteredList = new ArrayList<>();
        String[] tokens = AutoCompleteAdapter.tokenize(input);
        // Empty input returns originalData itself rather than a copy, which restores the full
        // list.
        if (input == null || input.length() == 0 || data == null) {
          filteredList = originalData;
        } else {
          for (MultipleChoiceItem item : originalData) {
            // A choice stays when its tokenized title matches the input tokens. Choices keep their
            // original order, so their positions stay ascending.
            if (AutoCompleteAdapter.match(tokens, AutoCompleteAdapter.tokenize(item.title))) {
              filteredList.add(item);
            }
          }

        }
        filterResults.values = filteredList;
        filterResults.count = filteredList.size();
        return filterResults;
      }

      @Override
      protected void publishResults(CharSequence constraint, FilterResults results) {
        data = (ArrayList<MultipleChoiceItem>)results.values;
        notifyDataSetChanged();
      }
    };
  }
}
