/*
 * Reconciles a ViewGroup's children with a JSON array of key/child entries, keeping one Slot per
 * key so a key reuses its primitive across renders. Children are removed and re-added only when
 * the count, the key order, a child's node type or the key set changes; otherwise each slot
 * updates in place.
 */
package com.jalriro.page.vdom.slot;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.jalriro.page.vdom.render.RenderPass;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

public final class KeyedSlots {

	public final ViewGroup container;

	private ArrayList<String> keyOrder = new ArrayList<>();
	private final HashMap<String, Slot> keyToSlot = new HashMap<>();

	public KeyedSlots(ViewGroup container) {
		this.container = container;
	}

	public void render(@NonNull RenderPass renderPass, @NonNull JSONArray vdom) {
		// A change in length always forces the children to be re-added.
		boolean isOrderStable = keyOrder.size() == vdom.length();

		final ArrayList<String> nextKeyOrder = new ArrayList<>(vdom.length());
		final ArrayList<Slot.ReplaceTransaction> renderTransactions = new ArrayList<>(vdom.length());
		for (int i = 0; i < vdom.length(); ++i) {
			final JSONObject domKeyPair = vdom.optJSONObject(i);
			final String nextKey = domKeyPair.optString("key");
			final JSONObject nextVdom = domKeyPair.optJSONObject("child");

			nextKeyOrder.add(nextKey);

			if (isOrderStable && !keyOrder.get(i).equals(nextKey)) {
				isOrderStable = false;
			}

			Slot slot = keyToSlot.get(nextKey);
			if (slot == null) {
				slot = new Slot();
				keyToSlot.put(nextKey, slot);
			}
			final Slot.ReplaceTransaction replaceTransaction = slot.replace(renderPass, nextVdom);
			renderTransactions.add(replaceTransaction);
			if (replaceTransaction.remount) {
				isOrderStable = false;
			}
		}

		// Keys kept from earlier renders but absent now are stale, and any stale key forces the
		// rebuild branch, the only place their slots are destroyed.
		final HashSet<String> stale = new HashSet<>(keyToSlot.keySet());
		stale.removeAll(nextKeyOrder);
		if (stale.size() > 0) {
			isOrderStable = false;
		}

		// The rebuild saves the focused child, clears the container, destroys stale slots, and
		// adds every new view in array order. It then asks the saved child for focus again. For
		// example, keys [a,b] becoming [b,a] keep both slots but re-add b's view, then a's.
		if (!isOrderStable) {
			final View focusedChild = container.getFocusedChild();
			container.removeAllViews();

			for (String staleKey : stale) {
				final Slot slot = keyToSlot.get(staleKey);
				slot.destroy();
				keyToSlot.remove(staleKey);
			}

			for (Slot.ReplaceTransaction next : renderTransactions) {
				container.addView(next.newView);
			}

			if (focusedChild != null) {
				focusedChild.requestFocus();
			}
		}

		// Primitives render only after their views are in the container; execute() also destroys
		// any replaced primitive.
		for (Slot.ReplaceTransaction next : renderTransactions) {
			next.execute();
		}

		keyOrder = nextKeyOrder;
	}

	public void destroy() {
		container.removeAllViews();
		for (Slot slot : keyToSlot.values()) {
			slot.destroy();
		}

		keyOrder.clear();
		keyToSlot.clear();
	}
}
