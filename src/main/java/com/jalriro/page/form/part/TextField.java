/*
 * A single-line text field whose keyboard capitalization is chosen by the 'capitalize' setting.
 * configureInputType runs before the base configure and maps the setting through Capitalize to an
 * input-type flag. When the key is absent, the input type is left untouched. Subclasses can
 * override configureInputType to build a different input type.
 */
package com.jalriro.page.form.part;

import android.text.InputType;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.jalriro.jsenv.JsEnv;
import com.jalriro.page.form.FormFragmentInterface;

import org.json.JSONObject;

public class TextField extends Field {

  private static final String CONFIG_CAPITALIZE = "capitalize";

  public TextField(final FormFragmentInterface formFragment, ViewGroup parent,
                   JSONObject fieldProto) {
    super(formFragment, parent, fieldProto);
  }

  public TextField(final FormFragmentInterface formFragment, TextView label, EditText input,
                   JSONObject fieldProto) {
    super(formFragment, label, input, fieldProto);
  }

  @Override
  protected void postInflation() {
    this.getInput().setSingleLine(true);
  }

  @Override
  public void configure(JSONObject fieldProto) {
    this.configureInputType(fieldProto);
    super.configure(fieldProto);
  }

  protected void configureInputType(JSONObject fieldProto) {
    if (fieldProto.has(CONFIG_CAPITALIZE)) {
      // A name that matches no Capitalize constant makes valueOf throw IllegalArgumentException.
      Capitalize c =
          Capitalize.valueOf(JsEnv.nonNullString(fieldProto, CONFIG_CAPITALIZE));
      getInput().setInputType(InputType.TYPE_CLASS_TEXT | c.getInputType());
    }
  }

  /**
   * Each constant gives a flag that is OR-ed with TYPE_CLASS_TEXT; none adds no flag, which gives
   * plain text without capitalization.
   */
  public enum Capitalize {
    character {
      @Override
      int getInputType() {
        return InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS;
      }
    },
    none {
      @Override
      int getInputType() {
        return 0;
      }
    },
    sentence {
      @Override
      int getInputType() {
        return InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
      }
    },
    title {
      @Override
      int getInputType() {
        return InputType.TYPE_TEXT_FLAG_CAP_WORDS;
      }
    };

    abstract int getInputType();
  }
}
