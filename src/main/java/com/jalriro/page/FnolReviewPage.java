/*
 * Shows review items from a JSON array in a list, with a progress bar until the first data arrives
 * and a button that reports "button". The page's setItems stores the array on the fragment through
 * EventLoop.runOnUiThread and refreshes the list. The fragment keeps the array and the scroll
 * position across view destruction and reapplies them in onCreateView.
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
import com.jalriro.adapter.FnolReviewAdapter;
import com.jalriro.jsenv.EventLoop;
import com.jalriro.page.internal.BaseFragment;
import com.jalriro.page.internal.BasePage;
import com.jalriro.page.internal.ClickTag;

import org.json.JSONArray;

public class FnolReviewPage extends BasePage {

    FnolReviewFragment fragment;

    public FnolReviewPage() {
        fragment = new FnolReviewFragment();
        fragment.parent = this;
    }

    @Override
    public BaseFragment getFragment() {
        return fragment;
    }

    public static class FnolReviewFragment extends BaseFragment {

        FnolReviewPage parent;
        ListView list = null;
        Integer list_index = null;
        Integer list_top = null;
        View loading = null;
        FnolReviewAdapter adapter = null;
        JSONArray spec_items = null;

        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View root = inflater.inflate(R.layout.page_fnol_review, container, false);

            loading = root.findViewById(R.id.page_fnol_review_progressbar);
            FnolReviewFragment self = this;

            // The adapter gets a ClickTagWrapper built from parent as it stands when the view is
            // created; the page constructor has already set it by then.
            adapter = new FnolReviewAdapter(new ClickTag.ClickTagWrapper(parent));
            list = root.findViewById(R.id.page_fnol_review_listview);
            list.setAdapter(adapter);
            // Here too the lambda parameter parent hides the field, so self.parent is used; the
            // tapped row's tag is sent with "click".
            list.setOnItemClickListener((AdapterView<?> parent, View view, int position, long id) -> {
                if (self.parent != null) {
                    self.parent.trigger("click", view.getTag());
                }
            });
            // Both values are null on the first creation and are set only by onDestroyView, so a
            // recreated view returns to the saved scroll position.
            if (list_index != null && list_top != null) {
                list.setSelectionFromTop(list_index, list_top);
            }
            updateList();

            root.findViewById(R.id.page_fnol_review_button).setOnClickListener(view -> self.parent.trigger("button"));

            return root;
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            list_index = list.getFirstVisiblePosition();
            View v = list.getChildAt(0);
            list_top = (v == null) ? 0 : v.getTop();
            loading = null;
            list = null;
            adapter = null;
        }

        private void updateList() {
            // With no data or no adapter, the progress bar takes the list's place, but only while
            // the views exist.
            if (spec_items == null || adapter == null) {
                if (loading != null && list != null) {
                    loading.setVisibility(View.VISIBLE);
                    list.setVisibility(View.GONE);
                }
            } else {
                adapter.setData(spec_items);
                // The list fades in only while it is still hidden, so repeated setItems calls do
                // not replay the animation.
                if (loading != null && list != null && list.getVisibility() == View.GONE) {
                    loading.setVisibility(View.GONE);
                    list.setVisibility(View.VISIBLE);
                    list.setAnimation(Jalriro.fadeInAnimation());
                }
            }
        }

    }

    public void setItems(JSONArray items) {
        EventLoop.runOnUiThread(() -> {
            fragment.spec_items = items;
            fragment.updateList();
        });
    }

}
