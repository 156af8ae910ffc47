/*
 * Displays a JSONArray of JSON elements in a RecyclerView, choosing a layout and a view holder for
 * each element from its "type" string. getItemViewType turns that string into a view type,
 * onCreateViewHolder inflates the matching layout and holder, and onBindViewHolder hands the
 * holder its element together with this adapter as the click delegate. Taps raise a page event
 * named by the element's "event" string, and long presses raise the same name with ":longpress"
 * appended, both with the element as payload. setData swaps in a whole new array and redraws every
 * row.
 */
package com.jalriro.adapter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.jalriro.R;
import com.jalriro.adapter.internal.EnBaseRecyclerViewAdapter;
import com.jalriro.jsenv.JsEnv;
import com.jalriro.model.picture.Picture;
import com.jalriro.page.internal.BasePage;
import com.jalriro.ui.EnTextView;
import com.jalriro.ui.EnThumbnail;
import com.jalriro.ui.sketch.EnSketchView;
import com.jalriro.util.EnMarkup;

import org.json.JSONArray;
import org.json.JSONObject;

public class PicturePagerRecyclerAdapter extends EnBaseRecyclerViewAdapter<JSONArray, PicturePagerRecyclerAdapter.BaseViewHolder>
implements EnBaseRecyclerViewAdapter.OnClickDelegate<JSONObject>
{
	/** View types derived from each element's "type" string. */
	@IntDef ({ViewTypes.UNKNOWN, ViewTypes.PICTURE, ViewTypes.PICTURE_AND_TEXT, ViewTypes.SKETCH, ViewTypes.VIDEO, ViewTypes.TEXT, ViewTypes.ASSET_INFO})
	@interface ViewTypes {
		// Given to elements whose type is empty, missing or unrecognised; onCreateViewHolder has
		// no case for it and throws, so every element must carry one of the six known type
		// strings.
		int UNKNOWN = -1;
		int PICTURE = 0;
		int PICTURE_AND_TEXT = 1;
		int SKETCH = 2;
		int VIDEO = 3;
		int TEXT = 4;
		int ASSET_INFO = 5;
	}

	/**
	 * Draws a vertical black scrim over its bounds, fading from alpha 0x99 (0x33 * 3 = 153) at the
	 * top to 0x33 a quarter of the way down and to fully transparent at the bottom; the video,
	 * sketch and picture-and-text holders set it as the background of their title views.
	 */
	private static class GradientDrawable extends Drawable {
		private static final int[] colours = {Color.argb(0x33 * 3, 0, 0, 0), Color.argb(0x33, 0, 0, 0), Color.argb(0, 0, 0, 1)};
		/**
		 * Pairs one-to-one with the colours: the top, 25% of the height, and the bottom.
		 */
		private static final float[] stops = {0, 0.25F, 1};

		@Override
		public void draw(@NonNull Canvas canvas) {
			Rect bounds = getBounds();
			// The shader is rebuilt on each draw from the current bounds, so the gradient always
			// spans the full height even after the view is resized.
			LinearGradient gradient = new LinearGradient(bounds.left, bounds.top, bounds.left, bounds.bottom, colours, stops, Shader.TileMode.CLAMP);
			Paint paint = new Paint();
			paint.setShader(gradient);
			canvas.drawRect(bounds, paint);
		}

		@Override
		public void setAlpha(int alpha) {

		}

		@Override
		public void setColorFilter(ColorFilter color_filter) {

		}

		@Override
		public int getOpacity() {
			// Reported as translucent because the gradient ends fully transparent, so whatever
			// lies behind it must still be drawn.
			return PixelFormat.TRANSLUCENT;
		}
	}

	/**
	 * Common base for all holders, so the adapter can bind any element through onBind without
	 * knowing the concrete holder.
	 */
	static abstract class BaseViewHolder extends RecyclerView.ViewHolder {
		BaseViewHolder(@NonNull View itemView) {
			super(itemView);
		}
		/** Execute any logic that must be done when the view is removed from use. */
		abstract void onRecycle();

		/**
		 * Fills the views from one element and wires taps to the delegate; holders are reused, so
		 * each bind must overwrite everything the previous element set.
		 */
		abstract void onBind(@NonNull JSONObject element, @NonNull OnClickDelegate<JSONObject> onClickDelegate);
	}

	/**
	 * Builds its contents in code on each bind: a centred, large hero line from the element's
	 * "hero" markup array, then one label/value row for each object in "rows".
	 */
	private static class AssetInfoRecyclerViewHolder extends BaseViewHolder {
		AssetInfoRecyclerViewHolder(@NonNull View itemView) {
			super(itemView);
		}

		@Override
		void onRecycle() {
		}

		@Override
		void onBind(@NonNull JSONObject element, @NonNull OnClickDelegate<JSONObject> onClickDelegate) {
			LinearLayout itemView_ = (LinearLayout)itemView;
			// Clears the children added for the previously bound element, since this holder is
			// reused across elements.
			itemView_.removeAllViews();
			JSONArray rows = element.optJSONArray("rows");

			EnTextView hero_view = createHero(itemView_, element.optJSONArray("hero"));
			// The hero gets the large bottom gap only when at least one row follows it.
			if(rows != null && rows.length() > 0) {
				hero_view.setPadding(0, 0, 0, itemView.getContext().getResources().getDimensionPixelSize(R.dimen.skipLarge));
			}
			itemView_.addView(hero_view);

			// A missing "rows" array counts as zero rows, so only the hero is shown.
			for(int i = 0, i_max = rows == null ? 0 : rows.length(); i < i_max; ++i) {
				itemView_.addView(createRow(itemView_, rows.optJSONObject(i)));
			}

			// Only a tap listener is set here, so long presses are not forwarded for this type.
			itemView.setOnClickListener((v) -> onClickDelegate.onClick(element));
		}

		@NonNull private EnTextView createHero(@NonNull ViewGroup parent, @NonNull JSONArray hero) {
			Context context = parent.getContext();
			EnTextView view = new EnTextView(context);

			view.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			view.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.textLarge));
			view.setTextColor(ContextCompat.getColor(context, R.color.enWhite));
			view.setText(EnMarkup.build(context, hero));

			return view;
		}

		/**
		 * A row whose "label" is absent or JSON null shows its value alone at full width, right
		 * aligned. Otherwise the label gets zero width and weight 1, filling whatever space the
		 * value leaves, and the value wraps to its text at the right edge, giving a bold label on
		 * the left and its value flush right.
		 */
		@NonNull private LinearLayout createRow(@NonNull ViewGroup parent, @NonNull JSONObject row) {
			Context context = parent.getContext();
			LinearLayout layout = new LinearLayout(context);

			layout.setOrientation(LinearLayout.HORIZONTAL);
			EnTextView value = new EnTextView(context);
			value.setGravity(Gravity.END);
			value.setTextColor(ContextCompat.getColor(context, R.color.enWhite));
			value.setText(JsEnv.nonNullString(row, "value"));
			if(row.isNull("label")) {
				layout.addView(value, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			}
			else {
				EnTextView label = new EnTextView(context, Typeface.DEFAULT_BOLD);
				label.setTextColor(ContextCompat.getColor(context, R.color.enWhite));
				label.setText(JsEnv.nonNullString(row, "label"));
				layout.addView(label, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
				layout.addView(value, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			}

			return layout;
		}
	}

	/**
	 * Shows the element's "title" and "subtitle" strings in two views that are found once in the
	 * constructor; it holds nothing that needs releasing on recycle.
	 */
	private static class TextRecyclerViewHolder extends BaseViewHolder {
		private final EnTextView title;
		private final EnTextView text;
		TextRecyclerViewHolder(@NonNull View itemView) {
			super(itemView);

			this.title = itemView.findViewById(R.id.picturepager_text_title);
			this.text = itemView.findViewById(R.id.picturepager_text_text);
		}

		@Override
		void onRecycle() {
			;
		}

		@Override
		void onBind(@NonNull JSONObject element, @NonNull OnClickDelegate<JSONObject> onClickDelegate) {
			title.setText(JsEnv.nonNullString(element, "title"));
			text.setText(JsEnv.nonNullString(element, "subtitle"));
			itemView.setOnClickListener((v) -> onClickDelegate.onClick(element));
			itemView.setOnLongClickListener((v) -> onClickDelegate.onLongClick(element));
		}
	}

	private static class VideoRecyclerViewHolder extends BaseViewHolder {
		private final EnThumbnail thumbnail;
		private final EnTextView title;
		VideoRecyclerViewHolder(@NonNull View itemView) {
			super(itemView);

			this.thumbnail = itemView.findViewById(R.id.picturepager_video_thumbnail);
			this.title = itemView.findViewById(R.id.picturepager_video_title);
		}

		/**
		 * Clears the thumbnail and the gradient so a recycled holder does not keep showing the
		 * previous element's picture.
		 */
		@Override
		void onRecycle() {
			thumbnail.setPicture(null);
			title.setBackground(null);
		}

		@Override
		void onBind(@NonNull JSONObject element, @NonNull OnClickDelegate<JSONObject> onClickDelegate) {
			Picture picture = Picture.fromVideo(element.optJSONObject("video"));

			thumbnail.setPicture(picture);
			title.setBackground(new GradientDrawable());
			title.setText(JsEnv.nonNullString(element, "title"));
			itemView.setOnClickListener((v) -> onClickDelegate.onClick(element));
			itemView.setOnLongClickListener((v) -> onClickDelegate.onLongClick(element));
		}
	}

	private static class SketchRecyclerViewHolder extends BaseViewHolder {
		private final EnSketchView sketchView;
		private final EnTextView title;

		SketchRecyclerViewHolder(@NonNull View itemView, @NonNull BasePage page) {
			super(itemView);

			this.sketchView = itemView.findViewById(R.id.picturepager_sketch_sketchview);
			// Passes the owning page to the sketch view once per holder, since holders are created
			// per view type and then reused across elements.
			this.sketchView.setParent(page, false, null);
			// Re-centres the sketch after every layout pass of the view tree, so content bound
			// later is centred once it has been laid out.
			this.sketchView.getViewTreeObserver().addOnGlobalLayoutListener(this.sketchView::centre);

			this.title = itemView.findViewById(R.id.picturepager_sketch_title);
		}

		@Override
		void onRecycle() {
			this.sketchView.setBackgroundPicture(null);
		}

		@Override
		void onBind(@NonNull JSONObject element, @NonNull OnClickDelegate<JSONObject> onClickDelegate) {
			JSONObject overlay = element.optJSONObject("overlay");
			JSONArray nodes = element.optJSONArray("nodes");
			Picture base = Picture.fromJSON(element.optJSONObject("background"));
			this.sketchView.setBackgroundPicture(base);
			// "overlay" and "nodes" are optional. A missing one is set empty, so a rebound holder
			// drops what the previous element drew.
			this.sketchView.setOverlay(overlay != null ? overlay : new JSONObject());
			this.sketchView.getDrawable().setNodes(nodes);

			this.title.setBackground(new GradientDrawable());
			this.title.setText(JsEnv.nonNullString(element, "title"));
			itemView.setOnClickListener((v) -> onClickDelegate.onClick(element));
			itemView.setOnLongClickListener((v) -> onClickDelegate.onLongClick(element));
		}
	}

	/**
	 * Unlike the other holders, this one looks up its views during onBind, so onRecycle relies on
	 * a bind having already run.
	 */
	private static class PictureAndTextRecyclerViewHolder extends BaseViewHolder {
		private EnThumbnail thumbnail;
		private EnTextView title;

		PictureAndTextRecyclerViewHolder(@NonNull View itemView) {
			super(itemView);
		}

		@Override
		void onRecycle() {
			thumbnail.setPicture(null);
			title.setBackground(null);
		}

		@Override
		void onBind(@NonNull JSONObject element, @NonNull OnClickDelegate<JSONObject> onClickDelegate) {
			Picture picture = new Picture(element.optJSONObject("picture"));
			this.thumbnail = itemView.findViewById(R.id.picturepager_picture_and_text_thumbnail);
			thumbnail.setPicture(picture);
			this.title = itemView.findViewById(R.id.picturepager_picture_and_text_title);
			title.setBackground(new GradientDrawable());
			title.setText(JsEnv.nonNullString(element, "title"));
			itemView.setOnClickListener((v) -> onClickDelegate.onClick(element));
			itemView.setOnLongClickListener((v) -> onClickDelegate.onLongClick(element));
		}
	}

	/**
	 * The inflated root view is itself the thumbnail, so no child lookups are needed.
	 */
	private static class PictureRecyclerViewHolder extends BaseViewHolder {
		PictureRecyclerViewHolder(@NonNull View itemView) {
			super(itemView);
		}

		@Override
		void onRecycle() {
			((EnThumbnail)itemView).setPicture(null);
		}

		@Override
		void onBind(@NonNull JSONObject element, @NonNull OnClickDelegate<JSONObject> onClickDelegate) {
			Picture picture = new Picture(element.optJSONObject("picture"));
			((EnThumbnail) itemView).setPicture(picture);
			itemView.setOnClickListener((v) -> onClickDelegate.onClick(element));
			itemView.setOnLongClickListener((v) -> onClickDelegate.onLongClick(element));
		}
	}

	/**
	 * Owning page, handed to sketch holders and used to raise the click events.
	 */
	private final BasePage page;
	/**
	 * Starts empty so the count and view-type lookups work before setData is called.
	 */
	private JSONArray data = new JSONArray();
	public PicturePagerRecyclerAdapter(@NonNull final BasePage page) {
		this.page = page;
	}

	@NonNull
	@Override
	public BaseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, @ViewTypes int viewType) {
		final LayoutInflater inflater = LayoutInflater.from(parent.getContext());

		switch(viewType) {
			case ViewTypes.PICTURE: {
				View view = inflater.inflate(R.layout.picturepager_picture, parent, false);
				return new PictureRecyclerViewHolder(view);
			}
			case ViewTypes.PICTURE_AND_TEXT: {
				View view = inflater.inflate(R.layout.picturepager_picture_and_text, parent, false);
				return new PictureAndTextRecyclerViewHolder(view);
			}
			case ViewTypes.SKETCH: {
				View view = inflater.inflate(R.layout.picturepager_sketch, parent, false);
				return new SketchRecyclerViewHolder(view, page);
			}
			case ViewTypes.VIDEO: {
				View view = inflater.inflate(R.layout.picturepager_video, parent, false);
				return new VideoRecyclerViewHolder(view);
			}
			case ViewTypes.TEXT: {
				View view = inflater.inflate(R.layout.picturepager_text, parent, false);
				return new TextRecyclerViewHolder(view);
			}
			case ViewTypes.ASSET_INFO: {
				return new AssetInfoRecyclerViewHolder(inflater.inflate(R.layout.picturepager_asset_info, parent, false));
			}
		}

		throw new RuntimeException("Unknown view type: " + viewType);
	}

	@Override
	public void onBindViewHolder(@NonNull BaseViewHolder holder, int position) {
		// The adapter passes itself as the click delegate, so every holder's taps arrive at
		// onClick and onLongClick below.
		holder.onBind(data.optJSONObject(position), this);
	}

	@Override
	public int getItemCount() {
		return data.length();
	}

	@Override
	public void setData(final JSONArray data) {
		this.data = data;
		// Full refresh with no diffing: every visible row is rebound.
		notifyDataSetChanged();
	}

	@Override
	public int getItemViewType(int position) {
		// Positions outside the array fall back to the base class's view type.
		if (position >= 0 && position < data.length()) {
			// A missing "type" gives the empty string, so for example {"event":"x"} maps to
			// UNKNOWN.
			return getViewTypeForString(JsEnv.nonNullString(data.optJSONObject(position), "type"));
		}

		return super.getItemViewType(position);
	}

	private int getViewTypeForString(@NonNull String type_string) {
		if ("".equals(type_string)) {
			return ViewTypes.UNKNOWN;
		}

		// Matching is exact and case sensitive, so "picture" maps to UNKNOWN.
		switch(type_string) {
			case "PICTURE":
				return ViewTypes.PICTURE;
			case "PICTURE_AND_TEXT":
				return ViewTypes.PICTURE_AND_TEXT;
			case "SKETCH":
				return ViewTypes.SKETCH;
			case "VIDEO":
				return ViewTypes.VIDEO;
			case "TEXT":
				return ViewTypes.TEXT;
			case "ASSET_INFO":
				return ViewTypes.ASSET_INFO;
			default:
				return ViewTypes.UNKNOWN;
		}
	}

	@Override
	public void onClick(@NonNull JSONObject item) {
		// The event name comes from the element's "event" string and the element itself is the
		// payload, so {"event":"open"} triggers "open".
		page.trigger(JsEnv.nonNullString(item, "event"), item);
	}

	@Override
	public boolean onLongClick(@NonNull JSONObject item) {
		// For example "open" becomes "open:longpress". Returning true consumes the long press, so
		// no tap follows it.
		page.trigger(JsEnv.nonNullString(item, "event") + ":longpress", item);
		return true;
	}
}
