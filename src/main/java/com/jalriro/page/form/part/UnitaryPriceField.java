/*
 * Extends the money input with a quantity box and a total box. The configured quantity is shown in
 * its own box. The total, price times quantity, is recomputed whenever the price text changes or a
 * quantity is configured. If either value is missing, the total box is cleared.
 */
package com.jalriro.page.form.part;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.jalriro.R;
import com.jalriro.page.form.FormFragmentInterface;

import java.util.Locale;

import org.json.JSONObject;

public class UnitaryPriceField extends MoneyField {
    private static final String
        CONFIG_QUANTITY = "quantity";

    /**
     * Stays null until a config carries the quantity key, and while null no total is shown.
     */
    private Long quantity;
    private EditText total_input;
    private EditText quantity_input;

    public UnitaryPriceField(
        FormFragmentInterface ffi, ViewGroup template, JSONObject config
    ) {
        super(ffi, template, config);
    }

    @Override
    protected void postInflation() {
        View view = getRoot();
        // Both boxes come from the page_form_unitary_price layout and must be found before
        // configure calls updateQuantity.
        quantity_input =
            (EditText)view.findViewById(R.id.page_form_unitary_price_quantity);
        total_input =
            (EditText)view.findViewById(R.id.page_form_unitary_price_total_value);
    }

    @Override
    public void configure(JSONObject config) {
        super.configure(config);

        if (config.has(CONFIG_QUANTITY)) {
            // optLong gives 0 for a value that is not a number, so a malformed quantity yields a
            // zero total rather than none.
            quantity = config.optLong(CONFIG_QUANTITY);
            updateQuantity();
        }
    }

    @Override
    protected void onInputChange() {
        super.onInputChange();
        updateTotal();
    }

    private void updateQuantity() {
        quantity_input.setText(
            quantity != null ? quantity.toString() : ""
        );
        updateTotal();
    }

    protected void updateTotal() {
        Double total = getTotal();
        total_input.setText(
            total == null ? "" :
            format(String.format(Locale.getDefault(), "%.2f", total))
        );
    }

    protected Double getTotal() {
        Object price = getContent();

        if(JSONObject.NULL.equals(price)) {
            price = null;
        }

        // A JSON null price was folded into Java null above, so both missing cases clear the total
        // here.
        if(price == null || quantity == null) {
            return null;
        }
        else return (Double)price * (Double)((double)(long)quantity);
    }

    @Override
    protected int getLayout() {
        return R.layout.page_form_unitary_price;
    }
}
