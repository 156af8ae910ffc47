/*
 * Lets a for-each loop walk a JSONArray as JSON objects: each iterator keeps its own index and
 * reads positions from 0 up to the array's current length.
 */
package com.jalriro.util;

import androidx.annotation.NonNull;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONArrayIterable implements Iterable<JSONObject> {
	private final JSONArray array;

	public JSONArrayIterable(JSONArray array) {
		this.array = array;
	}

	@NonNull
	@Override
	public Iterator<JSONObject> iterator() {
		return new JSONArrayIterator(this.array);
	}

	public static class JSONArrayIterator implements Iterator<JSONObject> {
		private final JSONArray array;
		private int index;

		public JSONArrayIterator(JSONArray array) {
			this.array = array;
			this.index = 0;
		}

		@Override
		public boolean hasNext() {
			return this.index < this.array.length();
		}

		@Override
		public JSONObject next() {
			// optJSONObject yields null for an element that isn't an object, so callers can get
			// null items.
			return this.array.optJSONObject(this.index++);
		}
	}
}
