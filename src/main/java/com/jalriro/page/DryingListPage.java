/*
 * Shows a scrolling list of drying sections, each with a sticky header and rows of line charts,
 * horizontal tile strips or placeholders, plus a row of bottom buttons, all driven by JSON arrays.
 * The page methods post their work onto the UI thread through EventLoop and hand the data to a
 * fragment. The fragment's onCreateView wires a StickyListHeadersListView to a DryingListAdapter
 * and keeps the button LinearLayout in a holder. The adapter flattens the section array into
 * numbered rows in setData; getView, getHeaderId and getHeaderView then read those tables to draw
 * each row and choose its header. Taps on rows, tiles and header buttons carry a ClickTag with an
 * event name and its JSON object to one shared listener built around the page, while bottom
 * buttons call trigger directly.
 */
package com.jalriro.page;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;

import com.jalriro.R;
import com.jalriro.adapter.internal.EnBaseAdapter;
import com.jalriro.jsenv.EventLoop;
import com.jalriro.jsenv.JsEnv;
import com.jalriro.page.internal.BaseFragment;
import com.jalriro.page.internal.BasePage;
import com.jalriro.page.internal.ClickTag;
import com.jalriro.ui.EnButton2;
import com.jalriro.ui.EnTextView;
import com.jalriro.ui.sketch.EnSketchView;
import com.jalriro.util.viewholder.StickyListViewHolder;
import com.jalriro.util.viewholder.ViewHolder;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Page facade that holds one fragment for its whole lifetime and forwards data to it; each public
 * method defers its work to the UI thread because it touches views.
 */
public class DryingListPage extends BasePage {
    DryingListFragment fragment = new DryingListFragment();

    public DryingListPage() {
        // Links the fragment back at construction, because onCreateView passes this parent into
        // the adapter and its click wrapper.
        fragment.parent = this;
    }

    @Override
    public BaseFragment getFragment() {
        return fragment;
    }

    public void setListItems(JSONArray data) {
        // Hands the full section array to the list holder. Each entry is expected to be an object
        // with a "header" object and an optional "items" array; getHeaderView reads the header
        // without a null check.
        EventLoop.runOnUiThread(() -> fragment.list.setData(data));
    }

    /**
     * Rebuilds the bottom row from an array of objects carrying "text" and "event"; existing
     * buttons are removed first so repeated calls replace rather than stack.
     */
    public void setBottomButtons(JSONArray data) {
        EventLoop.runOnUiThread(() -> fragment.buttons.withView((buttons) -> {
            buttons.removeAllViews();
            int skip = buttons.getResources().getDimensionPixelSize(R.dimen.skipSmall);
            for (int i = 0; i < data.length(); i++) {
                EnButton2 button = new EnButton2(buttons.getContext());
                button.setColor(EnButton2.Button2Color.gray);
                button.setMinHeight(0);
                button.setText(JsEnv.nonNullString(data.optJSONObject(i), "text"));
                // Copied into an effectively final local so the click lambda can capture it; on
                // tap the object at that index is read again and both its "event" string and the
                // whole object go to trigger.
                int finalI = i;
                button.setOnClickListener((View v) -> {
                    trigger(JsEnv.nonNullString(data.optJSONObject(finalI), "event"), data.optJSONObject(finalI));
                });
                // Zero width with weight 1 gives every button an equal share of the row, so three
                // buttons each take a third; skipSmall is applied as margin on all four sides.
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
                layoutParams.setMargins(skip, skip, skip, skip);
                buttons.addView(button, layoutParams);
            }
        }));
    }

    /**
     * Scrolls so a section comes into view. The number is used as a section index into the
     * adapter's first-row table, so with the example under setData, section 2 scrolls to row 3;
     * intValue truncates a value outside int range.
     */
    public void moveToSketchNumber(Long sketchNumber) {
        EventLoop.runOnUiThread(() -> {
            Integer rowNumber = fragment.list.getAdapter().getHeaderRow(sketchNumber.intValue());
            fragment.list.getList().smoothScrollToPosition(rowNumber);
        });
    }

    /**
     * Flattens sections into list rows and serves both row views and sticky headers. Header ids
     * are section indexes, so all rows of one section share an id and StickyListHeaders draws one
     * header above them.
     */
    public static class DryingListAdapter extends EnBaseAdapter<JSONArray> implements StickyListHeadersAdapter {
        JSONArray data;
        /**
         * Row count reported to the list, including one placeholder per empty section and one
         * trailing placeholder.
         */
        int indexCount = 0;
        /**
         * First row of each section, indexed by section number; an empty section points at its
         * placeholder row.
         */
        ArrayList<Integer> index_by_row_offset = new ArrayList<>();
        /**
         * Section index to that section's "header" object.
         */
        SparseArray<JSONObject> headerItemsGroupedByHeaderId = new SparseArray<>();
        /**
         * Row object to section index. JSONObject keeps the default identity equals, so each
         * object instance is its own key, which lets placeholders with identical content map to
         * different sections.
         */
        Map<JSONObject, Integer> headerIdGroupedByItems = new HashMap<>();
        /**
         * Row position to the JSON object drawn at that position.
         */
        SparseArray<JSONObject> itemsGroupedByIndex = new SparseArray<>();
        final BasePage basePage;
        /**
         * Shared listener for every clickable view this adapter builds; each such view carries a
         * ClickTag for it to read.
         */
        View.OnClickListener onclick;

        public DryingListAdapter(BasePage basePage, View.OnClickListener onclick) {
            this.basePage = basePage;
            this.onclick = onclick;
        }

        @Override
        public void setData(JSONArray data) {
            // All four tables are cleared before rebuilding so rows from an earlier, longer load
            // cannot survive.
            index_by_row_offset.clear();
            itemsGroupedByIndex.clear();
            headerIdGroupedByItems.clear();
            headerItemsGroupedByHeaderId.clear();
            this.data = data;
            int row_offset = 0;
            // Example: sections [{items:[a,b]}, {items:[]}, {items:[c]}] give rows 0=a and 1=b in
            // section 0, row 2 a placeholder for section 1, row 3=c in section 2, first rows
            // [0,2,3], then a trailing placeholder at row 4 with id 2, so indexCount is 5.
            for (int i = 0; i < data.length(); i++) {
                JSONArray current_array = data.optJSONObject(i).optJSONArray("items");
                // A section without an "items" array is treated as an empty section.
                if (current_array == null) current_array = new JSONArray();

                for (int internal_index = 0; internal_index < current_array.length(); internal_index++) {
                    itemsGroupedByIndex.put(row_offset + internal_index, current_array.optJSONObject(internal_index));
                    // A non-object entry in "items" is stored as null; all such nulls share one
                    // map key, which ends up holding the last section they appeared in.
                    headerIdGroupedByItems.put(current_array.optJSONObject(internal_index), i);
                }

                // Recorded before the offset advances, so this is the section's first row.
                index_by_row_offset.add(row_offset);

                // An empty section still gets one row so its header has a row to stick to; getView
                // hides that placeholder unless it is the final row.
                if (current_array.length() == 0) {
                    addEmptyView(row_offset, i);
                    row_offset++;
                }
                row_offset += current_array.length();

                // A section without a "header" object stores null here.
                headerItemsGroupedByHeaderId.put(i, data.optJSONObject(i).optJSONObject("header"));
            }

            // The trailing placeholder joins the highest header id found in the map, so it sticks
            // under the last section. Collections.max throws on an empty collection, so each
            // load needs at least one section.
            int maxIndex = Collections.max(headerIdGroupedByItems.values());
            addEmptyView(row_offset, maxIndex);
            row_offset++;

            // getCount reports this, which makes the trailing placeholder the last position;
            // getView recognises it by comparing against indexCount - 1.
            indexCount = row_offset;
            // Makes the list query counts, items and header ids again from the rebuilt tables.
            notifyDataSetChanged();
        }

        /**
         * Creates a fresh placeholder object on each call so it gets its own entry in the
         * identity-keyed header map; the catch is there because putOpt declares a checked
         * JSONException.
         */
        private void addEmptyView(int row_offset, int headerId) {
            try {
                JSONObject emptyViewJsonObj = new JSONObject().putOpt("type", "no_item_place_holder");
                itemsGroupedByIndex.put(row_offset, emptyViewJsonObj);
                headerIdGroupedByItems.put(emptyViewJsonObj, headerId);
            } catch (Exception e) {
                Log.e("JSON EXCEPTION", e.getMessage());
            }

        }

        /**
         * Returns the first row of a section, as filled in by setData; used by moveToSketchNumber
         * to pick a scroll target.
         */
        public Integer getHeaderRow(int sectionNumber) {
            return index_by_row_offset.get(sectionNumber);
        }

        @Override
        public int getCount() {
            return indexCount;
        }

        @Override
        public Object getItem(int position) {
            return itemsGroupedByIndex.get(position);
        }

        /**
         * Maps an item type onto one of three view kinds, used both to pick a layout and to tag
         * the row for reuse; for example "moisture_hub" gives "chart" and "sketch_scroller" gives
         * "horizontal_scroll".
         */
        private String getItemTagType(String type) {
            String tag;
            switch (type) {
                case "dehumidifier":
                case "point_layer":
                case "point_hub":
                case "reference_area":
                case "drying_chamber":
                case "moisture_hub":
                case "psychrometrics_hub":
                    tag = "chart";
                    break;
                case "materials_scroller":
                case "moisture_sketch":
                case "sketch_scroller":
                    tag = "horizontal_scroll";
                    break;
                // default shares the placeholder branch, so an unlisted type renders as a
                // placeholder row, hidden unless it is the final position.
                default:
                case "no_item_place_holder":
                    tag = "no_item_place_holder";
            }
            return tag;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Placeholders and real items are looked up the same way; the item's "type" decides
            // the layout.
            JSONObject currentItem = itemsGroupedByIndex.get(position);
            String currentItemType = JsEnv.nonNullString(currentItem, "type");
            View rowView = convertView;
            // A recycled view is reused only when its stored kind tag matches, because the three
            // kinds inflate different layouts; otherwise a new row is inflated.
            boolean viewRecreated = convertView == null || !getItemTagType(currentItemType).equals(convertView.getTag(R.id.drying_list_view_tag));
            LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            switch (getItemTagType(currentItemType)) {
                case "horizontal_scroll":
                    if (viewRecreated) {
                        rowView = inflater.inflate(R.layout.page_drying_list_material_asset, parent, false);
                    }
                    LinearLayout linearLayout =
                            rowView.findViewById(R.id.page_drying_list_material_asset_horizontal_scroll_linear_layout);
                    // Tiles are cleared first because a recycled row still holds the previous
                    // item's tiles.
                    linearLayout.removeAllViews();
                    // Each tile object may carry "overlay", "reading", "title", "color", "badge"
                    // and "event".
                    JSONArray buttons = currentItem.optJSONArray("buttons");
                    for (int i = 0; i < buttons.length(); i++) {
                        JSONObject currentButtonItem = buttons.optJSONObject(i);
                        View buttonView = inflater.inflate(R.layout.page_drying_list_material_asset_horizontal_scroll_asset, linearLayout, false);
                        EnSketchView newSketchView = buttonView.findViewById(R.id.page_drying_list_material_asset_horizontal_scroll_asset_sketch);
                        JSONObject sketchOverlay = currentButtonItem.optJSONObject("overlay");
                        // A tile with an overlay draws it in a sketch view without background; a
                        // tile without one hides the sketch view entirely.
                        if (sketchOverlay != null) {
                            newSketchView.setParent(this.basePage, false, null);
                            newSketchView.setCenterOnBoundsPadding(newSketchView.getResources().getDimension(R.dimen.skipSmall));
                            newSketchView.setDrawBackground(false);
                            newSketchView.setOverlay(sketchOverlay);
                            newSketchView.setVisibility(View.VISIBLE);
                        } else {
                            newSketchView.setVisibility(View.GONE);
                        }
                        EnTextView readingView = buttonView.findViewById(R.id.page_drying_list_material_asset_horizontal_scroll_asset_reading);
                        readingView.setText(JsEnv.nonNullString(currentButtonItem, "reading"));
                        readingView.setTypeface(null, Typeface.BOLD);
                        readingView.setGravity(Gravity.CENTER);
                        EnTextView titleView = buttonView.findViewById(R.id.page_drying_list_material_asset_horizontal_scroll_asset_title);
                        titleView.setText(JsEnv.nonNullString(currentButtonItem, "title"));
                        titleView.setGravity(Gravity.CENTER);
                        View tileInnerWrapper = buttonView.findViewById(R.id.page_drying_list_material_asset_horizontal_scroll_inner_wrapper);
                        // The tile color name goes through getRoundedCornerRectangleDrawable, so
                        // only "white", "light_gray", "dark_gray" and "red" give it a fill.
                        Drawable tileBackground = getRoundedCornerRectangleDrawable(rowView, JsEnv.nonNullString(currentButtonItem, "color"));
                        tileInnerWrapper.setBackgroundDrawable(tileBackground);
                        // A badge object supplies its own "text" and "color" and makes the badge
                        // visible.
                        if (currentButtonItem.optJSONObject("badge") != null) {
                            EnTextView badge = buttonView.findViewById(R.id.horizontal_scroll_tile_badge);
                            badge.setText(JsEnv.nonNullString(currentButtonItem.optJSONObject("badge"), "text"));
                            Drawable badgeBackground = getRoundedCornerRectangleDrawable(buttonView,
                                    JsEnv.nonNullString(currentButtonItem.optJSONObject("badge"), "color"));
                            badge.setBackgroundDrawable(badgeBackground);
                            badge.setVisibility(View.VISIBLE);
                        }
                        // The tile's event and whole object travel in the ClickTag to the shared
                        // listener.
                        buttonView.setTag(new ClickTag(JsEnv.nonNullString(currentButtonItem, "event"), currentButtonItem));
                        buttonView.setOnClickListener(onclick);
                        linearLayout.addView(buttonView);
                    }
                    break;
                case "chart":
                    if (viewRecreated) {
                        rowView = inflater.inflate(R.layout.page_drying_list_asset_chart, parent, false);
                    }
                    LineChart chart = rowView.findViewById(R.id.page_drying_list_asset_chart_item);
                    // A fresh data set list is built on every bind, one line per entry in the
                    // item's "graph" array.
                    List<ILineDataSet> dataSets = new ArrayList<>();
                    prepareDataSets(rowView, dataSets, currentItem.optJSONArray("graph"));
                    LineData chartData = new LineData(dataSets);
                    chart.setData(chartData);
                    // Styling is applied again on each bind; invalidate then redraws the chart
                    // with the new data.
                    setChartParams(chart);
                    chart.invalidate();
                    EnTextView titleView = rowView.findViewById(R.id.page_drying_list_asset_chart_title);
                    titleView.setText(JsEnv.nonNullString(currentItem, "title"));
                    // Label and reading colors pass through getJalriroColor, so unlisted names
                    // fall back to the muted gray.
                    setChartTextAndGradient(rowView,
                            JsEnv.nonNullString(currentItem, "label_1"),
                            JsEnv.nonNullString(currentItem, "label_1_color"),
                            JsEnv.nonNullString(currentItem, "label_2"),
                            JsEnv.nonNullString(currentItem, "label_2_color"),
                            JsEnv.nonNullString(currentItem, "label_3"),
                            JsEnv.nonNullString(currentItem, "label_3_color"),
                            JsEnv.nonNullString(currentItem, "reading"),
                            JsEnv.nonNullString(currentItem, "reading_color"));

                    ImageView button = rowView.findViewById(R.id.page_drying_list_asset_chart_item_button);
                    Drawable buttonIcon = null;
                    Resources resources = rowView.getResources();
                    // An item with a "button" object gets a white plus on a dark gray rounded
                    // background that fires the button's own event; otherwise a gray caret is
                    // shown on a transparent white background and the button gets no tag or
                    // listener.
                    if (currentItem.optJSONObject("button") != null) {
                        buttonIcon = resources.getDrawable(R.drawable.add_plus_white);
                        GradientDrawable drawable = getRoundedCornerRectangleDrawable(button, "dark_gray");
                        button.setBackground(drawable);
                        button.setTag(new ClickTag(JsEnv.nonNullString(currentItem.optJSONObject("button"), "event"), currentItem.optJSONObject("button")));
                        button.setOnClickListener(onclick);
                        // Keeps the chart to the left of the side bar while the button is shown.
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) chart.getLayoutParams();
                        layoutParams.addRule(RelativeLayout.LEFT_OF, R.id.page_drying_list_asset_chart_item_side_bar);
                    } else {
                        buttonIcon = resources.getDrawable(R.drawable.forward_caret);
                        buttonIcon.setColorFilter(resources.getColor(R.color.enGray4), PorterDuff.Mode.SRC_IN);
                        button.setBackgroundColor(resources.getColor(R.color.enTransparentWhite));
                        button.setTag(null);
                        button.setOnClickListener(null);
                        button.setClickable(false);
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) chart.getLayoutParams();
                        // A rule value of 0 clears LEFT_OF; the params are set back so the chart
                        // is laid out again.
                        layoutParams.addRule(RelativeLayout.LEFT_OF, 0);
                        chart.setLayoutParams(layoutParams);
                    }
                    button.setImageDrawable(buttonIcon);

                    // The whole row fires the item's own event; this plain tag is separate from
                    // the keyed kind tag set below.
                    rowView.setTag(new ClickTag(JsEnv.nonNullString(currentItem, "event"), currentItem));
                    rowView.setOnClickListener(onclick);
                    break;
                case "no_item_place_holder":
                    // Each placeholder, whether for an empty section or the trailing one, inflates
                    // the no-data layout.
                    if (viewRecreated) {
                        rowView = inflater.inflate(R.layout.no_data_view, parent, false);
                    }
                    // only the trailing placeholder row is shown
                    if (position == indexCount - 1) {
                        rowView.setVisibility(View.VISIBLE);
                    } else {
                        rowView.setVisibility(View.GONE);
                    }
                    break;
            }
            // Stores the kind on the row so the next getView can tell whether this view can be
            // reused.
            rowView.setTag(R.id.drying_list_view_tag, getItemTagType(currentItemType));
            return rowView;
        }

        /**
         * Turns each graph entry into one line: its "points" become chart entries from "x" and "y"
         * (optDouble yields NaN for an absent key), and each line is labelled with its index.
         */
        private void prepareDataSets(View linearLayout, List<ILineDataSet> dataSets, JSONArray graph) {
            for (int i = 0; i < graph.length(); i++) {
                List<Entry> locsEntry = new ArrayList<>();
                JSONArray points = graph.optJSONObject(i).optJSONArray("points");
                for (int j = 0; j < points.length(); j++) {
                    locsEntry.add(new Entry((float) points.optJSONObject(j).optDouble("x"), (float) points.optJSONObject(j).optDouble("y")));
                }
                LineDataSet newDataSet = new LineDataSet(locsEntry, String.valueOf(i));
                setDataSetChartParams(newDataSet);
                // A "line_type" of "dashed" draws dashes of 30 with gaps of 10 and no phase
                // offset.
                if (JsEnv.nonNullString(graph.optJSONObject(i), "line_type").equals("dashed")) {
                    newDataSet.enableDashedLine(30f, 10f, 0f);
                }
                // Line colors go through the same name mapping as the labels.
                newDataSet.setColor(getJalriroColor(JsEnv.nonNullString(graph.optJSONObject(i), "color"), linearLayout));
                dataSets.add(newDataSet);
            }
        }

        /**
         * Ids equal positions, since setData rebuilds every row at once.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        @NonNull
        private GradientDrawable getRoundedCornerRectangleDrawable(View linearLayout, String backgroundColor) {
            GradientDrawable b = new GradientDrawable();
            b.setShape(GradientDrawable.RECTANGLE);
            switch (backgroundColor) {
                case "white":
                case "light_gray":
                    b.setColor(linearLayout.getResources().getColor(R.color.enGray5));
                    b.setStroke(3, linearLayout.getResources().getColor(R.color.enGray4));
                    break;
                case "dark_gray":
                    b.setColor(linearLayout.getResources().getColor(R.color.enGray3));
                    break;
                case "red":
                    b.setColor(linearLayout.getResources().getColor(R.color.enRed));
                    break;
            }
            b.setCornerRadius(15);
            return b;
        }

        @ColorInt
        private int getJalriroColor(String color, View linearLayout) {
            switch (color) {
                case "green": {
                    return linearLayout.getResources().getColor(R.color.enGreen);
                }
                case "black": {
                    return linearLayout.getResources().getColor(R.color.enBlack);
                }
                case "red": {
                    return linearLayout.getResources().getColor(R.color.enRed);
                }
                case "purple": {
                    return linearLayout.getResources().getColor(R.color.enLightPurple);
                }
                case "gray": {
                    return linearLayout.getResources().getColor(R.color.enGray2);
                }
                default:
                    return linearLayout.getResources().getColor(R.color.enMutedGray);//all other color considered as gray by default
            }
        }

        /**
         * Fills the three labels and the reading on the chart overlay. Labels are single line with
         * an end ellipsis so long text stays on one line, and the overlay wrapper gets the
         * white-to-transparent gradient.
         */
        private void setChartTextAndGradient(View linearLayout, String label1,
                                             String label1Color, String label2,
                                             String label2Color, String label3,
                                             String label3Color, String readingValue,
                                             String readingColor) {
            EnTextView label1View = linearLayout.findViewById(R.id.page_drying_list_asset_chart_text_overlay_label1);
            EnTextView label2View = linearLayout.findViewById(R.id.page_drying_list_asset_chart_text_overlay_label2);
            EnTextView label3View = linearLayout.findViewById(R.id.page_drying_list_asset_chart_text_overlay_label3);
            EnTextView readingView = linearLayout.findViewById(R.id.page_drying_list_asset_chart_item_reading);
            readingView.setText(readingValue);
            readingView.setTextColor(getJalriroColor(readingColor, linearLayout));
            readingView.setTypeface(null, Typeface.BOLD);
            label1View.setText(label1);
            label1View.setSingleLine();
            label1View.setEllipsize(TextUtils.TruncateAt.END);
            label1View.setTextColor(getJalriroColor(label1Color, linearLayout));
            label2View.setText(label2);
            label2View.setSingleLine();
            label2View.setEllipsize(TextUtils.TruncateAt.END);
            label2View.setTextColor(getJalriroColor(label2Color, linearLayout));
            label3View.setText(label3);
            label3View.setSingleLine();
            label3View.setEllipsize(TextUtils.TruncateAt.END);
            label3View.setTextColor(getJalriroColor(label3Color, linearLayout));
            RelativeLayout linearLayoutInnerBase = linearLayout.findViewById(R.id.page_drying_list_chart_text_overlay_wrapper);
            linearLayoutInnerBase.setBackgroundDrawable(getBackgroundGradientDrawable(linearLayout));
        }

        @NonNull
        private PaintDrawable getBackgroundGradientDrawable(View rowView) {

            ShapeDrawable.ShaderFactory sf = new ShapeDrawable.ShaderFactory() {
                @Override
                public Shader resize(int width, int height) {
                    LinearGradient lg = new LinearGradient(0, 0.3f, width, 0.5f,
                            new int[]{rowView.getResources().getColor(R.color.enWhite),
                                    rowView.getResources().getColor(R.color.enWhite),
                                    Color.parseColor("#00FFFFFF")},
                            new float[]{0, 0.3f, 1},
                            Shader.TileMode.REPEAT);
                    return lg;
                }
            };
            PaintDrawable b = new PaintDrawable();
            b.setShape(new RectShape());
            b.setShaderFactory(sf);
            return b;
        }

        /**
         * Thin lines with no point circles or value labels.
         */
        private void setDataSetChartParams(LineDataSet newDataSet) {
            newDataSet.setLineWidth(1.2f);
            newDataSet.setDrawCircles(false);
            newDataSet.setDrawValues(false);
        }

        /**
         * Charts are display-only: grid, borders, axes, description and legend are off and touch
         * is disabled.
         */
        private void setChartParams(LineChart chart) {
            chart.setDrawGridBackground(false);
            chart.setDrawBorders(false);
            chart.setEnabled(false);
            chart.getXAxis().setEnabled(false);
            chart.getAxisLeft().setEnabled(false);
            chart.getAxisRight().setEnabled(false);
            chart.setTouchEnabled(false);
            chart.setDescription(null);
            chart.getLegend().setEnabled(false);
        }

        @Override
        public View getHeaderView(int position, View convertView, ViewGroup parent) {
            View header_view = convertView;
            if (header_view == null) {
                LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                header_view = inflater.inflate(R.layout.page_drying_list_header, parent, false);
            }
            EnTextView headerTitleView = header_view.findViewById(R.id.page_drying_list_header_label);
            ImageView headerImageView = header_view.findViewById(R.id.page_drying_list_header_image);
            JSONObject currentHeaderJSONObj = headerItemsGroupedByHeaderId.get(headerIdGroupedByItems.get(itemsGroupedByIndex.get(position)));
            headerTitleView.setText(JsEnv.nonNullString(currentHeaderJSONObj, "title"));
            headerTitleView.setTypeface(null, Typeface.BOLD);
            // Icon names map to bundled drawables, with "no_icon" passed as the fallback; that
            // value hides the image, while any other name keeps it visible.
            String image = JsEnv.nonNullString(currentHeaderJSONObj, "icon", "no_icon");
            switch (image) {
                case "psychrometrics":
                    headerImageView.setImageDrawable(header_view.getResources().getDrawable(R.drawable.drying_psychrometrics));
                    break;
                case "moisture":
                    headerImageView.setImageDrawable(header_view.getResources().getDrawable(R.drawable.drying_moisture));
                    break;
                case "materials":
                    headerImageView.setImageDrawable(header_view.getResources().getDrawable(R.drawable.drying_materials));
                    break;
                case "chambers":
                    headerImageView.setImageDrawable(header_view.getResources().getDrawable(R.drawable.drying_chamber));
                    break;
                case "reference":
                    headerImageView.setImageDrawable(header_view.getResources().getDrawable(R.drawable.drying_reference));
                    break;
                case "sketch":
                    headerImageView.setImageDrawable(header_view.getResources().getDrawable(R.drawable.drying_sketch));
                    break;
                case "layers":
                    headerImageView.setImageDrawable(header_view.getResources().getDrawable(R.drawable.drying_layers));
                    break;
            }
            headerImageView.setVisibility(image.equals("no_icon") ? View.GONE : View.VISIBLE);

            EnTextView headerButton = header_view.findViewById(R.id.page_drying_list_header_button);
            final LinearLayout headerButtonWrapper = header_view.findViewById(R.id.page_drying_list_header_button_wrapper);
            if (currentHeaderJSONObj.optJSONObject("button") != null) {
                String headerButtonIcon = JsEnv.nonNullString(currentHeaderJSONObj.optJSONObject("button"), "icon", "no_icon");
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) headerButton.getLayoutParams();
                switch (headerButtonIcon) {
                    case "add_plus":
                        headerButton.setBackgroundDrawable(header_view.getResources().getDrawable(R.drawable.add_plus));
                        // 23 dp is converted to pixels for the current display, e.g. 46 pixels at
                        // density 2; the same rounded value is used for width and height so the
                        // icon stays square.
                        final float scale = TypedValue.applyDimension(
                                TypedValue.COMPLEX_UNIT_DIP,
                                23,
                                header_view.getResources().getDisplayMetrics());
                        params.width = Math.round(scale);
                        params.height = Math.round(scale);
                        headerButton.setLayoutParams(params);
                        headerButton.setText("");
                        break;
                    // A text button: shows the button's "title", drops the background and wraps
                    // its width to the text.
                    case "no_icon":
                        headerButton.setText(JsEnv.nonNullString(currentHeaderJSONObj.optJSONObject("button"), "title"));
                        headerButton.setBackgroundDrawable(null);
                        params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                }
                // The tag and listener sit on the wrapper, so the whole wrapper area is the tap
                // target.
                headerButtonWrapper.setTag(new ClickTag(JsEnv.nonNullString(currentHeaderJSONObj.optJSONObject("button"), "event"), currentHeaderJSONObj.optJSONObject("button")));
                headerButtonWrapper.setOnClickListener(onclick);
                headerButton.setVisibility(View.VISIBLE);
            } else {
                // Without a button the wrapper's tag and listener are cleared, so a recycled
                // header cannot fire a previous section's event.
                headerButtonWrapper.setTag(null);
                headerButtonWrapper.setOnClickListener(null);
                headerButtonWrapper.setClickable(false);
                headerButton.setVisibility(View.GONE);
            }
            EnTextView badge = header_view.findViewById(R.id.page_drying_list_header_badge);
            // The header badge uses the same rounded drawable and color names as tile badges, and
            // is hidden when absent.
            if (currentHeaderJSONObj.optJSONObject("badge") != null) {
                badge.setText(JsEnv.nonNullString(currentHeaderJSONObj.optJSONObject("badge"), "text"));
                Drawable titleBadgeBackground = getRoundedCornerRectangleDrawable(header_view,
                        JsEnv.nonNullString(currentHeaderJSONObj.optJSONObject("badge"), "color"));
                badge.setBackgroundDrawable(titleBadgeBackground);
                badge.setVisibility(View.VISIBLE);
            } else {
                badge.setVisibility(View.GONE);
            }
            // Asks the icon to redraw after its drawable and visibility have changed.
            headerImageView.postInvalidate();
            return header_view;
        }

        @Override
        public long getHeaderId(int position) {
            // Returns the section index of the row's item; rows with equal ids form one sticky
            // group, and the trailing placeholder shares the last section's id.
            return headerIdGroupedByItems.get(itemsGroupedByIndex.get(position));
        }
    }

    /**
     * Fragment that inflates the page layout and binds the holders the page writes into.
     */
    public static class DryingListFragment extends BaseFragment {
        DryingListPage parent = null;
        /**
         * Holds the bottom button row once onCreateView has set it.
         */
        ViewHolder<LinearLayout> buttons = new ViewHolder<>();
        /**
         * Holds the sticky list, its progress view and its adapter once onCreateView has set them.
         */
        StickyListViewHolder<DryingListAdapter, JSONArray> list = new StickyListViewHolder<>();

        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.page_drying_list, container, false);
            // The progress view and the sticky list go to the holder together with a new adapter,
            // whose listener is a ClickTagWrapper around the parent page, so tags set in getView
            // reach that page.
            list.setProgress(view.findViewById(R.id.page_drying_list_loading))
                    .setList((StickyListHeadersListView) view.findViewById(R.id.page_drying_list_listview), new DryingListAdapter(parent, new ClickTag.ClickTagWrapper(parent)));
            // Binds the button row that setBottomButtons fills.
            buttons.setView(view.findViewById(R.id.page_drying_list_buttons));
            return view;
        }
    }
}
