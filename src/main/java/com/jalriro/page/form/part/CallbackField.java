/*
 * Text field that hands its current value to a callback thunk when the input is clicked or gains
 * focus, and when focus() is called. A new callback from configure disposes the old one, and
 * dispose releases it.
 */
package com.jalriro.page.form.part;

import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.jalriro.en8.Thunk;
import com.jalriro.jsenv.EventLoop;
import com.jalriro.jsenv.JsEnv;
import com.jalriro.page.form.FormFragmentInterface;

import org.json.JSONObject;

/**
 * Fields of this type provide a callback when the text input is clicked or gains focus.
 * Attributes: 
 *  "callback" -- thunk to invoke with the value of the field.
 */
public class CallbackField extends TextField implements View.OnClickListener {

  private static final String CONFIG_CALLBACK = "callback";

  private Thunk callback;

  public CallbackField(FormFragmentInterface form_page_fragment, ViewGroup parent, JSONObject spec_field) {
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
  public void focus() {
    // Focusing the field fires the callback directly, with a null view, instead of moving the
    // caret.
    onClick(null);
  }

  @Override
  public void dispose() {
    super.dispose();
    if (this.callback != null)
      EventLoop.disposeThunk(this.callback);
  }

  @Override
  protected void postInflation() {
    EditText edit = getInput();
    // Plain text input. Click and focus gain are both routed to onClick, so either way of entering
    // the box triggers the callback.
    edit.setInputType(InputType.TYPE_CLASS_TEXT);
    edit.setOnClickListener(this);
    edit.setOnFocusChangeListener((v, b) -> {
      if(b) onClick(v);
    });
  }

  @Override public void onClick(View v) {
    EventLoop.runThunk(EventLoop.ThunkMode.EXCLUSIVE, this.callback, getValue());
  }
}
