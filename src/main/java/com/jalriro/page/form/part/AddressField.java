/*
 * Address input that adds a map button to the autocomplete text field; tapping the button passes
 * the input's current text to IntentLauncher.launchMap with the form fragment's activity.
 */
package com.jalriro.page.form.part;

import android.view.ViewGroup;

import com.jalriro.R;
import com.jalriro.page.form.FormFragmentInterface;
import com.jalriro.ui.EnImageButton2;
import com.jalriro.util.IntentLauncher;

import org.json.JSONObject;

public class AddressField extends AutocompleteField {

  public AddressField(
      FormFragmentInterface form_page_fragment, ViewGroup parent, JSONObject config) {
    super(form_page_fragment, parent, config);
    EnImageButton2 map_button = getRoot().findViewById(R.id.page_form_address_map);
    // The text is read when the button is clicked, so the map uses whatever the user has typed by
    // then.
    map_button.setOnClickListener(
        (view) ->
            IntentLauncher.launchMap(getFormPageFragment().getActivity(), getInput().getText().toString()));
  }

  @Override
  protected int getLayout() {
    return R.layout.page_form_address_field;
  }
}
