/*
 * Shows a list of items from a JSON array, with a progress bar until data arrives and a button
 * that can be shown or hidden. The page's setters store the values on the fragment and call its
 * update methods through EventLoop.runOnUiThread, so the data outlives the views. onCreateView
 * reapplies that data and restores the scroll position that onDestroyView saved.
 */
package com.jalriro.page;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.annotation.NonNull;

import com.jalriro.Jalriro;
import com.jalriro.R;
import com.jalriro.adapter.FnolItemListAdapter;
import com.jalriro.jsenv.EventLoop;
import com.jalriro.page.internal.BaseFragment;
import com.jalriro.page.internal.BasePage;

import org.json.JSONArray;

public class FnolItemListPage extends BasePage {

    FnolItemListFragment fragment;

    public FnolItemListPage() {
        fragment = new FnolItemListFragment();
        fragment.parent = this;
    }

    @Override
    public BaseFragment getFragment() {
        return fragment;
    }

    public static class FnolItemListFragment extends BaseFragment {

        FnolItemListPage parent;
        ListView list = null;
        /**
         * The scroll position is saved in onDestroyView and restored in onCreateView; both stay
         * null until the first view has been destroyed.
         */
        Integer list_index = null;
        Integer list_top = null;
        View loading = null;
        FnolItemListAdapter adapter = null;
        JSONArray spec_items = null;
        View button = null;
        boolean spec_button_visible = false;

        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View root = inflater.inflate(R.layout.page_fnol_item_list, container, false);

            loading = root.findViewById(R.id.page_fnol_item_list_progressbar);

            FnolItemListFragment self = this;

            adapter = new FnolItemListAdapter();
            list = root.findViewById(R.id.page_fnol_item_list_listview);
            // An empty header row comes before the items. Clicks report the row's tag rather than
            // its position, so this one-row offset does not change which item is sent.
            list.addHeaderView(new View(list.getContext()));
            list.setAdapter(adapter);
            // The lambda parameter named parent hides the field, which is why the page is reached
            // through self.parent.
            list.setOnItemClickListener((AdapterView<?> parent, View view, int position, long id) -> {
                if (self.parent != null) {
                    self.parent.trigger("click", view.getTag());
                }
            });
            if (list_index != null && list_top != null) {
                list.setSelectionFromTop(list_index, list_top);
            }
            updateList();

            button = root.findViewById(R.id.page_fnol_item_list_button);
            button.setOnClickListener(view -> {
                self.parent.trigger("button");
            });
            updateButton();

            return root;
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            // Saves the first visible position and its top pixel offset. For example, if row 5 is
            // partly scrolled off with top -30, setSelectionFromTop(5, -30) later restores the
            // same view; 0 is used when no child is laid out.
            list_index = list.getFirstVisiblePosition();
            View v = list.getChildAt(0);
            list_top = (v == null) ? 0 : v.getTop();
            // With these cleared, setItems only stores the data, because updateList touches no
            // views until a new view exists.
            loading = null;
            list = null;
            adapter = null;
        }

        private void updateList() {
            if (spec_items == null || adapter == null) {
                if (loading != null && list != null) {
                    loading.setVisibility(View.VISIBLE);
                    list.setVisibility(View.GONE);
                }
            } else {
                adapter.setData(spec_items);
                // The fade-in runs only when the list switches from hidden to shown; later updates
                // just refresh the adapter.
                if (loading != null && list != null && list.getVisibility() == View.GONE) {
                    loading.setVisibility(View.GONE);
                    list.setVisibility(View.VISIBLE);
                    list.setAnimation(Jalriro.fadeInAnimation());
                }
            }
        }

        private void updateButton() {
            if (button == null) return;
            // The stored flag defaults to false, so the button stays hidden until
            // setButtonVisible(true) arrives.
            button.setVisibility(spec_button_visible ? View.VISIBLE : View.GONE);
        }

    }

    public void setItems(JSONArray items) {
        EventLoop.runOnUiThread(() -> {
            fragment.spec_items = items;
            fragment.updateList();
        });
    }

    public void setButtonVisible(boolean visible) {
        EventLoop.runOnUiThread(() -> {
            fragment.spec_button_visible = visible;
            fragment.updateButton();
        });
    }

}
