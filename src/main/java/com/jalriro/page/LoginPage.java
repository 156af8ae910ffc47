/*
 * Collects an email and password and sends them to the page's listener as a login event, from
 * either the login button or the keyboard's Done action on the password field. The fragment holds
 * its view references only between onCreateView and onDestroyView, and triggerLogin checks that
 * they are set. A forgot-password button raises its own event, and each resume puts focus and the
 * keyboard on the email field.
 */
package com.jalriro.page;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.jalriro.Jalriro;
import com.jalriro.R;
import com.jalriro.build.JalriroPlatform;
import com.jalriro.page.internal.BaseFragment;
import com.jalriro.page.internal.BasePage;

public class LoginPage extends BasePage
{
    private LoginPageFragment fragment = new LoginPageFragment();

    public LoginPage()
    {
        // The fragment's listeners call parent.trigger, so the link is made at construction.
        fragment.setParent(this);
    }

    public BaseFragment getFragment()
    {
        return fragment;
    }

    public static class LoginPageFragment extends BaseFragment
    {
        private EditText email = null;
        private Button login = null;
        private LoginPage parent = null;
        private EditText password = null;
        private Button forgot_password = null;

        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            View view = inflater.inflate(R.layout.page_login, container, false);

            email = (EditText) view.findViewById(R.id.page_login_email);
            password = (EditText) view.findViewById(R.id.page_login_password);

            login = view.findViewById(R.id.page_login_button_login);
            forgot_password = view.findViewById(R.id.page_login_button_forgot_password);

            View.OnClickListener login_clicked = (View v) -> triggerLogin();
            View.OnClickListener forgot_password_clicked = (View v) -> parent.trigger("forgot-password");

            login.setOnClickListener(login_clicked);
            forgot_password.setOnClickListener(forgot_password_clicked);

            password.setOnEditorActionListener((TextView textView, int actionId, KeyEvent event) -> {
                // Returning true consumes Done, so the keyboard's default handling does not also
                // run.
                if (JalriroPlatform.matchEditorAction(event, actionId, EditorInfo.IME_ACTION_DONE)) {
                    triggerLogin();
                    return true;
                }
                return false;
            });

            return view;
        }

        @Override
        public void onAppear(Jalriro app)
        {
        }

        @Override
        public void onDestroyView()
        {
            super.onDestroyView();

            // Clearing the view references once the view is destroyed keeps them from outliving it
            // and lets triggerLogin detect that state.
            this.email = null;
            this.password = null;
            this.login = null;
            this.forgot_password = null;
        }

        @Override
        public void onResume()
        {
            super.onResume();

            // Every resume focuses the email field and forces the soft keyboard open for it.
            email.requestFocus();
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(email, InputMethodManager.SHOW_FORCED);
        }

        public void setParent(LoginPage parent)
        {
            this.parent = parent;
        }

        public void triggerLogin()
        {
            if (null == this.email || null == this.password)
            {
                return; // bail on strangeness
            }

            // Sends the raw, untrimmed text of both fields as the login event's arguments.
            this.parent.trigger("login", this.email.getText().toString(), this.password.getText().toString());
        }
    }
}
