/*
 * Holds at most one primitive for a position in the vdom tree and updates it from successive JSON
 * nodes. replace() only decides, by comparing node types, whether to reuse the current primitive
 * or create a new one, and returns a ReplaceTransaction. Nothing in the slot changes until
 * execute() runs, so the caller can attach newView first. execute() destroys a replaced primitive,
 * renders the next one with the previous vdom or null, and only then records the new state.
 */
package com.jalriro.page.vdom.slot;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalriro.page.vdom.primitive.AquamanPagerPrimitive;
import com.jalriro.page.vdom.primitive.AquamanPanelPrimitive;
import com.jalriro.page.vdom.primitive.AquamanTextTabPanelPrimitive;
import com.jalriro.page.vdom.primitive.CircleProgressViewPrimitive;
import com.jalriro.page.vdom.primitive.DropdownInputPrimitive;
import com.jalriro.page.vdom.primitive.DryingChamberTitleRowPrimitive;
import com.jalriro.page.vdom.primitive.LinearBoxPrimitive;
import com.jalriro.page.vdom.primitive.LinearChildPrimitive;
import com.jalriro.page.vdom.primitive.MonochromeIconButton;
import com.jalriro.page.vdom.primitive.Primitive;
import com.jalriro.page.vdom.primitive.SecondLevelTitleRowPrimitive;
import com.jalriro.page.vdom.primitive.ShadowBorderBoxPrimitive;
import com.jalriro.page.vdom.primitive.SpanLineTextPrimitive;
import com.jalriro.page.vdom.primitive.TextInputPrimitive;
import com.jalriro.page.vdom.primitive.TopLevelTitleRowPrimitive;
import com.jalriro.page.vdom.primitive.VerticalProgressBarPrimitive;
import com.jalriro.page.vdom.primitive.VerticalScrollPrimitive;
import com.jalriro.page.vdom.render.Orchestrator;
import com.jalriro.page.vdom.render.RenderPass;

import org.json.JSONObject;

public class Slot {

	@Nullable
	private VdomNode currentVdomNode;

	@Nullable
	private Primitive currentPrimitive;

	/**
	 * Example: a current "textInput" followed by "textInput" reuses the primitive, so remount is
	 * false; followed by "linearBox", it creates a LinearBoxPrimitive and remount is true. An
	 * empty slot always creates one.
	 */
	@NonNull
	public ReplaceTransaction replace(@NonNull RenderPass renderPass, @NonNull JSONObject vdom) {
		final VdomNode nextVdomNode = new VdomNode(vdom);
		final boolean remount = currentVdomNode == null || !currentVdomNode.nodeType.equals(nextVdomNode.nodeType);
		final Primitive nextPrimitive = remount
				? nextVdomNode.createPrimitive(renderPass.getOrchestrator())
				: currentPrimitive;

		return new ReplaceTransaction(this, renderPass, currentVdomNode, currentPrimitive, nextVdomNode, nextPrimitive);
	}

	/**
	 * Gives the primitive the vdom it last rendered, then clears both fields so the next replace()
	 * creates a new primitive.
	 */
	public void destroy() {
		if (currentPrimitive != null && currentVdomNode != null) {
			currentPrimitive.destroy(currentVdomNode.vdom);
		}

		currentPrimitive = null;
		currentVdomNode = null;
	}

	public static class ReplaceTransaction {

		@NonNull
		private final Slot holder;

		@NonNull
		public final View newView;

		/**
		 * True exactly when a new primitive was created, since a reused primitive is the same
		 * instance.
		 */
		public final boolean remount;

		@NonNull
		private final RenderPass renderPass;

		@Nullable
		private final VdomNode prevVdomNode;

		@Nullable
		private final Primitive prevPrimitive;

		@NonNull
		private final VdomNode nextVdomNode;

		@NonNull
		private final Primitive nextPrimitive;

		ReplaceTransaction(
				@NonNull Slot holder,
				@NonNull RenderPass renderPass,
				@Nullable VdomNode prevVdomNode,
				@Nullable Primitive prevPrimitive,
				@NonNull VdomNode nextVdomNode,
				@NonNull Primitive nextPrimitive
		) {
			this.holder = holder;
			this.renderPass = renderPass;
			this.prevVdomNode = prevVdomNode;
			this.prevPrimitive = prevPrimitive;
			this.nextVdomNode = nextVdomNode;
			this.nextPrimitive = nextPrimitive;
			this.remount = prevPrimitive != nextPrimitive;
			// Read up front so the caller can attach the view before execute().
			this.newView = nextPrimitive.getRootView();
		}

		/**
		 * The holder's fields change only at the end, so until this runs the slot keeps its
		 * previous node and primitive.
		 */
		public void execute() {
			final JSONObject prevVdom = prevVdomNode == null
					? null
					: prevVdomNode.vdom;

			if (remount) {
				if (prevPrimitive != null && prevVdom != null) {
					prevPrimitive.destroy(prevVdom);
				}
				// A new primitive gets null as its previous vdom, since the old vdom belonged to
				// the destroyed primitive.
				nextPrimitive.render(renderPass, null, nextVdomNode.vdom);
			} else {
				nextPrimitive.render(renderPass, prevVdom, nextVdomNode.vdom);
			}

			holder.currentVdomNode = nextVdomNode;
			holder.currentPrimitive = nextPrimitive;
		}
	}

	/**
	 * Pairs a vdom object with its nodeType, read once with optString.
	 */
	private static class VdomNode {

		@NonNull
		final JSONObject vdom;

		@NonNull
		final String nodeType;

		private VdomNode(@NonNull JSONObject vdom) {
			this.vdom = vdom;
			this.nodeType = vdom.optString("nodeType");
		}

		/**
		 * Maps each known nodeType to a new primitive bound to the orchestrator. Any other value
		 * throws IllegalArgumentException, which leaves replace() before the slot has changed.
		 */
		@NonNull
		private Primitive createPrimitive(@NonNull Orchestrator orchestrator) {
			switch (nodeType) {
				case "linearBox":
					return new LinearBoxPrimitive(orchestrator);

				case "linearChild":
					return new LinearChildPrimitive(orchestrator);

				case "spanLineText":
					return new SpanLineTextPrimitive(orchestrator);

				case "textInput":
					return new TextInputPrimitive(orchestrator);

				case "dropdownInput":
					return new DropdownInputPrimitive(orchestrator);

				case "monochromeIconButton":
					return new MonochromeIconButton(orchestrator);

				case "verticalScroll":
					return new VerticalScrollPrimitive(orchestrator);

				case "aquamanPanel":
					return new AquamanPanelPrimitive(orchestrator);

				case "aquamanPager":
					return new AquamanPagerPrimitive(orchestrator);

				case "aquamanTextTabPanel":
					return new AquamanTextTabPanelPrimitive(orchestrator);

				case "circleProgressView":
					return new CircleProgressViewPrimitive(orchestrator);

				case "verticalProgressBar":
					return new VerticalProgressBarPrimitive(orchestrator);

				case "topLevelTitleRow":
					return new TopLevelTitleRowPrimitive(orchestrator);

				case "secondLevelTitleRow":
					return new SecondLevelTitleRowPrimitive(orchestrator);

				case "dryingChamberTitleRow":
					return new DryingChamberTitleRowPrimitive(orchestrator);

				case "shadowBorderBox":
					return new ShadowBorderBoxPrimitive(orchestrator);

				default:
					throw new IllegalArgumentException("Unknown nodeType: " + nodeType);
			}
		}
	}
}
