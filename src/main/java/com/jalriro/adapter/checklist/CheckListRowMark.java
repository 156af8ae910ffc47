package com.jalriro.adapter.checklist;

import com.jalriro.R;

/**
 * The mark beside a checklist attribute, named by its JSON "mark" value.
 */
public enum CheckListRowMark {
	check(R.drawable.box_assign_check),
	cross(R.drawable.box_assign_cross);
	
	private final int resource;
	
	CheckListRowMark(int resource) {
		this.resource = resource;
	}
	
	public int getResource() {
		return resource;
	}
}
