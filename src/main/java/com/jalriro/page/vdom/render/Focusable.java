/*
 * Describes an element the Orchestrator can focus: its view, how input is entered, and the label
 * and colour shown in the focus bar. It also names the refs of its next and previous neighbours,
 * which drive navigation.
 */
package com.jalriro.page.vdom.render;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalriro.page.vdom.ui.Interaction;

public interface Focusable {

	@NonNull
	View getView();

	/**
	 * Null will tell the Focuser to use a keyboard to interact with the Focusable.
	 */
	@Nullable
	InputMethod getInputMethod();

	@Nullable
	String getLabel();

	@Nullable
	Interaction.Color getInteractionColor();

	@Nullable
	String getNextRef();

	@Nullable
	String getPreviousRef();

	interface InputMethod {

		@NonNull
		DestroyableView inflate(@NonNull Context context);

		interface DestroyableView {

			@NonNull
			View getView();

			void destroy();
		}
	}

	/**
	 * Null, so comparing getInputMethod() to this with == picks out the elements that use the
	 * keyboard.
	 */
	InputMethod USE_KEYBOARD = null;
}
