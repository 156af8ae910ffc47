/*
 * Adds one action button to an EventCell row, driven by the optional button object in the spec.
 * Each bind takes one of three paths: a text button with an optional compound icon, an icon-only
 * button when there is just an icon, or neither, hiding both button views. A click on either
 * button calls page.trigger with the cell's event and full spec, while the row's own click is
 * cleared. The tinted icon is built on the first bind and kept in cache_icon for later binds of
 * the same cell.
 */
package com.jalriro.page.simpletable.cell;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.jalriro.R;
import com.jalriro.jsenv.JsEnv;
import com.jalriro.page.AbstractSimpleTablePage;
import com.jalriro.page.simpletable.SimpleTableUtil;
import com.jalriro.page.simpletable.viewholder.DetailsViewHolder;
import com.jalriro.ui.EnButton2;
import com.jalriro.ui.brand.Brand;

import org.json.JSONObject;

public class EventButtonCell extends EventCell {
    private static final String TAG = "EventButtonCell";
    private final String button_text;
    private final String button_foreground;
    private final String button_background;
    private final String button_icon;
    private final String button_icon_position;
    private final boolean button_disabled;
    /**
     * Built lazily from button_icon and button_foreground; it stays null if the icon name cannot
     * be resolved, so the lookup is retried on the next bind.
     */
    private Drawable cache_icon;
    private Drawable cache_background;

    public EventButtonCell( JSONObject spec ) {
        super( spec );
        JSONObject button_spec = spec.optJSONObject( "button" );
        // Without a button object the defaults leave text and icon null, so bind hides both button
        // views.
        if( button_spec == null ) {
            this.button_text = null;
            this.button_foreground = "orange";
            this.button_background = null;
            this.button_icon = null;
            this.button_icon_position = "left";
            this.button_disabled = false;
        } else {
            this.button_text = JsEnv.nullString( button_spec, "text" );
            this.button_foreground = JsEnv.nonNullString( button_spec, "foreground_color", "orange" );
            this.button_background = JsEnv.nullString( button_spec, "background_color" );
            this.button_icon = JsEnv.nullString( button_spec, "icon" );
            this.button_icon_position = JsEnv.nonNullString( button_spec, "icon_position", "left" );
            this.button_disabled = button_spec.optBoolean( "disabled", false );
        }
    }

    @Override
    public void bindViewholder( RecyclerView.ViewHolder viewHolder, AbstractSimpleTablePage page ) {
        super.bindViewholder( viewHolder, page );
        final DetailsViewHolder holder = ( DetailsViewHolder ) viewHolder;

        Context context = holder.background.getContext();
        // EventCell just installed a row click listener and made its caret visible; both are
        // undone so the button is the only tap target.
        holder.background.setOnClickListener( null );

        holder.customIcon.setVisibility( View.GONE );
        holder.iconButton.setVisibility( View.GONE );
        holder.iconButtonIcon.setVisibility( View.GONE );

        // An empty text string counts as no text, but any non-null icon name, even an empty one,
        // selects the icon path.
        boolean has_text = ( this.button_text != null ) && !this.button_text.isEmpty();
        boolean has_icon = ( this.button_icon != null );

        if( has_text ) {
            holder.button.setText( this.button_text );
            holder.button.setTextColor( SimpleTableUtil.getColor( this.button_foreground, context ) );
            holder.button.setVisibility( View.VISIBLE );
            // With no background color the button's background is removed and its minimum height
            // dropped to 0, so it renders as bare colored text; otherwise the name goes through
            // EnButton2.Button2Color.fromString.
            if( button_background == null ) {
                ViewCompat.setBackground( holder.button, null );
                holder.button.setMinimumHeight( 0 );
            } else {
                holder.button.setColor( EnButton2.Button2Color.fromString( button_background ) );
            }
            // A disabled button is drawn at half opacity with no listener; a later enabled bind
            // restores alpha 1 and the listener, since the holder may be recycled.
            if( this.button_disabled ) {
                holder.button.setAlpha( 0.5f );
                holder.button.setOnClickListener( null );
            } else {
                holder.button.setAlpha( 1f );
                holder.button.setOnClickListener( v -> page.trigger( this.event, this.spec ) );
            }

            if( this.button_icon != null ) {
                if( this.cache_icon == null ) {
                    int icon = SimpleTableUtil.getIcon( this.button_icon );
                    // getIcon returns 0 for a name it cannot map; that is only logged, and the
                    // button then shows without an icon.
                    if( icon == 0 ) {
                        Log.e( TAG, "Unknown icon: " + this.button_icon );
                    } else {
                        int width_px =
                                context.getResources()
                                       .getDimensionPixelSize( R.dimen.simpleTableButtonIconSize );
                        // mutate gives this drawable its own state so the color filter does not
                        // tint other uses of the same resource.
                        Drawable drawable =
                                ContextCompat.getDrawable( holder.background.getContext(), icon )
                                             .mutate();
                        drawable.setColorFilter( Brand.getFilter(
                                SimpleTableUtil.getColor( this.button_foreground, context ) ) );
                        // setCompoundDrawables draws with the drawable's existing bounds, so a
                        // square of simpleTableButtonIconSize pixels is set here; without bounds
                        // the icon would have zero size.
                        drawable.setBounds( 0, 0, width_px, width_px );
                        this.cache_icon = drawable;
                    }
                }

                if( has_text ) {
                    holder.button.setCompoundDrawablePadding(
                            context.getResources()
                                   .getDimensionPixelSize( R.dimen.skipMedium ) );
                } else {
                    holder.button.setCompoundDrawablePadding( 0 );
                }
                // Unknown positions fall through to default and place the icon on the left.
                switch( this.button_icon_position ) {
                    case "left":
                    default:
                        holder.button.setCompoundDrawables( this.cache_icon, null, null, null );
                        break;
                    case "top":
                        holder.button.setCompoundDrawables( null, this.cache_icon, null, null );
                        break;
                    case "right":
                        holder.button.setCompoundDrawables( null, null, this.cache_icon, null );
                        break;
                    case "bottom":
                        holder.button.setCompoundDrawables( null, null, null, this.cache_icon );
                        break;
                }
            } else {
                holder.button.setCompoundDrawablePadding( 0 );
                holder.button.setCompoundDrawables( null, null, null, null );
            }
        } else if( has_icon ) {
            holder.iconButton.setVisibility( View.VISIBLE );
            holder.iconButtonIcon.setVisibility( View.VISIBLE );

            if( button_background == null ) {
                ViewCompat.setBackground( holder.iconButton, null );
                holder.iconButton.setMinimumHeight( 0 );
            } else {
                holder.iconButton.setColor( EnButton2.Button2Color.fromString( button_background ) );
            }
            if( this.button_disabled ) {
                holder.iconButton.setAlpha( 0.5f );
                holder.iconButton.setOnClickListener( null );
            } else {
                holder.iconButton.setAlpha( 1f );
                holder.iconButton.setOnClickListener( v -> page.trigger( this.event, this.spec ) );
            }

            // The icon-only path sizes its drawable with inboxIconSize; since has_text never
            // changes for a cell, each cell builds its cache through only one of the two paths.
            if( this.cache_icon == null ) {
                int icon = SimpleTableUtil.getIcon( this.button_icon );
                if( icon == 0 ) {
                    Log.e( TAG, "Unknown icon: " + this.button_icon );
                } else {
                    int width_px =
                            context.getResources()
                                   .getDimensionPixelSize( R.dimen.inboxIconSize );
                    Drawable drawable =
                            ContextCompat.getDrawable( holder.background.getContext(), icon )
                                         .mutate();
                    drawable.setColorFilter( Brand.getFilter(
                            SimpleTableUtil.getColor( this.button_foreground, context ) ) );
                    drawable.setBounds( 0, 0, width_px, width_px );
                    this.cache_icon = drawable;
                }
            }
            holder.iconButtonIcon.setImageDrawable( this.cache_icon );
        } else {
            holder.button.setVisibility( View.GONE );
            holder.button.setOnClickListener( null );
            holder.iconButton.setVisibility( View.GONE );
            holder.iconButton.setOnClickListener( null );
        }
    }
}
