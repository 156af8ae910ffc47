/*
 * Renders a permission request row. The constructor reads a title, a "details" text, an event name
 * and the text of a nested "button" object. bindViewholder puts these into the
 * PermissionsViewHolder and makes the granting button trigger the event with the full spec.
 */
package com.jalriro.page.simpletable.cell;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.jalriro.jsenv.JsEnv;
import com.jalriro.page.AbstractSimpleTablePage;
import com.jalriro.page.simpletable.CellViewType;
import com.jalriro.page.simpletable.viewholder.PermissionsViewHolder;

import org.json.JSONObject;

public class PermissionCell extends Cell{
    @Nullable private String title;
    @Nullable private String justification;
    @Nullable private String event;
    @Nullable private String buttonText;

    public PermissionCell(@NonNull JSONObject spec) {
        super(spec);
        title = JsEnv.nonNullString(spec, "title");
        // The spec key is "details" even though the field and view are called justification.
        justification = JsEnv.nonNullString(spec, "details");
        event = JsEnv.nonNullString(spec, "event");
        // The button label comes from the "text" key of the spec's "button" object, not from the
        // top level.
        buttonText = JsEnv.nonNullString(spec.optJSONObject("button"), "text");
    }

    @Override
    public CellViewType getCellViewType() {
        return CellViewType.permissions;
    }


    @Override
    public void bindViewholder(@NonNull RecyclerView.ViewHolder viewHolder, @NonNull AbstractSimpleTablePage page) {
        final PermissionsViewHolder holder = (PermissionsViewHolder) viewHolder;
        holder.title.setText(title);
        holder.justification.setText(justification);
        holder.grantingButton.setText(buttonText);
        holder.grantingButton.setOnClickListener((v) -> {
            page.trigger(event, spec);
        });
    }

}
