/*
 * Per-product constants: logo drawables, primary and highlight colors, a Play Store link and three
 * feature flags. The splash and great-hall logos use the same drawable, and URI_SCHEME is null.
 */
package com.jalriro.build;

import android.graphics.Color;

import com.jalriro.R;

/*
 * Quirks of the particular Jalriro product.
 * 
 * Not to be confused with JalriroPlatform.
 */
public class JalriroProduct {
	
	public static final int ACTIONBAR_LOGO = R.drawable.actionbar_up_inventory;
	public static final int GREATHALL_LOGO = R.drawable.splash_up_inventory;
	public static final int SPLASH_LOGO = R.drawable.splash_up_inventory;
	
	public static final int PRIMARY_COLOR = Color.rgb(127, 126, 183);
	public static final int HIGHLIGHT_COLOR = Color.rgb(153, 153, 255);
	public static final String URI_SCHEME = null;
	public static final String PLAY_STORE_URI = "market://details?id=com.jalriro.upinventory";
	public static final boolean SPLASH_FANCY = false;
	public static final boolean SWIPE_BACK = false;
	public static final boolean POWERED_BY = true;

}
