/*
 * Shows a document row by running the full EventCell bind, with its click event and caret, and
 * then reshaping the same DetailsViewHolder: the title moves beside the loading indicator, the
 * details drop below the title next to the icon, text sizes and padding come from dimension
 * resources, and an optional extension label is drawn as icon text. The reshaping needs the
 * hosting fragment for resources and RelativeLayout params on the views; without either, the bind
 * stops with the EventCell layout.
 */
package com.jalriro.page.simpletable.cell;

import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.jalriro.R;
import com.jalriro.jsenv.JsEnv;
import com.jalriro.page.AbstractSimpleTablePage;
import com.jalriro.page.internal.BaseFragment;
import com.jalriro.page.simpletable.SimpleTableUtil;
import com.jalriro.page.simpletable.viewholder.DetailsViewHolder;

import org.json.JSONObject;

public class DocumentCell extends EventCell {
    final String extension;
    final String extension_color;

    public DocumentCell( JSONObject spec ) {
        super( spec );
        extension = JsEnv.nonNullString( spec, "extension" );
        // The extension label color is read from the spec's icon_color key, the same key
        // DetailsCell uses to tint the icon, defaulting to black.
        extension_color = JsEnv.nonNullString( spec, "icon_color", "black" );
    }

    @Override
    public void bindViewholder( RecyclerView.ViewHolder viewholder, AbstractSimpleTablePage page ) {
        // The parent bind must run first: it sets visibility, text and click handling, and the
        // rules added below override its layout.
        super.bindViewholder( viewholder, page );
        DetailsViewHolder holder = ( DetailsViewHolder ) viewholder;

        // Customizes the details cell layout for documents: keeps the title/details lined up with the icon
        BaseFragment fragment = page.getFragment();
		if (fragment == null) {
			return;
		}

        RelativeLayout.LayoutParams params_title = null;
        ViewGroup.LayoutParams viewgroup_param_title = holder.title.getLayoutParams();
        if( viewgroup_param_title instanceof RelativeLayout.LayoutParams ) {
            params_title = ( RelativeLayout.LayoutParams ) viewgroup_param_title;
        }
		if (params_title == null) {
			return;
		}
        // Anchoring the title left of the loading view keeps a long title from running under the
        // progress indicator.
        params_title.addRule( RelativeLayout.LEFT_OF, holder.loading.getId() );
        if( Build.VERSION.SDK_INT >= 17 ) {
            params_title.addRule( RelativeLayout.START_OF, holder.loading.getId() );
            params_title.removeRule( RelativeLayout.CENTER_VERTICAL );
        } else {
            // RelativeLayout.removeRule needs API 17, so older devices drop a rule by setting it
            // to 0 instead.
            params_title.addRule( RelativeLayout.CENTER_VERTICAL, 0 );
        }
        holder.title.setLayoutParams( params_title );
        holder.title.setTextSize( TypedValue.COMPLEX_UNIT_PX, fragment
                            .getResources()
                            .getDimension( R.dimen.textMedium ) );

        RelativeLayout.LayoutParams params_details = null;
        ViewGroup.LayoutParams viewgroup_param_details = holder.details.getLayoutParams();
        if( viewgroup_param_details instanceof RelativeLayout.LayoutParams ) {
            params_details = ( RelativeLayout.LayoutParams ) viewgroup_param_details;
        }
        if( params_details == null ) return;
        // Details go below the title and after the icon; the left-of, start-of and center rules
        // that could pull them elsewhere are removed, again through the 0 form before API 17.
        if( Build.VERSION.SDK_INT >= 17 ) {
            params_details.addRule( RelativeLayout.END_OF, holder.icon.getId() );
            params_details.removeRule( RelativeLayout.LEFT_OF );
            params_details.removeRule( RelativeLayout.START_OF );
            params_details.removeRule( RelativeLayout.CENTER_VERTICAL );
        } else {
            params_details.addRule( RelativeLayout.LEFT_OF, 0 );
            params_details.addRule( RelativeLayout.CENTER_VERTICAL, 0 );
        }
        params_details.addRule( RelativeLayout.RIGHT_OF, holder.icon.getId() );
        params_details.addRule( RelativeLayout.BELOW, holder.title.getId() );

        holder.details.setLayoutParams( params_details );
        holder.details.setTextSize( TypedValue.COMPLEX_UNIT_PX, fragment
                            .getResources()
                            .getDimension( R.dimen.textBase ) );
        // Padding is skipMedium on the left and right and skipSmall on the top and bottom, all in
        // pixels.
        holder.details.setPadding(
                fragment.getResources()
                        .getDimensionPixelSize( R.dimen.skipMedium ),
                fragment.getResources()
                        .getDimensionPixelSize( R.dimen.skipSmall ),
                fragment.getResources()
                        .getDimensionPixelSize( R.dimen.skipMedium ),
                fragment.getResources()
                        .getDimensionPixelSize( R.dimen.skipSmall ) );

        // An empty or missing extension hides the icon text, so a recycled holder does not keep
        // another document's extension.
        if(( this.extension != null ) && !this.extension.isEmpty() ) {
            holder.iconText.setVisibility( View.VISIBLE );
            holder.iconText.setText( this.extension );
            holder.iconText.setTextSize( TypedValue.COMPLEX_UNIT_PX, fragment.getResources()
                                                                                   .getDimension(
                        R.dimen.textSuperSmall ) );
            holder.iconText.setTextColor(
                    SimpleTableUtil.getColor( this.extension_color, holder.icon.getContext() ) );
        } else {
            holder.iconText.setVisibility( View.GONE );
        }
    }
}
