/*
 * Shows the flash modes as a titled list dialog and passes the tapped mode to
 * CameraPageFragment.changeFlash. setOptions has to be called before the dialog is built, because
 * onCreateDialog reads the options array to make the labels.
 */
package com.jalriro.page.camera;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.jalriro.R;
import com.jalriro.page.CameraPage;

public class FlashDialog extends DialogFragment implements DialogInterface.OnClickListener
{
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// which is the tapped row, and the rows are built in options order, so it indexes options
		// directly.
		parent.changeFlash(options[which]);
	}
	
	private CameraPage.CameraPageFragment parent;
	private FlashMode[] options;
	
	public FlashDialog() {
	}
	
	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		String[] items = new String[options.length];
		for (int i=0; i< options.length; i++) {
			items[i] = options[i].toString(getResources());
		}
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.page_camera_flash_title)
				.setItems(items, this)
				.create();
	}
	
	public void setOptions(CameraPage.CameraPageFragment parent, FlashMode[] options) {
		this.parent = parent;
		this.options = options;
	}
}
