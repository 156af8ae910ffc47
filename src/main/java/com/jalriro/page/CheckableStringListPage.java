/*
 * Shows a list of checkable strings whose items are set from outside through setItems, which is
 * posted to the UI thread. The fragment keeps the JSONArray across view recreation and shows a
 * progress view until both items and adapter exist. It also remembers the scroll position between
 * destroy and the next create.
 */
package com.jalriro.page;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.NonNull;

import com.jalriro.Jalriro;
import com.jalriro.R;
import com.jalriro.adapter.CheckableStringListAdapter;
import com.jalriro.jsenv.EventLoop;
import com.jalriro.page.internal.BaseFragment;
import com.jalriro.page.internal.BasePage;

import org.json.JSONArray;

public class CheckableStringListPage extends BasePage {
    CheckableStringListFragment fragment = new CheckableStringListFragment();

    public CheckableStringListPage() {
        super();
        fragment.parent = this;
    }

    @Override
    public BaseFragment getFragment() {
        return fragment;
    }

    public void setItems(JSONArray checkableStringArray) {
        EventLoop.runOnUiThread(() -> {
            // Kept on the fragment so that items set while no view exists are shown at the next
            // onCreateView.
            fragment.spec_items = checkableStringArray;
            fragment.updateList();
        });
    }

    public static class CheckableStringListFragment extends BaseFragment {
        CheckableStringListPage parent;
        ListView list = null;
        /**
         * The first visible row and its pixel offset from the top; both stay null until the view
         * has been destroyed once.
         */
        Integer list_index = null;
        Integer list_top = null;
        View loading = null;
        CheckableStringListAdapter adapter = null;
        JSONArray spec_items = null;

        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.page_checkable_string_list, container, false);
            loading = view.findViewById(R.id.page_checkable_string_list_progressbar);
            adapter = new CheckableStringListAdapter();
            list = (ListView) view.findViewById(R.id.page_checkable_string_list_listview);
            list.setAdapter(adapter);
            if (list_index != null && list_top != null) {
                list.setSelectionFromTop(list_index, list_top);
            }
            updateList();
            return view;
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            // Captured before the list reference is dropped. The offset is 0 when no row is on
            // screen.
            list_index = list.getFirstVisiblePosition();
            View v = list.getChildAt(0);
            list_top = (v == null) ? 0 : v.getTop();
            loading = null;
            list = null;
            adapter = null;
        }

        /**
         * A list that is already visible is not animated again on later updates. Null items or a
         * missing adapter put the loading view back.
         */
        private void updateList() {
            if (spec_items == null || adapter == null) {
                if (loading != null && list != null) {
                    loading.setVisibility(View.VISIBLE);
                    list.setVisibility(View.GONE);
                }
            } else {
                adapter.setData(spec_items);
                if (loading != null && list != null && list.getVisibility() == View.GONE) {
                    loading.setVisibility(View.GONE);
                    list.setVisibility(View.VISIBLE);
                    list.setAnimation(Jalriro.fadeInAnimation());
                }
            }
        }
    }
}
