/*
 * Common base for the app's fragments, with no-op hooks for disappearing, back presses, keyboard
 * visibility and orientation changes, plus keyboard hiding when the fragment appears. A static
 * initializer reaches the Fragment superclass's private child fragment manager field by
 * reflection, once per class load. Each onDetach writes null into that field.
 * onConfigurationChanged calls onOrientationChanged only when the orientation differs from the
 * last one seen.
 */
package com.jalriro.page.internal;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.jalriro.Jalriro;

import java.lang.reflect.Field;

public class BaseFragment extends Fragment {
    private static final String TAG = "BaseFragment";
    /**
     * Null if the lookup failed. The write in onDetach then throws inside its try and only logs an
     * error.
     */
    private static final Field child_fragment_manager_field;

    static {
        Field _child_fragment_manager_field = null;
        try {
            _child_fragment_manager_field =
                Fragment.class.getDeclaredField("mChildFragmentManager");
            _child_fragment_manager_field.setAccessible(true);
        } catch (NoSuchFieldException e) {
            Log.e(TAG, "error getting child fragment manager field", e);
        }

        // Assigned through a local because a static final field may be set only once, and the
        // failed lookup must still leave it with a value.
        child_fragment_manager_field = _child_fragment_manager_field;
    }

    /**
     * -1 matches no Configuration orientation constant, so the first configuration change always
     * counts as an orientation change.
     */
    private int last_orientation = -1;

    @Override
    public void onDetach() {
        super.onDetach();

        // flush the childFragmentManager field
        try {
            child_fragment_manager_field.set(this, null);
        } catch (Exception e) {
            Log.e(TAG, "could not set child fragment manager to null", e);
        }
    }

    public void onAppear(Jalriro jalriro) {
        InputMethodManager imm = (InputMethodManager)
            jalriro.getSystemService(Context.INPUT_METHOD_SERVICE);
        // getCurrentFocus returns null when no view in the activity's window holds focus.
        View view = jalriro.getCurrentFocus();

        // hide the keyboard of the currently focused view, if any, when this
        // fragment appears
        if (view != null) {
            imm.hideSoftInputFromWindow(
                view.getWindowToken(), 0
            );
        }
    }

    public void onDisappear(Jalriro jalriro, FragmentTransaction trans) {
    }

    /**
     * Handle backbutton events coming from activity.
     * @return Return true if we have eaten the input, otherwise false
     * to indicate we have not.
     */
    public boolean onBack() { return false; }

    public void onKeyboardVisibilityChanged(boolean vis) { }

    @Override
    public void onConfigurationChanged(Configuration config) {
        // The hook runs before last_orientation is updated, and the framework's handler runs after
        // both.
        if (config.orientation != last_orientation) {
            onOrientationChanged(config);
            last_orientation = config.orientation;
        }
        super.onConfigurationChanged(config);
    }

    protected void onOrientationChanged(Configuration config) {

    }

    public int getOrientation() {
        // UNSPECIFIED leaves the choice of orientation to the system.
        return ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    }
}
