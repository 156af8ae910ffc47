/*
 * Builds a lockout screen with a title, a message, a text block to copy, an input field, a
 * checkmark, and continue and logout buttons. The page's setters post to the UI thread and write
 * into the fragment's ViewHolders. The fragment reports typing, submit attempts and logout to the
 * page through trigger, and the page's setTextCorrect and setShake give feedback on the input. The
 * fragment's listeners depend on parent, which the page constructor sets.
 */
package com.jalriro.page;

import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.jalriro.R;
import com.jalriro.build.JalriroPlatform;
import com.jalriro.jsenv.EventLoop;
import com.jalriro.page.internal.BaseFragment;
import com.jalriro.page.internal.BasePage;
import com.jalriro.ui.EnButton;
import com.jalriro.ui.EnTextView;
import com.jalriro.util.viewholder.ViewHolder;

public class LockoutView extends BasePage
{
    LockoutViewFragment fragment = new LockoutViewFragment();

    /**
     * Wires the fragment back to this page, since every event the fragment raises goes through
     * parent.trigger.
     */
    public LockoutView()
    {
        fragment.parent = this;
    }

    public LockoutViewFragment getFragment()
    {
        return fragment;
    }

    public void setTitle(String title)
    {
        // Each setter queues its update with EventLoop.runOnUiThread and applies it through the
        // matching holder, so it can be called from a thread other than the UI thread.
        EventLoop.runOnUiThread(() ->
        {
            fragment.lockout_view_title.withView(enTextView ->
            {
                enTextView.setText(title);
            });
        });
    }

    public void setMessage(String msg)
    {
        EventLoop.runOnUiThread(() ->
        {
            fragment.lockout_view_message.withView(enTextView ->
            {
                enTextView.setText(msg);
            });
        });
    }

    public void setContinueText(String continueText)
    {
        EventLoop.runOnUiThread(() ->
        {
            fragment.lockout_view_continue.withView(enTextView ->
            {
                enTextView.setText(continueText);
            });
        });
    }

    public void setLogoutText(String logoutText)
    {
        EventLoop.runOnUiThread(() ->
        {
            fragment.lockout_view_logout.withView(enTextView ->
            {
                enTextView.setText(logoutText);
            });
        });
    }

    public void setTextToCopy(String textToCopy)
    {
        EventLoop.runOnUiThread(() ->
        {
            fragment.lockout_view_text_to_copy.withView(enTextView ->
            {
                // A new rounded gray background is built on each call. The radius of 15 is in
                // pixels, which is the unit GradientDrawable.setCornerRadius takes.
                GradientDrawable gradientDrawable = new GradientDrawable();
                gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                gradientDrawable.setColor(enTextView.getResources().getColor(R.color.enGray2));
                gradientDrawable.setCornerRadius(15.0f);
                enTextView.setBackgroundDrawable(gradientDrawable);
                enTextView.setText(textToCopy);
            });
        });
    }

    public void setCheckmark(String checkMark)
    {
        EventLoop.runOnUiThread(() ->
        {
            fragment.lockout_view_checkmark.withView(enTextView ->
            {
                // The checkmark text is set but kept hidden, and only setTextCorrect(true) shows
                // it.
                enTextView.setVisibility(View.INVISIBLE);
                enTextView.setText(checkMark);
            });
        });
    }

    /**
     * When correct, shows the checkmark and makes the continue button fully opaque. Otherwise it
     * hides the checkmark and dims continue to 0.5, the state onCreateView starts in. It touches
     * views directly rather than posting through EventLoop, so calling it off the UI thread would
     * touch views from a thread Android does not allow. It does nothing before both views are set.
     */
    public void setTextCorrect(boolean correct)
    {

        if (fragment.lockout_view_continue.getView() == null || fragment.lockout_view_checkmark.getView() == null) return;
        if (correct)
        {
            fragment.lockout_view_continue.getView().setAlpha(1.0f);
            fragment.lockout_view_checkmark.getView().setVisibility(View.VISIBLE);
        }
        else
        {
            fragment.lockout_view_continue.getView().setAlpha(.5f);
            fragment.lockout_view_checkmark.getView().setVisibility(View.INVISIBLE);
        }
        fragment.lockout_view_checkmark.getView().invalidate();
    }

    /**
     * Plays the shake animation on the input field. Like setTextCorrect it touches the view
     * directly, and it relies on onCreateView having set lockout_input.
     */
    public void setShake()
    {
        Animation shake = AnimationUtils.loadAnimation(fragment.getContext(), R.anim.shake);
        fragment.lockout_input.startAnimation(shake);
    }

    /**
     * Holders and the input field are package-visible so the enclosing page can update them.
     */
    public static class LockoutViewFragment extends BaseFragment
    {
        ViewHolder<EnTextView> lockout_view_title = new ViewHolder<>();
        ViewHolder<EnTextView> lockout_view_message = new ViewHolder<>();
        ViewHolder<EnTextView> lockout_view_text_to_copy = new ViewHolder<>();
        ViewHolder<EnTextView> lockout_view_checkmark = new ViewHolder<>();
        ViewHolder<EnButton> lockout_view_logout = new ViewHolder<>();
        ViewHolder<EnButton> lockout_view_continue = new ViewHolder<>();
        EditText lockout_input;
        LockoutView parent;

        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            View view = inflater.inflate(R.layout.lockout_view, container, false);

            lockout_view_title.setView(view.findViewById(R.id.lockout_title));
            lockout_view_message.setView(view.findViewById(R.id.lockout_message));
            lockout_view_text_to_copy.setView(view.findViewById(R.id.lockout_text_to_copy));
            lockout_view_checkmark.setView(view.findViewById(R.id.lockout_view_checkmark));
            lockout_view_logout.setView(view.findViewById(R.id.lockout_view_logout));
            lockout_view_continue.setView(view.findViewById(R.id.lockout_view_continue));
            // Continue starts dimmed until setTextCorrect reports the input as correct.
            lockout_view_continue.getView().setAlpha(.5f);

            lockout_input = view.findViewById(R.id.lockout_input);
            lockout_input.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after)
                {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count)
                {
                    // Sends the full current text on every change, not just the edited part.
                    parent.trigger("lockout-text-changed", s.toString());

                }

                @Override
                public void afterTextChanged(Editable editable)
                {

                }
            });

            // The input wraps instead of scrolling sideways, starting at four lines and growing to
            // at most six.
            lockout_input.setLines(4);
            lockout_input.setMaxLines(6);
            lockout_input.setHorizontallyScrolling(false);

            lockout_input.setOnEditorActionListener((TextView view1, int actionId, KeyEvent event) ->
            {
                // Done from the keyboard counts as an attempt, the same as pressing the continue
                // button.
                if (JalriroPlatform.matchEditorAction(event, actionId, EditorInfo.IME_ACTION_DONE))
                {
                    parent.trigger("lockout-attempt", lockout_input.getText().toString());
                }
                // Returning false leaves the action unconsumed, so its default handling still
                // runs.
                return false;
            });

            lockout_view_logout.getView().setOnClickListener(v ->
            {
                parent.trigger("logout");
            });

            lockout_view_continue.getView().setOnClickListener(v ->
            {
                parent.trigger("lockout-attempt", lockout_input.getText().toString());
            });

            return view;
        }
        @Override
        public boolean onBack()
        {
            // Back is turned into an attempt with the current input instead of leaving the screen.
            parent.trigger("lockout-attempt", lockout_input.getText().toString());
            return true;
        }
    }
}
