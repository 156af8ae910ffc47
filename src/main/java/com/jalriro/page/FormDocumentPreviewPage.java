/*
 * Renders a document preview as a list of text paragraphs plus a bottom bar of labels and buttons,
 * both described by JSON arrays. setPreview hands the paragraph array to the fragment's list
 * holder, and setBottom rebuilds the bar's children; both run through EventLoop.runOnUiThread. The
 * adapter picks a row layout for each item, adding a marker column when "indent" is positive.
 * Bottom items are built by matching their "type" string to a BottomItem constant, and button taps
 * report the item's "event" through the page's trigger.
 */
package com.jalriro.page;

import android.os.Bundle;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.annotation.NonNull;

import com.jalriro.R;
import com.jalriro.adapter.internal.EnBaseAdapter;
import com.jalriro.jsenv.EventLoop;
import com.jalriro.jsenv.JsEnv;
import com.jalriro.page.internal.BaseFragment;
import com.jalriro.page.internal.BasePage;
import com.jalriro.ui.EnButton2;
import com.jalriro.ui.EnTextView;
import com.jalriro.util.EnMarkup;
import com.jalriro.util.viewholder.HandleHolder;
import com.jalriro.util.viewholder.ListViewHolder;

import org.json.JSONArray;
import org.json.JSONObject;

public class FormDocumentPreviewPage extends BasePage {

    public static class FormDocumentPreviewFragment extends BaseFragment {

        FormDocumentPreviewPage page;
        /**
         * Binds the progress view, the list and its adapter, and receives the array passed to
         * setPreview.
         */
        ListViewHolder<FormDocumentPreviewAdapter, JSONArray> list = new ListViewHolder<>();
        HandleHolder<Pair<View, LinearLayout>> bottom = new HandleHolder<>();

        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View root = inflater.inflate(R.layout.page_form_document_preview, container, false);

            list.setProgress(root.findViewById(R.id.page_form_document_preview_loading));
            list.setList(
                root.findViewById(R.id.page_form_document_preview_listview),
                new FormDocumentPreviewAdapter());

            // The pair's first is the separator and its second is the bar container; setBottom
            // reads them in that order.
            bottom.setHandle(new Pair<View, LinearLayout>(
                root.findViewById(R.id.page_form_document_preview_separator),
                root.findViewById(R.id.page_form_document_preview_bottom)));

            return root;
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            list.destroy();
            bottom.setHandle(null);
        }

    }

    final FormDocumentPreviewFragment fragment;

    public FormDocumentPreviewPage() {
        fragment = new FormDocumentPreviewFragment();
        fragment.page = this;
    }

    @Override
    public BaseFragment getFragment() {
        return fragment;
    }

    public void setPreview(JSONArray data) {
        EventLoop.runOnUiThread(() -> fragment.list.setData(data));
    }

    public void setBottom(JSONArray data) {
        EventLoop.runOnUiThread(() -> fragment.bottom.withHandle(pair -> {
            View separator = pair.first;
            LinearLayout view = pair.second;

            // A null array hides both the separator and the bar, while an empty array shows both
            // with no children.
            if (data == null) {
                separator.setVisibility(View.GONE);
                view.setVisibility(View.GONE);
                return;
            }
            separator.setVisibility(View.VISIBLE);
            view.setVisibility(View.VISIBLE);

            int length = data.length();
            // Old children are removed first, so each call replaces the bar instead of appending
            // to it.
            view.removeAllViews();
            int space = view.getResources().getDimensionPixelSize(R.dimen.skipMedium);
            for(int i = 0; i < length; i++) {
                // A blank view skipMedium pixels wide goes between items but not before the first,
                // so three items give five children: item, gap, item, gap, item.
                if (i != 0) {
                    view.addView(
                        new View(view.getContext()),
                        new LinearLayout.LayoutParams(space, LinearLayout.LayoutParams.MATCH_PARENT)
                    );
                }
                JSONObject item = data.optJSONObject(i);
                // The "type" string must equal a BottomItem constant name, "text" or "button";
                // valueOf throws IllegalArgumentException for any other value.
                view.addView(BottomItem.valueOf(JsEnv.nonNullString(item, "type")).create(this, view, item));
            }
        }));
    }

    /**
     * The constant names are the accepted "align" values, and each maps to a horizontal gravity.
     */
    static enum TextAlign {
        left   { @Override int getGravity() { return Gravity.LEFT;   } },
        center { @Override int getGravity() { return Gravity.CENTER_HORIZONTAL; } },
        right  { @Override int getGravity() { return Gravity.RIGHT;  } };

        abstract int getGravity();
    }

    static class FormDocumentPreviewAdapter extends EnBaseAdapter<JSONArray> {

        /**
         * create builds a row's empty views and convert fills them. getView calls create only for
         * a new view but calls convert every time, so convert must overwrite everything the item
         * controls.
         */
        enum RowType {
            SIMPLE {
                @Override
                View create(JSONObject item, ViewGroup parent) {
                    EnTextView view = new EnTextView(parent.getContext());
                    view.setLineSpacing(0f, 1.25f);
                    // This top padding spaces paragraphs apart. getView later sets the left and
                    // right padding but keeps this top value.
                    view.setPadding(0, view.getResources().getDimensionPixelSize(R.dimen.previewParagraphMargin), 0, 0);
                    return view;
                }

                @Override
                void convert(JSONObject item, View view) {
                    EnTextView textView = (EnTextView)view;
                    textView.setText(EnMarkup.build(view.getContext(), item.optJSONArray("content")));
                    textView.setGravity(TextAlign.valueOf(JsEnv.nonNullString(item, "align", "left")).getGravity());
                }
            },
            MARKER {
                @Override
                View create(JSONObject item, ViewGroup parent) {
                    LinearLayout view = new LinearLayout(parent.getContext());
                    view.setOrientation(LinearLayout.HORIZONTAL);
                    view.setBaselineAligned(true);

                    EnTextView marker = new EnTextView(parent.getContext());
                    marker.setPadding(0, 0, marker.getResources().getDimensionPixelSize(R.dimen.previewIndentMargin), 0);
                    marker.setGravity(Gravity.RIGHT);
                    view.addView(
                        marker,
                        new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT));

                    // The paragraph is a SIMPLE view placed as child 1, after the marker at child
                    // 0, and convert depends on that order.
                    view.addView(SIMPLE.create(item, view));
                    return view;
                }

                @Override
                void convert(JSONObject item, View view) {
                    LinearLayout row = (LinearLayout)view;
                    EnTextView marker = (EnTextView)row.getChildAt(0);
                    marker.setText(JsEnv.nonNullString(item, "marker"));
                    LinearLayout.LayoutParams ll = (LinearLayout.LayoutParams)marker.getLayoutParams();
                    // The marker width grows linearly with indent; an indent of 2 gives twice
                    // previewIndentSize in pixels, with the marker text right-aligned inside it.
                    ll.width = marker.getResources().getDimensionPixelSize(R.dimen.previewIndentSize) * item.optInt("indent", 0);
                    marker.setLayoutParams(ll);

                    SIMPLE.convert(item, row.getChildAt(1));
                }
            };

            abstract View create(JSONObject item, ViewGroup parent);
            abstract void convert(JSONObject item, View view);
        }

        /**
         * This is two, one view type per RowType constant, because getViewTypeCount must cover
         * every value that getItemViewType returns.
         */
        static final int ROW_TYPE_COUNT = RowType.values().length;

        JSONArray data;

        public void setData(JSONArray data) {
            this.data = data;
            this.notifyDataSetChanged();
        }

        public int getCount() {
            return data == null ? 0 : data.length();
        }

        public JSONObject getItem(int position) {
            return data.optJSONObject(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public int getViewTypeCount() {
            return ROW_TYPE_COUNT;
        }

        RowType getRowType(int position) {
            JSONObject item = getItem(position);
            // Only an indent above zero selects MARKER, so 0, a missing key and negative values
            // all give SIMPLE.
            return item.optInt("indent", 0) > 0 ? RowType.MARKER : RowType.SIMPLE;
        }

        @Override
        public int getItemViewType(int position) {
            // The ordinal (0 for SIMPLE, 1 for MARKER) keys view recycling. ListView therefore
            // passes back a convertView built by the same RowType, and the casts in convert hold.
            return getRowType(position).ordinal();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RowType type = getRowType(position);
            JSONObject item = getItem(position);

            View view = convertView;
            if (view == null) {
                view = type.create(item, parent);
                // Horizontal padding of skipLarge is applied once, at creation, and keeps the top
                // and bottom padding that the row type set.
                int padding = view.getResources().getDimensionPixelSize(R.dimen.skipLarge);
                view.setPadding(padding, view.getPaddingTop(), padding, view.getPaddingBottom());
            }

            type.convert(item, view);
            return view;
        }

    }

    /**
     * Maps the item's "color" string to a button colour; "black" gives the gray button colour.
     */
    enum FormDocumentButtonColor {
        primary { @Override EnButton2.Button2Color getFormDocumentButtonColor() { return EnButton2.Button2Color.primary; } },
        black   { @Override EnButton2.Button2Color getFormDocumentButtonColor() { return EnButton2.Button2Color.gray; } };

        abstract EnButton2.Button2Color getFormDocumentButtonColor();
    }

    enum BottomItem {
        text {
            @Override
            View create(BasePage page, LinearLayout view, JSONObject item) {
                EnTextView text = new EnTextView(view.getContext());
                text.setText(JsEnv.nonNullString(item, "text"));
                text.setGravity(Gravity.CENTER_VERTICAL);
                // Labels take their own width and the bar's full height, with the text centred
                // vertically.
                text.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
                return text;
            }
        },
        button {
            @Override
            View create(BasePage page, LinearLayout view, JSONObject item) {
                EnButton2.Button2Color color = FormDocumentButtonColor.valueOf(JsEnv.nonNullString(item, "color")).getFormDocumentButtonColor();
                EnButton2 button = new EnButton2(view.getContext());
                button.setColor(color);
                button.setText(JsEnv.nonNullString(item, "text"));
                // Zero width with weight 1 makes buttons share equally the width left after labels
                // and gaps. Two buttons beside one label each get half of that remainder.
                button.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));

                String event = JsEnv.nonNullString(item, "event");
                // The event name is read once, at creation, and the listener captures it.
                button.setOnClickListener(v -> page.trigger(event));

                return button;
            }
        };

        abstract View create(BasePage page, LinearLayout view, JSONObject item);
    }

}
