/*
 * Lays out a JSON array of cell objects as a grid of rows, each holding `nup` equal-width cells,
 * followed by one trailing spacer row. `getCount` derives the row count, and `getItemViewType`
 * picks a row type from the first cell's "cell_type". `getView` reuses or builds an
 * `EnAspectLinearLayout`, lets `populateRow` give it exactly `nup` weighted children, then binds
 * each cell through `CellType.convertView` and tags it with a `ClickTag`. One
 * `GridAdapterConfiguration` supplies padding, column count, delete visibility and the click
 * listener to both row building and cell binding.
 */
package com.jalriro.adapter;

import android.content.res.Resources;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.jalriro.R;
import com.jalriro.adapter.internal.EnBaseAdapter;
import com.jalriro.drawable.FloorFadeDrawable;
import com.jalriro.jsenv.JsEnv;
import com.jalriro.model.picture.Picture;
import com.jalriro.page.internal.ClickTag;
import com.jalriro.ui.EnAspectLinearLayout;
import com.jalriro.ui.EnThumbnail;
import com.jalriro.ui.brand.Brand;
import com.jalriro.util.SVGLoader;

import org.json.JSONArray;
import org.json.JSONObject;

/** An Adapter backing grid-style views. */
public class GridAdapter extends EnBaseAdapter<JSONArray>
{
    /**
     * Immutable settings read by the adapter while it builds rows and by each `CellType` while it
     * binds cells.
     */
    private class GridAdapterConfiguration
    {
        final int                        padding;
        /**
         * Cells per row; `getCount` divides by it and `getStartIndex` multiplies by it, so every
         * row calculation depends on it being at least 1.
         */
        final int                        nup;
        final boolean                    showDelete;
        /**
         * The same wrapper serves as click and long-click listener on every cell, and as click
         * listener on the delete button.
         */
        final ClickTag.ClickTagWrapper   onClick;

        GridAdapterConfiguration(int padding, ClickTag.ClickTagWrapper onClick, int nup, boolean showDelete)
        {
            this.padding    = padding;
            this.nup        = nup;
            this.showDelete = showDelete;
            this.onClick    = onClick;
        }
    }

    /**
     * Stays null until `setData` runs; `getCount` then reports 0 rows, so no row is requested.
     */
    JSONArray data = null;
    private final GridAdapterConfiguration configuration;

    public GridAdapter(int padding, ClickTag.ClickTagWrapper onClick, int nup)
    {
        this.configuration = new GridAdapterConfiguration(padding, onClick, nup, false);
    }

    public GridAdapter(int padding, ClickTag.ClickTagWrapper onClick, int nup, boolean showDelete)
    {
        this.configuration = new GridAdapterConfiguration(padding, onClick, nup, showDelete);
    }

    @Override
    public void setData(JSONArray data)
    {
        this.data = data;
        notifyDataSetChanged();
    }

    @Override
    public int getCount()
    {
        // Rounds up so a partial last row still counts, then adds the spacer; 7 items with nup 3
        // give ceil(7/3) = 3, plus 1 = 4 rows, and an empty array gives a single spacer row.
        return this.data == null ? 0 : (int) Math.ceil((float)this.data.length() / this.configuration.nup) + 1; // one for the spacer
    }

    /**
     * A row's type depends only on its first cell, because `populateRow` can place the add layout
     * only in slot 0.
     */
    enum RowType
    {
        add_first,          // for the row that begins with the add element
        subordinates_only,  // for rows containing only subordinate elements
        spacer;             // for last row only
    }
    /**
     * Cached once so `getView` can map an ordinal back to a `RowType` without copying the values
     * array on each call.
     */
    private static final RowType[] ROW_TYPE_VALUES = RowType.values();

    public static int viewTypeCount() { return ROW_TYPE_VALUES.length; }
    @Override
    public int getViewTypeCount() { return viewTypeCount(); }

    @Override
    public Object getItem(int position) { return null; }

    @Override
    public long getItemId(int position) { return position; }

    @Override
    public int getItemViewType(int position)
    {
        // A row whose first index is past the data is the spacer; with 7 items and nup 3, position
        // 3 starts at 9, which is at least 7.
        if (getStartIndex(position) >= this.data.length())
            return RowType.spacer.ordinal();
        // `CellType.from` uses `valueOf`, so an unrecognized "cell_type" string makes it throw
        // `IllegalArgumentException`.
        if (CellType.from(this.data.optJSONObject(getStartIndex(position))) == CellType.add)
            return RowType.add_first.ordinal();
        return RowType.subordinates_only.ordinal();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // The spacer is a bare `View` whose minimum height is the padding; a recycled spacer is
        // returned unchanged.
        if (getItemViewType(position) == RowType.spacer.ordinal())
        {
            View spacer = convertView;
            if (spacer == null)
            {
                spacer = new View(parent.getContext());
                spacer.setMinimumHeight(this.configuration.padding);
            }
            return spacer;
        }
        // A recycled view comes only from a row of the same view type, so a non-spacer convertView
        // is a row that `createRow` built.
        EnAspectLinearLayout row       = (EnAspectLinearLayout) (convertView != null ? convertView : createRow(parent));
        int                  rowStart  = getStartIndex(position);
        // Clamps the last row; at position 2 with 7 items and nup 3, rowStart is 6 and rowEnd is
        // 7, so slots 1 and 2 are hidden.
        int                  rowEnd    = Math.min(this.configuration.nup + rowStart, this.data.length());
        // When the row already has `nup` children, this only resets the weight sum and keeps the
        // existing cell views.
        populateRow(row, ROW_TYPE_VALUES[getItemViewType(position)]);
        for (int i = 0; i < this.configuration.nup; ++i)
        {
            int index = rowStart + i;
            View cell = row.getChildAt(i);
            if (index < rowEnd)
            {
                JSONObject obj      = this.data.optJSONObject(index);
                CellType   cellType = CellType.from(obj);
                // Visibility must be restored because a recycled row may have hidden this slot for
                // a shorter row.
                cell.setVisibility(View.VISIBLE);
                cellType.convertView(cell, obj, this.configuration);
                // Set after binding, so each bind replaces the previous item's tag; it holds the
                // item's "event", that name with ":longpress" appended, and the item itself.
                cell.setTag(new ClickTag(JsEnv.nonNullString(obj, "event"), JsEnv.nonNullString(obj, "event") + ":longpress", obj));
            }
            else
            {
                // `INVISIBLE` rather than `GONE` keeps the slot's weight, so the remaining cells
                // keep the same width as in full rows.
                cell.setVisibility(View.INVISIBLE);
            }
        }
        return row;
    }

    int getStartIndex(int adapterPosition)
    {
        // Maps a row position to its first data index; position 2 with nup 3 starts at index 6.
        return adapterPosition * this.configuration.nup;
    }

    EnAspectLinearLayout createRow(ViewGroup parent)
    {
        EnAspectLinearLayout retVal = new EnAspectLinearLayout(parent.getContext(), ASPECT);
        // Top and right padding on the row, together with each cell's left margin, puts a
        // padding-sized gap on every side of every cell.
        retVal.setPadding(0, this.configuration.padding, this.configuration.padding, 0);
        return retVal;
    }

    void populateRow(EnAspectLinearLayout row, RowType type)
    {
        // With weight 1 per child and a weight sum of nup, each cell takes 1/nup of the row width.
        row.setWeightSum(this.configuration.nup);
        if (row.getChildCount() == this.configuration.nup)
            return;
        // Trims extra children, which can only come from a row built with a larger column count.
        while(row.getChildCount() > this.configuration.nup)
        {
            row.removeViewAt(row.getChildCount() - 1);
        }
        while(row.getChildCount() < this.configuration.nup)
        {
            // Only slot 0 of an `add_first` row gets the add layout; every other slot gets the
            // subordinate layout.
            boolean     isFirstAdd  = type == RowType.add_first && row.getChildCount() == 0;
            CellType    cell        = isFirstAdd ? CellType.add : CellType.subordinate;
            View        cellView    = cell.createView(row);
            cellView.setOnClickListener(this.configuration.onClick);
            cellView.setOnLongClickListener(this.configuration.onClick);
            // Zero width plus weight 1 lets the weight alone decide the cell width.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1); // weight of 1
            lp.setMargins(this.configuration.padding, 0, 0, 0);
            row.addView(cellView, lp);
        }
    }

    enum CellType
    {
        add
        {
            @Override
            View createView(ViewGroup container)
            {
                return LayoutInflater.from(container.getContext()).inflate(R.layout.grid_adapter_cell_add, container, false);
            }

            @Override
            void convertView(View cellView, JSONObject item, GridAdapterConfiguration configuration)
            {
                ImageView castImage = cellView.findViewById(R.id.grid_adapter_cell_add_image);
                // `AddImage.from` reads "image", and `add_room` is its only constant.
                int       resId = AddImage.from(item).getRawId();
                // Loads the raw SVG resource into the image view through `SVGLoader`.
                new SVGLoader(castImage, resId).execute();
                TextView castLabel = cellView.findViewById(R.id.grid_adapter_cell_add_label);
                String   labelText = JsEnv.nonNullString(item, "text");
                castLabel.setText(labelText);
            }
        },
        subordinate
        {
            @Override
            View createView(ViewGroup container)
            {
                View retVal = LayoutInflater.from(container.getContext()).inflate(R.layout.grid_adapter_cell_subordinate, container, false);
                Resources r = container.getResources();
                int radiusPixels = r.getDimensionPixelSize(R.dimen.singlePixel);
                // Built once per cell view rather than per bind: a `FloorFadeDrawable` using the
                // singlePixel dimension as radius, the border gray color and the brand primary
                // color.
                FloorFadeDrawable dr = new FloorFadeDrawable(radiusPixels, ContextCompat.getColor(container.getContext(), R.color.enBorderGray), Brand.getPrimary());
                View backdrop = retVal.findViewById(R.id.grid_adapter_cell_subordinate_backdrop);
                backdrop.setBackground(dr);
                return retVal;
            }

            @Override
            void convertView(View cellView, JSONObject item, GridAdapterConfiguration configuration)
            {
                EnThumbnail castThumbnail   = cellView.findViewById(R.id.grid_adapter_cell_subordinate_thumbnail);
                SubordinatePlaceholder sp   = SubordinatePlaceholder.from(item);
                // `sp` is null when "placeholder" is missing or JSON null, and the placeholder
                // call is then skipped.
                if (sp != null)
                {
                    int resId = sp.getResourceId();
                    castThumbnail.setPlaceholder(resId);
                }
                JSONObject  pictureJSON     = item.optJSONObject("picture");
                Picture     picture         = Picture.fromJSON(pictureJSON);
                castThumbnail.setPicture(picture);

                TextView    castLabel       = cellView.findViewById(R.id.grid_adapter_cell_subordinate_label);
                String      labelText       = JsEnv.nonNullString(item, "name");
                // A name that is empty or only whitespace falls back to "empty_text", styled
                // italic across its whole length.
                if (labelText == null || labelText.isEmpty() || labelText.trim().isEmpty())
                {
                    Spannable text = new SpannableString(JsEnv.nonNullString(item, "empty_text"));
                    StyleSpan italic = new StyleSpan(Typeface.ITALIC);
                    text.setSpan(italic, 0, text.length(), 0);
                    castLabel.setText(text);
                }
                else
                    castLabel.setText(labelText);

                // Both branches set the backdrop visibility and label color, so a recycled cell
                // keeps no state from its previous picture.
                if (picture == null)
                {
                    cellView.findViewById(R.id.grid_adapter_cell_subordinate_backdrop).setVisibility(View.GONE);
                    castLabel.setTextColor(ContextCompat.getColor(cellView.getContext(), R.color.enGray1));
                }
                else
                {
                    cellView.findViewById(R.id.grid_adapter_cell_subordinate_backdrop).setVisibility(View.VISIBLE);
                    castLabel.setTextColor(ContextCompat.getColor(cellView.getContext(), R.color.enWhite));
                }

                // The delete button gets its own `ClickTag` built from "delete_event" and the
                // item, and it is hidden when `showDelete` is off.
                if (configuration.showDelete)
                {
                    View castDelete = cellView.findViewById(R.id.grid_adapter_cell_subordinate_delete);
                    castDelete.setVisibility(View.VISIBLE);
                    castDelete.setTag(new ClickTag(JsEnv.nonNullString(item, "delete_event"), item));
                    castDelete.setOnClickListener(configuration.onClick);
                }
                else
                {
                    cellView.findViewById(R.id.grid_adapter_cell_subordinate_delete).setVisibility(View.GONE);
                }
            }
        };

        abstract View createView(ViewGroup container);
        abstract void convertView(View cellView, JSONObject item, GridAdapterConfiguration configuration);

        /**
         * `valueOf` needs the exact constant name, so "cell_type" must be "add" or "subordinate".
         */
        static CellType from(JSONObject object) { return valueOf(JsEnv.nonNullString(object, "cell_type")); }
    }
    /**
     * Maps an item's "placeholder" string to the drawable shown in a subordinate thumbnail.
     */
    public enum SubordinatePlaceholder
    {
        placeholder_home_black
        {
            @Override
            public int getResourceId() { return R.drawable.placeholder_home_small_black; }
        },
        placeholder_room_black
        {
            @Override
            public int getResourceId() { return R.drawable.placeholder_room_small_black; }
        },
        placeholder_asset_black
        {
            @Override
            public int getResourceId() { return R.drawable.placeholder_asset_small_black; }
        },
        placeholder_car_exterior_black
        {
            @Override
            public int getResourceId() { return R.drawable.placeholder_auto_exterior_black; }
        },
        placeholder_car_interior_black
        {
            @Override
            public int getResourceId() { return R.drawable.placeholder_auto_interior_black; }
        },
        placeholder_damage_black
        {
            @Override
            public int getResourceId() { return R.drawable.placeholder_damage_black; }
        },
        placeholder_feature_black
        {
            @Override
            public int getResourceId() { return R.drawable.placeholder_feature_black; }
        };

        public abstract int getResourceId();

        public static SubordinatePlaceholder from(JSONObject item)
        {
            // `isNull` is true both for a missing key and for a JSON null.
            if (item.isNull("placeholder"))
                return null;
            return SubordinatePlaceholder.valueOf(JsEnv.nonNullString(item, "placeholder"));
        }
    }
    enum AddImage
    {
        add_room
        {
            @Override int getRawId() { return R.raw.add_room; }
        };

        static AddImage from(JSONObject object) { return valueOf(JsEnv.nonNullString(object, "image")); }

        abstract int getRawId();
    }

    /**
     * Passed to every row built by `createRow`.
     */
    private static final float ASPECT = 3f / 4;
}
