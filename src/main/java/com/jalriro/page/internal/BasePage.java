/*
 * Links a page to its fragment and to a callback thunk. trigger calls forward their arguments to
 * the stored thunk through the event loop, in exclusive mode unless a mode is given. dispose hands
 * the thunk back to be released. openSettings opens the system app-details screen for this
 * package.
 */
package com.jalriro.page.internal;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.jalriro.en8.Thunk;
import com.jalriro.jsenv.EventLoop;

public abstract class BasePage implements Trigger {
    Thunk trigger_thunk;
    public abstract BaseFragment getFragment();

    public void setEventTrigger(Thunk thunk) {
        trigger_thunk = thunk;
    }

    public void openSettings() {
        // getActivity is null while the fragment is not attached, so this must be called while it
        // is attached.
        Context context = getFragment().getActivity().getApplicationContext();

        Uri uri = Uri.fromParts("package", context.getPackageName(), null);

        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(uri);
        // started from the application context, so it needs a new task
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public void dispose() {
        // trigger_thunk is still null here if setEventTrigger was never called.
        EventLoop.disposeThunkInJS(trigger_thunk);
    }

    @Override
    public void trigger(Object... args) {
        trigger(EventLoop.ThunkMode.EXCLUSIVE, args);
    }

    public void trigger(EventLoop.ThunkMode mode, Object... args) {
        EventLoop.runThunk(mode, trigger_thunk, args);
    }
}
