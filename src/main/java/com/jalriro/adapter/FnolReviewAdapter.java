/*
 * Lays out review sections as list rows. Each JSON entry of the array given to setData becomes a
 * Section with one title row, followed by as many picture rows as its pictures need at three per
 * row. Positions are absolute across all sections, so each lookup first walks the sections to find
 * the one that owns a position. The RowType for that position then builds a view in code on first
 * use and binds it on every call. Titles and thumbnails share the one click listener passed to the
 * constructor and tell clicks apart by the ClickTag stored on the view.
 */
package com.jalriro.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.jalriro.R;
import com.jalriro.jsenv.JsEnv;
import com.jalriro.model.picture.Picture;
import com.jalriro.page.internal.ClickTag;
import com.jalriro.ui.EnAspectLinearLayout;
import com.jalriro.ui.EnButton2;
import com.jalriro.ui.EnButton2LinearLayout;
import com.jalriro.ui.EnTextView;
import com.jalriro.ui.EnThumbnail;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FnolReviewAdapter extends BaseAdapter {
	/**
	 * Pictures per row, and also the weight sum of each picture row.
	 */
	private static final int NUP = 3;
	private static final String SPEC_TITLE = "title";
	private static final String SPEC_TITLE_TAG = "title_tag";

	private static final String SPEC_PICTURES = "pictures";
	private static final String SPEC_PICTURES_PICTURE = "picture";

	/**
	 * Each type builds its views in code with fixed ids in instantiate and fills them in convert.
	 * The ordinal is used as the view type, so the order of the constants decides the type
	 * numbers.
	 */
	public enum RowType {
		TITLE_ROW() {

			@Override
			public View instantiate(ViewGroup parent) {
				Context context = parent.getContext();
				Resources res = context.getResources();

				FrameLayout postTitle = new FrameLayout(context);
				final int paddingTop = res.getDimensionPixelOffset(R.dimen.skipLarge);

				postTitle.setPadding(0, paddingTop, 0, 0);
				LinearLayout bg = new EnButton2LinearLayout(context);
				bg.setId(R.id.fnol_review_title_background);
				bg.setOrientation(LinearLayout.VERTICAL);
				postTitle.addView(bg);

				EnTextView title = new EnTextView(context);
				title.setId(R.id.fnol_review_title_title);
				title.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.textHuge));
				title.setGravity(Gravity.CENTER);

				EnTextView subtitle = new EnTextView(context);
				subtitle.setId(R.id.fnol_review_title_subtitle);
				subtitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.textBase));
				subtitle.setGravity(Gravity.CENTER);

				bg.addView(title, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				bg.addView(subtitle, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

				return postTitle;
			}

			@Override
			public void convert(View v, int position, Section section, View.OnClickListener clickListener) {
				Resources res = v.getResources();
				EnButton2LinearLayout background = (EnButton2LinearLayout) v.findViewById(R.id.fnol_review_title_background);
				JSONObject title_tag = section.spec.optJSONObject(SPEC_TITLE_TAG);
				// The tag carries the spec's title_tag object, so the shared listener can tell
				// which section's title was clicked.
				background.setTag(new ClickTag("title-click", title_tag));

				EnTextView title = (EnTextView) background.findViewById(R.id.fnol_review_title_title);
				title.setText(JsEnv.nonNullString(section.spec, SPEC_TITLE));

				EnTextView subtitle = (EnTextView) background.findViewById(R.id.fnol_review_title_subtitle);
				// Each spec needs a pictures array, because its length is read directly. With
				// photos, the title sits on a clear background that takes no clicks. With none, it
				// turns gray, shows a prompt and takes the shared listener.
				boolean hasPictures = section.spec.optJSONArray(SPEC_PICTURES).length() > 0;
				if (hasPictures) {
					title.setTextColor(res.getColor(R.color.enBlack));
					subtitle.setVisibility(View.GONE);
					background.setColor(EnButton2.Button2Color.clear);
					background.setOnClickListener(null);
				} else {
					int white = res.getColor(R.color.enWhite);
					background.setColor(EnButton2.Button2Color.gray);
					title.setTextColor(white);
					subtitle.setTextColor(white);
					subtitle.setVisibility(View.VISIBLE);
					subtitle.setText(R.string.click_to_add_photos);
					background.setOnClickListener(clickListener);
				}
			}
		}, PICTURE_ROW() {

			@Override
			public View instantiate(ViewGroup parent) {
				LinearLayout picture_row = new EnAspectLinearLayout(parent.getContext());
				picture_row.setGravity(Gravity.CENTER_HORIZONTAL);
				return picture_row;
			}

			@Override
			public void convert(View v, int position, Section section, View.OnClickListener clickListener) {
				Resources res = v.getResources();
				final int skip_small = res.getDimensionPixelOffset(R.dimen.skipSmall);
				final int skip_medium = res.getDimensionPixelOffset(R.dimen.skipMedium);
				EnAspectLinearLayout picture_row = (EnAspectLinearLayout) v; // instantiated by instantiate()
				// The weight sum stays at nup even on a short last row. Each thumbnail therefore
				// keeps a third of the width, and the centre gravity places the remaining columns
				// in the middle.
				picture_row.setWeightSum(section.nup);
				// Example: in a section starting at 0 with 4 pictures, position 1 gives first_col
				// 0 and 3 columns, and position 2 gives first_col 3 and min(3, 4-3) = 1 column.
				int first_col = (position - section.start - 1) * section.nup;
				JSONArray pictures = section.spec.optJSONArray(SPEC_PICTURES);
				int num_columns = Math.max(0, Math.min(section.nup, pictures.length() - first_col));

				// remove columns if we have too many
				while (picture_row.getChildCount() > num_columns)
					picture_row.removeViewAt(0);
				// add columns if we have too few
				while (picture_row.getChildCount() < num_columns) {
					EnThumbnail thumbnail = new EnThumbnail(picture_row.getContext());
					// The listener is attached only when a thumbnail is created. A reused
					// thumbnail keeps it, and only its picture and tag are bound again.
					thumbnail.setOnClickListener(clickListener);
					picture_row.addView(thumbnail, new LinearLayout.LayoutParams(0, -1, 1));
				}
				// The first picture row of a section gets the smaller top gap, and later rows get
				// the medium gap. Only columns after the first get a left gap.
				picture_row.setPadding(0, first_col == 0 ? skip_small : skip_medium, 0, 0);
				for (int i = 0; i < num_columns; i++) {
					EnThumbnail thumbnail = (EnThumbnail) picture_row.getChildAt(i);
					thumbnail.setPadding(i == 0 ? 0 : skip_medium, 0, 0, 0);

					JSONObject picture = pictures.optJSONObject(first_col + i);
					// Each pictures entry must be an object, and its picture field is wrapped in a
					// Picture for display.
					thumbnail.setPicture(new Picture(picture.optJSONObject(SPEC_PICTURES_PICTURE)));
					thumbnail.setTag(new ClickTag("picture-click", picture));
				}
			}
		};

		public abstract View instantiate(ViewGroup parent);

		public abstract void convert(View v, int position, Section section, View.OnClickListener clickListener);
	}

	public static final int ROW_TYPE_COUNT = RowType.values().length;

	/**
	 * The rows of one section run from start to start + num_rows - 1, and the first of them is the
	 * title.
	 */
	private static class Section {
		final int start;
		final int num_rows;
		final int nup;
		final int num_picture_rows;
		final JSONObject spec;

		Section(int start, JSONObject spec, int nup) {
			this.start = start;
			this.spec = spec;
			this.nup = nup;
			JSONArray pictures = spec.optJSONArray(SPEC_PICTURES);
			// Example: 4 pictures at nup 3 give ceil(1.33) = 2 picture rows and 3 rows in all,
			// while 0 pictures give only the title row.
			num_picture_rows = (int) Math.ceil(((double) pictures.length()) / nup);
			num_rows = num_picture_rows + 1;
		}

		public RowType getRowType(int position) {
			if (position == start)
				return RowType.TITLE_ROW;
			else
				return RowType.PICTURE_ROW;
		}
	}

	ArrayList<Section> sections;
	View.OnClickListener onclick;

	public void setData(JSONArray array) {
		sections = new ArrayList<>();
		int start = 0;
		// Each section starts right after the previous one. Example: picture counts 4, 0 and 3
		// give starts 0, 3 and 4, and six rows in total.
		for (int i = 0, n = array.length(); i < n; i++) {
			Section section = new Section(start, array.optJSONObject(i), NUP);
			start += section.num_rows;
			sections.add(section);
		}
		notifyDataSetChanged();
	}

	public FnolReviewAdapter(View.OnClickListener onclick) {
		this.onclick = onclick;
	}

	@Override
	public int getCount() {
		if (sections == null)
			return 0;
		int last_index = sections.size();
		if (last_index == 0)
			return 0;
		Section last_section = sections.get(last_index - 1);
		// The row count is the end of the last section, because the sections are contiguous from
		// 0.
		return last_section.start + last_section.num_rows;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return ROW_TYPE_COUNT;
	}

	private Section sectionFromRowIndex(int row_index) {
		// Subtracts each section's row count until the remaining index falls inside a section.
		// Example with starts 0, 3 and 4: position 4 passes 3 rows, then 1 more, and lands in the
		// third section at offset 0.
		for (Section section : sections) {
			if (row_index < section.num_rows)
				return section;
			row_index -= section.num_rows;
		}
		// Reached only for an index at or beyond getCount.
		throw new RuntimeException("index " + row_index + " out of range");
	}

	@Override
	public int getItemViewType(int position) {
		Section section = sectionFromRowIndex(position);
		// getRowType receives the absolute position, not the offset, because it compares against
		// the section's absolute start.
		RowType type = section.getRowType(position);
		return type.ordinal();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Section section = sectionFromRowIndex(position);
		RowType type = section.getRowType(position);
		if (convertView == null) {
			convertView = type.instantiate(parent);
		}
		// convert runs on both new and recycled views, so everything a row shows must be set
		// there.
		type.convert(convertView, position, section, onclick);
		return convertView;

	}
}
