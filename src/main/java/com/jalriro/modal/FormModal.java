/*
 * Connects a script-driven form to an Android dialog: FormModal takes calls from the event loop
 * and posts each one to the UI thread, where it works on the fragment's FormBuilder and error
 * state. The fragment builds a scrollable dialog from the stored labels, replaces the button
 * handlers so that saving does not close the dialog, and reports "save" with the serialized form,
 * or "negative", through trigger. Calls that return a value run the given thunk and then dispose
 * it, so each thunk is used once.
 */
package com.jalriro.modal;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.jalriro.R;
import com.jalriro.en8.Thunk;
import com.jalriro.jsenv.EventLoop;
import com.jalriro.jsenv.JsEnv;
import com.jalriro.page.form.FormBuilder;
import com.jalriro.page.form.FormFragmentInterface;
import com.jalriro.page.form.FormPageInterface;
import com.jalriro.page.form.part.Field;
import com.jalriro.util.Deferred;
import com.jalriro.util.IntentDispatcher;

import org.json.JSONArray;
import org.json.JSONObject;

public class FormModal extends BaseModal implements FormPageInterface {

    /**
     * Created together with the modal and linked back through parent, so the fragment's buttons
     * can call trigger.
     */
    FormModalFragment fragment = new FormModalFragment();

    public FormModal() {
        fragment.parent = this;
    }

    @Override
    public DialogFragment getFragment() {
        return fragment;
    }

    @Override
    public void setAnchor(String anchor) {
        // anchors are not supported in modal forms
    }

    @Override
    public void dispose() {
        // Releases the trigger thunk first, then disposes the form builder on the UI thread, where
        // every other builder call also runs.
        super.dispose();

        EventLoop.runOnUiThread(() -> fragment.form_builder.dispose());
    }

    @Override
    public void getFieldValue(String name, Thunk thunk) {
        EventLoop.runOnUiThread(() -> {
            Field field = fragment.form_builder.getField(name);
            // If no field has this name the thunk never runs, but it is still disposed below.
            if (field != null) {
                EventLoop.runThunk(
                        EventLoop.ThunkMode.INCLUSIVE, thunk,
                        field.getValue());
            }
            EventLoop.disposeThunk(thunk);
        });
    }

    @Override
    public void setError(String name, String message) {
        EventLoop.runOnUiThread(() -> {
            // make sure to clear the old highlighted field
            if (fragment.current_error != null) {
                fragment.current_error.getInput().setError(null);
            }

            // Storing the field lets dirty() or the next setError clear this field's highlight; an
            // unknown name leaves nothing highlighted.
            fragment.current_error = fragment.form_builder.getField(name);
            if (fragment.current_error != null) {
                EditText input = fragment.current_error.getInput();
                input.setError(message);
                input.requestFocus();
            }
        });
    }

    @Override
    public void setFields(JSONArray fields) {
        EventLoop.runOnUiThread(() -> fragment.form_builder.setFields(fields));
    }

    @Override
    public void configureField(String name, JSONObject options) {
        EventLoop.runOnUiThread(() -> fragment.form_builder.configureField(name, options));
    }

    @Override
    public void setLabels(JSONObject labels) {
        EventLoop.runOnUiThread(() -> {
            // isNull is true both for a missing key and for JSON null, so either gives a null
            // label; the labels are read only in onCreateDialog, so they take effect only if set
            // before the dialog is built.
            fragment.spec_primary = labels.isNull("positive") ? null : JsEnv.nonNullString(labels, "positive");
            fragment.spec_secondary = labels.isNull("negative") ? null : JsEnv.nonNullString(labels, "negative");
        });
    }

    @Override
    public void serialize(Thunk thunk) {
        EventLoop.runOnUiThread(() -> {
            // The thunk gets the builder's serialized form and is disposed right after this call.
            EventLoop.runThunk(
                    EventLoop.ThunkMode.INCLUSIVE,
                    thunk,
                    fragment.form_builder.serialize()
            );
            EventLoop.disposeThunk(thunk);
        });
    }

    /**
     * Holds the dialog-side state; its fields are touched on the UI thread, through lifecycle
     * callbacks or runnables posted by FormModal.
     */
    public static class FormModalFragment extends BaseModalFragment implements FormFragmentInterface {
        private BaseModal parent;
        private String spec_primary = null;
        private String spec_secondary = null;
        private FormBuilder form_builder = new FormBuilder(this);
        private Field current_error = null;

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // build the UI
            Resources res = getResources();
            int pad = res.getDimensionPixelSize(R.dimen.skipMedium);

            LinearLayout body_view = new LinearLayout(getActivity());
            body_view.setOrientation(LinearLayout.VERTICAL);
            body_view.setPadding(pad, pad, pad, pad);

            form_builder.setBody(body_view);

            // wrap the form body in a scroll view
            ScrollView scroller = new ScrollView(getActivity());
            scroller.addView(body_view);

            // build the dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                    .setView(scroller);
            // A null positive label falls back to the save string; a null negative label leaves
            // that button out, which is why onResume checks for a missing button.
            if (spec_primary == null) {
                // Listeners are null here because onResume installs the real ones directly on the
                // buttons.
                builder.setPositiveButton(R.string.save, null);
            } else {
                builder.setPositiveButton(spec_primary, null);
            }

            if (spec_secondary != null) {
                builder.setNegativeButton(spec_secondary, null);
            }

            // resize the dialog when the soft keyboard is shown
            AlertDialog dialog = builder.create();
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

            return dialog;
        }

        @Override
        public void onResume() {
            super.onResume();

            // override the default click behavior to not automatically dismiss the dialog
            final AlertDialog dialog = (AlertDialog) getDialog();
            // Setting the button's own click listener replaces AlertDialog's handler, so the
            // dialog stays open after save and setError can still mark a field in place.
            Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            if(positiveButton != null) {
                positiveButton.setOnClickListener(view -> {
                    // Sends the serialized form with the "save" event, then hides the keyboard;
                    // the dialog itself stays open.
                    FormModalFragment.this.parent.trigger(
                            "save", FormModalFragment.this.form_builder.serialize());
                    FormModalFragment.this.dropKeyboard();
                });
            }

            Button negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            if(negativeButton != null) {
                negativeButton.setOnClickListener(view -> FormModalFragment.this.triggerSecondary());
            }
        }

        // dismiss counts as "negative"
        @Override
        public void onCancel(DialogInterface dialog) {
            this.triggerSecondary();
        }

        // When entering data in the form, clear the error highlighting from before
        @Override
        public void dirty() {
            if (current_error != null) {
                current_error.getInput().setError(null);
                current_error = null;
            }
        }

        // notify the parent of the negative action and hide the keyboard
        private void triggerSecondary() {
            this.parent.trigger("negative");
            this.dropKeyboard();
        }

        // Hide the on-screen keyboard
        private void dropKeyboard() {
            Activity a = getActivity();
            Dialog d = getDialog();
            // Nothing to hide once the fragment is detached or has no dialog.
            if (a == null || d == null) return;

            InputMethodManager imm = (InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE);
            View v = d.getWindow().getCurrentFocus();
            // When nothing has focus, a new View is created so that a window token can still be
            // passed to the hide call.
            if (v == null) {
                v = new View(a);
            }
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }

        @Override
        public Deferred<Intent> startActivityForResultWithDeferred(Intent intent) {
            // Results return through onActivityResult below, which passes only RESULT_OK results
            // on to IntentDispatcher.
            return IntentDispatcher.startActivityForResult(getActivity(), intent);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Cancelled or failed results stop here and never reach IntentDispatcher.
            if (resultCode == Activity.RESULT_OK) {
                IntentDispatcher.onActivityResult(requestCode, data);
            }
        }
    }
}
