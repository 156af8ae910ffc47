package com.jalriro.model.sketch;

import android.view.MotionEvent;

/**
 * A simple system for disptaching touch events to it's listeners
 *  if you want >1 event handler, this will determine which one
 *  will get what event, knowing which one handled previous
 *  events. That way you don't have to get it on the DOWN event,
 *  and the firt handler be clever, you get a chance.
 */
public class TouchDispatcher
{
	/**
	 * Bit i is set while listener i still takes part in the gesture. Shifts wrap past 31, so only
	 * 32 listeners get distinct bits.
	 */
	int bitset;
	final Listener[] listeners;
	
	public
	TouchDispatcher(Listener[] list)
	{
		listeners = list;
	}
	
	public boolean
	onTouchEvent(MotionEvent event)
	{
		// only handle the first one
		boolean got_handler = false;
		
		int action = event.getAction();
		
		if (action == MotionEvent.ACTION_DOWN)
		{
			// DOWN reaches every listener whatever filter or dispatch return, and all of them
			// qualify.
			bitset = 0;
			for (int i=0; i<listeners.length; ++i)
			{
				bitset |= 1 << i;
				listeners[i].dispatch(event);
			}
			got_handler = true;
		}
		else
		{
			// dispatch event to the current elements
			
			int new_bitset = bitset;
			
			for (int i=0; i<listeners.length; ++i)
			{
				// The first qualified listener whose filter accepts and whose dispatch returns
				// true ends the search. Listeners after it, unqualified ones and rejected ones
				// lose their bit. A listener whose dispatch returns false keeps its bit.
				if (!got_handler)
					if (isQualified(bitset, i))
						if (listeners[i].filter(event))
						{
							got_handler |= listeners[i].dispatch(event);
							continue;
						}
				
				new_bitset &= ~(1 << i);
			}
			
			// Listeners dropped on this event receive a CANCEL copy so they can reset.
			if (bitset != new_bitset)
			{
				// things changed, cancel ones that didn't get refired
				MotionEvent emu = MotionEvent.obtain(event);
				emu.setAction(MotionEvent.ACTION_CANCEL);
				for (int i=0; i<listeners.length; ++i)
					if (isQualified(bitset, i) && !isQualified(new_bitset, i))
						listeners[i].dispatch(emu);
				emu.recycle();
			}
			bitset = new_bitset;
			
			// Always true, so the view keeps receiving the gesture.
			got_handler = true;
		}
		
		return got_handler;
	}
	
	static boolean
	isQualified(int bitset, int idx)
	{ return (bitset & (1 << idx)) != 0; }
	
	public static abstract class
	Listener
	{
		public abstract boolean dispatch(MotionEvent e);
		public boolean filter(MotionEvent e) { return true; }
	}
}
