/*
 * Shows a preview grid of items with two configurable buttons below it. setListData and setButtons
 * post to the UI thread. List data goes to a ListViewHolder that manages the ListView and its
 * loading spinner. Button definitions set each button's label and the event it triggers. Item
 * clicks reach the page through a ClickTag wrapper.
 */
package com.jalriro.page;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalriro.R;
import com.jalriro.adapter.GridAdapter;
import com.jalriro.jsenv.EventLoop;
import com.jalriro.jsenv.JsEnv;
import com.jalriro.page.internal.BaseFragment;
import com.jalriro.page.internal.BasePage;
import com.jalriro.page.internal.ClickTag;
import com.jalriro.ui.EnButton2;
import com.jalriro.util.viewholder.ListViewHolder;
import com.jalriro.util.viewholder.ViewHolder;

import org.json.JSONArray;
import org.json.JSONObject;

public class PreviewExportPage extends BasePage {

    private PreviewExportPageFragment fragment = new PreviewExportPageFragment();

    @Override
    public PreviewExportPageFragment getFragment() { return fragment; }

    public PreviewExportPage() { fragment.parent = this; }

    public void setButtons(final JSONObject buttons) {
        final PreviewExportPage outer_this = this;

        EventLoop.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                outer_this.fragment.updateUI(buttons);
            }
        });
    }

    public void setListData(final JSONArray data) {
        final PreviewExportPage outer_this = this;

        EventLoop.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                outer_this.fragment.list.setData(data);
            }
        });
    }

    public static class PreviewExportPageFragment extends BaseFragment {

        private PreviewExportPage parent = null;

        /**
         * Holds the list view, its GridAdapter and the current data; the progress bar and list are
         * attached in onCreateView.
         */
        ListViewHolder<GridAdapter,JSONArray> list = new ListViewHolder<>();

        ViewHolder<EnButton2> buttonNegative = new ViewHolder<>();
        ViewHolder<EnButton2> buttonPositive = new ViewHolder<>();

        @Nullable
        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            View v = inflater.inflate(R.layout.page_preview_export, container, false);

            ListView listview = (ListView) v.findViewById(R.id.page_preview_export_listview);
            ProgressBar loading = (ProgressBar) v.findViewById(R.id.page_preview_export_loading);

            buttonPositive.setView( (EnButton2) v.findViewById(R.id.page_preview_export_button_positive) );
            buttonNegative.setView( (EnButton2) v.findViewById(R.id.page_preview_export_button_negative) );

            // The holder is given the spinner so it can manage the loading indicator alongside the
            // list.
            list.setProgress(loading);

            // Item spacing comes from the skipMedium dimension, and clicks are routed to the page
            // through ClickTag.ClickTagWrapper.
            list.setList(listview, new GridAdapter(
                    v.getResources().getDimensionPixelSize(R.dimen.skipMedium),
                    new ClickTag.ClickTagWrapper(parent), 1, true));


            return v;
        }

        /**
         * Expects "positive" and "negative" objects, each with "label" and "event" keys. Each call
         * replaces both listeners; the new listeners capture these objects, so a click triggers
         * the event from the latest definition.
         */
        public void updateUI(JSONObject buttons) {

            final JSONObject pos = buttons.optJSONObject("positive");
            final JSONObject neg = buttons.optJSONObject("negative");

            buttonPositive.withView(v -> {
                v.setText(JsEnv.nonNullString(pos, "label"));
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        parent.trigger(JsEnv.nonNullString(pos, "event"));
                    }
                });
            });

            buttonNegative.withView(v -> {
                v.setText(JsEnv.nonNullString(neg, "label"));
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        parent.trigger(JsEnv.nonNullString(neg, "event"));
                    }
                });
            });
        }

    }

}
