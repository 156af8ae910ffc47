/*
 * Wraps one child element, described by the "child" prop, in a vertical ScrollView that stretches
 * the child to at least the viewport height. Each render applies the style props and swaps the
 * child view when its Slot reports a remount.
 */
package com.jalriro.page.vdom.primitive;

import android.view.View;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalriro.page.vdom.render.Orchestrator;
import com.jalriro.page.vdom.render.RenderPass;
import com.jalriro.page.vdom.slot.Slot;

import org.json.JSONObject;

public final class VerticalScrollPrimitive extends Primitive {
	private static final String CHILD = "child";

	@NonNull private final ScrollView root;
	@NonNull private final Slot child;

	public VerticalScrollPrimitive(@NonNull final Orchestrator orchestrator) {
		this.root = new ScrollView(orchestrator.context);
		this.root.setFillViewport(true);
		this.child = new Slot();
	}

	@NonNull
	@Override
	public View getRootView() {
		return this.root;
	}

	@Override
	public void render(
			@NonNull final RenderPass pass,
			@Nullable final JSONObject oldProps,
			@NonNull final JSONObject newProps
	) {
		renderStyled(this.root, oldProps, newProps);
		final Slot.ReplaceTransaction replaceTransaction =
				this.child.replace(pass, newProps.optJSONObject(CHILD));

		// The new view is attached to the ScrollView before execute() runs the transaction;
		// ScrollView accepts one child, so the old one is removed first.
		if (replaceTransaction.remount) {
			this.root.removeAllViews();
			this.root.addView(replaceTransaction.newView);
		}

		replaceTransaction.execute();
	}

	@Override
	public void destroy(@NonNull final JSONObject oldProps) {
		// Detaches the child view before the slot tears down its content.
		this.root.removeAllViews();
		this.child.destroy();
	}
}
