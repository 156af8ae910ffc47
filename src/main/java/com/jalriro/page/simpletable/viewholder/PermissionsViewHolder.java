/*
 * Holds a permission row's title, justification text and grant button, each found by id. The
 * constructor also sets the button's color once, so it holds for every row the holder is reused
 * for.
 */
package com.jalriro.page.simpletable.viewholder;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.jalriro.R;
import com.jalriro.ui.EnButton2;

public class PermissionsViewHolder extends RecyclerView.ViewHolder {

    @NonNull
    public final TextView title;

    @NonNull
    public final TextView justification;

    @NonNull
    public final EnButton2 grantingButton;

    public PermissionsViewHolder(@NonNull View v) {
        super(v);

        title = v.findViewById(R.id.permissionsTitle);
        justification = v.findViewById(R.id.permissionJustification);
        grantingButton = v.findViewById(R.id.grantPermissionButton);
        // The button lookup must succeed here, since a layout without that id leaves the field
        // null and this call throws NullPointerException.
        grantingButton.setColor(EnButton2.Button2Color.primary);
    }
}
