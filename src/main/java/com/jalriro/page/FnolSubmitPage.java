/*
 * Collects a password and its confirmation and sends both strings with the event "button" to the
 * owning page. Finishing input in the first field moves focus to the second. Finishing the second
 * field, or tapping the button, submits. Each resume focuses the first field and forces the soft
 * keyboard open.
 */
package com.jalriro.page;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.jalriro.Jalriro;
import com.jalriro.R;
import com.jalriro.page.internal.BaseFragment;
import com.jalriro.page.internal.BasePage;
import com.jalriro.ui.EnEditText;

public class FnolSubmitPage extends BasePage {

    FnolSubmitFragment fragment;

    public FnolSubmitPage() {
        fragment = new FnolSubmitFragment();
        fragment.parent = this;
    }

    @Override
    public BaseFragment getFragment() {
        return fragment;
    }

    public static class FnolSubmitFragment extends BaseFragment {

        FnolSubmitPage parent;
        EnEditText password;
        EnEditText password_confirm;

        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View root = inflater.inflate(R.layout.page_fnol_submit, container, false);

            FnolSubmitFragment self = this;

            password = root.findViewById(R.id.page_fnol_submit_password);
            password.setOnEditorActionListener((TextView v, int actionId, KeyEvent event) -> {
                // password_confirm is assigned a few lines below, before any editor action can
                // fire, so it is set by the time this runs.
                password_confirm.requestFocus();
                return true;
            });

            password_confirm = root.findViewById(R.id.page_fnol_submit_password_confirm);
            password_confirm.setOnEditorActionListener((TextView v, int actionId, KeyEvent event) -> {
                self.onButton();
                return true;
            });

            root.findViewById(R.id.page_fnol_submit_button).setOnClickListener(v -> self.onButton());

            return root;
        }

        @Override
        public void onAppear(Jalriro app) {
        }

        /**
         * The field references are cleared here. onResume and the listeners that call onButton
         * read them, and those run only while a view exists.
         */
        @Override
        public void onDestroyView() {
            super.onDestroyView();
            password = null;
            password_confirm = null;
        }

        @Override
        public void onResume() {
            super.onResume();
            password.requestFocus();
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // SHOW_FORCED asks for the keyboard to open even though focus was set from code rather
            // than by a tap.
            imm.showSoftInput(password, InputMethodManager.SHOW_FORCED);
        }

        private void onButton() {
            // Both texts are sent as typed, and nothing here compares them.
            parent.trigger("button", password.getText().toString(), password_confirm.getText().toString());
        }

    }

}
