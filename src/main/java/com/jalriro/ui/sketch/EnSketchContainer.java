/*
 * A FrameLayout that places its children by fixed child index instead of gravity. The sketch fills
 * the area above a toolbar band, and the palette sits at the bottom. A back / layer selector /
 * done row runs across the top, undo and redo sit just above the palette, and a backdrop can cover
 * the whole screen. onMeasure and onLayout read the same indices, so the order of children in the
 * layout must match the constants. Setting a backdrop click listener shows the backdrop and hides
 * undo and redo, and clearing it reverses this.
 */
package com.jalriro.ui.sketch;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.jalriro.R;
import com.jalriro.ui.EnToggleBar;

public class EnSketchContainer extends FrameLayout {

	/**
	 * Child indices. FrameLayout draws children in index order, so the toolbar, being last, is
	 * drawn over the backdrop.
	 */
	static final int SKETCH = 0, BACK = 1, LAYER_SELECTOR = 2, DONE = 3, UNDO = 4, REDO = 5, BACKDROP = 6, TOOLBAR = 7;

	View.OnClickListener backdrop_click;
	int toolbar_height;
	int button_margin;

	public EnSketchContainer( Context context, AttributeSet aset ) {
		super( context, aset );

		TypedArray a = context.obtainStyledAttributes( aset, R.styleable.EnSketchContainer );
		// Styleable index 1 is the toolbar height and index 0 is the button margin. Both default
		// to 0.
		toolbar_height = a.getDimensionPixelSize( 1, 0 );
		button_margin = a.getDimensionPixelOffset( 0, 0 );
		a.recycle();
	}

	@Override
	protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec ) {

		View sketch = getChildAt( SKETCH );
		View back = getChildAt( BACK );
		View laysel = getChildAt( LAYER_SELECTOR );
		View done = getChildAt( DONE );
		View undo = getChildAt( UNDO );
		View redo = getChildAt( REDO );
		View over = getChildAt( BACKDROP );
		View palette = getChildAt( TOOLBAR );

		int width = MeasureSpec.getSize( widthMeasureSpec );
		int height = MeasureSpec.getSize( heightMeasureSpec );

		// The sketch view takes up everything above the toolbar.
		if( sketch != null ) {

			measureChild( sketch, MeasureSpec.makeMeasureSpec( width, MeasureSpec.EXACTLY ),
					MeasureSpec.makeMeasureSpec( height-toolbar_height, MeasureSpec.EXACTLY ) );
		}

		// The palette _could_ have more elements than can fit at the default height. Let it be taller,
		// but never shorter than the toolbar height.
		if( palette != null ) {

			// First lets the palette be as tall as it wants, up to the container's height.
			measureChild( palette, MeasureSpec.makeMeasureSpec( width, MeasureSpec.EXACTLY ),
					MeasureSpec.makeMeasureSpec( height, MeasureSpec.AT_MOST ) );
			if( palette.getMeasuredHeight() < toolbar_height ) {
				measureChild( palette, MeasureSpec.makeMeasureSpec( width, MeasureSpec.EXACTLY ),
						MeasureSpec.makeMeasureSpec( toolbar_height, MeasureSpec.EXACTLY ) );

			}
		}

		int flexible_mode = MeasureSpec.AT_MOST;

		int flex_wMS = MeasureSpec.makeMeasureSpec( width, flexible_mode );
		int flex_hMS = MeasureSpec.makeMeasureSpec( height, flexible_mode );

		// The back button/layer selector/done button share one row at the top of the screen.
		if( back != null && done != null ) {

			measureChild( back, flex_wMS, flex_hMS );
			// The done button is given back's measured height so the whole top row lines up.
			int heightMS = MeasureSpec.makeMeasureSpec( back.getMeasuredHeight(), MeasureSpec.EXACTLY );
			measureChild( done, flex_wMS, heightMS);

			if( laysel != null ) {

				// Subtracts both buttons plus four margins: two outer ones and two gaps. Example:
				// width 1080, back 120, done 150, margin 16 gives 746, which matches the span
				// onLayout gives the layer selector.
				int mid_width = width - back.getMeasuredWidth() - done.getMeasuredWidth() - button_margin*4;
				measureChild( laysel, MeasureSpec.makeMeasureSpec( mid_width, MeasureSpec.EXACTLY ), heightMS );
			}
		}

		// The undo / redo buttons sit just above the palette.
		// Allow children to be as large as they prefer.
		if( undo != null && undo.getVisibility() != View.GONE ) {
			measureChild( undo, flex_wMS, flex_hMS );
		}
		if( redo != null && redo.getVisibility() != View.GONE ) {
			measureChild( redo, flex_wMS, flex_hMS );
		}

		// The backdrop child is used without a null check, so it must exist.
		if( over.getVisibility() != View.GONE ) {
			// The backdrop must have an exact size for the entire screen.
			measureChild( over, MeasureSpec.makeMeasureSpec( width, MeasureSpec.EXACTLY ), MeasureSpec.makeMeasureSpec( height, MeasureSpec.EXACTLY ) );
		}

		// The container's own size comes from the specs and the suggested minimum, not from its
		// children.
		int measuredWidth = resolveSize( getSuggestedMinimumWidth(), widthMeasureSpec );
		int measuredHeight = resolveSize( getSuggestedMinimumHeight(), heightMeasureSpec );
		setMeasuredDimension( measuredWidth, measuredHeight );
	}

	@Override
	protected void onLayout( boolean changed, int l, int t, int r, int b ) {
		int height = b-t;
		int width = r-l;

		View sketch = getChildAt( SKETCH );
		View back = getChildAt( BACK );
		View laysel = getChildAt( LAYER_SELECTOR );
		View done = getChildAt( DONE );
		View undo = getChildAt( UNDO );
		View redo = getChildAt( REDO );
		View over = getChildAt( BACKDROP );
		View palette = getChildAt( TOOLBAR );

		if( sketch != null ) {
			sketch.layout( 0, 0, width, height-toolbar_height );
		}

		if( back != null && done != null ) {

			int flex_height = back.getMeasuredHeight();
			back.layout( button_margin, button_margin, button_margin+back.getMeasuredWidth(), button_margin+flex_height );
			done.layout( width-button_margin-done.getMeasuredWidth(), button_margin, width-button_margin, button_margin+flex_height );

			if( laysel != null ) {
				laysel.layout( back.getMeasuredWidth()+button_margin*2, button_margin, width-done.getMeasuredWidth()-button_margin*2, button_margin+flex_height );
			}
		}

		// The undo/redo spacing comes from a dimension resource, not from the button_margin
		// attribute.
		int margin = getResources().getDimensionPixelSize( R.dimen.skipMedium );
		// The palette is read here without a null check, so the toolbar child must exist. Undo and
		// redo sit with their bottoms one margin above the palette's top.
		int button_bottom = height - palette.getMeasuredHeight() - margin;
		int button_left = margin;
		int button_right = width - margin;

		if( undo != null && undo.getVisibility() != View.GONE ) {
			undo.layout( button_left, button_bottom-undo.getMeasuredHeight(), button_left+undo.getMeasuredWidth(), button_bottom );
		}
		if( redo != null && redo.getVisibility() != View.GONE ) {
			redo.layout( button_right-redo.getMeasuredWidth(), button_bottom-redo.getMeasuredHeight(), button_right, button_bottom );
		}

		if( over.getVisibility() != View.GONE ) {
			over.layout( 0, 0, width, height );
		}
		if( palette != null ) {
			palette.layout( 0, height-palette.getMeasuredHeight(), width, height );
		}
	}

	/**
	 * Passing the same listener again does nothing. A non-null listener shows the backdrop and
	 * hides undo and redo. Null hides the backdrop and shows them again.
	 */
	public void setOnBackdropClick( View.OnClickListener listener ) {
		if( backdrop_click == listener ) {
			return;
		}

		backdrop_click = listener;

		View backdrop = getChildAt( BACKDROP );
		backdrop.setOnClickListener( backdrop_click );
		backdrop.setVisibility( (listener == null)? View.GONE : View.VISIBLE );

		View undo = getChildAt( UNDO );
		if( undo != null ) {
			undo.setVisibility( (listener == null)? View.VISIBLE : View.GONE );
		}

		View redo = getChildAt( REDO );
		if( redo != null ) {
			redo.setVisibility( (listener == null)? View.VISIBLE : View.GONE );
		}
	}

	public View getUndo() {
		return getChildAt( UNDO );
	}
	public View getRedo() {
		return getChildAt( REDO );
	}
	/**
	 * These casts require the children at these indices to be of these types.
	 */
	public EnToggleBar getLayerSelector() {
		return (EnToggleBar)getChildAt( LAYER_SELECTOR );
	}
	public EnSketchView getSketch() {
		return (EnSketchView)getChildAt( SKETCH );
	}
}
