/*
 * An EditText whose text color and background come from one of two EditStyle variants, chosen by
 * the first EnEditText attribute or passed in directly. Each constructor applies the style before
 * setup sets the text size. setLinksEnabled adds a TextWatcher that turns web URLs into link spans
 * after each edit and then picks a matching movement method. hideKeyboardOnBack makes the release
 * of the back key, seen before the IME, run a caller's callback in place of the default handling.
 */
package com.jalriro.ui;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.ArrowKeyMovementMethod;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.widget.EditText;

import com.jalriro.R;
import com.jalriro.page.form.part.EnLinkMovementMethod;
import com.jalriro.ui.brand.Brand;
import com.jalriro.ui.brand.FilterableStateListDrawable;

import java.util.concurrent.Callable;

public class EnEditText extends EditText {
	/**
	 * Each constant builds a FilterableStateListDrawable; states are added most specific first,
	 * because a state list uses the first entry whose state set the view satisfies.
	 */
	enum EditStyle {
		normal {
			void setupBackground(EnEditText edittext) {
				Resources resources = edittext.getResources();
				edittext.setTextColor(resources.getColor(R.color.enBlack));

				Drawable normal = resources.getDrawable(R.drawable.edittext_normal);
				Drawable disabled = resources.getDrawable(R.drawable.edittext_disabled);
				Drawable active = resources.getDrawable(R.drawable.edittext_highlight);
				ColorMatrixColorFilter color_filter = Brand.getFilter(Brand.getPrimary());

				// Focused or pressed shows the highlight drawable with the brand primary filter,
				// and plain enabled shows the normal drawable. EMPTY_STATE_SET matches any state,
				// so it catches the disabled case last.
				FilterableStateListDrawable sld = new FilterableStateListDrawable();
				sld.addState(ENABLED_FOCUSED_STATE_SET, active, color_filter);
				sld.addState(PRESSED_ENABLED_STATE_SET, active, color_filter);
				sld.addState(ENABLED_STATE_SET, normal);
				sld.addState(EMPTY_STATE_SET, disabled);
				edittext.setBackgroundDrawable(sld);
			}
		},
		group {
			void setupBackground(EnEditText edittext) {
				Resources resources = edittext.getResources();
				edittext.setTextColor(resources.getColor(R.color.enBlack));

				Drawable background = resources.getDrawable(R.drawable.edittext_group);
				ColorMatrixColorFilter primaryFilter = Brand.getFilter(Brand.getPrimary());
				ColorMatrixColorFilter highlightFilter = Brand.getFilter(Brand.getHighlight());

				// One drawable serves every entry and only the filter changes: primary when
				// focused or simply enabled, highlight when pressed. No entry is added for the
				// disabled state.
				FilterableStateListDrawable sld = new FilterableStateListDrawable();
				sld.addState(ENABLED_FOCUSED_STATE_SET, background, primaryFilter);
				sld.addState(PRESSED_ENABLED_STATE_SET, background, highlightFilter);
				sld.addState(ENABLED_STATE_SET, background, primaryFilter);
				edittext.setBackgroundDrawable(sld);
			}
		};
		abstract void setupBackground(EnEditText button);
	}

	/**
	 * Cached so an XML attribute integer can pick a style by ordinal: 0 is normal and 1 is group.
	 */
	final static EditStyle[] EDIT_STYLES = EditStyle.values();

	private TextWatcher linksTextWatcher;
	private boolean overrideBack = false;
	private Callable<Void> hideKeyboard;


	public EnEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.EnEditText);
		// The attribute at index 0 holds the ordinal, and a missing attribute gives the default 0,
		// which selects normal.
		EditStyle style = EDIT_STYLES[a.getInt(0, 0)];
		a.recycle();
		style.setupBackground(this);
		setup();
	}

	public EnEditText(Context context, EditStyle style) {
		super(context);
		style.setupBackground(this);
		setup();
	}

	public EnEditText(Context context) {
		this(context, EditStyle.normal);
		setup();
	}

	void setup() {
		setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.textLarge));
	}

	/**
	 * Link-aware movement is used only while the links watcher exists and the text is non-empty;
	 * in every other case arrow-key movement keeps normal cursor handling.
	 */
	private void setCorrectMovementMethod() {
		if (linksTextWatcher != null && this.getText().length() > 0) {
			setMovementMethod(EnLinkMovementMethod.getInstance());
		}
		else {
			setMovementMethod(ArrowKeyMovementMethod.getInstance());
		}
	}

	public void setLinksEnabled(boolean enabled) {
		if (enabled) {
			// The watcher is kept while links are enabled, so the same instance can be passed to
			// removeTextChangedListener later.
			if (linksTextWatcher == null) {
				this.linksTextWatcher = new TextWatcher() {
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
						// DO NOTHING
					}

					@Override
					public void afterTextChanged(Editable s) {
						// Runs after each edit, so typed or pasted URLs become spans. The movement
						// method is chosen again because the text may have gone from empty to
						// non-empty, or back.
						Linkify.addLinks(s, Linkify.WEB_URLS);
						setCorrectMovementMethod();
					}
				};
			}
			// Removing before adding keeps the watcher from being registered twice when links are
			// enabled more than once.
			removeTextChangedListener(this.linksTextWatcher);
			addTextChangedListener(this.linksTextWatcher);
		}
		else {
			removeTextChangedListener(this.linksTextWatcher);
			// With the field cleared, setCorrectMovementMethod falls back to arrow-key movement.
			this.linksTextWatcher = null;
		}
		setCorrectMovementMethod();
	}

	/**
	 * Stores the callback that onKeyPreIme runs. Nothing in this class sets overrideBack back to
	 * false.
	 */
	public void hideKeyboardOnBack(Callable<Void> hideKeyboard) {
		overrideBack = true;
		this.hideKeyboard = hideKeyboard;
	}

	/**
	 * Override the soft keyboard close method so we can add callbacks
	 * @return true if keyboard closing event was handled
	 */
	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		// Only ACTION_UP is acted on, so the key-down still gets the default pre-IME handling.
		// Returning true after the callback consumes the release.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
			if (overrideBack) {
				try {
					hideKeyboard.call();
					return true;
				} catch (Exception e) {
					// If the callback throws, the back key gets the default pre-IME handling.
					return super.onKeyPreIme(keyCode, event);
				}
			}
		}
		return super.onKeyPreIme(keyCode, event);
	}
}
