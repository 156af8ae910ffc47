/*
 * Per-render context that gives primitives their orchestrator and a place to register focusables
 * by ref.
 */
package com.jalriro.page.vdom.render;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface RenderPass {

	@NonNull
	Orchestrator getOrchestrator();

	void addFocusable(@Nullable String elementRef, @NonNull Focusable fieldManager);
}
