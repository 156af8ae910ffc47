/*
 * An AutoCompleteTextView that shows its suggestion list as soon as it gains focus, even with no
 * text typed. It also lets one listener see key-down events before the input method handles them.
 * Every constructor applies the same brand-tinted background, text color and large text size.
 */
package com.jalriro.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.widget.AutoCompleteTextView;

import com.jalriro.R;
import com.jalriro.ui.brand.Brand;
import com.jalriro.ui.brand.FilterableStateListDrawable;

public class EnAutoCompleteTextView extends AutoCompleteTextView {

    /**
     * Holds at most one listener: setKeyPressListener replaces it, and null turns reporting off.
     */
    private KeyPressListener key_listener = null;

    public EnAutoCompleteTextView( Context context ) {
        super( context );

        // Setup appearance
        setupBackground();
    }

    public EnAutoCompleteTextView( Context context, AttributeSet attributeSet ) {
        super( context, attributeSet );

        // Setup appearance
        setupBackground();
    }

    public EnAutoCompleteTextView( Context context, AttributeSet attributeSet, int defStyle ) {
        super( context, attributeSet, defStyle );

        // Setup appearance
        setupBackground();
    }

    public interface KeyPressListener {
        void onKeyPress( int keyCode );
    }

    public boolean onKeyPreIme( int keyCode, KeyEvent event ) {
        // Only key-down events are reported, and each event still goes on to the default handling.
        if( key_listener != null && event.getAction() == KeyEvent.ACTION_DOWN )
            key_listener.onKeyPress( keyCode );
        return super.onKeyPreIme( keyCode, event );
    }

    protected void onFocusChanged( boolean gainFocus, int direction, Rect previouslyFocusedRect ) {
        super.onFocusChanged( gainFocus, direction, previouslyFocusedRect );
        // Without an adapter there is nothing to filter or show, so gaining focus does nothing
        // extra.
        if( gainFocus && getAdapter() != null ) {
            // Filters on the current text right away, so the dropdown opens with matching items
            // instead of waiting for typing.
            performFiltering( getText(), 0 );
            showDropDown();
        }
    }

    //-------------------------------------------------------------------
    // Filtering overrides
    //-------------------------------------------------------------------

    // Always filter, even when no text has been entered
    @Override
    public boolean enoughToFilter() {
        // An empty field passes the filter threshold, which onFocusChanged relies on to show the
        // full list.
        return true;
    }


    //-------------------------------------------------------------------
    // Property setters/getters
    //-------------------------------------------------------------------

    public void setKeyPressListener( KeyPressListener listener ) {
        key_listener = listener;
    }


    //-------------------------------------------------------------------
    // (private)
    //-------------------------------------------------------------------

    private void setupBackground() {
        Resources resources = getResources();

        // Setup colors
        setTextColor( resources.getColor( R.color.enBlack ) );

        // Setup specific drawables

        Drawable normal_background    = resources.getDrawable( R.drawable.edittext_normal ),
                 disabled_background  = resources.getDrawable( R.drawable.edittext_disabled ),
                 highlight_background = resources.getDrawable( R.drawable.edittext_highlight );

        // A single color filter built from the brand's primary color is paired only with the
        // focused and pressed highlights.
        ColorMatrixColorFilter filter = Brand.getFilter( Brand.getPrimary() );

        // Create the state list drawable
        FilterableStateListDrawable drawable = new FilterableStateListDrawable();

        // A state list uses the first entry that matches, so the focused and pressed states come
        // first; EMPTY_STATE_SET matches any state and must stay last as the disabled fallback.
        drawable.addState( ENABLED_FOCUSED_STATE_SET, highlight_background, filter );
        drawable.addState( PRESSED_ENABLED_STATE_SET, highlight_background, filter );
        drawable.addState( ENABLED_STATE_SET,         normal_background );
        drawable.addState( EMPTY_STATE_SET,           disabled_background );

        setBackgroundDrawable( drawable );

        // Set the size
        setTextSize( TypedValue.COMPLEX_UNIT_PX, getResources().getDimension( R.dimen.textLarge ) );
    }

}
