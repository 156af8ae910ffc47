/*
 * Binds a row whose value is chosen by an on/off switch backed by the toggle_options list, where
 * index 0 is the false option and index 1 the true one. Flipping the switch sends page.trigger the
 * cell's event with the chosen option's value and writes that option's label into the details
 * line. On bind, the spec's value picks which option is shown and sets the switch to match.
 */
package com.jalriro.page.simpletable.cell;

import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.jalriro.jsenv.JsEnv;
import com.jalriro.page.AbstractSimpleTablePage;
import com.jalriro.page.simpletable.Option;
import com.jalriro.page.simpletable.SimpleTableUtil;
import com.jalriro.page.simpletable.viewholder.DetailsViewHolder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class EventToggleCell extends EventCell {
    private final String value;
    private final List<Option> options;

    public EventToggleCell( JSONObject spec ) {
        super( spec );
        this.value = JsEnv.nonNullString( spec, "value" );
        this.options = new ArrayList<>();
        JSONArray options_array = spec.optJSONArray( "toggle_options" );
        for( int i = 0; i < options_array.length(); i++ ) {
            JSONObject option_spec = options_array.optJSONObject( i );
            this.options.add( new Option( option_spec ) );
        }
    }

    @Override
    public void bindViewholder( RecyclerView.ViewHolder viewHolder, AbstractSimpleTablePage page ) {
        super.bindViewholder( viewHolder, page );
        final DetailsViewHolder holder = ( DetailsViewHolder ) viewHolder;

        // Only the switch takes input; the row tap listener EventCell installed is removed.
        holder.background.setOnClickListener( null );

        // Created on every bind and closing over this cell and holder, so it must be installed
        // again after the temporary detach below.
        CompoundButton.OnCheckedChangeListener listener = ( CompoundButton buttonView, boolean checked ) -> {
            Option selected;
            if( checked ) {
                selected = getTrueOption();
            } else {
                selected = getFalseOption();
            }
            page.trigger( this.event, selected.value );
            holder.details.setText( selected.label );
        };

        holder.customSwitch.setVisibility( View.VISIBLE );
        holder.customSwitch.setTextOn( "" );
        holder.customSwitch.setTextOff( "" );
        holder.customSwitch.setOnCheckedChangeListener( listener );
        holder.customIcon.setVisibility( View.GONE );
        holder.iconButton.setVisibility( View.GONE );
        holder.button.setVisibility( View.GONE );
        // Details start hidden and are shown only when value matches an option below.
        holder.details.setVisibility( View.GONE );

        RelativeLayout.LayoutParams params =
                ( RelativeLayout.LayoutParams ) holder.details.getLayoutParams();
        // Keeps the details text left of the switch so the two do not overlap.
        params.addRule( RelativeLayout.LEFT_OF, holder.customSwitch.getId() );

        if( !TextUtils.isEmpty( this.value ) ) {
            for( Option option : this.options ) {
                if( option.value.equals( this.value ) ) {
                    holder.details.setText( option.label );
                    holder.details.setTextColor(
                            SimpleTableUtil.getColor(
                                    details_color,
                                    holder.background.getContext() ) );
                    holder.details.setVisibility( View.VISIBLE );
                    // The listener is detached while setChecked runs so restoring the saved state
                    // does not fire a trigger; with options "off" at 0 and "on" at 1 and value
                    // "on", the label of index 1 is shown and the switch is checked silently.
                    holder.customSwitch.setOnCheckedChangeListener( null );
                    holder.customSwitch.setChecked( option.value.equals( getTrueOption().value ) );
                    holder.customSwitch.setOnCheckedChangeListener( listener );
                    break;
                }
            }
        }
    }

    /**
     * Convenience method to get the label/value Option that represents "true" for the toggle. Requires this record
     * to have at least two options.
     *
     * @return Option The value Option for the true toggle
     */
    private Option getTrueOption() {
        return this.options.get( 1 );
    }

    /**
     * Convenience method to get the label/value Option that represents "false" for the toggle.  Requires this record
     * to have at least one option.
     *
     * @return Option The value Option for the false toggle
     */
    private Option getFalseOption() {
        return this.options.get( 0 );
    }
}
