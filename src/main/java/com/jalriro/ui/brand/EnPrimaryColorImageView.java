package com.jalriro.ui.brand;

import android.content.Context;
import android.widget.ImageView;

/**
 * An ImageView whose image is tinted with the brand's primary colour.
 */
public class EnPrimaryColorImageView extends ImageView {

	public EnPrimaryColorImageView(Context context) {
		super(context);
		setColorFilter(Brand.getFilter(Brand.getPrimary()));
	}
}
