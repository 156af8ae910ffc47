/*
 * Asks for text in a titled alert dialog and resolves the public Deferred with the entered string
 * when Save is pressed. newInstance stores the title and initial text as arguments; onCreate
 * restores them from saved state or from the arguments, and onSaveInstanceState writes them back
 * under the same keys. Cancelling leaves the Deferred unresolved.
 */
package com.jalriro.modal;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.jalriro.R;
import com.jalriro.ui.EnEditText;
import com.jalriro.util.Deferred;

public class SketchTextEditorDialog extends DialogFragment {
    private static final String TITLE = "title";
    private static final String VALUE = "text";

    String title;
    String value;

    public final Deferred<String> deferred = new Deferred<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restore from existing state if it's present, else get from args
        Bundle b = savedInstanceState;
        if (b == null) {
            // With no saved state this relies on the arguments set by newInstance; without them
            // the reads below fail.
            b = this.getArguments();
        }

        title = b.getString(TITLE);
        value = b.getString(VALUE);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString(TITLE, title);
        outState.putString(VALUE, value);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        Context context = getActivity();

        // build a text field inside a padded layout
        {
            int padding = context.getResources().getDimensionPixelSize(R.dimen.skipMedium);
            FrameLayout frame = new FrameLayout(context);
            frame.setPadding(padding, padding, padding, padding);

            EnEditText e = new EnEditText(context);
            // The id lets the save handler find this field again through the dialog when the
            // button is clicked.
            e.setId(R.id.sketch_text_editor_dialog_input);
            e.setText(value);
            frame.addView(e, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
            builder.setNegativeButton(R.string.cancel, null);
            builder.setPositiveButton(R.string.save, (dialog, which) -> {
                AlertDialog d = (AlertDialog) dialog;
                // Looked up at click time, so the text passed to save is whatever the user has
                // typed.
                EnEditText editText = d.findViewById(R.id.sketch_text_editor_dialog_input);
                save(editText);
            });
            builder.setView(frame);

            AlertDialog dialog = builder.create();
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);

            // Focus plus SOFT_INPUT_STATE_ALWAYS_VISIBLE opens the keyboard on this field when the
            // dialog is shown.
            e.requestFocus();
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            return dialog;
        }
    }

    /**
     * Resolves the Deferred with the field's current text; it is called from the positive button
     * handler above.
     */
    void save(EnEditText editText) {
        deferred.resolve(editText.getText().toString());
    }

    /**
     * Builds a fragment carrying the arguments that onCreate reads when there is no saved state.
     */
    public static SketchTextEditorDialog newInstance(String title, String value) {
        //build args
        Bundle args = new Bundle(2);
        args.putString(TITLE, title);
        args.putString(VALUE, value);

        SketchTextEditorDialog fragment = new SketchTextEditorDialog();
        fragment.setArguments(args);
        return fragment;
    }
}
