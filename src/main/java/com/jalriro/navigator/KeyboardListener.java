/*
 * Infers whether the soft keyboard is shown from layout passes. On every global layout of the
 * root, it compares the height of the root view above it with the root's own height and reports
 * show or hide. This happens on each pass, not only on changes. The listener is attached in the
 * constructor and stays attached until detach is called.
 */
package com.jalriro.navigator;

import android.app.Activity;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

public class KeyboardListener implements ViewTreeObserver.OnGlobalLayoutListener {
    Activity activity;
    ViewGroup root;
    OnKeyboardStateChanged listener;

    KeyboardListener(Activity activity, ViewGroup root, OnKeyboardStateChanged listener) {
        this.activity = activity;
        this.root = root;
        this.listener = listener;

        root.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    /**
     * Nulling root makes any later detach call return early.
     */
    public void detach() {
        if (root == null) { return; }

        root.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        root = null;
    }

    @Override
    public void onGlobalLayout() {
        final int screenHeight = root.getRootView().getHeight();
        // For example, a 2000 px root view and a 1200 px root give a difference of 800. With a
        // content top of 75 that counts as shown, while a difference of 75 or less counts as
        // hidden.
        final int heightDifference = screenHeight - root.getHeight();

        // The keyboard is considered hidden while the height difference does not exceed the content's top offset
        final int contentTop = activity.getWindow().findViewById(android.R.id.content).getTop();

        if (heightDifference <= contentTop) {
            listener.onKeyboardHide();
        } else {
            listener.onKeyboardShow();
        }
    }

    public interface OnKeyboardStateChanged {
        void onKeyboardShow();
        void onKeyboardHide();
    }
}
