/*
 * Builds styled text from a JSON array of span objects, appending each object's text in order and
 * styling just that run. Bold, italic and underline flags default to false. An optional size names
 * a TextSize constant whose pixel size comes from dimension resources.
 */
package com.jalriro.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;

import com.jalriro.R;
import com.jalriro.jsenv.JsEnv;

import org.json.JSONArray;
import org.json.JSONObject;

public class EnMarkup {
	enum TextSize {
		base {
			@Override
			int getSize(Resources res) { return res.getDimensionPixelSize(R.dimen.textBase); }
		},
		large {
			@Override
			int getSize(Resources res) { return res.getDimensionPixelSize(R.dimen.textLarge); }
		};

		abstract int getSize(Resources res);
	}

	public static SpannableStringBuilder build(Context c, JSONArray spans) {
		SpannableStringBuilder out = new SpannableStringBuilder();
		int jsonLength = spans.length();
		// start moves to the built length before each new run, so each style covers only its own
		// text: with 'Hi' then ' there', the second run spans 2 to 8.
		for(int i = 0, start = 0; i < jsonLength; start = out.length(), i++) {
			JSONObject span = spans.optJSONObject(i);

			out.append(JsEnv.nonNullString(span, "text"));
			if(span.optBoolean("bold", false)) {
				out.setSpan(new StyleSpan(Typeface.BOLD), start, out.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			}
			if(span.optBoolean("italic", false)) {
				out.setSpan(new StyleSpan(Typeface.ITALIC), start, out.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			}
			if(span.optBoolean("underline", false)) {
				out.setSpan(new UnderlineSpan(), start, out.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			}
			if(span.has("size")) {
				// valueOf accepts only 'base' or 'large'; any other name throws
				// IllegalArgumentException.
				int size = TextSize.valueOf(JsEnv.nonNullString(span, "size")).getSize(c.getResources());
				out.setSpan(new AbsoluteSizeSpan(size), start, out.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			}
		}
		return out;
	}
}
