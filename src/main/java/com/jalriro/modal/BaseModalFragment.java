/*
 * Looks up Fragment's private mChildFragmentManager field once, when the class loads, and sets it
 * to null on every detach, logging rather than throwing when the reflection fails.
 */
package com.jalriro.modal;

import android.util.Log;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.lang.reflect.Field;

public class BaseModalFragment extends DialogFragment {

    private static final String TAG = "BaseModalFragment";

    private static final Field child_fragment_manager_field;

    static {
        Field child_fragment_manager_field_;
        try {
            child_fragment_manager_field_ = Fragment.class.getDeclaredField("mChildFragmentManager");
            child_fragment_manager_field_.setAccessible(true);
        } catch (NoSuchFieldException e) {
            // A null field keeps class loading from failing; onDetach then catches and logs the
            // exception from calling set on it.
            child_fragment_manager_field_ = null;
            Log.e(TAG, "error getting child fragment manager field", e);
        }
        child_fragment_manager_field = child_fragment_manager_field_;
    }

    @Override
    public void onDetach() {
        // The framework's own detach runs first, and the child manager is cleared only after it.
        super.onDetach();

        // reset the child fragment manager through reflection
        try {
            child_fragment_manager_field.set(BaseModalFragment.this, null);
        } catch (Exception e) {
            Log.e(TAG, "could not set child fragment manager to null", e);
        }
    }
}
