/*
 * Shows boxes and their assets as a sticky-header list: each box is a header and its assets are
 * the rows under it. An empty box gets one "no assets" placeholder row. setData flattens the JSON
 * array of boxes into row numbers. boxes_by_index maps each box's first row to the box,
 * index_by_box_offset maps a box number to that first row, and floorEntry resolves any row back to
 * its box. Asset rows and header buttons share one click listener and carry ClickTags naming
 * "asset-select" or "box-select" with their JSON. The page setters post to the UI thread.
 */
package com.jalriro.page;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import androidx.annotation.NonNull;

import com.jalriro.R;
import com.jalriro.adapter.internal.EnBaseAdapter;
import com.jalriro.jsenv.EventLoop;
import com.jalriro.jsenv.JsEnv;
import com.jalriro.model.picture.Picture;
import com.jalriro.page.internal.BaseFragment;
import com.jalriro.page.internal.BasePage;
import com.jalriro.page.internal.ClickTag;
import com.jalriro.ui.EnButton2;
import com.jalriro.ui.EnTextView;
import com.jalriro.ui.EnThumbnail;
import com.jalriro.util.viewholder.StickyListViewHolder;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class BoxListPage extends BasePage {

    public static class BoxListFragment extends BaseFragment {

        BoxListPage parent = null;
        StickyListViewHolder<BoxListAdapter, JSONArray> list = new StickyListViewHolder<>();

        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View root = inflater.inflate(R.layout.page_box_list, container, false);

            final BoxListFragment fragment = this;

            root.findViewById(R.id.page_box_list_button_jump).setOnClickListener(v -> fragment.parent.trigger("jump-to-box"));
            root.findViewById(R.id.page_box_list_button_filter).setOnClickListener(v -> fragment.parent.trigger("filter-by-room"));
            root.findViewById(R.id.page_box_list_create_box).setOnClickListener(v -> fragment.parent.trigger("new-box"));

            list
                    .setProgress(root.findViewById(R.id.page_box_list_loading))
                    .setList((StickyListHeadersListView)root.findViewById(R.id.page_box_list_listview), new BoxListAdapter(new ClickTag.ClickTagWrapper(parent)));

            list.getList().setFastScrollEnabled(true);
            list.getList().setFastScrollAlwaysVisible(true);

            return root;
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            list.destroy();
        }

    };

    public static class BoxListAdapter extends EnBaseAdapter<JSONArray> implements StickyListHeadersAdapter {

        /**
         * Keeps a box's JSON spec and its "assets" array, read once when the box is built.
         */
        static class Box {
            JSONObject spec;
            JSONArray assets;
            Box(JSONObject spec) {
                this.spec = spec;
                this.assets = spec.optJSONArray("assets");
            }
        }

        /**
         * Two row kinds: an inflated asset row and a plain placeholder text view. Reporting them
         * as separate view types keeps the list from recycling one kind into the other.
         */
        enum ViewType { asset, nothing }
        static int VIEW_TYPE_COUNT = ViewType.values().length;

        /**
         * Holds each box's first row, by box number. Filled in the same order as the input array.
         */
        ArrayList<Integer> index_by_box_offset = new ArrayList<>();
        /**
         * Key is the box's first row. A TreeMap lets floorEntry find the box that owns any row.
         */
        TreeMap<Integer, Box> boxes_by_index = new TreeMap<>();
        /**
         * Total number of rows: the sum over all boxes of max(1, asset count).
         */
        int index_count = 0;
        View.OnClickListener onclick;

        public BoxListAdapter(View.OnClickListener onclick) {
            this.onclick = onclick;
        }

        @Override
        public void setData(JSONArray data) {
            index_by_box_offset.clear();
            boxes_by_index.clear();
            index_count = 0;
            // Example: boxes with 3, 0 and 2 assets start at rows 0, 3 and 4. This gives
            // index_by_box_offset [0, 3, 4] and index_count 6.
            for (int i = 0; i < data.length(); i++) {
                Box new_box = new Box(data.optJSONObject(i));
                boxes_by_index.put(index_count, new_box);
                index_by_box_offset.add(index_count);
                // An empty box still takes one row, which holds the placeholder.
                index_count += Math.max(1, new_box.assets.length());
            }
            notifyDataSetChanged();
        }

        public Integer getBoxRow(int box_index) {
            // box_index must be in 0..box count-1. Outside that range this returns null.
            if (box_index < 0 || box_index >= index_by_box_offset.size())
                return null;
            // With the example [0, 3, 4], box 2 maps to row 4, the row that scrollToBox targets.
            return index_by_box_offset.get(box_index);
        }

        @Override
        public int getCount() {
            return index_count;
        }

        @Override
        public Map.Entry<Integer, Box> getItem(int position) {
            // Returns the box with the greatest start row not above position. For example, row 5
            // gives the entry (4, third box).
            return boxes_by_index.floorEntry(position);
        }

        @Override
        public int getViewTypeCount() {
            return VIEW_TYPE_COUNT;
        }

        @Override
        public int getItemViewType(int position) {
            // The type depends on the owning box: a box with no assets gives the placeholder type.
            return getItem(position).getValue().assets.length() == 0 ? ViewType.nothing.ordinal() : ViewType.asset.ordinal();
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            if (getItemViewType(position) == ViewType.nothing.ordinal()) {
                // All placeholders look the same, so a recycled one is returned unchanged.
                if (view != null)
                    return view;

                EnTextView textview = new EnTextView(parent.getContext());
                int pad = parent.getResources().getDimensionPixelSize(R.dimen.skipLarge);
                textview.setPadding(pad, pad, pad, pad);
                textview.setGravity(Gravity.CENTER);
                textview.setText(R.string.no_assets);
                return textview;
            }

            if (view == null) {
                LayoutInflater inflater = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.page_box_list_asset, parent, false);
                // The shared click listener is set only on inflation. The tag set below tells it
                // which asset was tapped.
                view.setOnClickListener(this.onclick);
            }

            Map.Entry<Integer, Box> box = getItem(position);

            // The asset offset within the box is the row minus the box's start row. For example,
            // row 5 minus 4 gives asset 1.
            JSONObject asset = box.getValue().assets.optJSONObject(position - box.getKey());

            // A new ClickTag is set on every bind so that a recycled row reports the asset it now
            // shows.
            view.setTag(new ClickTag("asset-select", asset));

            EnThumbnail thumb = (EnThumbnail)view.findViewById(R.id.page_box_list_asset_thumbnail);
            thumb.setPicture(Picture.fromJSON(asset.optJSONObject("picture")));

            EnTextView name = (EnTextView)view.findViewById(R.id.page_box_list_asset_name);
            name.setText(JsEnv.nonNullString(asset, "name"));

            EnTextView loc = (EnTextView)view.findViewById(R.id.page_box_list_asset_location);
            loc.setText(JsEnv.nonNullString(asset, "location"));

            EnTextView disp = (EnTextView)view.findViewById(R.id.page_box_list_asset_disposition);
            disp.setText(JsEnv.nonNullString(asset, "disposition"));

            return view;
        }

        @Override
        public View getHeaderView(int position, View view, ViewGroup parent) {
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.page_box_list_header, parent, false);
                view.findViewById(R.id.page_box_list_header_button).setOnClickListener(onclick);
            }

            Map.Entry<Integer, Box> box = getItem(position);

            EnButton2 button = (EnButton2)view.findViewById(R.id.page_box_list_header_button);
            button.setTag(new ClickTag("box-select", box.getValue().spec));

            // isNull is true when "action" is absent or JSON null. In both cases the button is
            // hidden; otherwise the button shows the action text.
            if (!box.getValue().spec.isNull("action")) {
                button.setVisibility(View.VISIBLE);
                button.setText(JsEnv.nonNullString(box.getValue().spec, "action"));
            } else {
                button.setVisibility(View.GONE);;
            }

            EnTextView label = (EnTextView)view.findViewById(R.id.page_box_list_header_label);
            label.setText(JsEnv.nonNullString(box.getValue().spec, "name"));

            return view;
        }

        @Override
        public long getHeaderId(int position) {
            // The header id is the box's start row. All rows of one box share a header, and
            // different boxes never share an id.
            return getItem(position).getKey();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

    }

    BoxListFragment fragment = new BoxListFragment();

    public BoxListPage() {
        fragment.parent = this;
    }

    @Override
    public BaseFragment getFragment() {
        return fragment;
    }

    public void setBoxes(JSONArray boxes) {
        EventLoop.runOnUiThread(() -> {
            // The new array is flattened by the adapter through the list holder, on the UI thread.
            fragment.list.setData(boxes);
        });
    }

    public void scrollToBox(long box_index) {
        EventLoop.runOnUiThread(() -> {
            BoxListAdapter adapter = fragment.list.getAdapter();
            if (adapter == null)
                return;

            Integer row = adapter.getBoxRow((int)box_index);
            if (row == null)
                return;

            StickyListHeadersListView list = fragment.list.getList();
            if (list == null)
                return;
            // The list scrolls so the box's first row is at the top.
            list.smoothScrollToPositionFromTop(row, 0);
            // Once scrolling goes idle (state 0), the same scroll is issued once more, so the row
            // ends at the top even if the first smooth scroll stopped short. The listener then
            // removes itself so later scrolling is not affected.
            list.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override public void onScrollStateChanged(AbsListView view, int scrollState) {
                    if (scrollState == 0) {
                        list.smoothScrollToPositionFromTop(row, 0);
                        list.setOnScrollListener(null);
                    }
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                }

            });
        });
    }

}
