/*
 * Shows a JSON array as one `EnTextView` per element. With no key, each element is read as a
 * string; with a key, each element is an object and the string under that key is shown. `getItem`
 * supplies the text for display and for the filter and display parts used by auto-complete.
 * `getTag` attaches either the raw string or the whole object to the view.
 */
package com.jalriro.adapter;

import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;

import com.jalriro.R;
import com.jalriro.adapter.internal.EnBaseAdapter;
import com.jalriro.jsenv.JsEnv;
import com.jalriro.ui.EnTextView;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONArrayAdapter extends EnBaseAdapter<JSONArray> implements AutoCompleteAdapter.EnFilterable
{
    /**
     * Null means the array holds plain strings; `getJSON` and `getTag` switch on this.
     */
    private String key;
    private JSONArray data;

    public JSONArrayAdapter() { this(null); }
    public JSONArrayAdapter(String key) { this.key = key; }

    @Override
    public void setData(JSONArray data)
    {
        this.data = data;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() { return this.data == null ? 0 : this.data.length(); }
    /**
     * Returns null without a key, because elements are then strings rather than objects.
     */
    public JSONObject getJSON(int position) { return this.key == null ? null : this.data.optJSONObject(position); }
    @Override
    public String getItem(int position)
    {
        return this.key == null ? JsEnv.nonNullString(this.data, position) : JsEnv.nonNullString(this.data.optJSONObject(position), this.key);
    }
    Object getTag(int position)
    {
        // The tag carries the whole object when a key is set, so the other fields of the selected
        // element are available.
        return this.key == null ? JsEnv.nonNullString(this.data, position) : this.data.optJSONObject(position);
    }

    @Override
    public long getItemId(int position) { return position; }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        if (convertView == null)
            convertView = new EnTextView(parent.getContext());
        EnTextView castConvertView = (EnTextView) convertView;
        castConvertView.setText(getItem(position));
        castConvertView.setTag(getTag(position));

        return convertView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent)
    {
        // Keeps the base drop-down view and only adds skipMedium padding on all four sides.
        View basicResult = super.getDropDownView(position, convertView, parent);
        Resources r = parent.getContext().getResources();
        int padding = r.getDimensionPixelSize(R.dimen.skipMedium);
        basicResult.setPadding(padding, padding, padding, padding);
        return basicResult;
    }

    @Override public CharSequence getItemFilterPart(int position) { return getItem(position); }
    @Override
    public CharSequence getItemDisplayPart(int position) { return getItem(position); }
}
