/*
 * Pairs a page with a fragment that inflates a fixed layout of two images, a text and one button.
 * Subclasses supply the image resources and may override the text and button label. The
 * constructor links the fragment back to the page. Taps send "proceed-button" or "proceed-page"
 * through the page's trigger.
 */
package com.jalriro.page.internal;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.jalriro.R;
import com.jalriro.ui.EnButton2;

/**
 * A modal interstitial presents a button and basic centered text. This class
 * is intended to be extended in order to fill in the required methods.
 */
public abstract class ModalInterstitial extends BasePage {
    private ModalInterstitialFragment fragment;

    public ModalInterstitial(ModalInterstitialFragment fragment) {
        this.fragment = fragment;
        // The click lambdas read parent at tap time, so this link must exist before any tap.
        this.fragment.setParent(this);
    }

    @Override
    public BaseFragment getFragment() {
        return fragment;
    }

    public static abstract class ModalInterstitialFragment extends BaseFragment {
        private ModalInterstitial parent;

        public void setParent(ModalInterstitial parent) {
            this.parent = parent;
        }

        @Override
        public View onCreateView(
            @NonNull LayoutInflater inflater,
            ViewGroup root, Bundle icicle
        ) {
            View view = inflater.inflate(
                R.layout.page_modal_interstitial, root, false
            );

            // Resources come from the inflated view's context and are passed to getText so it can
            // resolve string resources.
            Resources res = view.getContext().getResources();

            ((ImageView)view.findViewById(R.id.page_modal_interstitial_photo1)).
                setImageResource(getPhoto1());
            ((ImageView)view.findViewById(R.id.page_modal_interstitial_photo2)).
                setImageResource(getPhoto2());
            ((TextView)view.findViewById(R.id.page_modal_interstitial_text)).
                setText(getText(res));

            EnButton2 button =
                (EnButton2)view.findViewById(R.id.page_modal_interstitial_button);
            button.setText(getButtonText());
            // The button handles its own taps, so they send only proceed-button, while taps
            // elsewhere on the root reach the root listener and send proceed-page.
            button.setOnClickListener((v) -> parent.trigger(
                "proceed-button"
            ));
            view.setOnClickListener((v) -> parent.trigger(
                "proceed-page"
            ));

            return view;
        }

        /**
         * Default label; returns a string resource id, not text.
         */
        public int getButtonText() { return R.string.action_proceed; }
        public CharSequence getText(Resources res) { return ""; }
        public abstract int getPhoto1();
        public abstract int getPhoto2();
    }
}
