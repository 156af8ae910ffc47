package com.jalriro.page.form.part;

import android.view.View;

/**
 * One part of a form built from its config; FormBuilder adds its root view to the form.
 */
public interface FormPart {
    View getRoot();
}
