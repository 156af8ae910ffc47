/*
 * Renders a header row from a JSON spec. The constructor copies the header text, click event,
 * icon, action text and its color into final fields, and bindViewholder applies them to a
 * HeaderViewHolder each time the row is bound. A null header hides the whole row; otherwise the
 * title, action text and icon are each shown or hidden depending on whether their value is
 * present.
 */
package com.jalriro.page.simpletable.cell;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.jalriro.jsenv.JsEnv;
import com.jalriro.page.AbstractSimpleTablePage;
import com.jalriro.page.simpletable.CellViewType;
import com.jalriro.page.simpletable.SimpleTableUtil;
import com.jalriro.page.simpletable.viewholder.HeaderViewHolder;

import org.json.JSONObject;

//    type = "header"
//    header = "Site 765" --> Header text
//    event = "Header.Site" --> event to trigger on click
//    event_icon = "news" --> event icon
//    event_text = "SELECT" --> action text
//    event_button_color = "brand" --> action text color

public class HeaderCell extends Cell {

    private final String header;
    private final String event;
    private final String event_icon;
    private final String event_text;
    private final String event_button_color;

    public HeaderCell(JSONObject spec) {
        super(spec);
        header = JsEnv.nonNullString(spec, "header");
        event = JsEnv.nonNullString(spec, "event");
        event_icon = JsEnv.nonNullString(spec, "event_icon");
        event_text = JsEnv.nonNullString(spec, "event_text");
        event_button_color = JsEnv.nonNullString(spec, "event_button_color");
    }

    @Override
    public CellViewType getCellViewType() { return CellViewType.header; }

    @Override
    public void bindViewholder(RecyclerView.ViewHolder viewHolder, AbstractSimpleTablePage page) {
        final HeaderViewHolder holder = (HeaderViewHolder) viewHolder;
        // A null header hides the entire row and returns before any listener or child view is
        // touched, so those keep whatever an earlier bind left.
        if (header == null) {
            holder.background.setVisibility(View.GONE);
            return;
        }

        holder.background.setVisibility(View.VISIBLE);
        // The listener is set on every bind, so a recycled holder fires this cell's event; with an
        // empty or null event a click does nothing.
        holder.background.setOnClickListener(v -> {
            if (event!= null && !event.isEmpty()) {
                page.trigger(event, spec);
            }
        });

        if (!header.isEmpty()) {
            holder.title.setVisibility(View.VISIBLE);
            holder.title.setText(header);
        } else {
            //invisible is used instead of Gone to maintain the header size
            holder.title.setVisibility(View.INVISIBLE);
        }

        // The action text is colored with event_button_color and removed from layout with GONE
        // when empty, unlike the title.
        if (event_text != null && !event_text.isEmpty()) {
            holder.event_text.setText(event_text);
            holder.event_text.setTextColor(SimpleTableUtil.getColor(event_button_color, holder.background.getContext()));
            holder.event_text.setVisibility(View.VISIBLE);
        } else {
            holder.event_text.setVisibility(View.GONE);
        }

        // The icon name is turned into a drawable resource id by SimpleTableUtil.getIcon.
        if (event_icon != null && !event_icon.isEmpty()) {
            holder.event_button.setImageResource(SimpleTableUtil.getIcon(event_icon));
            holder.event_button.setVisibility(View.VISIBLE);
        } else {
            holder.event_button.setVisibility(View.GONE);
        }
    }
}
