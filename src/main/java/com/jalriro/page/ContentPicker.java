/*
 * Shows a list of JSON entries under sticky headers so the user can pick items, and reports the
 * result to script as events. The page keeps the last array passed to setListData. On the positive
 * button the adapter's selection is merged into that same array, which is then sent with an export
 * event; the negative button sends cancel. The selection mode is read when the fragment's view is
 * created, so setMultipleSelection has to be called before that.
 */
package com.jalriro.page;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.jalriro.R;
import com.jalriro.adapter.ContentPickerAdapter;
import com.jalriro.jsenv.EventLoop;
import com.jalriro.jsenv.JsEnv;
import com.jalriro.page.internal.BaseFragment;
import com.jalriro.page.internal.BasePage;
import com.jalriro.ui.EnButton2;
import com.jalriro.ui.EnTextView;
import com.jalriro.util.viewholder.StickyListViewHolder;
import com.jalriro.util.viewholder.ViewHolder;

import org.json.JSONArray;
import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class ContentPicker extends BasePage {
    private ContentPickerFragment fragment;
    private JSONArray jsonData;
    /**
     * Defaults to multiple selection. The adapter receives this value once in onCreateView, so
     * later changes do not reach an existing list.
     */
    private boolean singleSelection = false;

    public ContentPicker() {
        this.fragment = new ContentPickerFragment();
        this.fragment.setParent(this);
    }

    @Override
    public BaseFragment getFragment() {
        return fragment;
    }

    public void setListData(final JSONArray jsonData) {
        EventLoop.runOnUiThread(() -> {
            // Stored on the page as well as in the list so the positive handler can write the
            // selection back into it.
            this.jsonData = jsonData;
            this.fragment.list.setData(jsonData);
        });
    }

    public void setMultipleSelection(boolean multiSelection) {
        // Unlike the other setters, this writes the field directly instead of posting to
        // EventLoop.runOnUiThread.
        this.singleSelection = !multiSelection;
    }

    public void setButtons(final JSONObject jsonObject) {
        EventLoop.runOnUiThread(() -> {
            fragment.positive.withView((button) -> button.setText(JsEnv.nonNullString(jsonObject, "positive")));
            fragment.negative.withView((button) -> button.setText(JsEnv.nonNullString(jsonObject, "negative")));
        });
    }

    public static class ContentPickerFragment extends BaseFragment {
        private ContentPicker parent;

        public ContentPickerFragment() {
            // parent stays null until ContentPicker's constructor calls setParent. onCreateView
            // dereferences it, so that call must come first.
            this.parent = null;

            this.list = new StickyListViewHolder<>();
            this.title = new ViewHolder<>();
            this.subtitle = new ViewHolder<>();
            this.positive = new ViewHolder<>();
            this.negative = new ViewHolder<>();
        }

        StickyListViewHolder<ContentPickerAdapter, JSONArray> list;
        ViewHolder<EnTextView> title;
        ViewHolder<EnTextView> subtitle;
        ViewHolder<EnButton2> positive, negative;

        @Override
        public View onCreateView(
                @NonNull LayoutInflater inflater,
                ViewGroup container,
                Bundle savedInstanceState
        ) {
            View ret = inflater.inflate(R.layout.page_content_picker, container, false);
            StickyListHeadersListView lv = ret.findViewById(R.id.page_content_picker_listview);
            View loading = ret.findViewById(R.id.page_content_picker_loading);

            ContentPickerAdapter adapter = new ContentPickerAdapter(ret.getResources().getDimensionPixelSize(R.dimen.skipMedium), parent, parent.singleSelection);

            positive.setView(ret.findViewById(R.id.page_content_picker_button_positive))
                    .setOnClickListener((v) -> {
                        // The merge changes the stored array in place, and that same array is the
                        // export payload.
                        adapter.getSelection().mergeIntoJSON(parent.jsonData);
                        parent.trigger("export", parent.jsonData);
                    });
            negative.setView(ret.findViewById(R.id.page_content_picker_button_negative))
                    .setOnClickListener((v) -> parent.trigger("cancel"));

            // Header:
            // With attachToRoot false, lv only supplies layout params for the header.
            View header = inflater.inflate(R.layout.page_claim_header, lv, false);
            title.setView(header.findViewById(R.id.page_claim_header_title));
            subtitle.setView(header.findViewById(R.id.page_claim_header_subtitle));

            list
                    .setProgress(loading)
                    .setList(lv, adapter);

            return ret;
        }

        public void setParent(ContentPicker page) {
            parent = page;
        }

        /**
         * Forwards to the page, so it also relies on setParent having run.
         */
        public void trigger(String name) {
            parent.trigger(name);
        }
    }
}
