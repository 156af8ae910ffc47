/*
 * Host services that a form's parts use: child fragments, the activity, dirty marking, and
 * activity results delivered as a Deferred.
 */
package com.jalriro.page.form;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.FragmentManager;

import com.jalriro.util.Deferred;

public interface FormFragmentInterface {
    FragmentManager getChildFragmentManager();

    Activity getActivity();
    void dirty();


    Deferred<Intent> startActivityForResultWithDeferred(Intent intent);
}
