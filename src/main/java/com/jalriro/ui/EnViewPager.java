package com.jalriro.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager with optional prev and next buttons, which page back and forward and are hidden at
 * the ends. With an EnViewPager.Adapter several pages may show at once; next then hides once the
 * last page is in view.
 */
public class EnViewPager extends ViewPager {

	public static abstract class Adapter extends FragmentPagerAdapter {
		public Adapter(FragmentManager fm) {
			super(fm);
		}

		/**
		 * Number of pages shown side by side.
		 */
		public abstract int getNup();
	}

	View prev = null;
	View next = null;
	boolean observing = false;

	final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			updatePagerButtons();
		}
	};

	public EnViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);

		addOnPageChangeListener(new SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				updatePagerButtons();
			}
		});
	}

	public void setPagerButtons(View prev, View next) {
		this.prev = prev;
		this.next = next;

		prev.setOnClickListener(v -> setCurrentItem(getCurrentItem() - 1, true));
		next.setOnClickListener(v -> setCurrentItem(getCurrentItem() + 1, true));
		updatePagerButtons();
	}

	@Override
	public void setAdapter(PagerAdapter adapter) {
		observe(false);
		super.setAdapter(adapter);
		observe(isAttachedToWindow());
		updatePagerButtons();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		observe(true);
		updatePagerButtons();
	}

	/**
	 * The adapter usually outlives the view, so it is watched only while the view is attached.
	 */
	@Override
	protected void onDetachedFromWindow() {
		observe(false);
		super.onDetachedFromWindow();
	}

	void observe(boolean on) {
		PagerAdapter adapter = getAdapter();
		if (adapter == null || on == observing) {
			return;
		}
		observing = on;
		if (on) {
			adapter.registerDataSetObserver(observer);
		} else {
			adapter.unregisterDataSetObserver(observer);
		}
	}

	void updatePagerButtons() {
		if (prev == null || next == null) {
			return;
		}
		PagerAdapter adapter = getAdapter();
		int count = adapter == null ? 0 : adapter.getCount();
		int nup = adapter instanceof Adapter ? ((Adapter) adapter).getNup() : 1;
		int current = getCurrentItem();

		prev.setVisibility(current > 0 ? View.VISIBLE : View.GONE);
		// Example: 5 pages shown 2 at a time; at page 3 the pages 3 and 4 are in view, so next hides.
		next.setVisibility(current + nup < count ? View.VISIBLE : View.GONE);
	}
}
