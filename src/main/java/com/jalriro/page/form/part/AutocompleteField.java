/*
 * Text field whose input is an AutoCompleteTextView fed by an adapter that holds the options from
 * the config. configure swaps the adapter's data when options arrive and replaces the selection
 * thunk, disposing the previous one. Picking a suggestion runs that thunk in exclusive mode with
 * no arguments. The adapter's filter never narrows the list by the typed text, so every configured
 * option is offered.
 */
package com.jalriro.page.form.part;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.jalriro.R;
import com.jalriro.en8.Thunk;
import com.jalriro.jsenv.EventLoop;
import com.jalriro.jsenv.JsEnv;
import com.jalriro.page.form.FormFragmentInterface;
import com.jalriro.ui.EnTextView;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * Attributes:
 *  "options" -- array of objects, each with a "name" string ... options to present to the user
 *  "onselect" -- thunk accepting no arguments. Invoked when a user selects an option.
 *
 */
public class AutocompleteField extends TextField {

  public static final String KEY = "name";
  public static final String CONFIG_OPTIONS = "options";
  public static final String SELECT = "onselect";

  /**
   * Selection callback owned by this field; it is released through EventLoop.disposeThunk when
   * replaced or disposed.
   */
  private Thunk on_select;

  public AutocompleteField(
      FormFragmentInterface form_page_fragment, ViewGroup parent, JSONObject spec_field) {
    super(form_page_fragment, parent, spec_field);
  }

  @Override
  protected void postInflation() {
    // configure reads this adapter back from the view and casts it, so it depends on this step
    // having run.
    AutoCompleteTextView tv = (AutoCompleteTextView) getInput();
    LocationAutoCompleteAdapter autocomplete_adapter =
        new LocationAutoCompleteAdapter(KEY);

    tv.setAdapter(autocomplete_adapter);
    // A threshold of 1 opens the drop-down as soon as one character is typed.
    tv.setThreshold(1);
    tv.setOnItemClickListener(
        (parent, view, position, id) -> {
          // The chosen position is ignored; the thunk receives no arguments.
          EventLoop.runThunk(EventLoop.ThunkMode.EXCLUSIVE, this.on_select);
        });
  }

  @Override
  public void configure(JSONObject spec_field) {
    super.configure(spec_field);

    if (spec_field.has(CONFIG_OPTIONS)) {
      LocationAutoCompleteAdapter autocomplete_adapter =
          (LocationAutoCompleteAdapter) ((AutoCompleteTextView) getInput()).getAdapter();
      autocomplete_adapter.setData(spec_field.optJSONArray(CONFIG_OPTIONS));
    }

    if (spec_field.has(SELECT)) {
      // The old thunk is disposed before the new one replaces it, so at most one selection
      // callback stays live.
      EventLoop.disposeThunk(this.on_select);
      this.on_select = JsEnv.nullThunk(spec_field, SELECT);
    }
  }

  @Override
  public void dispose() {
    EventLoop.disposeThunk(this.on_select);
  }

  @Override
  protected int getLayout() {
    return R.layout.page_form_autocompletefield;
  }

  /**
   * Adapter over a JSON array. With a key, each entry is an object whose string under that key is
   * shown; without one, each entry is itself a string.
   */
  public static class LocationAutoCompleteAdapter extends BaseAdapter implements Filterable {
    private String key;
    private JSONArray data = null;

    public LocationAutoCompleteAdapter(String key) {
      this.key = key;
    }

    public void setData(JSONArray data) {
      this.data = data;
      notifyDataSetChanged();
    }

    @Override
    public int getCount() {
      return data == null ? 0 : data.length();
    }

    @Override
    public long getItemId(int index) {
      return index;
    }

    @Override
    public String getItem(int index) {
      // getItem gives the display text, while getTag keeps the whole entry so each row view
      // carries its source object.
      return this.key == null
          ? JsEnv.nonNullString(data, index)
          : JsEnv.nonNullString(data.optJSONObject(index), key);
    }

    Object getTag(int index) {
      return this.key == null ? JsEnv.nonNullString(data, index) : data.optJSONObject(index);
    }

    @Override
    public View getView(int position, View convertview, ViewGroup parent) {
      View rs;
      EnTextView tv;

      // New rows are full-width text views padded by skipMedium on all sides; a recycled row is
      // cast back to that view type and reused.
      if (convertview == null) {
        tv = new EnTextView(parent.getContext());
        tv.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
        int size = parent.getContext().getResources().getDimensionPixelSize(R.dimen.skipMedium);
        tv.setPadding(size, size, size, size);
        rs = tv;
      } else {
        tv = (EnTextView) convertview;
        rs = convertview;
      }

      tv.setText(getItem(position));
      tv.setTag(getTag(position));
      return rs;
    }

    @Override
    public Filter getFilter() {
      return new Filter() {

        @Override
        protected Filter.FilterResults performFiltering(CharSequence charSequence) {

          // The typed text is ignored: results always hold the whole data array and its length, so
          // no option is filtered out.
          FilterResults rs = new FilterResults();
          rs.values = data;
          rs.count = data == null ? 0 : data.length();
          return rs;
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults results) {
          LocationAutoCompleteAdapter.this.notifyDataSetChanged();
        }
      };
    }
  }
}
