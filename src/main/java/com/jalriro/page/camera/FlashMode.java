/*
 * Ties each flash choice to its localized label, its icon resource and the android.hardware.Camera
 * flash-mode string, and from converts such strings back. NONE stands for the case with no mode
 * string: its getMode returns null, and from maps null or any unmatched string to it. NONE and OFF
 * share the same off icon.
 */
package com.jalriro.page.camera;

import android.content.res.Resources;
import android.hardware.Camera;

import com.jalriro.R;

public enum FlashMode {
	AUTO {
		@Override
		public String toString(Resources res) { return res.getString(R.string.page_camera_flash_auto); }
		@Override
		public int getDrawableID() { return R.drawable.camera_flash_auto; }
		@Override
		public String getMode() { return Camera.Parameters.FLASH_MODE_AUTO; }
	},
	NONE {
		@Override
		public String toString(Resources res) { return res.getString(R.string.page_camera_flash_none); }
		@Override
		public int getDrawableID() { return R.drawable.camera_flash_off; }
		// null here is the inverse of from(null), so a round trip through from and getMode keeps
		// NONE.
		@Override
		public String getMode() { return null; }
	},
	OFF {
		@Override
		public String toString(Resources res) { return res.getString(R.string.page_camera_flash_off); }
		@Override
		public int getDrawableID() { return R.drawable.camera_flash_off; }
		@Override
		public String getMode() { return Camera.Parameters.FLASH_MODE_OFF; }
	},
	ON {
		@Override
		public String toString(Resources res) { return res.getString(R.string.page_camera_flash_on); }
		@Override
		public int getDrawableID() { return R.drawable.camera_flash_on; }
		@Override
		public String getMode() { return Camera.Parameters.FLASH_MODE_ON; }
	},
	TORCH {
		@Override
		public String toString(Resources res) { return res.getString(R.string.page_camera_flash_torch); }
		@Override
		public int getDrawableID() { return R.drawable.camera_flash_torch; }
		@Override
		public String getMode() { return Camera.Parameters.FLASH_MODE_TORCH; }
	},
	REDEYE {
		@Override
		public String toString(Resources res) { return res.getString(R.string.flash_redeye); }
		@Override
		public int getDrawableID() { return R.drawable.camera_flash_redeye; }
		@Override
		public String getMode() { return Camera.Parameters.FLASH_MODE_RED_EYE; }
	};

	public abstract String toString(Resources res);
	public abstract String getMode();
	public abstract int getDrawableID();

	/**
	 * Compares against the five Camera.Parameters constants in turn. For example, FLASH_MODE_TORCH
	 * gives TORCH, while a value outside the chain such as FLASH_MODE_FILL_LIGHT gives NONE.
	 */
	public static FlashMode from(String flash_mode) {
		// The null check must come first, since every later test calls equals on the argument.
		if (flash_mode == null) {
			return FlashMode.NONE;
		}
		return flash_mode.equals(Camera.Parameters.FLASH_MODE_OFF)?OFF:
			flash_mode.equals(Camera.Parameters.FLASH_MODE_ON)?ON:
			flash_mode.equals(Camera.Parameters.FLASH_MODE_AUTO)?AUTO:
			flash_mode.equals(Camera.Parameters.FLASH_MODE_TORCH)?TORCH:
			flash_mode.equals(Camera.Parameters.FLASH_MODE_RED_EYE)?REDEYE:
			NONE;
	}
}
