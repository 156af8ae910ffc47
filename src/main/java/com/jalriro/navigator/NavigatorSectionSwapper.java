/*
 * Keeps two NavigatorSections, A and B, and a flag telling which one is on top; the top one is the
 * active section. addSection loads the new page into the inactive section, fades a shadow in and
 * has the transition bring that section over the active one. removeSection loads the page to
 * return to into the inactive section, freezes the active page and fades the shadow out while the
 * transition removes the upper section. Both end by flipping the flag, so the two sections trade
 * roles on each call. Section B starts hidden with A on top.
 */
package com.jalriro.navigator;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;

import com.jalriro.R;
import com.jalriro.page.internal.BasePage;

class NavigatorSectionSwapper {

    private final ViewGroup rootView;
    private final View sectionShadow;
    private final NavigatorSection sectionA;
    private final NavigatorSection sectionB;
    private boolean isSectionAOnTop = true;

    NavigatorSectionSwapper(NewNavigator navigator, @NonNull ViewGroup rootView) {
        this.rootView = rootView;
        this.sectionShadow = rootView.findViewById(R.id.navigator_section_shadow);
        this.sectionA = new NavigatorSection(navigator, (RelativeLayout) rootView.findViewById(R.id.navigator_section_A), R.id.navigator_section_A_page);
        this.sectionB = new NavigatorSection(navigator, (RelativeLayout) rootView.findViewById(R.id.navigator_section_B), R.id.navigator_section_B_page);
        sectionB.hide();
    }

    NavigatorSection getActiveSection() {
        return isSectionAOnTop ? sectionA : sectionB;
    }

    /**
     * Both footers get the same sync info, so either section is current when it becomes active.
     */
    void updateSyncIndicators(SyncIndicator.SyncInfo syncInfo) {
        sectionA.getFooter().getSyncIndicator().setIcons(syncInfo);
        sectionB.getFooter().getSyncIndicator().setIcons(syncInfo);
    }

    void removeSection(@NonNull NewNavigatorTransition transition, BasePage pageToShow) {
        NavigatorSection lowerSection = getInactiveSection();
        // The one-argument overload commits without a transition, so the lower page is in place
        // before the transition runs.
        lowerSection.updatePageFragment(pageToShow);

        NavigatorSection upperSection = getActiveSection();
        upperSection.freezePage();
        transition.removeSection(upperSection, lowerSection);

        animateShadow(0.75f, 0f);
        // After the flip the lower section, now showing pageToShow, is the active one.
        toggleSectionOrder();

        if(Build.VERSION.SDK_INT <=19){
            rootView.invalidate();
        }

    }

    void addSection(NewNavigatorTransition transition, BasePage page) {
        NavigatorSection upperSection = getInactiveSection();
        upperSection.updatePageFragment(page);
        // The shadow is raised before the transition runs, with its alpha starting at 0.
        sectionShadow.bringToFront();
        animateShadow(0f, 0.75f);
        transition.addSection(upperSection, getActiveSection());
        // The flip makes the section that just received the page the active one.
        toggleSectionOrder();


        if(Build.VERSION.SDK_INT <=19){
            sectionShadow.getParent().requestLayout();
        }
    }

    private NavigatorSection getInactiveSection() {
        return isSectionAOnTop ? sectionB : sectionA;
    }

    private void toggleSectionOrder() {
        isSectionAOnTop = !isSectionAOnTop;
    }

    private void animateShadow(float startAlphaValue, float endAlphaValue) {
        // Without a shadow view in the layout, the swap happens with no fade.
        if (sectionShadow == null) return;
        sectionShadow.setAlpha(startAlphaValue);
        sectionShadow.setVisibility(View.VISIBLE);
        // Fades over 300 ms from start to end alpha, for example 0 to 0.75 when adding and 0.75 to
        // 0 when removing; the shadow is hidden when the fade ends in either direction.
        sectionShadow.animate()
                .alpha(endAlphaValue)
                .setDuration(300)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        sectionShadow.setVisibility(View.GONE);
                    }
                });
    }

}
