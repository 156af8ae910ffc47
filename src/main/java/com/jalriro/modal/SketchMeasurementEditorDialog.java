/*
 * Edits a sketch measurement's label text and placement in an alert dialog and delivers the result
 * through a public Deferred. newInstance packs the text, the placement ordinal and the endpoint
 * coordinates into arguments; onCreate reads them back from saved state or from the arguments, and
 * onSaveInstanceState writes them out under the same keys. The endpoints feed
 * SketchMeasurement.ButtonInfo, which supplies the toggle labels, their direction and whether the
 * toggle indices run opposite to the placement order. Save resolves the Deferred with the typed
 * text and the chosen placement; cancelling does not resolve it.
 */
package com.jalriro.modal;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.PointF;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.jalriro.R;
import com.jalriro.model.sketch.shape.SketchMeasurement;
import com.jalriro.ui.EnEditText;
import com.jalriro.ui.EnToggleBar;
import com.jalriro.util.Deferred;

public class SketchMeasurementEditorDialog extends DialogFragment {
    /**
     * Bundle keys shared by newInstance, onCreate and onSaveInstanceState; they must stay the same
     * in all three for state to restore.
     */
    private static final String TEXT = "text";
    private static final String PLACEMENT = "placement";
    private static final String STARTX = "startx";
    private static final String STARTY = "starty";
    private static final String ENDX = "endx";
    private static final String ENDY = "endy";

    String text;
    SketchMeasurement.Placement placement;
    String left_label;
    String right_label;
    float startX, startY, endX, endY;

    public final Deferred<Value> deferred = new Deferred<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restore from existing state if it's present, else get from args
        Bundle b = savedInstanceState;
        if (b == null) {
            // With no saved state this relies on the arguments set by newInstance; a fragment
            // created without them fails on the next line.
            b = this.getArguments();
        }

        this.text = b.getString(TEXT);
        startX = b.getFloat(STARTX);
        startY = b.getFloat(STARTY);
        endX = b.getFloat(ENDX);
        endY = b.getFloat(ENDY);
        // Placement is stored as its ordinal and mapped back through VALUES, with index 0 when the
        // key is absent.
        placement = SketchMeasurement.Placement.VALUES[b.getInt(PLACEMENT, 0)];
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString(TEXT, text);
        // Saves the placement as the toggle bar last set it, so a recreated dialog keeps that
        // choice.
        outState.putInt(PLACEMENT, placement.ordinal());
        outState.putFloat(STARTX, startX);
        outState.putFloat(STARTY, startY);
        outState.putFloat(ENDX, endX);
        outState.putFloat(ENDY, endY);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.action_edit_text);

        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.save, (dialog, which) -> {
            // The text is read from the dialog's view at click time, while placement comes from
            // the field that the toggle listener keeps up to date.
            EnEditText e = ((AlertDialog) dialog).findViewById(R.id.sketch_dialog_measurement_text);
            deferred.resolve(new Value(e.getText().toString(), placement));
        });
        View dialogBody = LayoutInflater.from(getContext()).inflate(R.layout.sketch_dialog_measurement, null);

        EnEditText textView = dialogBody.findViewById(R.id.sketch_dialog_measurement_text);
        EnToggleBar toggleBar = dialogBody.findViewById(R.id.sketch_dialog_measurement_placement);

        textView.setText(text);
        SketchMeasurement.ButtonInfo buttonInfo = SketchMeasurement.ButtonInfo.getButtonInfo(getContext(), placement, startX, startY, endX, endY);
        toggleBar.setButtons(buttonInfo.labels, buttonInfo.direction);
        // With buttonInfo.inverted, button 0 selects VALUES[1] and button 1 selects VALUES[0]; the
        // checked flag is not read, so every press selects its button's placement.
        toggleBar.setListener((buttonIndex, buttonIsChecked) -> placement = SketchMeasurement.Placement.VALUES[buttonInfo.inverted ? (1 - buttonIndex) : buttonIndex]);
        builder.setView(dialogBody);

        AlertDialog dialog = builder.create();
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        textView.requestFocus();
        // Together with the focus request above, this opens the keyboard on the text field when
        // the dialog is shown.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        return dialog;
    }

    public static SketchMeasurementEditorDialog newInstance(
            String text,
            SketchMeasurement.Placement placement,
            PointF start, PointF end) {

        Bundle args = new Bundle(4);
        args.putString(TEXT, text);
        args.putInt(PLACEMENT, placement.ordinal());
        args.putFloat(STARTX, start.x);
        args.putFloat(STARTY, start.y);
        args.putFloat(ENDX, end.x);
        args.putFloat(ENDY, end.y);

        SketchMeasurementEditorDialog fragment = new SketchMeasurementEditorDialog();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Immutable pair of text and placement that deferred resolves with when the user saves.
     */
    public static class Value {
        public final String text;
        public final SketchMeasurement.Placement placement;

        public Value(String text, SketchMeasurement.Placement placement) {
            this.text = text;
            this.placement = placement;
        }
    }
}
