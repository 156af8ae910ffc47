/*
 * Shows a single line of title text on a colored background, with the title and its color read
 * from the spec once at construction.
 */
package com.jalriro.page.simpletable.cell;

import androidx.recyclerview.widget.RecyclerView;

import com.jalriro.jsenv.JsEnv;
import com.jalriro.page.AbstractSimpleTablePage;
import com.jalriro.page.simpletable.CellViewType;
import com.jalriro.page.simpletable.SimpleTableUtil;
import com.jalriro.page.simpletable.viewholder.TitleViewHolder;

import org.json.JSONObject;

public class TitleCell extends Cell {
    private final String title;
    private final String title_color;

    /**
     * Only title_color gets a fallback argument ("black"); background_color comes from the
     * superclass.
     */
    public TitleCell(JSONObject spec) {
        super(spec);
        this.title = JsEnv.nonNullString(spec, "title");
        this.title_color = JsEnv.nonNullString(spec, "title_color", "black");
    }

    @Override
    public CellViewType getCellViewType() {
        return CellViewType.title;
    }

    /**
     * Sets the background, text and text color directly, without calling a superclass bind.
     */
    @Override
    public void bindViewholder(RecyclerView.ViewHolder rawViewHolder, AbstractSimpleTablePage page) {
        TitleViewHolder viewHolder = (TitleViewHolder) rawViewHolder;
        viewHolder.background.setBackgroundColor(SimpleTableUtil.getColor(this.background_color, viewHolder.background.getContext()));
        viewHolder.titleText.setText(title);
        viewHolder.titleText.setTextColor(SimpleTableUtil.getColor(title_color, viewHolder.background.getContext()));
    }
}
