/*
 * Shows a splash screen with a fixed image and two buttons that report the events "activate" and
 * "login" to the owning page.
 */
package com.jalriro.page;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.jalriro.R;
import com.jalriro.page.internal.BaseFragment;
import com.jalriro.page.internal.BasePage;

public class FnolBootstrapPage extends BasePage {

    FnolBootstrapFragment fragment;

    public FnolBootstrapPage() {
        fragment = new FnolBootstrapFragment();
        // The fragment reads this back-reference on every click, so it must be set before the view
        // can be tapped.
        fragment.setParent(this);
    }

    @Override
    public BaseFragment getFragment() {
        return fragment;
    }

    public static class FnolBootstrapFragment extends BaseFragment {

        private FnolBootstrapPage parent = null;

        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View root = inflater.inflate(R.layout.page_fnol_bootstrap, container, false);
            ImageView image = root.findViewById(R.id.page_fnol_bootstrap_image);
            image.setImageResource(R.drawable.splash_up_inventory);

            FnolBootstrapFragment self = this;

            // Both listeners read parent at click time rather than when the view is built, so the
            // page set in the constructor is the one notified.
            root.findViewById(R.id.page_fnol_bootstrap_button_activate).setOnClickListener(view -> self.parent.trigger("activate"));
            root.findViewById(R.id.page_fnol_bootstrap_button_login).setOnClickListener(view -> self.parent.trigger("login"));

            return root;
        }

        public void setParent(FnolBootstrapPage parent) {
            this.parent = parent;
        }

        /**
         * Passes any event name on to the owning page's trigger.
         */
        public void trigger(String event) {
            parent.trigger(event);
        }

    }

}
