/*
 * Lays out a list of boxes, each followed by one row per asset, under sticky headers, and lets the
 * user toggle which assets are selected. setData flattens the boxes into rows, recording each
 * box's first row in boxes_by_row and row_by_box_offset. getItem then finds a row's box with
 * floorEntry, and the offset from the box's first row picks the asset. Clicking an asset row flips
 * its id in the shared selection object and sends "set-headers". Clicking a header button sends
 * "box-select" with that box's spec and the selection.
 */
package com.jalriro.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalriro.R;
import com.jalriro.adapter.internal.EnBaseAdapter;
import com.jalriro.jsenv.JsEnv;
import com.jalriro.model.picture.Picture;
import com.jalriro.page.internal.BasePage;
import com.jalriro.ui.EnButton2;
import com.jalriro.ui.EnTextView;
import com.jalriro.ui.EnThumbnail;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class BoxAssignAdapter extends EnBaseAdapter<BoxAssignAdapter.BoxAssignData> implements StickyListHeadersAdapter {
    private static final String TAG = "BoxAssignAdapter";

    /**
     * The ordinals serve as Android view type ids: asset is 0 and nothing is 1, giving a count of
     * 2.
     */
    enum ViewType {
        asset,
        nothing
    }
    static int VIEW_TYPE_COUNT = ViewType.values().length;

    /**
     * Wraps one box spec; action is not final because setHeaderButtons can replace it after
     * setData.
     */
    class Box {
        final JSONObject spec;
        final String name;
        final String id;
        final JSONArray assets;
        String action;

        Box(JSONObject spec) {
            this.spec = spec;
            this.name = JsEnv.nonNullString(spec, "name");
            this.action = JsEnv.nonNullString(spec, "action");
            this.id = JsEnv.nonNullString(spec, "id");
            this.assets = spec.optJSONArray("assets");
        }
    }

    /**
     * current is the box being filled, boxes the list to show, and selection a map from asset id
     * to true.
     */
    public static class BoxAssignData {
        JSONObject current;
        JSONArray boxes;
        JSONObject selection;

        public BoxAssignData(JSONObject current, JSONArray boxes, JSONObject selection) {
            this.current = current;
            this.boxes = boxes;
            this.selection = selection;
        }
    }

    BasePage page;
    /**
     * Indexed by box position, holds the row where that box starts.
     */
    ArrayList<Integer> row_by_box_offset = new ArrayList<>();
    ArrayList<Box> boxes = new ArrayList<>();
    /**
     * Keyed by each box's first row, so floorEntry(row) finds the box owning any row.
     */
    TreeMap<Integer, Box> boxes_by_row = new TreeMap<>();
    Box current_box = null;
    JSONObject selection = new JSONObject();

    public BoxAssignAdapter(BasePage page) {
        this.page = page;
    }

    @Override
    public void setData(BoxAssignData data) {
        current_box = new Box(data.current);
        // selection is kept by reference, so toggles made in getView change the caller's object
        // too.
        selection = data.selection;

        boxes.clear();
        boxes_by_row.clear();
        row_by_box_offset.clear();
        int row = 0;
        for (int i = 0; i < data.boxes.length(); ++i) {
            Box box = new Box(data.boxes.optJSONObject(i));
            boxes.add(box);
            boxes_by_row.put(row, box);
            row_by_box_offset.add(row);
            row += Math.max(1, box.assets.length());
        }
        notifyDataSetChanged();
    }

    /**
     * Relabels the header buttons in box order; any extra actions, or extra boxes, are left as
     * they are.
     */
    public void setHeaderButtons(JSONArray actions) {
        int count = Math.min(actions.length(), boxes.size());
        for (int i = 0; i < count; ++i) {
            boxes.get(i).action = JsEnv.nonNullString(actions, i);
        }
        notifyDataSetChanged();
    }

    /**
     * Returns null for a box index out of range rather than throwing.
     */
    public Integer getBoxRow(int box) {
        if (box < 0 || box >= row_by_box_offset.size())
            return null;
        return row_by_box_offset.get(box);
    }

    public JSONObject getSelections() {
        return selection;
    }

    @Override
    public int getCount() {
        Map.Entry<Integer, Box> last = boxes_by_row.lastEntry();
        if (last == null) return 0;
        // a box without assets still takes one row
        return last.getKey() + Math.max(1, last.getValue().assets.length());
    }

    /**
     * Returns the owning box together with its first row; with the layout above, row 5 gives (4,
     * third box).
     */
    @Override
    public Map.Entry<Integer, Box> getItem(int i) {
        return boxes_by_row.floorEntry(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public int getViewTypeCount() {
        return VIEW_TYPE_COUNT;
    }

    @Override
    public int getItemViewType(int position) {
        Map.Entry<Integer, Box> entry = getItem(position);
        Box box = entry.getValue();
        return box.assets.length() == 0 ? ViewType.nothing.ordinal() : ViewType.asset.ordinal();
    }

    /**
     * An empty box's placeholder text never changes, so a recycled view of that type is returned
     * as is.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (getItemViewType(position) == ViewType.nothing.ordinal()) {
            if (convertView != null) {
                return convertView;
            }
            EnTextView vw = new EnTextView(parent.getContext());
            Resources res = parent.getResources();
            int pad = res.getDimensionPixelSize(R.dimen.skipLarge);
            vw.setPadding(pad, pad, pad, pad);
            vw.setGravity(Gravity.CENTER);
            vw.setText(R.string.no_assets);
            return vw;
        }

        View vw = convertView;
        if (vw == null) {
            LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            vw = inflater.inflate(R.layout.page_box_assign_asset, parent, false);
            final BoxAssignAdapter adapter = this;
            // The listener is attached only when the view is inflated and reads the asset from the
            // view's tag at click time, so a recycled row acts on whatever asset it last showed.
            vw.setOnClickListener(v -> {
                String asset_id = JsEnv.nonNullString((JSONObject) v.getTag(), "id");
                if (adapter.selection.has(asset_id)) {
                    adapter.selection.remove(asset_id);
                } else {
                    try {
                        adapter.selection.put(asset_id, true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                adapter.page.trigger("set-headers", adapter.selection);
                adapter.notifyDataSetChanged();
            });
        }
        Resources res = parent.getContext().getResources();

        Map.Entry<Integer, Box> entry = getItem(position);
        Box box = entry.getValue();
        // The offset from the box's first row is the asset index; row 5 in box (4, ...) is asset
        // 1.
        JSONObject asset = box.assets.optJSONObject(position - entry.getKey());
        String asset_id = JsEnv.nonNullString(asset, "id");
        ((EnThumbnail) vw.findViewById(R.id.page_box_assign_asset_thumbnail)).setPicture(
                Picture.fromJSON(asset.optJSONObject("picture")));
        ((EnTextView) vw.findViewById(R.id.page_box_assign_asset_name)).setText(JsEnv.nonNullString(asset, "name"));
        ((EnTextView) vw.findViewById(R.id.page_box_assign_asset_location)).
                setText(JsEnv.nonNullString(asset, "location"));
        ((EnTextView) vw.findViewById(R.id.page_box_assign_asset_disposition)).
                setText(JsEnv.nonNullString(asset, "disposition"));
        View overlay = vw.findViewById(R.id.page_box_assign_asset_overlay);
        ImageView overlay_image = (ImageView) overlay.findViewById(R.id.page_box_assign_asset_overlay_image);
        TextView overlay_text = (TextView) overlay.findViewById(R.id.page_box_assign_asset_overlay_text);
        int green = res.getColor(R.color.enGreen);
        int overlay_green = fade(green);
        int red = res.getColor(R.color.enRed);
        int overlay_red = fade(red);
        // Four cases: selected and already in the current box shows a green check with "in box";
        // selected elsewhere shows "move to box"; unselected but in the current box shows a red
        // cross with "remove"; anything else hides the overlay.
        if (selection.has(asset_id) && current_box.id.equals(box.id)) {
            overlay.setVisibility(View.VISIBLE);
            overlay.setBackgroundColor(overlay_green);
            overlay_image.setImageResource(R.drawable.box_assign_check);
            overlay_text.setText(res.getString(R.string.in_box_arg0, current_box.name));
            overlay_text.setTextColor(green);
        } else if (selection.has(asset_id)) {
            overlay.setVisibility(View.VISIBLE);
            overlay.setBackgroundColor(overlay_green);
            overlay_image.setImageResource(R.drawable.box_assign_check);
            overlay_text.setText(res.getString(R.string.move_to_box_arg0, current_box.name));
            overlay_text.setTextColor(green);
        } else if (current_box.id.equals(box.id)) {
            overlay.setVisibility(View.VISIBLE);
            overlay.setBackgroundColor(overlay_red);
            overlay_image.setImageResource(R.drawable.box_assign_cross);
            overlay_text.setText(res.getString(R.string.remove_from_box_arg0, current_box.name));
            overlay_text.setTextColor(red);
        } else {
            overlay.setVisibility(View.INVISIBLE);
        }
        // The tag must be set on every bind so the click handler sees this row's asset.
        vw.setTag(asset);
        return vw;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            final BoxAssignAdapter adapter = this;
            LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.page_box_assign_header, parent, false);
            // The header button carries its box spec as a tag, which is reset on each bind, so a
            // recycled header sends the right box.
            convertView.findViewById(R.id.page_box_assign_header_button).setOnClickListener(
                    v -> adapter.page.trigger("box-select", v.getTag(), adapter.selection));
        }
        Map.Entry<Integer, Box> entry = getItem(position);
        Box box = entry.getValue();
        EnTextView label = (EnTextView) convertView.findViewById(R.id.page_box_assign_header_label);
        label.setText(box.name);

        box = entry.getValue();
        EnButton2 button = (EnButton2) convertView.findViewById(R.id.page_box_assign_header_button);
        button.setText(box.action);
        button.setTag(box.spec);
        return convertView;
    }

    /**
     * Rows share a header exactly when they share a box, because the id is the box's first row.
     */
    @Override
    public long getHeaderId(int position) {
        Map.Entry<Integer, Box> entry = getItem(position);
        return entry.getKey();
    }


    // same color at 30% opacity
    static int fade(int color) {
        // 255 × 0.3 = 76.5, which rounds to an alpha of 77.
        return Color.argb(Math.round(255f * 0.3f), Color.red(color), Color.green(color), Color.blue(color));
    }
}
