/*
 * Shows a list of steps, each with a title and a status shown as a spinner, a success icon or a
 * fail icon. setStates posts the new JSONArray to the UI thread and hands it to the fragment's
 * ListViewHolder, which was created along with the fragment. When a row is drawn, its "state"
 * string is turned into a State constant whose update method sets the three status views. Buttons
 * elsewhere can reach the page through the fragment's trigger method, which needs setParent called
 * first, as the constructor does.
 */
package com.jalriro.page;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.jalriro.R;
import com.jalriro.adapter.internal.EnBaseAdapter;
import com.jalriro.jsenv.EventLoop;
import com.jalriro.jsenv.JsEnv;
import com.jalriro.page.internal.BaseFragment;
import com.jalriro.page.internal.BasePage;
import com.jalriro.util.viewholder.ListViewHolder;

import org.json.JSONArray;
import org.json.JSONObject;

public class CheckingPage extends BasePage {
    public static final String TAG = "CheckingPage";
    private CheckingPageFragment fragment = new CheckingPageFragment();

    public CheckingPage() {
        super();
        fragment.setParent(this);
    }

    public void setStates(JSONArray data) {
        EventLoop.runOnUiThread(() -> {
            fragment.listViewHolder.setData(data);
        });
    }

    @Override
    public BaseFragment getFragment() {
        return fragment;
    }

    public static class CheckingPageFragment extends BaseFragment {
        private CheckingPage parent = null;
        /**
         * Created with the fragment, not in onCreateView, so that setStates has a holder to call
         * before any view exists.
         */
        private ListViewHolder<CheckingListAdapter, JSONArray> listViewHolder = new ListViewHolder<>();

        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.page_listview, container, false);
            ListView listView = (ListView) view.findViewById(R.id.page_listview);
            listViewHolder.setList(listView, new CheckingListAdapter(inflater.getContext()));
            listViewHolder.setProgress(view.findViewById(R.id.page_listview_loading));
            return view;
        }

        public void setParent(CheckingPage p) {
            parent = p;
        }

        public void trigger(String trigger) {
            // Forwards a named trigger to the page; parent is null until setParent is called.
            parent.trigger(trigger);
        }
    }

    /**
     * The constant names double as the accepted "state" strings, matched exactly by valueOf. Idle
     * uses INVISIBLE rather than GONE so that the row keeps the spinner's space.
     */
    public enum State {
        idle {
            @Override
            void update(CheckingListAdapter.CheckingListViewHolder viewHolder) {
                viewHolder.spinner.setVisibility(View.INVISIBLE);
                viewHolder.success.setVisibility(View.GONE);
                viewHolder.fail.setVisibility(View.GONE);
            }
        },
        running {
            @Override
            void update(CheckingListAdapter.CheckingListViewHolder viewHolder) {
                viewHolder.spinner.setVisibility(View.VISIBLE);
                viewHolder.success.setVisibility(View.GONE);
                viewHolder.fail.setVisibility(View.GONE);
            }
        },
        success {
            @Override
            void update(CheckingListAdapter.CheckingListViewHolder viewHolder) {
                viewHolder.spinner.setVisibility(View.GONE);
                viewHolder.success.setVisibility(View.VISIBLE);
                viewHolder.fail.setVisibility(View.GONE);
            }
        },
        fail {
            @Override
            void update(CheckingListAdapter.CheckingListViewHolder viewHolder) {
                viewHolder.spinner.setVisibility(View.GONE);
                viewHolder.success.setVisibility(View.GONE);
                viewHolder.fail.setVisibility(View.VISIBLE);
            }
        };

        abstract void update(CheckingListAdapter.CheckingListViewHolder viewHolder);
    }

    private static class CheckingListAdapter extends EnBaseAdapter<JSONArray> {
        private LayoutInflater inflater;
        private JSONArray items;

        public CheckingListAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            // Starts empty, so getCount is 0 before any data arrives.
            items = new JSONArray();
        }

        @Override
        public int getCount() {
            return items.length();
        }

        @Override
        public Object getItem(int position) {
            // opt returns null for a position outside the array.
            return items.opt(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.page_checking_item, parent, false);
            }
            // A new holder is built on every call, so the views are looked up again even for a
            // recycled row.
            CheckingListViewHolder viewHolder = new CheckingListViewHolder(convertView);
            JSONObject item = items.optJSONObject(position);
            viewHolder.text.setText(JsEnv.nonNullString(item, "title"));
            // Anything other than idle, running, success or fail makes valueOf throw an
            // IllegalArgumentException; for example, "Success" fails because of its case.
            State state = State.valueOf(JsEnv.nonNullString(item, "state"));
            state.update(viewHolder);
            return convertView;
        }

        @Override
        public void setData(JSONArray data) {
            // The array reference is replaced, not copied, and the list redraws from it.
            items = data;
            notifyDataSetChanged();
        }

        private class CheckingListViewHolder {
            TextView text;
            ImageView success, fail;
            ProgressBar spinner;

            public CheckingListViewHolder(View view) {
                text = (TextView) view.findViewById(R.id.page_checking_item_text);
                success = (ImageView) view.findViewById(R.id.page_checking_item_success);
                fail = (ImageView) view.findViewById(R.id.page_checking_item_fail);
                spinner = (ProgressBar) view.findViewById(R.id.page_checking_item_spinner);
            }
        }
    }
}
