/*
 * Drives the old navigator's sync bar from JSON specs: quality dots, a network label and icon,
 * sync text with a spinner, and upload and download arrows. updateUI copies spec fields into those
 * views. setHidden, setKeyboardHide and setKeyboardVisible each store one flag and recompute the
 * bar's visibility. As a NetworkClient callback registered in the constructor, onUpdate swaps the
 * arrow icons to show transfer activity.
 */
package com.jalriro.navigator;

import android.graphics.PorterDuff;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;

import com.jalriro.R;
import com.jalriro.jsenv.JsEnv;
import com.jalriro.jsenv.NetworkClient;
import com.jalriro.ui.EnConnectionQualityView;
import com.jalriro.ui.EnTextView;

import org.json.JSONObject;

public class Syncbar implements NetworkClient.NetworkCallbacks {
    final View root;

    final EnTextView net_access_text;
    final EnTextView sync_text;

    final ProgressBar sync_spinner;
    final ImageView block_spinner;
    final ImageView upload_arrow;
    final ImageView download_arrow;
    final ImageView network_icon;
    final ImageButton sync_button;
    final EnConnectionQualityView conn_quality;

    /**
     * Explicitly hidden flag; with keyboard_visible and keyboard_hide it decides the bar's
     * visibility.
     */
    boolean syncbar_hidden = false;
    boolean keyboard_visible = false;
    /**
     * Defaults to true, so until setKeyboardHide is called the bar hides whenever the keyboard
     * shows.
     */
    boolean keyboard_hide = true;

    public Syncbar(View root, View.OnClickListener sync_click, View.OnClickListener root_click) {
        this.root = root;

        this.net_access_text = root.findViewById(R.id.navigator_syncbar_access_text);
        this.sync_text = root.findViewById(R.id.navigator_syncbar_sync_text);
        this.sync_spinner = root.findViewById(R.id.navigator_syncbar_spinner);
        this.block_spinner = root.findViewById(R.id.navigator_syncbar_spinner_blocked);
        this.upload_arrow = root.findViewById(R.id.navigator_syncbar_sync_arrow_up);
        this.download_arrow = root.findViewById(R.id.navigator_syncbar_sync_arrow_down);
        this.network_icon = root.findViewById(R.id.navigator_syncbar_network_icon);
        this.sync_button = root.findViewById(R.id.navigator_syncbar_button);
        this.conn_quality = root.findViewById(R.id.navigator_syncbar_conn_quality);

        // Tints the progress spinner orange, keeping the drawable's shape.
        sync_spinner.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(root.getContext(),R.color.enOrange), PorterDuff.Mode.SRC_IN);
        // From here on, onUpdate receives upload and download progress.
        NetworkClient.registerInterceptorCallbacks(this);

        sync_button.setOnClickListener(sync_click);
        this.root.setOnClickListener(root_click);

        // Applies the starting flags, which leave the bar visible.
        updateVisibility();
    }

    public void updateUI(JSONObject quality,JSONObject net, JSONObject sync){
        // Missing counts read as 0 through optInt.
        conn_quality.setTotalDots(quality.optInt("total_count"));
        conn_quality.setLitDots(quality.optInt("lit_count"));
        conn_quality.setLitColor(JsEnv.<String>nonNullString(quality, "lit_color"));
        conn_quality.setOffColor(JsEnv.<String>nonNullString(quality, "off_color"));

        net_access_text.setText(JsEnv.<String>nonNullString(net, "title"));
        // Icon names other than these three leave the previous icon in place.
        switch(JsEnv.<String>nonNullString(net, "icon")) {
            case "wifi_only":
                network_icon.setImageResource(R.drawable.sync_wifi_white);
                break;
            case "wifi_and_data":
                network_icon.setImageResource(R.drawable.sync_wifi_data_white);
                break;
            case "wifi_offline":
                network_icon.setImageResource(R.drawable.sync_offline_white);
                break;
        }

        // A missing or JSON-null title clears the text.
        if (! sync.isNull("title")) {
            String title = JsEnv.<String>nonNullString(sync, "title");
            if (title == null) {
                sync_text.setText("");
            } else {
                sync_text.setText(title);
            }
        } else {
            sync_text.setText("");
        }

        // spin_hidden hides both spinners; otherwise spin_blocked picks the blocked image over the
        // progress spinner. Both default to false, so a spec without them shows the progress
        // spinner.
        if (sync.optBoolean("spin_hidden")) {
            block_spinner.setVisibility(View.GONE);
            sync_spinner.setVisibility(View.GONE);
        } else {
            block_spinner.setVisibility(View.VISIBLE);
            sync_spinner.setVisibility(View.VISIBLE);
            if (sync.optBoolean("spin_blocked")) {
                block_spinner.setVisibility(View.VISIBLE);
                sync_spinner.setVisibility(View.GONE);
            } else {
                block_spinner.setVisibility(View.GONE);
                sync_spinner.setVisibility(View.VISIBLE);
            }
        }
    }

    public void setHidden(boolean hidden) {
        syncbar_hidden = hidden;
        updateVisibility();
    }

    public void setKeyboardHide(boolean b) {
        keyboard_hide = b;
        updateVisibility();
    }

    public void setKeyboardVisible(boolean keyboard_visible) {
        this.keyboard_visible = keyboard_visible;
        updateVisibility();
    }

    private void updateVisibility() {
        if(root == null) return;
        // For example, with the bar not hidden and the keyboard up, it stays visible only when
        // keyboard_hide is false.
        if (syncbar_hidden || (keyboard_visible && keyboard_hide))
            root.setVisibility(View.GONE);
        else
            root.setVisibility(View.VISIBLE);
    }

    @Override
    public void onUpdate(int upload_progress, int download_progress) {
        // Any positive progress shows the active arrow; zero or a negative value shows the idle
        // one.
        int uploadResource = upload_progress > 0 ?
                R.drawable.sync_arrow_up_active :
                R.drawable.sync_arrow_up;

        int downloadResource = download_progress > 0 ?
                R.drawable.sync_arrow_down_active :
                R.drawable.sync_arrow_down;

        download_arrow.setImageResource(downloadResource);
        upload_arrow.setImageResource(uploadResource);
    }
}
