package com.jalriro.ui.brand;

import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;

import java.util.ArrayList;

/**
 * A StateListDrawable whose states may each carry a colour filter. The filter is put on the
 * state's drawable when that state is chosen, so one drawable can serve several states with
 * different filters.
 */
public class FilterableStateListDrawable extends StateListDrawable {

	private final ArrayList<int[]> stateSets = new ArrayList<>();
	private final ArrayList<ColorFilter> filters = new ArrayList<>();

	/**
	 * A state added without a filter shows its drawable unfiltered.
	 */
	@Override
	public void addState(int[] stateSet, Drawable drawable) {
		addState(stateSet, drawable, null);
	}

	public void addState(int[] stateSet, Drawable drawable, ColorFilter filter) {
		// Recorded first, because super.addState already calls onStateChange.
		stateSets.add(stateSet);
		filters.add(filter);
		super.addState(stateSet, drawable);
	}

	@Override
	protected boolean onStateChange(int[] stateSet) {
		boolean changed = super.onStateChange(stateSet);
		// StateListDrawable's constructor already calls this, before the lists exist.
		if (stateSets == null) {
			return changed;
		}
		// The first matching state wins, as in StateListDrawable itself.
		for (int i = 0; i < stateSets.size(); i++) {
			if (StateSet.stateSetMatches(stateSets.get(i), stateSet)) {
				Drawable current = getCurrent();
				if (current != null) {
					current.setColorFilter(filters.get(i));
				}
				return true;
			}
		}
		return changed;
	}
}
