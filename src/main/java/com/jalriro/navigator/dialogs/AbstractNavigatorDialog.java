package com.jalriro.navigator.dialogs;

import androidx.fragment.app.DialogFragment;

/**
 * The dialogs that navigators show; each one supplies its own view.
 */
public abstract class AbstractNavigatorDialog extends DialogFragment {
}
