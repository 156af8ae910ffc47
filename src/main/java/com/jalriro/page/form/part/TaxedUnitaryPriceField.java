/*
 * A unitary price field that also shows a tax rate and raises the total by it. The 'tax' setting
 * is stored as a fraction and displayed as a percentage, and getTotal multiplies the base total by
 * one plus that fraction.
 */
package com.jalriro.page.form.part;

import android.view.ViewGroup;
import android.widget.EditText;

import com.jalriro.R;
import com.jalriro.page.form.FormFragmentInterface;

import org.json.JSONObject;

public class TaxedUnitaryPriceField extends UnitaryPriceField {

  private static final String CONFIG_TAX = "tax";

  private EditText tax_input;
  private Double tax;

  public TaxedUnitaryPriceField(final FormFragmentInterface formFragment, ViewGroup parent,
                                JSONObject field) {
    super(formFragment, parent, field);
  }

  @Override
  protected void postInflation() {
    super.postInflation();
    tax_input = getRoot().findViewById(R.id.page_form_unitary_price_tax);
  }

  @Override
  public void configure(JSONObject field) {
    super.configure(field);
    if (field.has(CONFIG_TAX)) {
      // Setting tax refreshes both the tax box and the total; when the key is absent, the earlier
      // tax stays in place.
      tax = coerce(field.opt(CONFIG_TAX));
      updateTax();
    }
  }

  private void updateTax() {
    tax_input.setText(
        PercentField.format(tax == null ? 0.0 : tax * 100, 2)
    );
    updateTotal();
  }

  @Override
  protected Double getTotal() {
    final Double base = super.getTotal();
    if (base == null) {
      return null;
    }

    final double percent = tax == null ? 0.0 : tax;
    // Example: a base of 100 with tax 0.16 gives 100 * 1.16 = 116. No tax means a factor of 1.0,
    // and a null base stays null.
    return base * (percent + 1.0);
  }

  @Override
  protected int getLayout() {
    return R.layout.page_form_taxed_unitary_price;
  }
}
