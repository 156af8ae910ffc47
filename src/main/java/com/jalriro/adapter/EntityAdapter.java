/*
 * Adapts a JSONArray of row objects into list views. The abstract base holds the array, counts
 * rows and returns them by position, and supplies the keywords and title text used for filtering
 * and display. ListEntityAdapter binds each row to a title, a subtitle and a thumbnail.
 * CardEntityAdapter picks one of two layouts per row from the row's key and binds either a card or
 * a single empty-state text. For cards, the row's cardIcon object becomes a ClaimIndicator
 * drawable, which paints an optional outline ring and a tinted, centred icon sized from two
 * resource fractions.
 */
package com.jalriro.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.jalriro.R;
import com.jalriro.adapter.internal.EnBaseAdapter;
import com.jalriro.jsenv.JsEnv;
import com.jalriro.model.picture.Picture;
import com.jalriro.model.picture.Placeholder;
import com.jalriro.ui.EnCard;
import com.jalriro.ui.EnThumbnail;
import com.jalriro.ui.brand.Brand;
import com.jalriro.util.viewholder.ViewHolder;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class EntityAdapter extends EnBaseAdapter<JSONArray> implements AutoCompleteAdapter.EnFilterable {
	private static final String ZERO = "0";
	private static final String FILTER = "keywords";
	private static final String TITLE = "title";

	/**
	 * Set only through setData. While it is null, getCount reports 0, so the list requests no
	 * position.
	 */
	JSONArray data;

	@Override
	public void setData(JSONArray data) {
		this.data = data;
		// Without this notification the list would keep showing the old rows and count after the
		// array is replaced.
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return data == null ? 0 : data.length();
	}

	@Override
	public JSONObject getItem(int position) {
		// Called only for positions below getCount. optJSONObject yields null for an entry that is
		// not a JSON object, and the view builders check for that.
		return data.optJSONObject(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are just positions, so they change whenever setData reorders the rows.
		return position;
	}

	@Override
	public CharSequence getItemFilterPart(int position) {
		// Supplies the row's keywords field as the part to filter on, while getItemDisplayPart
		// supplies the title shown for a match.
		return JsEnv.nonNullString(getItem(position), FILTER);
	}

	@Override
	public CharSequence getItemDisplayPart(int position) {
		return JsEnv.nonNullString(getItem(position), TITLE);
	}

	/**
	 * Binds each row's title, subtitle, optional placeholder and picture into the
	 * adapter_entity_list layout.
	 */
	public static class ListEntityAdapter extends EntityAdapter {
		private static final String SUBTITLE = "subtitle";
		private static final String PICTURE = "picture";
		private static final String PLACEHOLDER = "placeholder";

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null)
				convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_entity_list, parent, false);
			JSONObject row_data = getItem(position);
			// The row object is stored as the view's tag so click handling can recover it. It is
			// set before the null check, so a null row also clears the tag of a recycled view.
			convertView.setTag(row_data);
			if (row_data == null) {
				return convertView;
			}
			String title = JsEnv.nonNullString(row_data, TITLE);
			String subtitle = JsEnv.nonNullString(row_data, SUBTITLE);
			((TextView) convertView.findViewById(R.id.page_entity_search_item_title)).setText(title);
			((TextView) convertView.findViewById(R.id.page_entity_search_item_subtitle)).setText(subtitle);
			EnThumbnail thumbnail = (EnThumbnail) convertView.findViewById(R.id.page_entity_search_item_thumbnail);
			// isNull is true both when the key is missing and when it holds JSON null. In that
			// case the placeholder is set to 0, so a recycled view does not keep the previous
			// row's placeholder.
			if (!row_data.isNull(PLACEHOLDER))
				thumbnail.setPlaceholder(Placeholder.valueOf(JsEnv.nonNullString(row_data, PLACEHOLDER)).getDrawable());
			else
				thumbnail.setPlaceholder(0);
			// A row without a picture object passes null to Picture.fromJSON.
			thumbnail.setPicture(Picture.fromJSON(row_data.optJSONObject(PICTURE)));
			return convertView;
		}
	}

	/**
	 * Rows whose key is "empty" use a single-text layout, and all other rows are claim cards. The
	 * two view types keep the layouts apart, so a recycled view passed to getClaimView always
	 * comes from adapter_entity_card.
	 */
	public static class CardEntityAdapter extends EntityAdapter {
		private final int CLAIM = 0;
		private final int EMPTY = 1;
		private final int VIEW_TYPE_COUNT = 2;

		private View getClaimView(int position, View convertView, ViewGroup parent) {
			if (convertView == null)
				convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_entity_card, parent, false);
			JSONObject row_data = getItem(position);
			convertView.setTag(row_data);
			if (row_data == null) {
				return convertView;
			}
			String date = JsEnv.nonNullString(row_data, "date");
			String title = JsEnv.nonNullString(row_data, "title");
			String subtitle = JsEnv.nonNullString(row_data, "subtitle");
			String address = JsEnv.nonNullString(row_data, "address");
			ViewHolder.setTextHelper(
					(TextView) convertView.findViewById(R.id.adapter_entity_card_date), date);
			ViewHolder.setTextHelper(
					(TextView) convertView.findViewById(R.id.adapter_entity_card_title), title);
			ViewHolder.setTextHelper(
					(TextView) convertView.findViewById(R.id.adapter_entity_card_subtitle), subtitle);
			ViewHolder.setTextHelper(
					(TextView) convertView.findViewById(R.id.adapter_entity_card_address), address);
			String background = JsEnv.nullString(row_data, "background");
			// A missing background gives a transparent foreground colour. The cast on the next
			// line requires the root of the card layout to be an EnCard.
			int bgColor = getColor(convertView.getContext(), background);
			((EnCard) convertView).setForegroundColor(bgColor);
			Drawable image = getIndicatorImage(convertView.getContext(), row_data);
			((ImageView) convertView.findViewById(R.id.adapter_entity_card_icon)).setImageDrawable(image);
			return convertView;
		}

		/**
		 * Builds the icon from row.cardIcon. With no cardIcon an empty object is used, so every
		 * field takes its default: "circle" as the image name, transparent colours and an alpha of
		 * 1.
		 */
		private Drawable getIndicatorImage(Context context, JSONObject row_data) {
			JSONObject cardIcon = row_data.optJSONObject("cardIcon");
			if (cardIcon == null)
				cardIcon = new JSONObject();
			String imageName = JsEnv.nonNullString(cardIcon, "image", "circle");
			BitmapDrawable image = getImage(context, imageName);
			String imageColor = JsEnv.nullString(cardIcon, "image_color");
			int imageColorInt = getColor(context, imageColor);
			// image_alpha is clamped to 0..1, then scaled to 0..255 with truncation. For example,
			// 0.5 gives 127, 1.7 clamps to 1 and gives 255, and -2 gives 0, which later hides the
			// inner icon.
			double imageAlpha = Math.max(0, Math.min(1, cardIcon.optDouble("image_alpha", 1)));
			short imageAlphaInt = (short) (imageAlpha * 255);
			String outlineColor = JsEnv.nullString(cardIcon, "outline_color");
			int outlineColorInt = getColor(context, outlineColor);
			// The icon is drawn only when the inner paint is set as well as the image. A
			// transparent image_color or zero alpha leaves only the outline, if there is one.
			ClaimIndicator claimIndicator = new ClaimIndicator(context);
			claimIndicator.setInnerColor(context, imageColorInt, imageAlphaInt);
			claimIndicator.setOutlineColor(context, outlineColorInt);
			claimIndicator.setBitmapDrawable(image);
			return claimIndicator;
		}

		@ColorInt
		private int getColor(Context context, String jsColor) {
			if (jsColor == null)
				return ContextCompat.getColor(context, R.color.transparent);
			@ColorInt int colorInt;
			switch (jsColor) {
				case "black":
					colorInt = ContextCompat.getColor(context, R.color.enBlack);
					break;
				case "gray5":
					colorInt = ContextCompat.getColor(context, R.color.enGray5);
					break;
				case "gray4":
					colorInt = ContextCompat.getColor(context, R.color.enGray4);
					break;
				case "gray3":
					colorInt = ContextCompat.getColor(context, R.color.enGray3);
					break;
				case "gray2":
					colorInt = ContextCompat.getColor(context, R.color.enGray2);
					break;
				case "white":
					colorInt = ContextCompat.getColor(context, R.color.enWhite);
					break;
				case "purple":
					colorInt = ContextCompat.getColor(context, R.color.enPurple);
					break;
				case "primary":
					// The brand colour comes from Brand at runtime instead of from a colour
					// resource.
					colorInt = Brand.getPrimary();
					break;
				default:
					colorInt = ContextCompat.getColor(context, R.color.transparent);
			}
			return colorInt;
		}

		private BitmapDrawable getImage(Context context, String imageName) {
			// "unread" shares the circle image, and "caret" and any unrecognised name both give
			// the caret image. The casts require each of these resources to be a bitmap.
			switch (imageName) {
				case "unread":
				case "circle":
					return (BitmapDrawable) ContextCompat.getDrawable(context, R.drawable.circle_small);
				case "checkmark":
					return (BitmapDrawable) ContextCompat.getDrawable(context, R.drawable.checkmark_small);
				case "import":
					return (BitmapDrawable) ContextCompat.getDrawable(context, R.drawable.inbox_import);
				case "caret":
				default:
					return (BitmapDrawable) ContextCompat.getDrawable(context, R.drawable.inbox_caret);
			}
		}

		private View getEmptyView(int position, View convertView, ViewGroup parent) {
			if (convertView == null)
				convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_entity_card_empty, parent, false);
			// Empty rows show only their text field, and no tag is set on this view.
			JSONObject row_data = getItem(position);
			TextView emptyText = (TextView) convertView.findViewById(R.id.emptyText);
			emptyText.setText(JsEnv.nonNullString(row_data, "text"));
			return convertView;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Dispatches by view type. The default branch is not reached, because getItemViewType
			// returns only CLAIM or EMPTY.
			int rowType = getItemViewType(position);
			switch (rowType) {
				case CLAIM:
					return getClaimView(position, convertView, parent);
				case EMPTY:
					return getEmptyView(position, convertView, parent);
				default:
					return null;
			}
		}

		@Override
		public int getItemViewType(int position) {
			JSONObject item = getItem(position);
			// For example, a row with key "empty" gives EMPTY, and a row with any other key gives
			// CLAIM.
			String key = JsEnv.nonNullString(item, "key");
			switch (key) {
				case "empty":
					return EMPTY;
				default:
					return CLAIM;
			}
		}

		@Override
		public int getViewTypeCount() {
			// Must cover both values getItemViewType returns (0 and 1), because the list sizes its
			// pools of recycled views from this count.
			return VIEW_TYPE_COUNT;
		}
	}

	/**
	 * Paints into a square area centred in the canvas: an outline ring at the outer edge and,
	 * inside it, the bitmap tinted by the inner paint.
	 */
	public static class ClaimIndicator extends Drawable {
		/**
		 * The ratios are static. The first instance reads them from resources, and every later
		 * instance shares them.
		 */
		private static Float smallIconSizeRatio = null;
		private static Float outlineWidthRatio = null;

		private Paint innerPaint = null;
		private Paint outlinePaint = null;
		private Bitmap innerImage = null;
		/**
		 * imageRect covers the whole source bitmap, while innerRect is the destination square
		 * recomputed on each draw.
		 */
		private Rect imageRect = new Rect();
		private Rect innerRect = new Rect();

		public ClaimIndicator(Context context) {
			Resources resources = context.getResources();
			if (smallIconSizeRatio == null) {
				TypedValue iconSizeRatio = new TypedValue();
				resources.getValue(R.fraction.changeStreamInnerIconSize, iconSizeRatio, true);
				smallIconSizeRatio = iconSizeRatio.getFloat();
			}
			if (outlineWidthRatio == null) {
				TypedValue outlineWidth = new TypedValue();
				resources.getValue(R.fraction.changeStreamOutlineWidth, outlineWidth, true);
				outlineWidthRatio = outlineWidth.getFloat();
			}
		}

		public void setInnerColor(Context context, int color, int alpha) {
			// A transparent colour or zero alpha removes the inner paint, which makes draw skip
			// the icon entirely.
			if (color == ContextCompat.getColor(context, R.color.transparent) || alpha == 0)
				innerPaint = null;
			else {
				innerPaint = new Paint();
				innerPaint.setColor(color);
				innerPaint.setAlpha(alpha);
				innerPaint.setStyle(Paint.Style.FILL);
				// SRC_ATOP with the paint's own colour replaces the bitmap's pixels with that
				// colour but keeps the bitmap's transparency, so the icon's shape is tinted. The
				// alpha set above applies on top of that.
				PorterDuff.Mode mode = PorterDuff.Mode.SRC_ATOP;
				PorterDuffColorFilter filter = new PorterDuffColorFilter(innerPaint.getColor(), mode);
				innerPaint.setColorFilter(filter);
			}
		}

		public void setOutlineColor(Context context, int outlineColor) {
			// Transparent means no ring. Otherwise a stroke style is set here, and the stroke
			// width is computed in draw.
			if (outlineColor == ContextCompat.getColor(context, R.color.transparent))
				outlinePaint = null;
			else {
				outlinePaint = new Paint();
				outlinePaint.setColor(outlineColor);
				outlinePaint.setStyle(Paint.Style.STROKE);
			}
		}

		public void setBitmapDrawable(BitmapDrawable bmd) {
			if (bmd != null) {
				// imageRect starts at 0,0, so setting right and bottom makes it span the full
				// bitmap.
				innerImage = bmd.getBitmap();
				imageRect.right = innerImage.getWidth();
				imageRect.bottom = innerImage.getHeight();
			} else
				innerImage = null;
		}

		@Override
		public void draw(@NonNull Canvas canvas) {
			// Example: a 48x40 canvas gives a centre of 24,20 and a maximumRadius of 20. With an
			// outline ratio of 0.1, the stroke is 2 wide at radius 19, so its outer edge lands
			// exactly at 20. With an icon ratio of 0.6, iconSize becomes 12, because the compound
			// assignment truncates to int. The icon then fills the square from 12,8 to 36,32.
			int centerX = canvas.getWidth() / 2;
			int centerY = canvas.getHeight() / 2;
			int maximumRadius = Math.min(centerX, centerY);
			int iconSize = maximumRadius;
			if (outlinePaint != null) {
				outlinePaint.setStrokeWidth(maximumRadius * outlineWidthRatio);
				float outlineRadius = maximumRadius * (1 - outlineWidthRatio / 2);
				canvas.drawCircle(centerX, centerY, outlineRadius, outlinePaint);
				// The icon shrinks only when a ring is present. Without a ring it spans the full
				// maximum radius.
				iconSize *= smallIconSizeRatio;
			}
			if (innerImage != null && innerPaint != null) {
				innerRect.left = centerX - iconSize;
				innerRect.right = centerX + iconSize;
				innerRect.top = centerY - iconSize;
				innerRect.bottom = centerY + iconSize;
				canvas.drawBitmap(innerImage, imageRect, innerRect, innerPaint);
			}
		}

		@Override
		public void setAlpha(int i) {
		}

		@Override
		public void setColorFilter(@Nullable ColorFilter colorFilter) {
		}

		@Override
		public int getOpacity() {
			// Reported as translucent because the ring and the icon leave parts of the bounds
			// unpainted.
			return PixelFormat.TRANSLUCENT;
		}
	}
}
