/*
 * An ImageButton whose image is tinted by a color filter that depends on view state, with one
 * ButtonColor supplying the normal, disabled and highlight colors. These colors come from
 * resources or Brand, sometimes passed through EnButton.fade. From XML, the first EnImageButton
 * attribute picks the color by ordinal and the inflated background becomes the image. From code,
 * both are passed in. setup then wraps the image in a FilterableStateListDrawable that holds all
 * three filters.
 */
package com.jalriro.ui;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.jalriro.R;
import com.jalriro.ui.brand.Brand;
import com.jalriro.ui.brand.FilterableStateListDrawable;

public class EnImageButton extends ImageButton {
	/**
	 * black and primary override all three colors; the two transparent variants keep the faded
	 * disabled and highlight defaults declared after the constants.
	 */
	public static enum ButtonColor {
		black {
			public int getColor(Resources resources) {
				return resources.getColor(R.color.enBlack);
			}

			public int getDisabledColor(Resources resources) {
				return resources.getColor(R.color.enLightGray);
			}

			public int getHighlightColor(Resources resources) {
				return Brand.getHighlight();
			}
		},
		primary {
			public int getColor(Resources resources) {
				return Brand.getPrimary();
			}

			public int getDisabledColor(Resources resources) {
				return resources.getColor(R.color.enLightGray);
			}

			public int getHighlightColor(Resources resources) {
				return Brand.getHighlight();
			}
		},
		transparent_primary {
			public int getColor(Resources resources) {
				return EnButton.fade(Brand.getPrimary());
			}
		},
		transparent_black {
			public int getColor(Resources resources) {
				return EnButton.fade(resources.getColor(R.color.enTransparentBlack));
			}
		};

		public abstract int getColor(Resources resources);

		public int getDisabledColor(Resources resources) {
			return EnButton.fade(resources.getColor(R.color.enLightGray));
		}

		public int getHighlightColor(Resources resources) {
			return EnButton.fade(Brand.getHighlight());
		}
	}
	/**
	 * Indexed by the XML attribute value, so reordering the constants changes which color existing
	 * layouts select.
	 */
	private static ButtonColor[] BUTTON_COLORS = ButtonColor.values();

	private ButtonColor color;

	public EnImageButton(Context context, Drawable image, ButtonColor color) {
		super(context);
		setup(image, color);
	}

	public EnImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupFromAttributes(context, attrs);
	}

	public EnImageButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setupFromAttributes(context, attrs);
	}

	public void setupFromAttributes(Context context, AttributeSet attrs) {
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.EnImageButton);
		// A missing attribute gives 0, which selects black.
		color = BUTTON_COLORS[a.getInt(0, 0)];
		a.recycle();
		// getBackground returns the drawable inflated from XML, and setup then replaces it with
		// the state list built around it.
		setup(getBackground(), color);
	}

	private void setup(Drawable image, ButtonColor color) {
		Resources resources = getResources();
		ColorMatrixColorFilter color_filter = Brand.getFilter(color.getColor(resources));
		ColorMatrixColorFilter disabled_filter = Brand.getFilter(color.getDisabledColor(resources));
		ColorMatrixColorFilter highlight_filter = Brand.getFilter(color.getHighlightColor(resources));

		FilterableStateListDrawable sld = new FilterableStateListDrawable();
		// Focused, selected and pressed each use the highlight filter, then enabled uses the
		// normal filter. EMPTY_STATE_SET comes last and matches any remaining state, which gives
		// the disabled tint.
		sld.addState(ENABLED_FOCUSED_STATE_SET, image, highlight_filter);
		sld.addState(ENABLED_SELECTED_STATE_SET, image, highlight_filter);
		sld.addState(PRESSED_ENABLED_STATE_SET, image, highlight_filter);
		sld.addState(ENABLED_STATE_SET, image, color_filter);
		sld.addState(EMPTY_STATE_SET, image, disabled_filter);
		super.setBackgroundDrawable(sld);
	}
}
