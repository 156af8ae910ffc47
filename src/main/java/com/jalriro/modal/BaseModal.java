/*
 * Base for modals that pass user events to a script callback; trigger and dispose both use the
 * thunk stored by setEventTrigger, running or releasing it through the event loop.
 */
package com.jalriro.modal;

import androidx.fragment.app.DialogFragment;

import com.jalriro.en8.Thunk;
import com.jalriro.jsenv.EventLoop;

public abstract class BaseModal {
    protected Thunk trigger_thunk;

    public abstract DialogFragment getFragment();

    public void setEventTrigger(Thunk trigger_thunk) {
        this.trigger_thunk = trigger_thunk;
    }

    public void dispose() {
        EventLoop.disposeThunkInJS(trigger_thunk);
    }

    public void trigger(Object... args) {
        EventLoop.runThunk(EventLoop.ThunkMode.EXCLUSIVE, trigger_thunk, args);
    }
}
