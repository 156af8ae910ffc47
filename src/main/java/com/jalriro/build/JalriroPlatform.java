package com.jalriro.build;

import android.hardware.Camera;
import android.os.Build;
import android.view.KeyEvent;

/*
 * Quirks of the Jalriro platform.
 * 
 * Not to be confused with JalriroProduct.
 */

public class JalriroPlatform {

	// Skips the camera preview for 800x480 preview sizes on Samsung devices
	public static boolean skipCameraPreview(Camera.Size size) {
		return Build.MANUFACTURER.equalsIgnoreCase("samsung") && size.width == 800 && size.height == 480;
	}
	
	/**
	 * The KeyEvent is ignored; only the action ids are compared.
	 */
	public static boolean matchEditorAction(KeyEvent event, int action, int expectedAction) {
		return action == expectedAction;
	}

	/**
	 * Both capabilities are always reported as available on this platform.
	 */
	public static boolean supportsAudioRecording() {
		return true;
	}

	public static boolean supportsVideoRecording() {
		return true;
	}
	
}
