/*
 * Makes a details row tappable: after the DetailsCell bind, a row tap sends page.trigger the event
 * name and the whole spec, and a tinted caret appears in the customIcon view.
 */
package com.jalriro.page.simpletable.cell;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.jalriro.R;
import com.jalriro.jsenv.JsEnv;
import com.jalriro.page.AbstractSimpleTablePage;
import com.jalriro.page.simpletable.SimpleTableUtil;
import com.jalriro.page.simpletable.viewholder.DetailsViewHolder;
import com.jalriro.ui.brand.Brand;

import org.json.JSONObject;

public class EventCell extends DetailsCell {
    final String event;
    final String caret_icon;
    final String caret_color;
    /**
     * Caret drawable built on the first bind and reused afterwards; the customIcon view is sized
     * to caretIconSize only on that first bind.
     */
    Drawable caret_cache;

    public EventCell( JSONObject spec ) {
        super( spec );
        event = JsEnv.nonNullString( spec, "event" );
        caret_icon = JsEnv.nonNullString( spec, "caret_icon", "caret" );
        caret_color = JsEnv.nonNullString( spec, "caret_color", "gray4" );
    }

    @Override
    public void bindViewholder( RecyclerView.ViewHolder viewHolder, AbstractSimpleTablePage page ) {
        super.bindViewholder( viewHolder, page );
        final DetailsViewHolder holder = ( DetailsViewHolder ) viewHolder;

        // Subclasses that need a different tap action replace this listener after calling this
        // method.
        holder.background.setOnClickListener(
                v -> page.trigger( this.event, this.spec ) );

        holder.customIcon.setVisibility( View.VISIBLE );
        if( this.caret_cache == null ) {
            int size =
                    holder.background.getContext()
                                     .getResources()
                                     .getDimensionPixelSize( R.dimen.caretIconSize );
            holder.customIcon.getLayoutParams().width = size;
            holder.customIcon.getLayoutParams().height = size;

            Context context = holder.background.getContext();
            // mutate keeps the caret color filter from tinting other drawables loaded from the
            // same resource.
            this.caret_cache = ContextCompat.getDrawable( context, SimpleTableUtil.getIcon( this.caret_icon ) )
                                            .mutate();
            this.caret_cache.setColorFilter( Brand.getFilter(
                    SimpleTableUtil.getColor( this.caret_color, context ) ) );
        }

        // The caret is set as the view's background, so it stretches to the customIcon view's
        // size.
        ViewCompat.setBackground( holder.customIcon, this.caret_cache );
    }
}
