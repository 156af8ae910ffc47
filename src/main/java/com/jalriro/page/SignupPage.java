/*
 * Shows a signup form and hands its input to the page as events. On the signup button or the
 * keyboard's done action in the password-confirm field, the email, email confirm, password,
 * password confirm and marketing checkbox values are sent together as "signup". Each password edit
 * emits "passwordChange" with the current text, and the strength result comes back through
 * setPasswordIndicator, which draws it on the UI thread. The legal notice is formatted from
 * resources, and three clickable spans in it raise "show-aup", "show-tos" and "show-privacy".
 */
package com.jalriro.page;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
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
import com.jalriro.jsenv.EventLoop;
import com.jalriro.page.internal.BaseFragment;
import com.jalriro.page.internal.BasePage;
import com.jalriro.ui.EnCheckBox;
import com.jalriro.ui.EnClickableSpan;
import com.jalriro.ui.EnPasswordStrengthEditText;
import com.jalriro.util.viewholder.ViewHolder;

/**
 * Signup page
 */
public class SignupPage extends BasePage {
    private SignupPageFragment fragment = new SignupPageFragment();

    public SignupPage() {
        // Gives the fragment the page whose trigger receives all form events.
        fragment.setParent(this);
    }

    /**
     * The score arrives as a long and is narrowed to int for the view, for example 3L becomes 3;
     * the update goes through the holder on the UI thread.
     */
    public void setPasswordIndicator(long score, String label) {
        final SignupPage page = this;
        EventLoop.runOnUiThread(() -> {
            page.fragment.password_view_holder.withView(view -> view.setStrength((int)score, label));
        });
    }

    @Override
    public BaseFragment getFragment() {
        return fragment;
    }

    public static class SignupPageFragment extends BaseFragment {
        private EditText email = null;
        private EditText email_confirm = null;
        private Button signup = null;
        private SignupPage parent = null;
        private EnPasswordStrengthEditText password = null;
        private ViewHolder<EnPasswordStrengthEditText> password_view_holder = new ViewHolder<>(0);
        private EditText password_confirm = null;
        private EnCheckBox marketing_opt_in_cb = null;

        /**
         * Only afterTextChanged acts, so the event carries the complete text after each edit
         * rather than the partial change.
         */
        private TextWatcher getTextWatcher(String eventName) {
            final String myEvent = eventName;
            return new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}
                @Override
                public void afterTextChanged(Editable s) {
                    // Sends the event name followed by the whole current field text.
                    parent.trigger(EventLoop.ThunkMode.INCLUSIVE, new Object[]{myEvent, s.toString()});
                }
            };
        }

        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View row = inflater.inflate(R.layout.page_signup, container, false);

            email = row.findViewById(R.id.page_signup_email);
            email_confirm = row.findViewById(R.id.page_signup_email_confirm);
            password = row.findViewById(R.id.page_signup_password);
            password_confirm = row.findViewById(R.id.page_signup_password_confirm);
            signup = row.findViewById(R.id.page_signup_button_signup);
            marketing_opt_in_cb = row.findViewById(R.id.marketing_opt_in_checkbox);

            password_view_holder.setView(password);
            // Only the password field is watched; the other fields are read once, when the form is
            // submitted.
            this.password.addTextChangedListener(getTextWatcher("passwordChange"));

            signup.setOnClickListener(v -> triggerSignup());
            // Pressing done on the last field submits the form just like the button; returning
            // true consumes the action.
            password_confirm.setOnEditorActionListener((view, id, event) -> {
                if(JalriroPlatform.matchEditorAction(event, id, EditorInfo.IME_ACTION_DONE)) {
                    triggerSignup();
                    return true;
                }
                return false;
            });
            this.createLegalese(row);
            return row;
        }

        /**
         * Each of the three terms is found with indexOf, which gives its first occurrence in the
         * formatted notice, and a click span is laid over that range. For example, if the AUP term
         * is "AUP" and starts at index 10, its span covers 10 to 13. The spans take the activity's
         * assets, so this must run while the fragment is attached.
         */
        public void createLegalese(View v) {
            // Extracting strings for legalese
            Resources resources = v.getContext().getResources();
            String aup = resources.getString(R.string.page_signup_aup);
            String tos = resources.getString(R.string.page_signup_tos);
            String privacy = resources.getString(R.string.page_signup_privacy);
            String legalese = String.format(resources.getString(R.string.page_signup_legalese), aup, tos, privacy);

            // Finding first letter index
            int startAup = legalese.indexOf(aup);
            int startTos = legalese.indexOf(tos);
            int startPrivacy = legalese.indexOf(privacy);

            // Creating clickable spannables
            AssetManager am = getActivity().getAssets();
            ClickableSpan aupLink = new EnClickableSpan(am) {
                @Override
                public void onClick(@NonNull View widget) {
                    parent.trigger("show-aup");
                }
            };

            ClickableSpan tosLink = new EnClickableSpan(am) {
                @Override
                public void onClick(@NonNull View widget) {
                    parent.trigger("show-tos");
                }
            };

            ClickableSpan privacyLink = new EnClickableSpan(am) {
                @Override
                public void onClick(@NonNull View widget) {
                    parent.trigger("show-privacy");
                }
            };

            SpannableStringBuilder buildLegalese = new SpannableStringBuilder(legalese);
            // INCLUSIVE_INCLUSIVE would stretch a span over text inserted at its edges; the text
            // is not edited after this, so only the ranges matter.
            buildLegalese.setSpan(aupLink, startAup, startAup + aup.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            buildLegalese.setSpan(tosLink, startTos, startTos + tos.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            buildLegalese.setSpan(privacyLink, startPrivacy, startPrivacy + privacy.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

            TextView legaleseTextView = v.findViewById(R.id.page_signup_legalese);
            legaleseTextView.setText(buildLegalese);
            // Without LinkMovementMethod the TextView does not pass taps to the ClickableSpans.
            legaleseTextView.setMovementMethod(LinkMovementMethod.getInstance());
        }

        @Override
        public void onDestroyView() {
            // After these fields are cleared, triggerSignup returns early because email and
            // password are null.
            super.onDestroyView();
            email = null;
            password = null;
            password_confirm = null;
            signup = null;
        }

        @Override
        public void onAppear(Jalriro context) { }

        @Override
        public void onResume() {
            super.onResume();
            // Focuses the email field and forces the soft keyboard open so typing can begin at
            // once.
            email.requestFocus();
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(email, InputMethodManager.SHOW_FORCED);
        }

        public void setParent(SignupPage page) {
            this.parent = page;
        }

        public void triggerSignup() {
            // Guards against submitting before onCreateView has set the fields or after
            // onDestroyView has cleared some of them.
            if (this.email == null || this.email_confirm == null || this.password == null
                || this.password_confirm == null || this.marketing_opt_in_cb == null) {
                return;
            }

            // Argument order is email, email confirm, password, password confirm, then the opt-in
            // flag as a boolean.
            this.parent.trigger(
                "signup",
                this.email.getText().toString(), this.email_confirm.getText().toString(),
                this.password.getText().toString(), this.password_confirm.getText().toString(),
                this.marketing_opt_in_cb.isChecked()
            );
        }
    }
}
