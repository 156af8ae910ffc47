/*
 * Read-only field drawn with a drop-down arrow at its right end. When clicked, it passes its
 * current value to a callback thunk in exclusive mode. A new callback from configure disposes the
 * previous one, and dispose releases it after the base cleanup.
 */
package com.jalriro.page.form.part;

import android.view.View;
import android.view.ViewGroup;

import com.jalriro.R;
import com.jalriro.en8.Thunk;
import com.jalriro.jsenv.EventLoop;
import com.jalriro.jsenv.JsEnv;
import com.jalriro.page.form.FormFragmentInterface;

import org.json.JSONObject;

/**
 * Fields of this type provide a callback on click.
 * Attributes: 
 *  "callback" -- thunk to invoke with the value of the fields option.
 */
public class CallbackOptionField extends ReadonlyField {

  private static final String CONFIG_CALLBACK = "callback";

  private Thunk callback;

  public CallbackOptionField(FormFragmentInterface form_page_fragment, ViewGroup parent, JSONObject spec_field) {
    super(form_page_fragment, parent, spec_field);
  }

  @Override
  public void configure(JSONObject spec_field) {
    if (spec_field.has(CONFIG_CALLBACK)) {
      if (this.callback != null)
        EventLoop.disposeThunk(this.callback);
      this.callback = JsEnv.nullThunk(spec_field, CONFIG_CALLBACK);
    }

    super.configure(spec_field);
  }

  @Override
  public void dispose() {
    super.dispose();
    if (this.callback != null)
      EventLoop.disposeThunk(this.callback);
  }

  @Override public void onClick(View v) {
    // getValue is read at click time, so the callback sees the value as it is then.
    EventLoop.runThunk(EventLoop.ThunkMode.EXCLUSIVE, this.callback, getValue());
  }

  @Override
  protected void postInflation() {
    super.postInflation();
    // The arguments are the left, top, right and bottom drawables; 0 means no drawable on that
    // side.
    getInput().setCompoundDrawablesWithIntrinsicBounds(
        0,
        0,
        R.drawable.optionfield_droparrow,
        0
    );
  }
}
