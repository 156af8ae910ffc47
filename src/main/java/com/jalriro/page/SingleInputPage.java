/*
 * Shows a single text field with a hint and a message, and sends the typed text as "done" when the
 * keyboard's done action fires. Hint and message are kept in fields on the fragment, and the
 * setters change them on the UI thread before reapplying. onCreateView also applies them, so
 * values set before the view exists still appear. The view references are cleared on destroy, so
 * updates made meanwhile are stored and applied on the next onCreateView.
 */
package com.jalriro.page;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.NonNull;

import com.jalriro.Jalriro;
import com.jalriro.R;
import com.jalriro.build.JalriroPlatform;
import com.jalriro.jsenv.EventLoop;
import com.jalriro.page.internal.BaseFragment;
import com.jalriro.page.internal.BasePage;
import com.jalriro.ui.EnEditText;
import com.jalriro.ui.EnTextView;

public class SingleInputPage extends BasePage {
    private SingleInputFragment fragment = new SingleInputFragment();

    public SingleInputPage() {
        fragment.parent = this;
    }

    /**
     * The value is stored first so it survives view recreation, then applied at once if the input
     * exists.
     */
    public void setHint(final String hint) {
        EventLoop.runOnUiThread(() -> {
            fragment.spec_hint = hint;
            fragment.updateInput();
        });
    }

    public void setMessage(final String message) {
        EventLoop.runOnUiThread(() -> {
            fragment.spec_message = message;
            fragment.updateMessage();
        });
    }

    @Override
    public BaseFragment getFragment() { return fragment; }


    public static class SingleInputFragment extends BaseFragment {

        /**
         * Kept apart from the views so a hint or message set while no view exists is not lost.
         */
        private String spec_hint = null;
        private String spec_message = null;
        private EnEditText input = null;
        private EnTextView message = null;
        private SingleInputPage parent;

        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View row = inflater.inflate(R.layout.page_singleinput, container, false);

            input = row.findViewById(R.id.page_singleinput_input);
            input.setOnEditorActionListener((textView, i, keyEvent) -> {
                if(JalriroPlatform.matchEditorAction(keyEvent, i, EditorInfo.IME_ACTION_DONE)) {
                    // Sends the text as it is at the moment of the action; returning true consumes
                    // the done action.
                    parent.trigger("done", input.getText().toString());
                    return true;
                }
                return false;
            });
            // Runs once input is assigned, applying any hint set before the view was built.
            updateInput();

            message = row.findViewById(R.id.page_singleinput_message);
            updateMessage();

            return row;
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            input = null;
            message = null;
        }

        @Override
        public void onAppear(Jalriro context) { }

        @Override
        public void onResume() {
            super.onResume();
            // Focuses the field and forces the soft keyboard open on each resume.
            input.requestFocus();
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(input, InputMethodManager.SHOW_FORCED);
        }

        private void updateInput() {
            // Skips while the view does not exist; the stored hint is applied later by
            // onCreateView.
            if(input != null) {
                input.setHint(spec_hint);
            }
        }

        private void updateMessage() {
            if(message != null) {
                message.setText(spec_message);
            }
        }
    }
}
