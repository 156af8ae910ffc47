package com.jalriro.model.picture.bitmap;

import android.graphics.Bitmap;

/**
 * A decoded bitmap with the full width and height of the picture it came from, before
 * subsampling.
 */
public class DimensionedBitmap
{
	public Bitmap bitmap;
	public int full_width, full_height;
	
	public DimensionedBitmap(Bitmap bitmap, int full_width, int full_height)
	{
		this.bitmap = bitmap;
		this.full_width = full_width;
		this.full_height = full_height;
	}
}
