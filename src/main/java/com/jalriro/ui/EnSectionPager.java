/*
 * Drives a sectioned picture pager: section_data is a JSON array of sections, each giving a
 * "title" for the toggle bar and a "data" array for the pager adapter. init binds the views and
 * adapter, and destroy drops them while remembering the current page. setSectionData may arrive
 * before or after init, since update does nothing until views, adapter and data are all present.
 * Choosing another section on the toggle bar resets to its first page.
 */
package com.jalriro.ui;

import android.view.View;

import com.jalriro.R;
import com.jalriro.adapter.PicturePagerAdapter;
import com.jalriro.jsenv.JsEnv;
import com.jalriro.page.internal.Trigger;

import org.json.JSONArray;
import org.json.JSONObject;

public class EnSectionPager
{
	final Trigger		trigger;
	EnViewPager 		pager = null;
	EnPicturePagerPlaceholderLayout placeholder = null;
	EnTextView			placeholder_line1 = null;
	EnTextView			placeholder_line2 = null;
	EnToggleBar 		section_changer = null;
	PicturePagerAdapter adapter = null;
	JSONArray			section_data = null;
	int 				section_index = 0;
	int 				pager_index = 0;
	
	public EnSectionPager(Trigger trigger_) 
	{
		trigger = trigger_;
	}
	
	public void init(View v, PicturePagerAdapter adapter_)
	{
		pager = (EnViewPager)v.findViewById(R.id.section_pager_viewpager);
		pager.setPagerButtons(v.findViewById(R.id.section_pager_viewpager_prev), v.findViewById(R.id.section_pager_viewpager_next));
		placeholder = (EnPicturePagerPlaceholderLayout)v.findViewById(R.id.section_pager_placeholder);
		placeholder_line1 = (EnTextView)placeholder.findViewById(R.id.section_pager_placeholder_line1);
		placeholder_line2 = (EnTextView)placeholder.findViewById(R.id.section_pager_placeholder_line2);
		
		section_changer = (EnToggleBar)v.findViewById(R.id.section_pager_changer);
		section_changer.setListener((toggle_index,event)->
		{
			// Tapping the section already selected fires the trigger with that button's "event"
			// string instead of switching.
			if (section_index == toggle_index)
				trigger.trigger(JsEnv.nonNullString(event, "event"));
			else
			{
				section_index = toggle_index;
				pager_index = 0;
				update();
				if (pager!=null)
					pager.setCurrentItem(pager_index);
			}
		});
		
		adapter = adapter_;
		
		update();	
	}
	
	public void destroy()
	{
		// Saving the page lets a later init restore it when update first attaches the adapter.
		if (pager!=null)
			pager_index = pager.getCurrentItem();
		pager = null;
		placeholder = null;
		placeholder_line1 = null;
		placeholder_line2 = null;
		section_changer = null;
		adapter = null;
	}
	
	public void setSectionData(JSONArray section_data_)
	{
		section_data = section_data_;
		// If the new data has fewer sections than the selected index, e.g. index 3 with 2
		// sections, the selection falls back to the first section and page.
		if (section_data!=null && section_index >= section_data.length())
		{
			section_index = 0;
			pager_index = 0;
		}
		update();
	}
	
	void update()
	{
		if     (pager==null 
			|| adapter==null
			|| section_data==null)
			return;
		
		section_changer.setButtons(section_data, "title", section_index);

		JSONObject section = section_data.optJSONObject(section_index);
		// No sections at all: nothing is shown.
		if     (section==null)
		{
			pager          .setVisibility(View.GONE);
			placeholder        .setVisibility(View.GONE);
			return;
		}
		JSONArray data = section.optJSONArray("data");
		adapter.setData(data);
		// The adapter is attached once per init, which is also when the saved page is applied;
		// later updates only feed it new data through setData.
		if     (pager.getAdapter()==null)
		{
			pager.setAdapter(adapter);
			pager.setCurrentItem(pager_index);
		}
		if     (data.length()>0)
		{
			pager        .setVisibility(View.VISIBLE);
			placeholder        .setVisibility(View.GONE);
		}
		else
		{
			pager          .setVisibility(View.GONE);
			// An empty section shows the placeholder, given the section index and count, with
			// texts from "empty_line1" and "empty_line2".
			placeholder.setSection(section_index, section_data.length());
			placeholder_line1.setText(JsEnv.nonNullString(section, "empty_line1"));
			placeholder_line2.setText(JsEnv.nonNullString(section, "empty_line2"));
			placeholder        .setVisibility(View.VISIBLE);
		}
	}
}
