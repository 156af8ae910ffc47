/*
 * Renders a detail row into a DetailsViewHolder: an optional tinted icon, a title, a details line
 * and a loading or blocked indicator, each shown only when its spec field is set. Values are read
 * once from the spec in the constructor, and each bind rewrites visibility, text, color and layout
 * rules from them, since a recycled holder may still carry state from another cell. Subclasses
 * call this bind first and then adjust the same holder.
 */
package com.jalriro.page.simpletable.cell;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.jalriro.R;
import com.jalriro.jsenv.JsEnv;
import com.jalriro.page.AbstractSimpleTablePage;
import com.jalriro.page.simpletable.CellViewType;
import com.jalriro.page.simpletable.SimpleTableUtil;
import com.jalriro.page.simpletable.viewholder.DetailsViewHolder;
import com.jalriro.ui.brand.Brand;

import org.json.JSONObject;

public class DetailsCell extends Cell {
    final String title;
    final String title_color;
    final String details;
    final String details_color;
    final String icon;
    final String icon_color;
    /**
     * loading turns on an indicator, and loading_blocked only matters when loading is true, where
     * it swaps the progress view for the blocked one.
     */
    final boolean loading;
    final boolean loading_blocked;

    public DetailsCell( JSONObject spec ) {
        super( spec );
        title = JsEnv.nonNullString( spec, "title" );
        title_color = JsEnv.nonNullString( spec, "title_color", "black" );
        details = JsEnv.nonNullString( spec, "details" );
        details_color = JsEnv.nonNullString( spec, "details_color", "gray2" );
        icon = JsEnv.nonNullString( spec, "icon" );
        icon_color = JsEnv.nonNullString( spec, "icon_color", "black" );
        loading = spec.optBoolean( "loading", false );
        loading_blocked = spec.optBoolean( "loading_blocked", false );
    }

    @Override
    public CellViewType getCellViewType() {
        return CellViewType.details;
    }

    @Override
    public void bindViewholder( RecyclerView.ViewHolder viewHolder, AbstractSimpleTablePage page ) {
        final DetailsViewHolder holder = ( DetailsViewHolder ) viewHolder;

        Context context = holder.background.getContext();
        holder.background.setBackgroundColor(
                SimpleTableUtil.getColor( background_color, context ) );
        // Clears any row click listener left on a recycled holder; EventCell and its subclasses
        // install their own after calling this method.
        holder.background.setOnClickListener( null );

        if(( icon != null ) && !icon.isEmpty() ) {
            holder.icon.setVisibility( View.VISIBLE );
            holder.icon.setImageResource( SimpleTableUtil.getIcon( this.icon ) );
            holder.icon.setColorFilter( Brand.getFilter( SimpleTableUtil.getColor( icon_color, context ) ) );
        } else {
            holder.icon.setVisibility( View.GONE );
        }

        // The two flags give three states: not loading hides both indicators whatever
        // loading_blocked says, while loading shows exactly one of them.
        if( loading ) {
            if( loading_blocked ) {
                holder.blocked.setVisibility( View.VISIBLE );
                holder.loading.setVisibility( View.GONE );
            } else {
                holder.blocked.setVisibility( View.GONE );
                holder.loading.setVisibility( View.VISIBLE );
            }
        } else {
            holder.loading.setVisibility( View.GONE );
            holder.blocked.setVisibility( View.GONE );
        }

        // Title visibility must be settled here, before the details block below reads it to pick
        // its layout rules.
        if( ( title != null ) && !title.isEmpty() ) {
            holder.title.setVisibility( View.VISIBLE );
            holder.title.setText( title );
            holder.title.setTextColor(
                    SimpleTableUtil.getColor( title_color, context ) );
        } else {
            holder.title.setVisibility( View.GONE );
        }

        if(( details != null ) && !details.isEmpty() ) {
            holder.details.setVisibility( View.VISIBLE );
            holder.details.setText( details );
            holder.details.setTextColor(
                    SimpleTableUtil.getColor( details_color, context ) );
            // These layout params are changed in place and stay on the recycled view, so both
            // rules are set or cleared on every bind: with a title, details sit right of it and
            // parent-left alignment is cleared by passing 0; without one, details align to the
            // parent's left edge.
            RelativeLayout.LayoutParams params =
                    ( RelativeLayout.LayoutParams ) holder.details.getLayoutParams();
            if( holder.title.getVisibility() == View.VISIBLE ) {
                params.addRule( RelativeLayout.RIGHT_OF,
                        R.id.page_simple_table_details_title );
                params.addRule( RelativeLayout.ALIGN_PARENT_LEFT, 0 );
                if( Build.VERSION.SDK_INT >= 17 ) {
                    params.addRule( RelativeLayout.ALIGN_PARENT_START, 0 );
                }
            } else {
                params.addRule( RelativeLayout.ALIGN_PARENT_LEFT );
                if( Build.VERSION.SDK_INT >= 17 ) {
                    params.addRule( RelativeLayout.ALIGN_PARENT_START );
                }
            }
            holder.details.setLayoutParams( params );
        } else {
            holder.details.setVisibility( View.GONE );
        }

        // These views are used by subclasses such as EventCell and EventToggleCell; hiding them
        // resets a holder one of those cells bound earlier, and subclasses show again what they
        // need after this call.
        holder.customIcon.setVisibility( View.GONE );
        holder.iconButton.setVisibility( View.GONE );
        holder.button.setVisibility( View.GONE );
        holder.customSwitch.setVisibility( View.GONE );
        holder.input.setVisibility( View.GONE );
    }
}
