/*
 * Forwards annotation-screen updates to an AnnotatePageFragment, posting each call to the UI
 * thread and turning plain values into the fragment's types, such as JSON into a Picture and a
 * button-type name into a colour.
 */
package com.jalriro.page;

import com.jalriro.jsenv.EventLoop;
import com.jalriro.model.picture.Picture;
import com.jalriro.page.annotate.AnnotatePageFragment;
import com.jalriro.page.internal.BaseFragment;
import com.jalriro.page.internal.BasePage;
import com.jalriro.page.internal.pictureviewer.PictureViewerFragment;

import org.json.JSONArray;
import org.json.JSONObject;

public class AnnotatePage extends BasePage {

    AnnotatePageFragment fragment = new AnnotatePageFragment();

    public AnnotatePage() {
        this.fragment.setParent(this);
    }

    @Override
    public BaseFragment getFragment() {
        return this.fragment;
    }

    public void setBack(String url, String wave_url, boolean is_waved) {
        EventLoop.runOnUiThread(() -> {
            fragment.setBack(url, wave_url, is_waved);
        });
    }

    public void setButton(final String text, final String button_type, final boolean disabled) {
        EventLoop.runOnUiThread(() -> {
            // button_type must match an enum constant name exactly; otherwise valueOf throws
            // IllegalArgumentException inside the posted task.
            fragment.setButton(text, PictureViewerFragment.PictureViewerButtonColor.valueOf(button_type).getButtonColor(), disabled);
        });
    }

    public void setRotate(final boolean disabled) {
        EventLoop.runOnUiThread(() -> fragment.setRotate(disabled));
    }

    public void setPicture(final JSONObject picture) {
        EventLoop.runOnUiThread(() -> fragment.setPicture(new Picture(picture)));
    }

    public void setInputs(final JSONArray inputs, boolean show_waves_disabled_label) {
        EventLoop.runOnUiThread(() -> fragment.setInputs(inputs, show_waves_disabled_label));
    }

    public void setKeyboardUp(final boolean b) {
        EventLoop.runOnUiThread(() -> fragment.setKeyboardUp(b));
    }

    public void setTypeahead(final long srcPtr, final JSONArray suggestions) {
        EventLoop.runOnUiThread(() -> {
            // The long pointer is narrowed to int, keeping only its low 32 bits, before it reaches
            // the fragment.
            fragment.setAutocomplete((int) srcPtr, suggestions);
        });
    }

    @Override
    public void dispose() {
        // The page is disposed at once, while the fragment's own disposal is queued on the UI
        // thread and runs later.
        super.dispose();
        EventLoop.runOnUiThread(() -> fragment.dispose());
    }

}
