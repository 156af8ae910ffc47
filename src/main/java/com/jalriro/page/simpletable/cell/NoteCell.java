/*
 * Shows a single block of note text from a JSON spec. The constructor reads the text plus color,
 * background and alignment names, with defaults of "gray2", "transparent" and "left", and
 * bindViewholder applies them to the NoteViewHolder's text view.
 */
package com.jalriro.page.simpletable.cell;

import androidx.recyclerview.widget.RecyclerView;

import com.jalriro.jsenv.JsEnv;
import com.jalriro.page.AbstractSimpleTablePage;
import com.jalriro.page.simpletable.CellViewType;
import com.jalriro.page.simpletable.SimpleTableUtil;
import com.jalriro.page.simpletable.viewholder.NoteViewHolder;

import org.json.JSONObject;

//  type = "note"
//  text = "MY AMAZING NOTE" -->note text
//  text_color = "gray2" --> default is gray2
//  background_color = "white" --> default is transparent
//  text_alignment = "left" --> default is "left"
public class NoteCell extends Cell {

    private final String text;
    private final String text_color;
    private final String background_color;
    private final String text_alignment;

    public NoteCell(JSONObject spec) {
        super(spec);

        text = JsEnv.nonNullString(spec, "text");
        text_color = JsEnv.nonNullString(spec, "text_color", "gray2");
        background_color = JsEnv.nonNullString(spec, "background_color", "transparent");
        text_alignment = JsEnv.nonNullString(spec, "text_alignment", "left");
    }

    @Override
    public CellViewType getCellViewType() { return CellViewType.note; }

    @Override
    public void bindViewholder(RecyclerView.ViewHolder viewHolder, AbstractSimpleTablePage page) {
        // The base Cell bind runs first, so its settings are in place before the note's own color
        // and background are set on noteText rather than on the row background.
        super.bindViewholder(viewHolder, page);
        final NoteViewHolder holder = (NoteViewHolder) viewHolder;

        holder.noteText.setText(text);
        holder.noteText.setTextColor(SimpleTableUtil.getColor(text_color, holder.background.getContext()));
        // The alignment name, "left" unless the spec gives one, is mapped to a gravity value by
        // SimpleTableUtil.getGravity.
        holder.noteText.setGravity(SimpleTableUtil.getGravity(text_alignment));
        holder.noteText.setBackgroundColor(SimpleTableUtil.getColor(background_color, holder.background.getContext()));
    }
}
