/*
 * Builds the alert shown when a viewed picture could not be written to disk: a titled message with
 * a single neutral dismiss button.
 */
package com.jalriro.page.internal.pictureviewer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.jalriro.R;

public class PictureSaveErrorDialog extends DialogFragment
{
    @Override
    @NonNull
    public Dialog onCreateDialog(final Bundle savedInstanceState)
    {
        // A null listener on the neutral button still closes the dialog when tapped.
        return new AlertDialog.Builder(getActivity())
            .setTitle(R.string.error_picture_save_title)
            .setMessage(R.string.error_picture_save_message)
            .setNeutralButton(R.string.dismiss, null)
            .create();
    }
}
