/*
 * A multi-line text field that grows to fill spare vertical space in its parent. postInflation
 * anchors the text at the top left, asks for at least three lines, and gives the root a zero
 * height with weight 1. configure applies the 'capitalize' setting on top of a multi-line text
 * input type before the base configure runs.
 */
package com.jalriro.page.form.part;

import android.text.InputType;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.jalriro.jsenv.JsEnv;
import com.jalriro.page.form.FormFragmentInterface;

import org.json.JSONObject;

public class TextAreaField extends Field {
  private static final String CONFIG_CAPITALIZE = "capitalize";

  public TextAreaField(final FormFragmentInterface formFragment, ViewGroup parent,
                       JSONObject fieldProto) {
    super(formFragment, parent, fieldProto);
  }

  @Override
  protected void postInflation() {
    final EditText input = getInput();
    input.setGravity(Gravity.TOP | Gravity.LEFT);
    input.setMinLines(3);

    final LinearLayout.LayoutParams params =
        new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            0,
            1.f
        );
    // These are LinearLayout params, so the zero height with weight 1 takes effect only inside a
    // vertical LinearLayout parent.
    getRoot().setLayoutParams(params);
  }

  @Override
  public void configure(JSONObject fieldProto) {
    if (fieldProto.has(CONFIG_CAPITALIZE)) {
      TextField.Capitalize c =
          TextField.Capitalize.valueOf(JsEnv.nonNullString(fieldProto, CONFIG_CAPITALIZE));
      // The multi-line flag has to be repeated here, because setInputType replaces the whole input
      // type.
      getInput().setInputType(InputType.TYPE_CLASS_TEXT
          | InputType.TYPE_TEXT_FLAG_MULTI_LINE
          | c.getInputType()
      );
    }
    super.configure(fieldProto);
  }
}
