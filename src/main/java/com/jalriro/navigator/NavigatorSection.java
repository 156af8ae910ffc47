/*
 * One of the navigator's layers: a root layout holding a header, a footer and a page container
 * whose id is replaced with the one passed in. The page's fragment is put in that container
 * through transactions on the navigator fragment's child fragment manager. While a page is set,
 * configuration changes, activity results, back presses and keyboard visibility are forwarded to
 * its fragment. update records the page and shows or hides the header and footer by whether a spec
 * is given. hide removes the page fragment and clears the page before hiding the view.
 */
package com.jalriro.navigator;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentTransaction;

import com.jalriro.R;
import com.jalriro.page.internal.BaseFragment;
import com.jalriro.page.internal.BasePage;

import org.json.JSONObject;

public class NavigatorSection {
    NewNavigator navigator;
    private final RelativeLayout rootView;
    private final NewNavigatorHeader header;
    private final NewNavigatorFooter footer;
    private final FrameLayout pageContainer;
    private BasePage page = null;

    NavigatorSection(NewNavigator navigator, @NonNull RelativeLayout rootView, int pageContainerId) {
        this.navigator = navigator;
        this.rootView = rootView;
        this.header = new NewNavigatorHeader((RelativeLayout) rootView.findViewById(R.id.navigator_header));
        this.footer = new NewNavigatorFooter((RelativeLayout) rootView.findViewById(R.id.navigator_footer));
        this.pageContainer = (FrameLayout) rootView.findViewById(R.id.navigator_page_container);
        // Every transaction in this class addresses the container by this id.
        this.pageContainer.setId(pageContainerId);
    }

    void update(BasePage page, JSONObject header, JSONObject footer) {
        this.page = page;
        setHeader(header);
        setFooter(footer);
    }

    void onConfigurationChanged(Configuration newConfig) {
        if (this.page != null) {
            page.getFragment().onConfigurationChanged(newConfig);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (this.page != null) {
            page.getFragment().onActivityResult(requestCode, resultCode, data);
        }
    }

    void bringToFront() {
        // Older platforms need an explicit relayout after bringToFront.
        rootView.bringToFront();
        if(Build.VERSION.SDK_INT <=19){
            rootView.getParent().requestLayout();
        }
    }

    void hide() {
        // reset commits synchronously, so the fragment is removed and page cleared before the view
        // is hidden.
        reset();
        rootView.setVisibility(View.GONE);
    }

    void show() {
        rootView.setVisibility(View.VISIBLE);
    }

    RelativeLayout getRootView() {
        return rootView;
    }

    NewNavigatorFooter getFooter() {return footer;}

    /**
     * False when there is no page; otherwise the fragment decides whether it consumed the back
     * press.
     */
    boolean back() { return page != null && page.getFragment().onBack();}

    void setKeyboardVisible(boolean visible) {
        if(page != null)
            page.getFragment().onKeyboardVisibilityChanged(visible);
        // The footer is told even when no page is set.
        footer.setKeyboardVisible(visible);
    }

    /**
     * <b>Update page fragment in the page container without a transition.</b>
     *
     * @param page {@link BasePage page} page containing the fragment to show as content of the navigator view held by this class object
     */
    void updatePageFragment(BasePage page) {
        updatePageFragment(page, NewNavigatorTransition.none);
    }

    /**
     * This does not change the page field, so whether the fragment replaces or is added depends on
     * the page last given to update since the last reset.
     */
    void updatePageFragment(BasePage page, NewNavigatorTransition transition) {
        BaseFragment fragment = page.getFragment();
        FragmentTransaction transaction = navigator.getFragment().getChildFragmentManager().beginTransaction();
        // onAppear runs before the transaction is committed, and before the old fragment's
        // onDisappear.
        fragment.onAppear(navigator.activity);
        if (this.page != null) {
            this.page.getFragment().onDisappear(navigator.activity, transaction);
            transition.replacePage(transaction, fragment, pageContainer.getId());
        } else {
            transition.addPage(transaction, fragment, pageContainer.getId());
        }
        // With no transition the commit runs at once; animated transitions commit asynchronously.
        // Both allow state loss, so neither throws after the state has been saved.
        if (transition == NewNavigatorTransition.none) {
            transaction.commitNowAllowingStateLoss();
        } else {
            transaction.commitAllowingStateLoss();
        }
    }

    void freezePage() {
        if (page == null) return;
        FragmentTransaction transaction = navigator.fragment.getChildFragmentManager().beginTransaction();
        // The none transition's freeze is applied to the current fragment and committed
        // asynchronously.
        NewNavigatorTransition.none.freeze(transaction, page.getFragment());
        transaction.commitAllowingStateLoss();
    }

    BasePage getPage() {
        return page;
    }

    void setVisibility(boolean isVisible) {
        int visibility = isVisible ? View.VISIBLE : View.GONE;
        rootView.setVisibility(visibility);
    }

    private void reset() {
        if (this.page != null) {
            FragmentTransaction transaction = navigator.getFragment().getChildFragmentManager().beginTransaction();
            transaction.remove(page.getFragment());
            // Committed at once so the removal has happened before page is set to null.
            transaction.commitNowAllowingStateLoss();
            this.page = null;
        }
    }

    private void setHeader(JSONObject spec) {
        // A null spec only hides the header; its earlier content is left in place.
        boolean hasHeaderSpec = spec != null;
        if (hasHeaderSpec) {
            header.setContent(spec);
        }
        header.setHidden(!hasHeaderSpec);
    }

    private void setFooter(JSONObject spec) {
        boolean hasFooterSpec = spec != null;
        if (hasFooterSpec) {
            footer.setContent(spec);
        }
        footer.setHidden(!hasFooterSpec);
    }
}
