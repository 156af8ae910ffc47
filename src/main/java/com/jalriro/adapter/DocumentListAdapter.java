/*
 * Shows a JSON array of documents as rows with a title, an optional subtitle and a check box. The
 * row, not the check box, handles clicks: each click flips the document's "selected" flag and
 * stamps "time" directly in the passed array. Rows whose document has "disabled" are greyed out
 * and ignore clicks.
 */
package com.jalriro.adapter;

import android.content.res.Resources;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalriro.R;
import com.jalriro.adapter.internal.EnBaseAdapter;
import com.jalriro.jsenv.JsEnv;
import com.jalriro.ui.EnCheckBox;
import com.jalriro.ui.EnTextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DocumentListAdapter extends EnBaseAdapter<JSONArray> {
    private static final String TAG = "DocumentListAdapter";

    private JSONArray data;

    @Override
    public void setData(JSONArray data) {
        this.data = data;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // setData must be called before the list asks for a count.
        return data.length();
    }

    @Override
    public Object getItem(int i) {
        return data.optJSONObject(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        final JSONObject document = data.optJSONObject(i);
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
            convertView = inflater.inflate(R.layout.dialog_multiple_select_row, viewGroup, false);
        }

        EnTextView title = (EnTextView) convertView.findViewById(R.id.dialog_multiple_select_row_title);
        EnTextView subtitle = (EnTextView) convertView.findViewById(R.id.dialog_multiple_select_row_subtitle);
        EnCheckBox checkbox = (EnCheckBox) convertView.findViewById(R.id.dialog_multiple_select_row_checkbox);

        title.setText(JsEnv.nonNullString(document,"title"));
        // Taps fall through to the row's listener, so the check box only mirrors "selected".
        checkbox.setClickable(false);
        checkbox.setChecked(document.optBoolean("selected"));

        if (JsEnv.nonNullString(document, "subtitle").length() == 0) {
            subtitle.setVisibility(View.GONE);
        } else {
            subtitle.setVisibility(View.VISIBLE);
            subtitle.setText(JsEnv.nonNullString(document, "subtitle"));
        }

        // A new listener is bound on every getView, so a recycled row updates the document it now
        // shows. It checks isEnabled when clicked, and so sees the disabled state set further
        // down.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (checkbox.isEnabled()) {
                    try {
                        // Writes into the caller's JSONObject, so the selection is carried by the
                        // data array itself; "time" records the moment of the last toggle.
                        document.put("selected", !document.optBoolean("selected", false));
                        document.put("time", System.currentTimeMillis());
                        notifyDataSetChanged();
                    } catch (JSONException e) {
                        Log.i(TAG, "could not save selected", e);
                    }
                }
            }
        });

        Resources resources = viewGroup.getContext().getResources();
        int light_gray = resources.getColor(R.color.enLightGray);
        int black = resources.getColor(R.color.enBlack);

        // Enabled state is set on every bind, so a recycled row never keeps a previous document's
        // disabled look.
        if (document.optBoolean("disabled", false)) {
            checkbox.setEnabled(false);
            title.setTextColor(light_gray);
            subtitle.setTextColor(light_gray);
        } else {
            checkbox.setEnabled(true);
            title.setTextColor(black);
            subtitle.setTextColor(black);
        }
        return convertView;
    }
}
