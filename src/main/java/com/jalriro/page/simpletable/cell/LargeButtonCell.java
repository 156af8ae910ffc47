/*
 * Builds a full-width button from a JSON spec and binds it to a LargeButtonViewHolder. The button
 * gets a bold font, the spec's text, a foreground color that falls back to "orange", an optional
 * background color, and a click listener that triggers the spec's event.
 */
package com.jalriro.page.simpletable.cell;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

import com.jalriro.jsenv.JsEnv;
import com.jalriro.page.AbstractSimpleTablePage;
import com.jalriro.page.simpletable.CellViewType;
import com.jalriro.page.simpletable.SimpleTableUtil;
import com.jalriro.page.simpletable.viewholder.LargeButtonViewHolder;
import com.jalriro.ui.EnButton2;

import org.json.JSONObject;

//    type = "large_button", // large button that populates the whole cell
//    text = "hello", // Large button text
//    foreground_color = "orange", // Text color of the button, default orange
//    background_color = "gray6", // Button color, optional
//    event = "LargeButton.Click" //message to send when clicked
public class LargeButtonCell extends Cell {

    private final String button_text;
    private final String button_foreground;
    private final String button_background;
    private final String event;

    public LargeButtonCell(JSONObject spec) {
        super(spec);
        this.button_text = JsEnv.nonNullString(spec, "text");
        this.button_foreground = JsEnv.nonNullString(spec, "foreground_color", "orange");
        // Read with nullString rather than nonNullString so the bind step can test for null and
        // skip setting a background.
        this.button_background = JsEnv.nullString(spec, "background_color");
        this.event = JsEnv.nonNullString(spec, "event");
    }

    @Override
    public CellViewType getCellViewType() {
        return CellViewType.large_button;
    }

    @Override
    public void bindViewholder(RecyclerView.ViewHolder viewHolder, AbstractSimpleTablePage page) {
        final LargeButtonViewHolder holder = (LargeButtonViewHolder) viewHolder;
        Context context = holder.button.getContext();
        holder.button.setFont(EnButton2.Button2Font.base_bold);
        holder.button.setText(button_text);
        holder.button.setTextColor(SimpleTableUtil.getColor(button_foreground, context));

        // Without a background_color the button keeps whatever color it already had, including one
        // set by an earlier bind of a recycled holder.
        if(button_background != null) {
            holder.button.setColor(EnButton2.Button2Color.fromString(button_background));
        }

        holder.button.setOnClickListener(v -> {
            // Only the event name is passed; the header, permission and segment cells send the
            // spec along with it.
            page.trigger(event);
        });
    }
}
