/*
 * A text field whose content comes back with leading and trailing whitespace removed, so '  abc '
 * becomes 'abc'; JSON null passes through.
 */
package com.jalriro.page.form.part;

import android.view.ViewGroup;

import com.jalriro.page.form.FormFragmentInterface;

import org.json.JSONObject;

public class TrimmedTextField extends TextField {
  public TrimmedTextField(FormFragmentInterface fragment, ViewGroup parent,
                          JSONObject fieldProto) {
    super(fragment, parent, fieldProto);
  }

  @Override
  protected Object getContent() {
    Object content = super.getContent();
    // JSONObject.NULL is returned unchanged.
    if (content == JSONObject.NULL) {
      return content;
    }
    // Content that is not a string is converted with toString before trimming.
    return content.toString().trim();
  }
}
