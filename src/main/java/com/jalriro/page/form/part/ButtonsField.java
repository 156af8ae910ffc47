/*
 * Row of buttons built from the config's buttons array, plus a value that is only kept in memory
 * and never shown. Each button's onclick thunk is stored in its view tag, and one shared listener
 * runs it in exclusive mode with the field's current value. Reconfiguring the buttons disposes the
 * old thunks and rebuilds the row from scratch, and dispose releases them the same way.
 */
package com.jalriro.page.form.part;

import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.jalriro.R;
import com.jalriro.en8.Thunk;
import com.jalriro.jsenv.EventLoop;
import com.jalriro.jsenv.JsEnv;
import com.jalriro.page.form.FormFragmentInterface;
import com.jalriro.ui.EnButton2;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Attributes: 1. "buttons" -- array of button descriptors, each of which is a hash with the
 * following attributes
 *
 * <pre>
 * "label" -- button label
 * "onclick" -- thunk taking 1 argument (the current value of the field) and invoked when button is clicked
 * </pre>
 */
public class ButtonsField extends Field {

  private static final String CONFIG_BUTTONS = "buttons";
  private static final String CONFIG_BUTTON_LABEL = "label";
  private static final String CONFIG_BUTTON_ONCLICK = "onclick";

  /**
   * Whatever setValue last received; getValue returns it unchanged to the click thunks.
   */
  private Object value;
  private JSONArray spec_buttons;
  private LinearLayout button_row;

  public ButtonsField(
      FormFragmentInterface form_page_fragment, ViewGroup parent, JSONObject spec_field) {
    super(form_page_fragment, parent, spec_field);
  }

  @Override
  protected void postInflation() {
    super.postInflation();
    button_row = getRoot().findViewById(R.id.page_form_buttons_row);
  }

  @Override
  public void configure(JSONObject spec_field) {
    super.configure(spec_field);

    if (spec_field.has(CONFIG_BUTTONS)) {
      // Old thunks are released and the row emptied before rebuilding, so no stale button or
      // callback survives a new buttons list.
      disposeButtons();
      this.spec_buttons = spec_field.optJSONArray(CONFIG_BUTTONS);
      this.button_row.removeAllViews();

      View.OnClickListener click_handler =
          (view) -> {
            Thunk onclick = (Thunk) view.getTag();
            if (onclick != null) {
              Object val = getValue();
              EventLoop.runThunk(EventLoop.ThunkMode.EXCLUSIVE, onclick, val);
            }
          };

      Resources res = this.button_row.getResources();
      int button_spacing = res.getDimensionPixelSize(R.dimen.skipLarge);

      // Spacers go only between buttons: three buttons give five children (button, spacer, button,
      // spacer, button), each spacer skipLarge wide.
      for (int pos = 0, end = this.spec_buttons.length(); pos < end; pos++) {

        if (pos != 0) {
          View space = new View(this.button_row.getContext());
          this.button_row.addView(
              space, new LinearLayout.LayoutParams(button_spacing, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        JSONObject spec_button = this.spec_buttons.optJSONObject(pos);
        EnButton2 b = new EnButton2(this.button_row.getContext());
        b.setColor(EnButton2.Button2Color.gray);
        b.setText(JsEnv.nonNullString(spec_button, CONFIG_BUTTON_LABEL));
        b.setTag(JsEnv.nullThunk(spec_button, CONFIG_BUTTON_ONCLICK));
        b.setOnClickListener(click_handler);
        // A width of 0 with weight 1 makes the buttons share the row's width equally.
        this.button_row.addView(
            b, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
      }
    }
  }

  @Override
  public void focus() {
    // The field has no input of its own, so focus moves straight on to the next field, if there is
    // one.
    Field f = getNextField();
    if (f != null) f.focus();
  }

  @Override
  protected void setValue(Object val) {
    this.value = val;
  }

  @Override
  public Object getValue() {
    return this.value;
  }

  private void disposeButtons() {
    if (this.spec_buttons == null) return;

    for (int pos = 0, end = this.spec_buttons.length(); pos < end; pos++) {
      // Disposes the thunk that nullThunk yields for each stored spec's onclick entry.
      EventLoop.disposeThunk(JsEnv.nullThunk(this.spec_buttons.optJSONObject(pos), CONFIG_BUTTON_ONCLICK));
    }

    this.spec_buttons = null;
  }

  @Override
  public void dispose() {
    super.dispose();
    disposeButtons();
  }

  @Override
  protected int getLayout() {
    return R.layout.page_form_buttons;
  }
}
