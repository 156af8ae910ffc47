/*
 * Chooses a decode sample size, then crops, scales and rotates the decoded bitmap into a thumbnail
 * of the requested size and aspect. compute records the full image size, and getTapRect later uses
 * it to map the tap point in meta into the decoded bitmap's scale, so compute must run before
 * postProcess. When meta has a tap point, the crop is centred on it, inside the largest box that
 * fits in the image around the tap.
 */
package com.jalriro.model.picture.sample;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.Log;

import org.json.JSONObject;

public class DimensionSampleSizeComputer extends SampleSizeComputer
{
	final static private String TAG = "DimensionSampleSize";
	
	private float req_width, req_height;
	private float req_aspect;
	
	public DimensionSampleSizeComputer(float rw, float rh)
	{
		req_width = rw;
		req_height = rh;
		req_aspect = rw/rh; // width is to height
	}
	
	private float orig_width, orig_height;
	
	private RectF
	getTapRect(JSONObject meta, float width, float height)
	{
		if (meta == null || meta.isNull("tap_x") || meta.isNull("tap_y"))
			return new RectF(0, 0, width, height);
		
		// tap_x and tap_y are in full-image coordinates; for example, with an original 4000 wide
		// and width 1000, sx is 0.25.
		float sx = width / orig_width, sy = height / orig_height;
		
		float cx = meta.optInt("tap_x") * sx;
		float cy = meta.optInt("tap_y") * sy;
		
		// Distance from the tap to the nearest edge on each axis, which is the half-size of the
		// largest box centred on the tap.
		float mrx = Math.min(cx, width-cx), mry = Math.min(cy, height-cy);
		// A tap on the image edge leaves no box around it, so the whole image is used.
		if (mrx <= 0 || mry <= 0)
			return new RectF(0, 0, width, height);
		
		float box_width = mrx * 2f;
		float box_height = mry * 2f;
		// Example: req_aspect 2 and a 400x400 box (aspect 1) take this branch, so the half-height
		// is 400/2/2 = 100, giving a 400x200 box.
		if (req_aspect > box_width / box_height)
		{
			// keep the full width, shrink the height to the requested aspect
			float rh = box_width/req_aspect / 2f;
			return new RectF(cx - mrx, cy - rh, cx + mrx, cy + rh);
		}
		else
		{
			// keep the full height, shrink the width to the requested aspect
			float rw = box_height * req_aspect / 2f;
			return new RectF(cx - rw, cy - mry, cx + rw, cy + mry);
		}
	}
	
	@Override
	public int
	compute(JSONObject meta, BitmapFactory.Options opts)
	{
		orig_width = opts.outWidth;
		orig_height = opts.outHeight;
		
		// Only larger images get extra sampling, by the larger ratio of tap box to request; for
		// example, a 3000x1500 box against 300x150 gives max(10, 10) = 10 times the subsample.
		if (opts.outWidth > req_width && opts.outHeight > req_height)
		{
			RectF tapr = getTapRect(meta, opts.outWidth, opts.outHeight);
			return Math.max(
				Math.round(tapr.height() / req_height),
				Math.round(tapr.width() / req_width))
				* getSubsample();
		}
		else
		{
			return getSubsample();
		}
	}
	
	@Override
	public String
	getKey()
	{ return "dimension:" + req_width + ":" + req_height; }
	
	@Override
	public Bitmap
	postProcess(JSONObject meta, Bitmap bm, int rot)
	{
		
		RectF tapr = getTapRect(meta, bm.getWidth(), bm.getHeight());
		
		float trw = tapr.width(), trh = tapr.height();
		
		float bm_ar = trw / trh;
		
		float new_width, new_height;
		float scale;
		float roff_x, roff_y;
		// The side that limits the aspect fills the request; scale maps that side to the requested
		// length, and the other side is centred by the offset.
		if (req_aspect > bm_ar)
		{
			// take all of width
			scale = req_width / trw;
			new_height = trw / req_aspect;
			new_width = trw;
			roff_x = 0;
			roff_y = (trh - new_height) / 2f;
		}
		else
		{
			// take all of height
			scale = req_height / trh;
			new_width = trh * req_aspect;
			roff_x = (trw - new_width) / 2f;
			new_height = trh;
			roff_y = 0;
		}
		
		// The crop is clamped to the bitmap, so after clamping only an inverted rectangle can
		// still reach the log below.
		int bl = Math.max(0, Math.round(roff_x + tapr.left));
		int bt = Math.max(0, Math.round(roff_y + tapr.top));
		int br = Math.min(bm.getWidth(), Math.round(bl + new_width));
		int bb = Math.min(bm.getHeight(), Math.round(bt + new_height));
		
		if (bl < 0 || bt < 0
			|| br > bm.getWidth() || bb > bm.getHeight()
			|| bl > br || bt > bb)
		{
			Log.e(TAG, "invalid thumbnail rect: ("
				+ bl + ", " + bt + ", " + br + ", " + bb
				+ "), bm: (0, 0, " + bm.getWidth()
				+ ", " + bm.getHeight() + ")");
		}
		
		// Scale is applied before rotation, and createBitmap applies both to the cropped region
		// with filtering.
		Matrix m = new Matrix();
		m.postScale(scale, scale);
		m.postRotate(rot);
		
		return Bitmap.createBitmap(bm, bl, bt, br - bl, bb - bt, m, true);
	}
}
