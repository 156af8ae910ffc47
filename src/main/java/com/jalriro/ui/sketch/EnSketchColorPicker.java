/*
 * Shows a horizontal row of colour swatches and lets the user tap one to select it. The view hands
 * drawing and hit-testing to a background drawable, which holds the option list, the selected
 * index and the listener. A GestureDetector passes single taps to the drawable, and the drawable
 * maps the tap's x coordinate to a swatch. A styled attribute picks one of two renderers:
 * shrinking circles, or bars that grow to full height when selected. Adding an option, changing
 * the selection or setting the listener each report the option at the current index.
 */
package com.jalriro.ui.sketch;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;

import com.jalriro.R;
import com.jalriro.ui.brand.Brand;
import com.jalriro.util.EnDrawUtil;

import java.util.ArrayList;

public class EnSketchColorPicker extends View {

	/**
	 * Immutable description of one swatch. A stroke colour with alpha 0 means no border is drawn.
	 * In circle mode, a fill colour with alpha 0 is drawn as a checkerboard. checkmarkColor tints
	 * the checkmark on the selected swatch.
	 */
	public static class ColorOption {
		public final int fillColor;
		public final int strokeColor;
		public final int checkmarkColor;
		public final String description;

		public ColorOption( int fillColor, int strokeColor, int checkmarkColor, String description ) {
			this.fillColor = fillColor;
			this.strokeColor = strokeColor;
			this.checkmarkColor = checkmarkColor;
			this.description = description;
		}
	}

	public static interface OnColorChanged {
		public void onColorChanged( ColorOption option );
	}

	/**
	 * Holds the model and does both painting and tap hit-testing. Its bounds follow the view
	 * because it is installed as the view's background.
	 */
	public static class EnSketchColorPickerDrawable extends Drawable {

		final ArrayList<ColorOption> options = new ArrayList<ColorOption>();
		/**
		 * Index into options. It can equal options.size(), for example 0 while the list is empty,
		 * so every reader checks it against the size first.
		 */
		int current = 0;
		final ColorPickerType type;
		final float margin;
		final RectF bounds = new RectF();
		OnColorChanged listener;

		EnSketchColorPickerDrawable( ColorPickerType type ) {
			this.type = type;
			margin = type.getContext().getResources().getDimension( R.dimen.skipMedium );
		}

		public void addOption( ColorOption option ) {
			// If current points one past the end, such as 0 before any option exists, the option
			// being added is the one that becomes selected.
			if( current == options.size() && listener != null ) {
				listener.onColorChanged( option );
			}
			options.add( option );
			// Reports whatever option sits at current. Adding later options therefore re-reports
			// the existing selection.
			triggerListener();
			invalidateSelf();
		}

		public void setSelected( int fillColor, int defaultIndex ) {
			int i=0;
			for( i=0; i<options.size(); i++ ) {
				if( EnDrawUtil.match(  options.get( i ).fillColor, fillColor ) ) {
					current = i;
					break;
				}
			}
			// i reaches the size only when no option matched. defaultIndex is not range-checked:
			// an index at or past the size makes getSelected return 0 and triggerListener do
			// nothing.
			if( i == options.size() ) {
				current = defaultIndex;
			}

			triggerListener();
			invalidateSelf();
		}

		public int getSelected() {
			return (current >= options.size())? 0 : options.get( current ).fillColor;
		}

		public void setListener( OnColorChanged listener ) {
			this.listener = listener;
			triggerListener();
		}

		void triggerListener() {
			if( current >= options.size() ) {
				return;
			}
			ColorOption opt = options.get( current );
			if( listener != null ) {
				listener.onColorChanged( opt );
			}
		}

		/**
		 * Puts one margin before each swatch and one after the last. Example: width 300, margin
		 * 10, four options gives (300 - 10 - 40) / 4 = 62.5. This also refreshes the bounds field
		 * that draw reads, so draw must call it first.
		 */
		float getSwatchWidth() {
			bounds.set( getBounds() );
			return (bounds.width() - margin - options.size() * margin) / options.size(); 
		}

		@Override
		public void draw( @NonNull Canvas canvas ) {
			float sw = getSwatchWidth();

			float left = bounds.left + margin;
			for( int i=0; i<options.size(); i++ ) {
				ColorOption opt = options.get( i );
				float top = bounds.top;
				float bottom = bounds.bottom;
				type.draw( canvas, opt, current == i, left, top, left + sw, bottom );
				left += sw + margin;
			}
		}

		/**
		 * Hit-tests in view coordinates. With margin 10 and swatch 62.5 each slot is 72.5 wide. A
		 * tap at x=85 becomes 75, slot 1, and 75 is not past 135, so index 1 is selected. A tap at
		 * x=80 becomes 70, slot 0, but 70 is past 62.5, so it falls in the gap and returns false.
		 */
		public boolean onTap( MotionEvent ev ) {
			float x = ev.getX();
			if( x < margin ) {
				return false;
			}
			x -= margin;

			float sw = getSwatchWidth();

			int select = (int)(x/(sw+margin));
			if( select >= options.size() ) {
				return false;
			}
			if( x > select*(sw+margin) + sw ) {
				return false;
			}
			current = select;
			triggerListener();
			invalidateSelf();
			return true;			
		}

		/**
		 * Alpha and colour filters are ignored. The drawable reports itself as translucent because
		 * the gaps between swatches are not painted.
		 */
		@Override
		public void setAlpha( int alpha ) {}

		@Override
		public void setColorFilter( ColorFilter cf ) {}

		@Override
		public int getOpacity() {
			return PixelFormat.TRANSLUCENT;
		}
	}

	/**
	 * Keeps one tinted copy of the checkmark drawable per ARGB colour, so each tint is built only
	 * once.
	 */
	static class CheckmarkCache {

		final SparseArray<Drawable> cache = new SparseArray<Drawable>();
		final Context context;
		final Drawable original;

		CheckmarkCache( Context context ) {
			this.context = context;
			original = context.getResources().getDrawable( R.drawable.sketch_colorpicker_check );
		}

		public Drawable get( int color ) {
			Drawable ret = cache.get( color );
			if( ret == null ) {
				// mutate() lets this copy take its own colour filter without touching the shared
				// state of the original.
				ret = original.getConstantState().newDrawable().mutate();
				ret.setColorFilter( Brand.getFilter( color ) );
				// The bounds are placed at the origin. drawCheckmark translates the canvas to
				// centre the checkmark.
				ret.setBounds( 0, 0, ret.getIntrinsicWidth(), ret.getIntrinsicHeight() );

				cache.put( color, ret );
			}

			return ret;
		}
	}
	
	/**
	 * Base for the two swatch renderers. Its paints are shared across all swatches, and each draw
	 * call sets the colours again before using them.
	 */
	abstract class ColorPickerType {
		final Context context;
		final CheckmarkCache checkmark_cache;
		final float small_skip;
		final Paint fill, stroke;
		final Paint white, gray;

		ColorPickerType( Context context ) {

			this.context = context;
			checkmark_cache = new CheckmarkCache( context );
			small_skip = context.getResources().getDimension( R.dimen.skipSmall );

			fill = new Paint();
			fill.setAntiAlias(  true );
			fill.setStyle( Style.FILL );

			stroke = new Paint( fill );
			stroke.setStyle( Style.STROKE );
			stroke.setStrokeWidth( 3f * context.getResources().getDimension( R.dimen.singlePixel ) );

			white = new Paint( fill );
			white.setColor( context.getResources().getColor( R.color.enWhite ) );

			gray = new Paint( fill );
			gray.setColor( context.getResources().getColor( R.color.enLightGray ) );
		}

		public Context getContext() { return context; }

		abstract void draw( Canvas canvas, ColorOption option, boolean selected, float left, float top, float right, float bottom );

		/**
		 * Centres the checkmark at its intrinsic size. Example: a 60-wide cell with a 24-wide
		 * checkmark is shifted right by 18.
		 */
		void drawCheckmark( Canvas canvas, Drawable checkmark, float left, float top, float right, float bottom ) {
			canvas.save();
			canvas.translate( left + (right-left-checkmark.getIntrinsicWidth())/2f, top + (bottom-top-checkmark.getIntrinsicHeight())/2f );
			checkmark.draw( canvas );
			canvas.restore();
		}

		/**
		 * Tiles squares of side small_skip, alternating by the parity of the column plus row
		 * index. Squares on the right and bottom edges are cut to the bounds.
		 */
		void drawCheckerboard( Canvas canvas, float left, float top, float right, float bottom ) {

			int ix=0;
			for( float x=left; x < right; x+=small_skip, ix++ ) {
				int iy=0;
				for( float y=top; y<bottom; y+=small_skip, iy++ ) {

					// Alternate gray and white squares
					Paint paint = ((ix + iy) % 2 == 0) ? gray : white;

					// Clip the last square to the bounds
					float r = Math.min( right, x+small_skip );
					float btm = Math.min( bottom, y+small_skip );
					canvas.drawRect( x, y, r, btm, paint );
				}
			}
		}
	}

	/**
	 * Draws a circle inscribed in the cell's shorter side. Unselected circles shrink by
	 * dim_margin, so the selected one looks larger.
	 */
	class FillCircleColorPicker extends ColorPickerType {

		final Path circle = new Path();
		final float dim_margin;

		FillCircleColorPicker( Context context ) {
			super( context );

			dim_margin = context.getResources().getDimension( R.dimen.skipSmall );
		}

		@Override
		void draw( Canvas canvas, ColorOption option, boolean selected, float left, float top, float right, float bottom ) {

			float height = bottom - top;
			float width = right - left;

			float radius = Math.min( height, width )/2f;
			float cx = left + width/2f;
			float cy = top + height/2f;

			float draw_radius = radius;
			if( !selected ) {
				draw_radius -= dim_margin;
			}

			circle.rewind();
			circle.addCircle( cx, cy, draw_radius, Path.Direction.CCW );
			// A fully transparent fill shows a checkerboard clipped to the circle instead of an
			// invisible disc.
			if( Color.alpha( option.fillColor ) == 0 ) {
				canvas.save();
				canvas.clipPath( circle );
				drawCheckerboard( canvas, left, top, right, bottom );
				canvas.restore();
			} else {
				fill.setColor( option.fillColor );
				canvas.drawPath( circle, fill );
			}

			if( Color.alpha( option.strokeColor ) != 0 ) {
				// Insets the stroke by half its width so the whole border stays inside the
				// circle's edge.
				float stroke_offset = stroke.getStrokeWidth()/2f;
				circle.rewind();
				circle.addCircle( cx, cy, draw_radius-stroke_offset, Path.Direction.CCW );
				stroke.setColor( option.strokeColor );
				canvas.drawPath( circle, stroke );
			}
			if( selected ) {
				drawCheckmark( canvas, checkmark_cache.get( option.checkmarkColor ), left, top, right, bottom );
			}
		}
	}

	/**
	 * A selected option fills its whole cell and shows the checkmark. Unselected options show only
	 * a bar of collapsed_height, centred vertically.
	 */
	class StrokeLineColorPicker extends ColorPickerType {

		final float collapsed_height;
		StrokeLineColorPicker( Context context ) {
			super( context );
			collapsed_height = context.getResources().getDimension( R.dimen.skipMedium );
		}

		@Override
		void draw( Canvas canvas, ColorOption option, boolean selected, float left, float top, float right, float bottom ) {
			float inset = stroke.getStrokeWidth()/2f;

			fill.setColor( option.fillColor );
			stroke.setColor( option.strokeColor );

			if( selected ) {
				// Fill [and border]
				canvas.drawRect( left, top, right, bottom, fill );

				if( Color.alpha( option.strokeColor ) != 0 ) {
					canvas.drawRect( left+inset, top+inset, right-inset, bottom-inset, stroke );
				}

				drawCheckmark( canvas, checkmark_cache.get( option.checkmarkColor ), left, top, right, bottom );
			} else {

				// Centres the bar. Example: cell height 80 and bar 20 gives (80 - 20) / 2 = 30
				// below top.
				float middle = (bottom-top) - collapsed_height;
				middle = middle/2f + top;

				// Fill [and border]
				canvas.drawRect( left, middle, right, middle + collapsed_height, fill );
				if( Color.alpha( option.strokeColor ) != 0 ) {
					canvas.drawRect( left+inset, middle+inset, right-inset, middle+collapsed_height-inset, stroke );
				}
			}
		}
	}

	final EnSketchColorPickerDrawable drawable;
	final GestureDetector detector;

	public EnSketchColorPicker( Context context, AttributeSet aset ) {
		super( context, aset );

		TypedArray a = context.obtainStyledAttributes( aset, R.styleable.EnSketchColorPicker );
		// Attribute index 0 of the styleable chooses the renderer: 1 gives bars, and any other
		// value gives circles.
		int mode = a.getInt( 0, 0 );
		a.recycle();

		final ColorPickerType type;
		switch( mode ) {
			case 1:
				type = new StrokeLineColorPicker( context );
				break;

			case 0:
			default:
				type = new FillCircleColorPicker( context );
				break;
		}

		drawable = new EnSketchColorPickerDrawable( type );
		setBackgroundDrawable( drawable );

		// onDown must return true. Otherwise the detector does not receive the rest of the
		// gesture, and onSingleTapUp never fires.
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

		// For debugging in the designer
		if( isInEditMode() ) {
			addOption( new ColorOption( 0x00000000, 0xFF000000, 0xFF000000, "Transparent" ) );
			addOption( new ColorOption( 0xFF000000, 0xFF888888, 0xFFFFFFFF, "Black" ) );
			addOption( new ColorOption( 0xFFFF0000, 0x00000000, 0xFFFF0000, "Red" ) );
			addOption( new ColorOption( 0xFF0000FF, 0x00000000, 0xFF0000FF, "Blue" ) );
			addOption( new ColorOption( 0xFF00FF00, 0x00000000, 0xFF00FF00, "Green" ) );
		}
	}

	public void addOption( ColorOption option ) {
		drawable.addOption( option );
	}

	public void setSelected( int fillColor, int defaultIndex ) {
		drawable.setSelected( fillColor, defaultIndex );
	}

	public int getSelected() {
		return drawable.getSelected();
	}

	public void setColorChangeListener( OnColorChanged listener ) {
		drawable.setListener( listener );
	}

	@Override
	public boolean onTouchEvent( MotionEvent ev ) {
		return detector.onTouchEvent( ev );
	}
}
