/*
 * Shows a list of items that can be rearranged and sends the list back when saved. setListData
 * posts the data to the UI thread and into a ListViewHolder backed by a StableIDArrayAdapter. The
 * save button triggers "save" with the holder's current data, and the holder is destroyed with the
 * fragment.
 */
package com.jalriro.page;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalriro.R;
import com.jalriro.adapter.StableIDArrayAdapter;
import com.jalriro.jsenv.EventLoop;
import com.jalriro.page.internal.BaseFragment;
import com.jalriro.page.internal.BasePage;
import com.jalriro.ui.EnButton2;
import com.jalriro.util.viewholder.ListViewHolder;

import org.json.JSONArray;

public class ReorderPage extends BasePage {

    private ReorderFragment fragment = new ReorderFragment();

    public ReorderPage() {
        fragment.page = this;
    }

    @Override
    public BaseFragment getFragment() { return fragment; }

    /**
     * Runs on the UI thread because the holder updates the list view.
     */
    public void setListData(final JSONArray data) {
        final ReorderPage outer_this = this;
        EventLoop.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                outer_this.fragment.list.setData(data);
            }
        });
    }

    public static class ReorderFragment extends BaseFragment {

        ListViewHolder<StableIDArrayAdapter, JSONArray> list = new ListViewHolder<>();
        ReorderPage page;

        @Nullable
        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.page_reorder_list, container, false);

            ListView listview = (ListView) v.findViewById(R.id.page_reorderable_listview);

            EnButton2 button   = (EnButton2) v.findViewById(R.id.page_reorder_rooms_save);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Sends whatever the holder currently reports as its data, taken at the moment
                    // of the click.
                    page.trigger("save", list.getData());
                }
            });

            // The holder shows this loading view until data arrives.
            list.setProgress(v.findViewById(R.id.page_listview_loading));
            list.setList(listview, new StableIDArrayAdapter("reorder"));

            return v;
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            list.destroy();
        }

    }
}
