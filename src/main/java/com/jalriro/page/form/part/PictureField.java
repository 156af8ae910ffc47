/*
 * Shows either an add-picture button or a thumbnail of a picture, driven by JSON settings from the
 * script side. postInflation looks up the views and wires their clicks to run whichever add or
 * view thunk is current. configure can therefore swap thunks later without rebinding listeners.
 * configure also disposes an old thunk before replacing it, and chooses between the button and the
 * thumbnail by whether 'value' holds a non-null entry. dispose releases both thunks.
 */
package com.jalriro.page.form.part;

import android.view.View;
import android.view.ViewGroup;

import com.jalriro.R;
import com.jalriro.en8.Thunk;
import com.jalriro.jsenv.EventLoop;
import com.jalriro.jsenv.JsEnv;
import com.jalriro.model.picture.Picture;
import com.jalriro.page.form.FormFragmentInterface;
import com.jalriro.ui.EnAspectLayout;
import com.jalriro.ui.EnButton2LinearLayout;
import com.jalriro.ui.EnTextView;
import com.jalriro.ui.EnThumbnail;

import org.json.JSONObject;

public class PictureField extends Field {

  public static final String CONFIG_ADD = "add";
  public static final String CONFIG_BUTTON = "button";
  public static final String CONFIG_VIEW = "view";

  private Thunk onclick_add;
  private Thunk onclick_view;
  private EnButton2LinearLayout addPicture;
  private EnTextView buttonLabel;
  private EnThumbnail viewPicture;
  private EnAspectLayout viewPicAspectLayout;

  public PictureField(final FormFragmentInterface formFragment, ViewGroup parent, JSONObject field) {
    super(formFragment, parent, field);
  }

  @Override
  public void configure(JSONObject field) {
    if (field.has(CONFIG_ADD)) {
      // The old thunk is disposed before the field is overwritten, because after the assignment
      // nothing here holds a reference to it.
      EventLoop.disposeThunk(onclick_add);
      onclick_add = JsEnv.nullThunk(field, CONFIG_ADD);
    }

    if (field.has("label")) {
      getLabel().setText(JsEnv.nonNullString(field, "label"));
    }

    if (field.has(CONFIG_BUTTON)) {
      buttonLabel.setText(JsEnv.nonNullString(field, CONFIG_BUTTON));
    }

    if (field.has(CONFIG_VIEW)) {
      EventLoop.disposeThunk(onclick_view);
      onclick_view = JsEnv.nullThunk(field, CONFIG_VIEW);
    }

    // A 'value' key that is present but JSON null counts as no picture, so the add button is shown
    // instead of the thumbnail.
    if (field.has("value") && !field.isNull("value")) {
      addPicture.setVisibility(View.GONE);
      viewPicAspectLayout.setVisibility(View.VISIBLE);

      // optJSONObject gives the picture JSON only when 'value' is an object; the Picture is
      // rebuilt on every configure that carries a value.
      Picture pic = new Picture(field.optJSONObject("value"));
      viewPicture.setPicture(pic);
    } else {
      addPicture.setVisibility(View.VISIBLE);
      viewPicAspectLayout.setVisibility(View.GONE);
    }
  }

  @Override
  protected void postInflation() {
    addPicture = getRoot().findViewById(R.id.page_form_picture_field_button);
    viewPicture = getRoot().findViewById(R.id.page_form_field_thumbnail);
    viewPicAspectLayout = getRoot().findViewById(R.id.page_form_picture_field_aspectlayout);
    buttonLabel = getRoot().findViewById(R.id.page_form_picture_field_buttonlabel);

    // The lambdas read onclick_add and onclick_view when a click happens, not when they are bound,
    // so thunks replaced by a later configure take effect without new listeners.
    addPicture.setOnClickListener((v) -> EventLoop.runThunk(EventLoop.ThunkMode.EXCLUSIVE, onclick_add));
    viewPicture.setOnClickListener((v) -> EventLoop.runThunk(EventLoop.ThunkMode.EXCLUSIVE, onclick_view));
  }

  @Override
  protected int getLayout() {
    return R.layout.page_form_picture_field;
  }

  @Override
  public void dispose() {
    EventLoop.disposeThunk(onclick_view);
    EventLoop.disposeThunk(onclick_add);
  }

  @Override
  protected Object getContent() {
    return null;
  }

}
