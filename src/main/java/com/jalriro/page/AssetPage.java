/*
 * Shows a list of bookmark rows built from a JSON array inside a pager list page. The fragment
 * creates a BookmarkAdapter bound to the page, and setData swaps in a new array and refreshes the
 * list. Each row shows an icon chosen by the item's "highlight" flag, plus its "title" and
 * "description". A tap sends the item's "event" string to the page, and a long press sends that
 * string with ":longpress" added; both pass the item's JSON object along.
 */
package com.jalriro.page;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.jalriro.R;
import com.jalriro.adapter.internal.EnBaseAdapter;
import com.jalriro.jsenv.JsEnv;
import com.jalriro.page.internal.BasePage;
import com.jalriro.page.internal.PagerListPage;
import com.jalriro.ui.EnTextView;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssetPage extends PagerListPage<AssetPage.BookmarkAdapter> {

    public static class AssetFragment extends PagerListPage.Fragment<BookmarkAdapter, JSONArray> {

        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The adapter is handed the page so that row taps can trigger events on it.
            return super.onCreateView(inflater, container, new BookmarkAdapter(page));
        }

    }

    public AssetPage() {
        super(new AssetFragment());
    }

    static class BookmarkAdapter extends EnBaseAdapter<JSONArray> {

        /**
         * Holds the row's child views, found once when the row is inflated, and the JSON object
         * bound to the row at present. getView replaces json on every reuse, so the shared
         * listeners always read the item that is on screen.
         */
        static class RowTag {
            final ImageView icon;
            final EnTextView title;
            final EnTextView subtitle;
            RowTag(@NonNull ImageView icon, @NonNull EnTextView title, @NonNull EnTextView subtitle) {
                this.icon = icon;
                this.title = title;
                this.subtitle = subtitle;
            }

            JSONObject json;
        }

        /**
         * Stays null until setData runs; until then getCount reports 0 rows.
         */
        JSONArray data = null;
        final BasePage page;
        BookmarkAdapter(BasePage page) {
            this.page = page;
        }

        @Override
        public void setData(JSONArray data) {
            this.data = data;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return data == null ? 0 : data.length();
        }

        @Override
        public JSONObject getItem(int position) {
            // optJSONObject gives null if the element at this position is not a JSON object.
            return data.optJSONObject(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are plain positions, so they do not stay with an item when the array changes.
            return position;
        }

        /**
         * One listener is shared by every row. It finds its item through the view's tag rather
         * than a captured position, so a recycled view reports the item it currently shows.
         */
        final View.OnClickListener onclick = new View.OnClickListener() {
            @Override public void onClick(View view) {
                RowTag tag = (RowTag)view.getTag();
                page.trigger(JsEnv.nonNullString(tag.json, "event"), tag.json);
            }
        };

        final View.OnLongClickListener onlongclick = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                RowTag tag = (RowTag)view.getTag();
                // For example, an event "open" is sent as "open:longpress". Returning true
                // consumes the long press.
                page.trigger(JsEnv.nonNullString(tag.json, "event") + ":longpress", tag.json);
                return true;
            }
        };

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // If the view is null, create a new one.
            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                view = inflater.inflate(R.layout.page_asset_bookmark, parent, false);
                // Save the child view links in that object-bucket thing.
                view.setTag(new RowTag(
                    (ImageView)view.findViewById(R.id.page_asset_bookmark_icon),
                    (EnTextView)view.findViewById(R.id.page_asset_bookmark_title),
                    (EnTextView)view.findViewById(R.id.page_asset_bookmark_subtitle)
                ));
                // Listeners are attached only when a row is first inflated; recycled rows keep
                // them, because the listeners read the tag.
                view.setOnClickListener(onclick);
                view.setOnLongClickListener(onlongclick);
            }
            RowTag tag = (RowTag)view.getTag();
            // The tag is rebound before drawing so that clicks and display agree on the item.
            tag.json = getItem(position);
            // optBoolean treats a missing "highlight" as false, which gives the black icon.
            tag.icon.setImageResource(tag.json.optBoolean("highlight") ?
                R.drawable.placeholder_bookmark_selected :
                R.drawable.placeholder_bookmark_black);
            tag.title.setText(JsEnv.nonNullString(tag.json, "title"));
            tag.subtitle.setText(JsEnv.nonNullString(tag.json, "description"));
            return view;
        }
    }

}
