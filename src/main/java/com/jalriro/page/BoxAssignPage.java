/*
 * Lets the user assign items to boxes through a sticky-header list backed by BoxAssignAdapter, an
 * instruction line, and positive and negative buttons. The page builds its fragment and sets
 * fragment.parent, which the click lambdas use to trigger named events: "jump-to-box",
 * "filter-by-room" and "positive" (the last two carry the adapter's selections), and "negative".
 * The public setters post their work to the UI thread through EventLoop.runOnUiThread. They reach
 * the views through the fragment's ViewHolders, which onDestroyView clears.
 */
package com.jalriro.page;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.jalriro.R;
import com.jalriro.adapter.BoxAssignAdapter;
import com.jalriro.jsenv.EventLoop;
import com.jalriro.jsenv.JsEnv;
import com.jalriro.page.internal.BaseFragment;
import com.jalriro.page.internal.BasePage;
import com.jalriro.util.viewholder.StickyListViewHolder;
import com.jalriro.util.viewholder.ViewHolder;

import org.json.JSONArray;
import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class BoxAssignPage extends BasePage {

    public static class BoxAssignFragment extends BaseFragment {

        /**
         * Set by the BoxAssignPage constructor. The lambdas read it at click time, not when the
         * view is created.
         */
        BoxAssignPage parent = null;
        StickyListViewHolder<BoxAssignAdapter, BoxAssignAdapter.BoxAssignData> list = new StickyListViewHolder<>();
        ViewHolder<TextView> instructions = new ViewHolder<>();
        ViewHolder<TextView> positive = new ViewHolder<>();
        ViewHolder<TextView> negative = new ViewHolder<>();

        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View root = inflater.inflate(R.layout.page_box_assign, container, false);

            final BoxAssignFragment fragment = this;

            root.findViewById(R.id.page_box_assign_button_jump).setOnClickListener(v -> fragment.parent.trigger("jump-to-box"));
            root.findViewById(R.id.page_box_assign_button_filter).setOnClickListener(v -> {
                // When the list has no adapter yet, the filter event is sent with null selections.
                JSONObject selections = fragment.list.getAdapter() != null ? fragment.list.getAdapter().getSelections() : null;
                fragment.parent.trigger("filter-by-room", selections);
            });

            instructions.setView(root.findViewById(R.id.page_box_assign_instructions));
            positive.setView(root
                .findViewById(R.id.page_box_assign_button_positive))
                .setOnClickListener(v -> fragment.parent.trigger("positive", fragment.list.getAdapter().getSelections()));
            negative.setView(root
                .findViewById(R.id.page_box_assign_button_negative))
                .setOnClickListener(v -> fragment.parent.trigger("negative"));

            list
                .setProgress(root.findViewById(R.id.page_box_assign_loading))
                .setList((StickyListHeadersListView)root.findViewById(R.id.page_box_assign_listview), new BoxAssignAdapter(parent));

            // A fast-scroll thumb that is always shown lets the user move quickly through long box
            // lists.
            list.getList().setFastScrollEnabled(true);
            list.getList().setFastScrollAlwaysVisible(true);

            return root;
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            // The holders drop their views together with the destroyed hierarchy; the next
            // onCreateView sets them again.
            list.destroy();
            instructions.destroy();
            positive.destroy();
            negative.destroy();
        }

    }

    BoxAssignFragment fragment = new BoxAssignFragment();

    public BoxAssignPage() {
        fragment.parent = this;
    }

    @Override
    public BaseFragment getFragment() {
        return fragment;
    }

    public void setLabels(JSONObject object) {
        EventLoop.runOnUiThread(() -> {
            // The button captions come from the "positive" and "negative" keys of the given
            // object.
            fragment.positive.withView(v -> ViewHolder.setTextHelper(v, JsEnv.nullString(object, "positive")));
            fragment.negative.withView(v -> ViewHolder.setTextHelper(v, JsEnv.nullString(object, "negative")));
        });
    }

    public void setBoxes(JSONObject options, JSONArray boxes, JSONObject selections) {
        EventLoop.runOnUiThread(() -> {
            // The instruction text is a formatted string resource, filled with the "name" of the
            // options object.
            fragment.instructions.withView(v -> v.setText(
                v.getResources().getString(R.string.tap_an_item_to_move_it_or_remove_it_from_arg0, JsEnv.nonNullString(options, "name"))
            ));
            // The options, boxes and selections are bundled into one data object that the list
            // holder passes to its adapter.
            fragment.list.setData(new BoxAssignAdapter.BoxAssignData(options, boxes, selections));
        });
    }

    public void setHeaderButtons(JSONArray buttons) {
        EventLoop.runOnUiThread(() -> {
            BoxAssignAdapter adapter = fragment.list.getAdapter();
            // Header buttons given before the list has an adapter are dropped.
            if (adapter != null)
                adapter.setHeaderButtons(buttons);
        });
    }

    public void scrollToBox(long box_index) {
        EventLoop.runOnUiThread(() -> {
            BoxAssignAdapter adapter = fragment.list.getAdapter();
            if (adapter == null)
                return;

            // The long index is narrowed to int. getBoxRow returns null for an unknown box, and
            // then no scroll happens.
            Integer row = adapter.getBoxRow((int)box_index);
            if (row == null)
                return;

            StickyListHeadersListView list = fragment.list.getList();
            if (list == null)
                return;
            list.smoothScrollToPosition(row);
        });
    }

}
