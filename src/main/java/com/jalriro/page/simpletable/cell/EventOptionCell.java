/*
 * Lets a row pick one value from a fixed list: a tap opens an AlertDialog titled with the cell
 * title and listing each option label, and choosing an item sends page.trigger the cell's event
 * with that option's value. Options are parsed from the spec's options array once in the
 * constructor, and the details line shows the label of the option whose value equals
 * initial_option.
 */
package com.jalriro.page.simpletable.cell;

import android.app.AlertDialog;
import android.view.View;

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

public class EventOptionCell extends EventCell {
    private final String initial_option;
    private final List<Option> options;

    public EventOptionCell( JSONObject spec ) {
        super( spec );
        this.initial_option = JsEnv.nonNullString( spec, "initial_option" );
        this.options = new ArrayList<>();
        JSONArray options_array = spec.optJSONArray( "options" );
        for( int i = 0; i < options_array.length(); i++ ) {
            JSONObject option_spec = options_array.optJSONObject( i );
            this.options.add( new Option( option_spec ) );
        }
    }

    @Override
    public void bindViewholder( RecyclerView.ViewHolder viewHolder, AbstractSimpleTablePage page ) {
        super.bindViewholder( viewHolder, page );
        final DetailsViewHolder holder = ( DetailsViewHolder ) viewHolder;

        // This replaces the row listener EventCell installed, so a tap opens the dialog instead of
        // triggering the event with the whole spec.
        holder.background.setOnClickListener(
                v -> {
                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            holder.background.getContext() );

                    if( ( this.title != null ) && !this.title.isEmpty() ) {
                        builder.setTitle( this.title );
                    }

                    int count = this.options.size();
                    final CharSequence[] items = new CharSequence[count];
                    for( int i = 0; i < count; i++ ) {
                        items[i] = this.options.get( i ).label;
                    }
                    // which is the tapped item's index, and items was filled in the same order as
                    // options, so it maps straight back to the option.
                    builder.setItems( items, ( dialog, which ) -> page.trigger(
                            this.event, this.options.get( which ).value ) );
                    AlertDialog alert = builder.create();
                    alert.show();
                } );

        String selected_text = holder.details.getText().toString();
        // If initial_option matches no option value, the details line keeps what the DetailsCell
        // bind set; for example initial_option "b" with options "a" and "c" changes nothing here.
        if( ( this.initial_option != null ) && !this.initial_option.isEmpty() ) {
            for( Option option : this.options ) {
                if( option.value.equals( this.initial_option ) ) {
                    holder.details.setText( option.label );
                    holder.details.setTextColor(
                            SimpleTableUtil.getColor(
                                    details_color,
                                    holder.background.getContext() ) );
                    holder.details.setVisibility( View.VISIBLE );
                    break;
                }
            }
        } else {
            if( ( selected_text != null ) && !selected_text.isEmpty() ) {
                holder.details.setVisibility( View.VISIBLE );
            } else {
                holder.details.setVisibility( View.GONE );
            }
        }
    }
}
