/*
 * Draws a row of equal-width columns, each showing "Aa" in one TextSize, and a tap picks that
 * size. The drawable holds one paint and one layout per size plus the current selection. The view
 * passes single taps to the drawable through a GestureDetector. Layouts are built when the bounds
 * change, so bounds must be set before the first draw. The selected column uses the highlight
 * colour, or a black outline when the highlight matches white.
 */
package com.jalriro.ui.sketch;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Layout.Alignment;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;

import com.jalriro.R;
import com.jalriro.model.sketch.serializable.SerializableTextPaint.TextSize;
import com.jalriro.util.EnDrawUtil;

public class EnSketchTextSizePicker extends View {

	public static interface OnTextSizeChanged {
		public void onTextSizeChanged( TextSize size );
	}

	static class EnSketchTextSizePickerDrawable extends Drawable {
		private final static boolean DEBUG = false;

		/**
		 * Parallel arrays, each indexed the same way as TextSize.VALUES.
		 */
		final TextSize values[];
		final StaticLayout layout[];
		final TextPaint[] paints;

		final int normal_color;
		OnTextSizeChanged listener = null;
		TextSize selected = null;
		int highlight_color;
		final Paint debug_paint;

		EnSketchTextSizePickerDrawable( Context context ) {

			values = TextSize.VALUES;
			layout = new StaticLayout[values.length];

			Typeface tf = Typeface.DEFAULT_BOLD;
			float stroke_width = context.getResources().getDimension( R.dimen.singlePixel );

			paints = new TextPaint[values.length];
			for( int i=0; i<paints.length; i++ ) {
				paints[i] = new TextPaint();
				paints[i].setAntiAlias(  true );
				paints[i].setStyle( Style.FILL );
				paints[i].setTypeface( tf );
				paints[i].setTextSize( values[i].getSize( context ) );
				// Scales the stroke width by size relative to extra_large, so extra_large gets one
				// singlePixel. Example: a size half as large gets half that width.
				paints[i].setStrokeWidth( stroke_width*values[i].getSize( context ) / TextSize.extra_large.getSize( context ) );
			}

			normal_color = context.getResources().getColor( R.color.enGray3 );
			// The highlight colour used until setHighlightColor is called.
			highlight_color = 0xffff0000;

			debug_paint = new Paint();
			debug_paint.setAntiAlias(  true );
			debug_paint.setStyle( Style.FILL );
			debug_paint.setColor( 0xffff0000 );
		}

		@Override
		protected void onBoundsChange( Rect r ) {
			super.onBoundsChange( r );

			// The layouts are rebuilt on every bounds change, each wrapping to an integer column
			// width.
			int column_width = r.width()/values.length;
			for( int i=0; i<values.length; i++ ) {
				layout[i] = new StaticLayout( "Aa", paints[i], 
						column_width, Alignment.ALIGN_CENTER, 1.25f, 0f, true );
			}
		}

		@Override
		public void draw( @NonNull Canvas canvas ) {
			Rect bounds = getBounds();
			float width = bounds.width();
			float height = bounds.height();

			float col_width = width/values.length;

			StaticLayout base_layout = layout[layout.length-1];

			// Builds a shared baseline from the last entry's layout and the view height. Each
			// column is then shifted so its first-line baseline lands there, which sets every size
			// on one line.
			float baseline = (height/2f) + base_layout.getLineBaseline( 0 )/2 + base_layout.getTopPadding()/2;

			for( int i=0; i<values.length; i++ ) {
				if( values[i] == selected ) {
					// The paint's style and colour are reset for every column on every draw, so
					// changes for the selected column do not carry over.
					if( EnDrawUtil.match( Color.WHITE, highlight_color ) ) {
						layout[i].getPaint().setStyle( Style.STROKE );
						layout[i].getPaint().setColor( Color.BLACK );
					} else {
						layout[i].getPaint().setStyle( Style.FILL );
						layout[i].getPaint().setColor( highlight_color );
					}
				} else {
					layout[i].getPaint().setStyle( Style.FILL );
					layout[i].getPaint().setColor( normal_color );
				}
				canvas.save();
				canvas.translate( i*col_width, baseline-layout[i].getLineBaseline( 0 ) );
				layout[i].draw( canvas );
				canvas.restore();
			}
		}

		public boolean onTap( MotionEvent ev ) {

			int width = getBounds().width();
			// Uses a float column width. Example: width 400 with 4 sizes gives 100, so x=250
			// selects index 2.
			float column_width = width/(float)values.length;

			int selection = (int)(ev.getX()/column_width);
			if( selection < 0 || selection >= values.length ) {
				return false;
			}

			// A tap always notifies the listener, even if the same size was already selected.
			selected = values[selection];
			if( listener != null ) {
				listener.onTextSizeChanged( selected );
			}

			invalidateSelf();
			return true;
		}

		public void setOnTextSizeChangedListener( OnTextSizeChanged listener ) {
			this.listener = listener;
		}

		/**
		 * Also notifies the listener, including when size is null.
		 */
		public void setSelected( TextSize size ) {
			selected = size;
			if( listener != null ) {
				listener.onTextSizeChanged( selected );
			}
			invalidateSelf();
		}

		public TextSize getSelected() {
			return selected;
		}

		public void setHighlightColor( int color ) {
			highlight_color = color;
			invalidateSelf();
		}

		@Override
		public void setAlpha( int alpha ) {}

		@Override
		public void setColorFilter( ColorFilter cf ) {}

		@Override
		public int getOpacity() {
			return PixelFormat.TRANSLUCENT;
		}
	}


	final EnSketchTextSizePickerDrawable drawable;
	final GestureDetector detector;

	public EnSketchTextSizePicker( Context context, AttributeSet aset ) {
		super( context, aset );

		drawable = new EnSketchTextSizePickerDrawable( context );
		setBackgroundDrawable( drawable );

		// onDown returns true so the detector receives the tap's up event and onSingleTapUp can
		// fire.
		detector = new GestureDetector( context, new GestureDetector.SimpleOnGestureListener() {

			@Override
			public boolean onSingleTapUp( MotionEvent ev ) {
				return drawable.onTap( ev );
			}

			@Override
			public boolean onDown( MotionEvent ev ) {
				return true;
			}
		});
	}

	public void setSelected( TextSize size ) {
		drawable.setSelected( size );
	}

	public TextSize getSelected() {
		return drawable.getSelected();
	}

	public void setOnTextSizeChangedListener( OnTextSizeChanged listener ) {
		drawable.setOnTextSizeChangedListener( listener );
	}

	public void setHighlightColor( int color ) {
		drawable.setHighlightColor( color );
	}

	@Override
	public boolean onTouchEvent( MotionEvent ev ) {
		return detector.onTouchEvent( ev );
	}
	
}
