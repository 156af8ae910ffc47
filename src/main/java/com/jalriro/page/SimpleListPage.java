/*
 * Shows a sticky-header list and a row of bottom buttons, both built from JSON sent by the script
 * side. setListItems hands the array to the adapter through the list holder. The adapter reads
 * only the first element's "items" and "header". Each row is tagged with a ClickTag holding its
 * "event" and item JSON, and all rows share one click listener that wraps the page, so taps come
 * back to the page as events. setBottomButtons rebuilds the button row, and each button triggers
 * its own "event" with its JSON object.
 */
package com.jalriro.page;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.jalriro.R;
import com.jalriro.adapter.internal.EnBaseAdapter;
import com.jalriro.jsenv.EventLoop;
import com.jalriro.jsenv.JsEnv;
import com.jalriro.page.internal.BaseFragment;
import com.jalriro.page.internal.BasePage;
import com.jalriro.page.internal.ClickTag;
import com.jalriro.ui.EnButton2;
import com.jalriro.ui.EnTextView;
import com.jalriro.util.viewholder.StickyListViewHolder;
import com.jalriro.util.viewholder.ViewHolder;

import org.json.JSONArray;
import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class SimpleListPage extends BasePage {
    SimpleListFragment fragment = new SimpleListFragment();

    public SimpleListPage() {
        // Must be set before the fragment's view is created, because onCreateView wraps this page
        // in the rows' click listener.
        this.fragment.parent = this;
    }

    @Override
    public BaseFragment getFragment() { return fragment; }

    public void setListItems(final JSONArray items) {
        final SimpleListPage page = this;
        // Posted to the UI thread because the adapter update calls notifyDataSetChanged.
        EventLoop.runOnUiThread(() -> page.fragment.list.setData(items));
    }

    public void setBottomButtons(final JSONArray buttons) {
        final SimpleListPage page = this;
        EventLoop.runOnUiThread(() -> page.fragment.buttons.withView(layout -> {
            // Clearing first makes each call replace the buttons instead of appending to them.
            layout.removeAllViews();
            int spacing = layout.getResources().getDimensionPixelSize(R.dimen.skipMedium);
            for(int i = 0; i < buttons.length(); i++) {
                EnButton2 button = new EnButton2(layout.getContext());
                button.setColor(EnButton2.Button2Color.gray);
                button.setMinHeight(0);
                button.setText(JsEnv.nonNullString(buttons.optJSONObject(i), "text"));
                final int button_i = i;
                button.setOnClickListener(v -> {
                    // The event name and payload are read from the array when the button is
                    // clicked, using the captured index.
                    page.trigger(JsEnv.nonNullString(buttons.optJSONObject(button_i), "event"), buttons.optJSONObject(button_i));
                });
                // Zero width with weight 1 splits the row equally: with three buttons, each gets a
                // third of the width less its margins.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
                    params.setMargins(spacing, spacing, spacing, spacing);
                layout.addView(button, params);
            }
        }));
    }

    /**
     * Adapter over a JSON payload shaped like [{"header": {...}, "items": [...]}]. Rows come from
     * "items" and the single sticky header comes from "header".
     */
    public static class SimpleListAdapter extends EnBaseAdapter<JSONArray> implements StickyListHeadersAdapter {

        JSONArray items;
        JSONObject header;
        /**
         * Number of rows reported to the list; setData replaces it with the length of items.
         */
        int indexCount = 1;
        View.OnClickListener onclick;

        public SimpleListAdapter(View.OnClickListener listener) {
            this.onclick = listener;
        }

        @Override
        public void setData(JSONArray items) {
            // Only element 0 is read. If it is not a JSON object, the items and header from the
            // previous call stay in place.
            if(null != items.optJSONObject(0)) {
                this.items = items.optJSONObject(0).optJSONArray("items");
                this.header = items.optJSONObject(0).optJSONObject("header");
            }

            // A missing or empty list becomes one placeholder row, so the header still shows:
            // {"items": []} becomes [{"type":"no_items"}] with a count of 1. put(0, ...) declares
            // JSONException, hence the catch.
            if(null == this.items || 0 == this.items.length()) {
                try {
                    this.items = new JSONArray().put(0, new JSONObject().put("type", "no_items"));
                } catch (Exception e) {
                    Log.e("JSON Exception", e.toString());
                }
            }

            this.indexCount = this.items.length();
            this.notifyDataSetChanged();
        }

        @Override
        public int getCount() { return this.indexCount; }

        @Override
        public long getItemId(int position) { return position; }

        @Override
        public Object getItem(int position) { return this.items.optJSONObject(position); }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // convertView is not reused; every row is inflated fresh, which avoids stale icons and
            // text columns from an earlier row.
            LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rv = inflater.inflate(R.layout.page_simple_list_item_row, parent, false);

            // "No Items"
            if("no_items".equals(JsEnv.nonNullString(this.items.optJSONObject(position), "type"))) {
                // The placeholder row is given zero height, so it holds the header's place without
                // showing anything.
                rv.getLayoutParams().height = 0;
                return rv;
            }

            LinearLayout listWrapperLayout = rv.findViewById(R.id.page_simple_list_item_row_wrapper_layout);
            boolean listHasIcon = this.items.optJSONObject(position).optBoolean("list_has_icon");

            //set iconImageView for listItem
            String iconPath = JsEnv.nonNullString(items.optJSONObject(position), "icon");
            setIconImageView(iconPath, listHasIcon, listWrapperLayout);

            // Each string becomes one equal-width black text column after the icon slot.
            JSONArray strings = this.items.optJSONObject(position).optJSONArray("strings");
            for(int i = 0; i < strings.length(); i++) {
                addEnTextView(rv.getContext(), listWrapperLayout, JsEnv.nonNullString(strings, i),
                              rv.getResources().getColor(R.color.enBlack));
            }

            // The ClickTag gives the shared listener the row's event name and full JSON when the
            // row is tapped.
            rv.setTag(new ClickTag(JsEnv.nonNullString(this.items.optJSONObject(position), "event"), this.items.optJSONObject(position)));
            rv.setOnClickListener(this.onclick);
            return rv;
        }

        @Override
        public View getHeaderView(int position, View convertView, ViewGroup parent) {
            View rv = null;
            LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            //in-case of no data other than header
            if(this.header == null) {
                rv = inflater.inflate(R.layout.no_data_view, parent, false);
                return rv;
            }

            rv = convertView;
            // A recycled view is reused only if it contains the row wrapper layout; otherwise a
            // fresh row layout is inflated.
            if(rv == null || rv.findViewById(R.id.page_simple_list_item_row_wrapper_layout) == null) {
                rv = inflater.inflate(R.layout.page_simple_list_item_row, parent, false);
            }

            LinearLayout listWrapperLayout = rv.findViewById(R.id.page_simple_list_item_row_wrapper_layout);
            listWrapperLayout.setBackgroundColor(rv.getResources().getColor(R.color.enBlack));
            // Removes the previous header's icon and titles from a reused view; this also means
            // setIconImageView creates a new icon view.
            listWrapperLayout.removeAllViewsInLayout();

            // set iconImageView for header
            setIconImageView(null, this.header.optBoolean("list_has_icon"), listWrapperLayout);

            JSONArray titles = this.header.optJSONArray("titles");
            for(int i = 0; i < titles.length(); i++){
                addEnTextView(rv.getContext(), listWrapperLayout, JsEnv.nonNullString(titles, i),
                              rv.getResources().getColor(R.color.enWhite));
            }

            return rv;
        }

        /**
         * Adds one equal-width, centered, bold column. Text with no space, such as "Temperature",
         * is kept to one line and cut with an ellipsis, while text containing a space may wrap.
         */
        private void addEnTextView(Context context, LinearLayout parent, String text, int color) {
            EnTextView item = new EnTextView(context, Typeface.DEFAULT_BOLD);
            item.setText(text);
            item.setGravity(Gravity.CENTER);
            item.setTextColor(color);
            item.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources()
                    .getDimension(R.dimen.textSmall));
            if(!text.contains(" ")){
                item.setSingleLine();
                item.setEllipsize(TextUtils.TruncateAt.END);
            }
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
            parent.addView(item, params);
        }

        /**
         * Reuses the icon view already in the wrapper if one has that id; otherwise it creates one
         * sized from dimension resources and appends it. Callers run this before adding text, so
         * the icon sits first. Only "reading_photo" maps to a drawable; with no image the slot is
         * INVISIBLE, keeping its space, when hasIcon is true, and GONE otherwise.
         */
        private static void setIconImageView(String iconPath, boolean hasIcon, LinearLayout parent) {
            //reshape image-view
            ImageView iconImageView = parent.findViewById(R.id.page_simple_list_item_row_icon_image_view);
            if(iconImageView == null) {
                iconImageView = new ImageView(parent.getContext());
                int width = parent.getResources().getDimensionPixelSize(R.dimen.simpleListPageIconWidth);
                int height = parent.getResources().getDimensionPixelSize(R.dimen.simpleListPageIconHeight);
                iconImageView.setLayoutParams(new LinearLayout.LayoutParams(width, height));
                parent.addView(iconImageView);
            }

            //set image-view
            Drawable icon = null;
            if(iconPath != null) {
                switch (iconPath) {
                    case "reading_photo":
                        icon = ContextCompat.getDrawable(parent.getContext(), R.drawable.reading_photo);
                        break;
                }
            }

            if(icon != null) {
                iconImageView.setImageDrawable(icon);
                iconImageView.setVisibility(View.VISIBLE);
            } else {
                if(hasIcon) {
                    iconImageView.setVisibility(View.INVISIBLE);
                } else {
                    iconImageView.setVisibility(View.GONE);
                }
            }
        }
    }

    public static class SimpleListFragment extends BaseFragment {
        SimpleListPage parent = null;
        /**
         * The list holder takes the progress view, the list view and the adapter, and setListItems
         * routes data through it.
         */
        StickyListViewHolder<SimpleListAdapter, JSONArray> list = new StickyListViewHolder<>();
        ViewHolder<LinearLayout> buttons = new ViewHolder<>();

        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rv = inflater.inflate(R.layout.page_simple_list_view, container, false);
            // ClickTagWrapper holds this.parent, the page, so row taps are raised as that page's
            // events.
            this.list.setProgress(rv.findViewById(R.id.page_simple_list_loading)).setList(
                (StickyListHeadersListView) rv.findViewById(R.id.page_simple_list_listview),
                new SimpleListAdapter(new ClickTag.ClickTagWrapper(this.parent)));
            this.buttons.setView(rv.findViewById(R.id.page_simple_list_buttons));
            return rv;
        }
    }
}
