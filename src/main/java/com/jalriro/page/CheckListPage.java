/*
 * Shows a sticky-header checklist whose data is set from outside through setData, which is posted
 * to the UI thread. The JSONArray is kept on the fragment so that it survives view recreation, and
 * it is given to the adapter whenever both exist. Until then a loading view replaces the list. The
 * scroll position is saved when the view is destroyed and applied again when it is rebuilt.
 */
package com.jalriro.page;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.jalriro.Jalriro;
import com.jalriro.R;
import com.jalriro.adapter.checklist.CheckListAdapter;
import com.jalriro.jsenv.EventLoop;
import com.jalriro.page.internal.BaseFragment;
import com.jalriro.page.internal.BasePage;
import com.jalriro.page.internal.ClickTag;

import org.json.JSONArray;
import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class CheckListPage extends BasePage {
    private CheckListPageFragment fragment = new CheckListPageFragment();

    public CheckListPage() {
        super();
        fragment.setParent(this);
    }

    public void setData(JSONArray data) {
        EventLoop.runOnUiThread(() -> {
            // Stored before updateAdapter, so data that arrives while no view exists is applied by
            // the next onCreateView.
            fragment.spec_data = data;
            fragment.updateAdapter();
        });
    }

    /**
     * Posted to the UI thread. It needs the list and adapter, which exist only while the view
     * is created, so it does nothing otherwise.
     */
    public void scrollToRoom(JSONObject data) {
        EventLoop.runOnUiThread(() -> fragment.scrollToRoom(data));
    }

    @Override
    public BaseFragment getFragment() {
        return fragment;
    }

    public static class CheckListPageFragment extends BaseFragment {
        private CheckListPage parent;
        private CheckListAdapter adapter = null;
        private StickyListHeadersListView stickylistview = null;
        /**
         * The first visible row and its top pixel offset, saved on destroy. Both stay null until
         * the first destroy, so a first creation does not scroll.
         */
        private Integer listview_index = null, listview_top = null;
        private View loading = null;
        private JSONArray spec_data = null;

        public void setParent(CheckListPage p) {
            parent = p;
        }

        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.page_checklist, container, false);
            loading = view.findViewById(R.id.page_checklist_loading);
            stickylistview = (StickyListHeadersListView) view.findViewById(R.id.page_checklist_stickylistview);
            adapter = new CheckListAdapter(inflater, new ClickTag.ClickTagWrapper(parent));
            stickylistview.setAdapter(adapter);
            // The data is applied before the saved position is restored, so the rows that position
            // points to are already in the list.
            updateAdapter();
            if (listview_index != null && listview_top != null) {
                stickylistview.setSelectionFromTop(listview_index, listview_top);
            }

            return view;
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            listview_index = stickylistview.getFirstVisiblePosition();
            View v = stickylistview.getChildAt(0);
            // With no rows shown, the offset falls back to 0.
            listview_top = (v == null) ? 0 : v.getTop();
            loading = null;
            stickylistview = null;
            adapter = null;
        }

        /**
         * Shows the loading view while the adapter or the data is missing. Otherwise it gives the
         * data to the adapter and fades the list in only when it was hidden, so repeated setData
         * calls do not replay the animation.
         */
        private void updateAdapter() {
            if (adapter == null || spec_data == null) {
                if (loading != null && stickylistview != null) {
                    loading.setVisibility(View.VISIBLE);
                    stickylistview.setVisibility(View.GONE);
                }
            } else {
                adapter.setData(spec_data);
                if (loading != null && stickylistview != null && stickylistview.getVisibility() == View.GONE) {
                    loading.setVisibility(View.GONE);
                    stickylistview.setVisibility(View.VISIBLE);
                    stickylistview.setAnimation(Jalriro.fadeInAnimation());
                }
            }
        }

        public void scrollToRoom(JSONObject data) {
            if (stickylistview == null || adapter == null) {
                return;
            }
            // The adapter maps the room object to a list position, and the list scrolls there
            // smoothly.
            stickylistview.smoothScrollToPosition(adapter.getRoomPosition(data));
        }
    }
}
