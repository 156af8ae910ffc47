/*
 * Fills a page with a grid of tappable tiles described by JSON. setListItems runs on the UI thread
 * and hands the fragment's tile layout to a callback. The callback rebuilds it from the "items"
 * array of the first JSON element, packs as many fixed-width tiles per row as fit the screen
 * width, and spreads the leftover width as left margins. Each tile shows the item's reading and
 * title on a background chosen by its colour name. A click triggers the item's event with the item
 * itself.
 */
package com.jalriro.page;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;

import com.jalriro.R;
import com.jalriro.jsenv.EventLoop;
import com.jalriro.jsenv.JsEnv;
import com.jalriro.page.internal.BaseFragment;
import com.jalriro.page.internal.BasePage;
import com.jalriro.ui.EnTextView;
import com.jalriro.ui.sketch.EnSketchView;
import com.jalriro.util.viewholder.ViewHolder;

import org.json.JSONArray;
import org.json.JSONObject;

public class TileListPage extends BasePage
{
    TileListFragment fragment = new TileListFragment();

    public TileListPage()
    {
        // The fragment keeps a link back to the page.
        fragment.parent = this;
    }


    public BaseFragment getFragment()
    {
        return fragment;
    }


    public void setListItems(final JSONArray json_data)
    {
        EventLoop.runOnUiThread(() -> {
            fragment.tiles.withView(new ViewHolder.OnViewSet<LinearLayout>() {
                @Override
                public void onViewSet(final LinearLayout view)
                {
                    // Existing rows are removed first, so each call replaces the grid rather than
                    // adding to it.
                    view.removeAllViews();
                    final LayoutInflater inflater =
                        (LayoutInflater)view.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                    // A missing first element or a missing "items" array gives an empty list, and
                    // the grid ends up as a single empty row.
                    JSONObject lists = json_data.optJSONObject(0);
                    final JSONArray items = (lists == null || lists.optJSONArray("items") == null)
                        ? new JSONArray() : lists.optJSONArray("items");

                    // Example: a 1080 px screen, 300 px tiles and a 40 px margin give 1080 / 340 =
                    // 3 tiles per row, 180 px of spare width over 4 gaps, so 45 px per left
                    // margin. If not even one tile fits, numTiles is 0: the row-full check never
                    // matches, so all tiles share one row.
                    final int minTileSize = view.getResources().getDimensionPixelSize(R.dimen.tileListPageTileWidth);
                    final int hMargin = view.getResources().getDimensionPixelSize(R.dimen.skipMedium);
                    // screenWidthDp is converted to pixels so that it matches the pixel dimensions
                    // used for the tile and margin sizes.
                    int widthOfScreen = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                            view.getResources().getConfiguration().screenWidthDp,
                            view.getResources().getDisplayMetrics());
                    int numTiles = widthOfScreen / (hMargin + minTileSize);
                    int totalSpace = widthOfScreen - numTiles*minTileSize;
                    int numSpaces = numTiles + 1;
                    int tileMargin = totalSpace / numSpaces;

                    int curTile = 0;
                    LinearLayout ll_row = getLLRow(view);

                    for (int i = 0; i < items.length(); ++i) {
                        final JSONObject item = items.optJSONObject(i);
                        // Inflating against the parent without attaching gives the tile margin
                        // layout params whose left margin can be set next.
                        RelativeLayout tile = (RelativeLayout)inflater.inflate(R.layout.page_drying_list_material_asset_horizontal_scroll_asset, view, false);
                        ((ViewGroup.MarginLayoutParams)tile.getLayoutParams()).leftMargin = tileMargin;

                        EnSketchView sketch = (EnSketchView)(tile.findViewById(R.id.page_drying_list_material_asset_horizontal_scroll_asset_sketch));
                        sketch.setVisibility(View.GONE);

                        EnTextView asset_reading = (EnTextView)(tile.findViewById(R.id.page_drying_list_material_asset_horizontal_scroll_asset_reading));
                        asset_reading.setText(JsEnv.nonNullString(item, "reading"));
                        asset_reading.setTypeface(null, Typeface.BOLD);
                        asset_reading.setGravity(Gravity.CENTER);

                        EnTextView asset_title = (EnTextView)(tile.findViewById(R.id.page_drying_list_material_asset_horizontal_scroll_asset_title));
                        asset_title.setText(JsEnv.nonNullString(item, "title"));
                        asset_title.setGravity(Gravity.CENTER);

                        GradientDrawable d = getRoundedCornerRectangleDrawable(view, JsEnv.nonNullString(item, "color"));
                        tile.setBackgroundDrawable(d);

                        final String event = JsEnv.nonNullString(item, "event");
                        // The "add_plus" icon puts a white plus drawable behind the reading and
                        // turns the title white.
                        if (JsEnv.nonNullString(item, "icon").equals("add_plus")) {
                            asset_reading.setBackgroundDrawable(view.getResources().getDrawable(R.drawable.add_plus_white));
                            asset_title.setTextColor(view.getResources().getColor(R.color.enWhite));
                        }
                        tile.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                trigger(event, item);
                            }
                        });

                        ll_row.addView(tile);
                        curTile++;

                        // A full row is attached and a new one started, so rows hold numTiles
                        // tiles except the last.
                        if (curTile == numTiles) {
                            view.addView(ll_row);
                            curTile = 0;
                            ll_row = getLLRow(view);
                        }
                    }

                    // When the item count is an exact multiple of numTiles, this row is empty and
                    // only adds its bottom margin.
                    view.addView(ll_row); // Orphaned ll_row, put it on the page!
                }

                @NonNull
                private LinearLayout getLLRow(LinearLayout view) {
                    // A new row has no layout params yet, so fresh full-width, wrap-height params
                    // are created. The bottom margin gives the vertical gap between rows.
                    LinearLayout ll_row = new LinearLayout(view.getContext());
                    ll_row.setOrientation(LinearLayout.HORIZONTAL);
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) ll_row.getLayoutParams();
                    if (null == params) {
                        params = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT);
                    }
                    params.setMargins(0,0,0,view.getResources().getDimensionPixelSize(R.dimen.skipMedium));
                    ll_row.setLayoutParams(params);
                    return ll_row;
                }
            });
        });
    }

    @NonNull
    final GradientDrawable getRoundedCornerRectangleDrawable(View view, String color) {
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.RECTANGLE);
        switch (color) {
            case "white":
            case "light_gray":
                d.setColor(view.getResources().getColor(R.color.enGray5));
                d.setStroke(3, view.getResources().getColor(R.color.enGray3));
                break;
            case "dark_gray":
                d.setColor(view.getResources().getColor(R.color.enGray4));
                d.setStroke(3, view.getResources().getColor(R.color.enGray2));
                break;
            case "primary":
                d.setColor(view.getResources().getColor(R.color.enOrange));
                break;
            default:
                // no change;
        }
        d.setCornerRadius(15);
        return d;
    }


    /**
     * Holds the tile layout in a ViewHolder that setListItems works through once onCreateView has
     * supplied the view.
     */
    public static class TileListFragment extends BaseFragment
    {
        TileListPage parent = null;
        ViewHolder<LinearLayout> tiles = new ViewHolder<>();


        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            View view = inflater.inflate(R.layout.page_tile_list, container, false);
            // Horizontal padding is cleared so that the full screen width used for the tile
            // arithmetic is actually available to the rows.
            view.setPadding(0, view.getPaddingTop(), 0, view.getPaddingBottom());


            this.tiles.setView(view.findViewById(R.id.page_tile_list_layout));


            return view;
        }
    }
}
