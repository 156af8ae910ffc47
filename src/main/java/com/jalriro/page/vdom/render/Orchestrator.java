/*
 * Renders a JSON virtual DOM into a root FrameLayout and tracks which element has input focus.
 * render() replaces the tree through a Slot and collects the focusables registered during that
 * pass into a snapshot keyed by ref. Elements report focus changes through setFocus, which updates
 * currentFocusRef and schedules renderAccessories. From the focused element's input method and the
 * reported keyboard state, renderAccessories shows the focuser bar, the custom input panel, or
 * hides the soft keyboard. Next and previous navigation follow the refs the focused element
 * reports, looked up in the latest snapshot.
 */
package com.jalriro.page.vdom.render;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalriro.R;
import com.jalriro.page.vdom.slot.Slot;
import com.jalriro.page.vdom.ui.Interaction;
import com.jalriro.page.vdom.ui.InteractiveImageView;
import com.jalriro.page.vdom.ui.InteractiveTextView;
import com.jalriro.util.Equalizer;

import java.util.HashMap;

import org.json.JSONObject;

public final class Orchestrator {

	/**
	 * Pass whose addFocusable drops every registration, so elements rendered with it never enter a
	 * snapshot and getFocusable returns null for their refs.
	 */
	public final RenderPass ephemeralRenderPass = new RenderPass() {

		@NonNull
		@Override
		public Orchestrator getOrchestrator() {
			return Orchestrator.this;
		}

		@Override
		public void addFocusable(
				@Nullable String ref,
				@NonNull Focusable focusable
		) {
			// No-op
		}
	};

	@NonNull
	public final Context context;
	private final FrameLayout root;

	private final Slot slot = new Slot();

	/**
	 * Focusables from the last finished render. It is null until the first render completes, and
	 * until then getFocusable returns null.
	 */
	private OrchestratorSnapshot currentSnapshot = null;

	/**
	 * Last keyboard visibility given to the constructor or setKeyboardVisibility; it is reported
	 * by the caller, not measured here.
	 */
	private boolean currentKeyboardVisible;
	/**
	 * Ref of the element that last reported gaining focus, or null after that same element
	 * reported losing it.
	 */
	private String currentFocusRef = null;

	private final Focuser focuser;
	private final CustomInputMethod customInputMethod;
	/**
	 * True only inside render(). While it is set, renderAccessories.post() does nothing, and the
	 * refresh is run once at the end of render instead.
	 */
	private boolean isRendering = false;

	public Orchestrator(
			@NonNull FrameLayout root,
			@NonNull LinearLayout focuserLayout,
			@NonNull FrameLayout inputMethodRoot,
			boolean keyboardVisible
	) {
		this.context = root.getContext();
		this.root = root;
		this.focuser = new Focuser(this, focuserLayout);
		this.customInputMethod = new CustomInputMethod(inputMethodRoot);
		currentKeyboardVisible = keyboardVisible;

		// No focus ref exists yet, so run() finds no focusable and hides the focuser, keyboard and
		// custom input panel, giving a known starting state.
		renderAccessories.run();
	}

	/**
	 * The new view is attached before tx.execute(), and the snapshot is taken only after
	 * execute(), because primitives receive the render pass, and so register focusables, only
	 * there.
	 */
	public void render(@NonNull JSONObject vdom) {
		isRendering = true;
		final String prevFocusRef = currentFocusRef;

		// A fresh pass per render, so refs missing from the new tree drop out of the snapshot.
		final OrchestratorRenderPass renderPass = new OrchestratorRenderPass(this);
		Slot.ReplaceTransaction tx = slot.replace(renderPass, vdom);
		// Root's child is swapped only when the top-level node type changes; otherwise the
		// existing primitive updates its own view in place.
		if (tx.remount) {
			root.removeAllViews();
			root.addView(tx.newView);
		}
		tx.execute();
		currentSnapshot = renderPass.snapshot();
		isRendering = false;

		// post() is ignored while rendering, so a focus change made during the pass is applied
		// here, synchronously. A kept focus ref is refreshed too while the focuser shows, as its
		// element may have changed.
		if (!Equalizer.equals(prevFocusRef, currentFocusRef) || (currentFocusRef != null && focuser.isVisible())) {
			renderAccessories.run();
		}
	}

	/**
	 * Detaches the views, then destroys the primitive tree and any inflated custom input view.
	 */
	public void destroy() {
		root.removeAllViews();

		slot.destroy();
		customInputMethod.destroy();
	}

	/**
	 * Only a real change triggers a synchronous refresh; repeated reports of the same state are
	 * ignored.
	 */
	public void setKeyboardVisibility(boolean keyboardVisible) {
		if (currentKeyboardVisible != keyboardVisible) {
			currentKeyboardVisible = keyboardVisible;
			renderAccessories.run();
		}
	}

	/**
	 * A loss of focus is ignored unless it belongs to the current ref. For example, if B gains
	 * focus and then A reports losing it, currentFocusRef stays B. Each change posts rather than
	 * runs the refresh, so several changes before it executes lead to one run.
	 */
	public void setFocus(@NonNull String elementRef, boolean hasFocus) {
		if (hasFocus) {
			currentFocusRef = elementRef;
			renderAccessories.post();
		} else if (elementRef.equals(currentFocusRef)) {
			currentFocusRef = null;
			renderAccessories.post();
		}
	}

	/**
	 * Closes all accessories but leaves currentFocusRef unchanged.
	 */
	public void focusableDoneAction() {
		renderAccessories.hide();
	}

	/**
	 * Does nothing if nothing is focused, if the element names no next ref, or if that ref is
	 * absent from the snapshot. currentSnapshot is non-null below because getFocusable just
	 * returned a focusable from it.
	 */
	public void focusableNextAction() {
		final Focusable focusable = getFocusable(currentFocusRef);
		if (focusable == null) { // TODO: Log this.
			return;
		}

		final String nextRef = focusable.getNextRef();
		if (nextRef == null) {
			return; // TODO: Log this.
		}

		final Focusable nextFocusable = currentSnapshot.getFocusable(nextRef);
		changeFocusProgrammatically(nextFocusable);
	}

	/**
	 * Same steps as focusableNextAction, following the previous ref instead.
	 */
	public void focusablePreviousAction() {
		final Focusable fieldManager = getFocusable(currentFocusRef);
		if (fieldManager == null) { // TODO: Log this.
			return;
		}

		final String previousRef = fieldManager.getPreviousRef();
		if (previousRef == null) {
			return; // TODO: Log this.
		}

		final Focusable previousFieldManager = currentSnapshot.getFocusable(previousRef);
		changeFocusProgrammatically(previousFieldManager);
	}

	/**
	 * Returns true when the press was consumed by closing the focuser; false leaves it to the
	 * caller.
	 */
	public boolean onBack() {
		if (focuser.isVisible()) {
			focusableDoneAction();
			return true;
		}

		return false; // TODO: If the custom keyboard is up, that should be dismissed by the back button.
	}

	@Nullable
	private Focusable getFocusable(@Nullable String elementRef) {
		return currentSnapshot == null || elementRef == null
				? null
				: currentSnapshot.getFocusable(elementRef);
	}

	/**
	 * Requests focus on the target's view. Only for a keyboard-driven target, while the keyboard
	 * is reported hidden, does it also ask for the soft keyboard; custom-input targets get their
	 * panel when accessories refresh.
	 */
	private void changeFocusProgrammatically(@Nullable Focusable focusable) {
		if (focusable == null) {
			return; // TODO: Log this.
		}

		final boolean requestedFocus = focusable.getView().requestFocus();
		if (requestedFocus && focusableIsKeyboardDriven(focusable)) {
			if (!currentKeyboardVisible) {
				final InputMethodManager inputMethodManager = (InputMethodManager)
						context.getSystemService(Context.INPUT_METHOD_SERVICE);
				if (inputMethodManager != null) { // TODO: Log this
					inputMethodManager.showSoftInput(focusable.getView(), InputMethodManager.SHOW_IMPLICIT);
				}
			}
		}
	}

	/**
	 * True exactly when getInputMethod() returns null.
	 */
	private static boolean focusableIsKeyboardDriven(@NonNull Focusable focusable) {
		return focusable.getInputMethod() == Focusable.USE_KEYBOARD;
	}

	/**
	 * run() refreshes the accessories immediately, and hide() closes all three of them.
	 */
	private interface RenderAccessories extends Runnable {

		// Queues run() on the root view, at most once at a time and never while rendering.
		void post();

		void hide();
	}

	private final RenderAccessories renderAccessories = new RenderAccessories() {

		// Set by post() and cleared at the start of run(), so at most one posted run is pending; a
		// direct run() clears it too.
		private boolean isQueued = false;

		// A keyboard-driven focus shows the focuser only while the keyboard is visible. A
		// custom-input focus first hides an open keyboard; once setKeyboardVisibility(false) is
		// reported, it reruns this and shows both the focuser and the panel.
		@Override
		public void run() {
			isQueued = false;

			final Focusable focusable = Orchestrator.this.getFocusable(currentFocusRef);
			if (focusable == null) {
				hide();
				return; // TODO: Log this
			}

			if (focusableIsKeyboardDriven(focusable)) {
				// A panel left from an earlier custom-input focus is removed before the system
				// keyboard is relied on.
				customInputMethod.hide();

				if (currentKeyboardVisible) {
					focuser.show(focusable);
				} else {
					focuser.hide();
				}
			} else {
				if (currentKeyboardVisible) {
					hideKeyboard();
				} else {
					focuser.show(focusable);
					customInputMethod.show(focusable.getInputMethod());
				}
			}
		}

		@Override
		public void post() {
			if (!isRendering && !isQueued) {
				isQueued = true;
				// Posted to root's message queue, so run() executes later on the UI thread.
				root.post(this);
			}
		}

		@Override
		public void hide() {
			focuser.hide();
			hideKeyboard();
			customInputMethod.hide();
		}

		private void hideKeyboard() {
			final InputMethodManager inputMethodManager = (InputMethodManager)
					context.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (inputMethodManager != null) {
				inputMethodManager.hideSoftInputFromWindow(root.getWindowToken(), 0);
			}
		}
	};

	/**
	 * Read-only lookup of one render's focusables by ref, wrapping that pass's map without copying
	 * it.
	 */
	private static final class OrchestratorSnapshot {

		@NonNull
		private final HashMap<String, Focusable> focusables;

		OrchestratorSnapshot(@NonNull HashMap<String, Focusable> focusables) {
			this.focusables = focusables;
		}

		@Nullable
		Focusable getFocusable(@NonNull String elementRef) {
			return focusables.get(elementRef);
		}
	}

	/**
	 * Collects the focusables registered during one render. Null refs are dropped, and a repeated
	 * ref keeps the last focusable given for it.
	 */
	private final class OrchestratorRenderPass implements RenderPass {

		@NonNull
		public final Orchestrator orchestrator;

		@NonNull
		public final Context context;

		private final HashMap<String, Focusable> focusables = new HashMap<>();

		OrchestratorRenderPass(@NonNull Orchestrator orchestrator) {
			this.orchestrator = orchestrator;
			this.context = orchestrator.context;
		}

		@NonNull
		@Override
		public Orchestrator getOrchestrator() {
			return orchestrator;
		}

		@Override
		public void addFocusable(
				@Nullable String elementRef,
				@NonNull Focusable fieldManager
		) {
			if (elementRef != null) {
				focusables.put(elementRef, fieldManager);
			}
		}

		@NonNull
		public OrchestratorSnapshot snapshot() {
			return new OrchestratorSnapshot(focusables);
		}
	}

	/**
	 * Controls the focus bar, whose prev, next and done buttons call back into the orchestrator;
	 * show() fills the bar from the focused element.
	 */
	private static class Focuser {

		/**
		 * Last applied label and colour, compared so the views are touched only when a value
		 * changes.
		 */
		private String currentLabel = null;
		private Interaction.Color currentInteractionColor = null;

		@NonNull
		private final LinearLayout focuserRoot;

		@NonNull
		private final InteractiveImageView focuserPrev;

		@NonNull
		private final InteractiveImageView focuserNext;

		@NonNull
		private final TextView focuserLabel;

		@NonNull
		private final InteractiveTextView focuserDone;

		private Focuser(@NonNull Orchestrator orchestrator, @NonNull LinearLayout focuserRoot) {
			this.focuserRoot = focuserRoot;
			this.focuserPrev = focuserRoot.findViewById(R.id.page_virtual_dom_focuser_prev);
			this.focuserNext = focuserRoot.findViewById(R.id.page_virtual_dom_focuser_next);
			this.focuserLabel = focuserRoot.findViewById(R.id.page_virtual_dom_focuser_label);
			this.focuserDone = focuserRoot.findViewById(R.id.page_virtual_dom_focuser_done);

			focuserNext.setOnClickListener(view -> orchestrator.focusableNextAction());
			focuserPrev.setOnClickListener(view -> orchestrator.focusablePreviousAction());
			focuserDone.setOnClickListener(view -> orchestrator.focusableDoneAction());
		}

		public boolean isVisible() {
			return focuserRoot.getVisibility() == View.VISIBLE;
		}

		/**
		 * Prev and next are enabled whenever the element names a neighbour ref, without checking
		 * that the ref exists in the snapshot.
		 */
		public void show(@NonNull Focusable focusable) {
			focuserRoot.setVisibility(View.VISIBLE);

			final String nextLabel = focusable.getLabel();
			if (!Equalizer.equals(currentLabel, nextLabel)) {
				focuserLabel.setText(nextLabel);
				currentLabel = nextLabel;
			}

			final Interaction.Color nextInteractionColor = focusable.getInteractionColor();
			if (!Equalizer.equals(currentInteractionColor, nextInteractionColor)) {
				focuserNext.setInteractionColor(nextInteractionColor);
				focuserPrev.setInteractionColor(nextInteractionColor);
				focuserDone.setInteractionColor(nextInteractionColor);
				currentInteractionColor = nextInteractionColor;
			}

			final String nextNextRef = focusable.getNextRef();
			focuserNext.setEnabled(nextNextRef != null);

			final String nextPrevRef = focusable.getPreviousRef();
			focuserPrev.setEnabled(nextPrevRef != null);
		}

		public void hide() {
			focuserRoot.setVisibility(View.GONE);
		}
	}

	/**
	 * Hosts the inflated view of a non-keyboard input method in its own FrameLayout, keeping at
	 * most one inflated view alive.
	 */
	private static class CustomInputMethod {

		private final FrameLayout customInputMethodRoot;
		private Focusable.InputMethod inputMethod;
		private Focusable.InputMethod.DestroyableView inputMethodView;

		private CustomInputMethod(FrameLayout customInputMethodRoot) {
			this.customInputMethodRoot = customInputMethodRoot;
		}

		/**
		 * The same method instance, compared by identity, keeps the current view; any other
		 * destroys it before inflating anew. run() calls this only with non-null methods.
		 */
		public void show(Focusable.InputMethod inputMethod) {
			if (this.inputMethod == inputMethod) {
				return;
			}

			destroyInputMethodView();
			this.inputMethod = inputMethod;
			this.inputMethodView = this.inputMethod.inflate(customInputMethodRoot.getContext());
			customInputMethodRoot.removeAllViews();
			customInputMethodRoot.addView(inputMethodView.getView(), new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
			));
			customInputMethodRoot.setVisibility(View.VISIBLE);
		}

		public void hide() {
			destroyInputMethodView();
			// Clearing the method makes the next show() inflate again, even for the same instance.
			this.inputMethod = null;
			customInputMethodRoot.removeAllViews();
			customInputMethodRoot.setVisibility(View.GONE);
		}

		/**
		 * Destroys the inflated view but leaves the layout and inputMethod as they are; used when
		 * the orchestrator is torn down.
		 */
		public void destroy() {
			destroyInputMethodView();
		}

		private void destroyInputMethodView() {
			if (inputMethodView != null) {
				inputMethodView.destroy();
				inputMethodView = null;
			}
		}
	}
}
