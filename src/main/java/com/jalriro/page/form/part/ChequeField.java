/*
 * Editable table of description and amount rows priced in a configured currency. The root layout's
 * first three children are header views and each later child is one row, so setContent, the delete
 * handler and getContent all count from index 3. Rows come from the config's value array or from
 * the add button, which appends a blank row. Each row has a delete button, and the filled headings
 * and the empty label are swapped so one of them shows. Amounts are displayed formatted by
 * MoneyField.format and edited as stripped numbers.
 */
package com.jalriro.page.form.part;

import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.jalriro.R;
import com.jalriro.jsenv.JsEnv;
import com.jalriro.page.form.FormFragmentInterface;
import com.jalriro.ui.EnButton2;
import com.jalriro.ui.EnEditText;
import com.jalriro.ui.EnLinearLayoutButton;
import com.jalriro.ui.EnTextView;

import java.text.DecimalFormatSymbols;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Table with header "Description" and "Amount". currency is set at creation, and lines are added
 * with as many as "new" button clicked. Delete button on each line.
 */
public class ChequeField extends Field {

  /**
   * Currency string handed to MoneyField.format for every amount; null until configured.
   */
  private String currency;
  private EnLinearLayoutButton addButton;
  private EnTextView buttonLabel;
  LinearLayout row_headings;
  private EnTextView row_headings_empty;

  public static final String CONFIG_CURRENCY = "currency";
  public static final String CONFIG_BUTTON = "button";

  public ChequeField(
      FormFragmentInterface formPageFragment, ViewGroup parent, JSONObject fieldSpec) {
    super(formPageFragment, parent, fieldSpec);
  }

  @Override
  public void configure(JSONObject field) {
    if (field.has(CONFIG_BUTTON)) {
      buttonLabel.setText(JsEnv.nonNullString(field, CONFIG_BUTTON));
    }

    // Currency is read before value, so rows rebuilt from the value are formatted with it.
    if (field.has(CONFIG_CURRENCY)) {
      currency = JsEnv.nonNullString(field, CONFIG_CURRENCY);
    }

    if (field.has("value")) {
      JSONArray value_entries = field.optJSONArray("value");
      setContent(value_entries);
    }
  }

  @Override
  protected void postInflation() {
    this.addButton = getRoot().findViewById(R.id.page_form_cheque_field_button);
    this.buttonLabel = getRoot().findViewById(R.id.page_form_cheque_field_buttonlabel);
    this.row_headings = getRoot().findViewById(R.id.page_form_cheque_field_filled_labels);
    this.row_headings_empty = getRoot().findViewById(R.id.page_form_cheque_field_empty_label);
    // The headings stay hidden until the first row is added.
    this.row_headings.setVisibility(View.GONE);

    addButton.setOnClickListener(view -> {
      createEntry("", "");
    });
  }

  protected void setContent(JSONArray entriesArray) {
    // Rebuilds the rows: it deletes every child after the three headers, resets to the empty
    // state, then creates one row per entry, and createEntry swaps the headings back in if any
    // entry exists.
    LinearLayout root = (LinearLayout)getRoot();
    // the first three children are the header views; entry rows follow them
    while (root.getChildCount() > 3)
      root.removeViewAt(root.getChildCount() - 1);
    row_headings.setVisibility(View.GONE);
    row_headings_empty.setVisibility(View.VISIBLE);

    for(int i = 0; i < entriesArray.length(); i++) {
      JSONObject entry = entriesArray.optJSONObject(i);
      createEntry(JsEnv.nonNullString(entry, "description"), JsEnv.nonNullString(entry, "amount"));
    }
  }

  void createEntry(String description, String amount) {
    LayoutInflater inflater = LayoutInflater.from(getRoot().getContext());
    // Inflated without a parent, so layout attributes on the row's own root are not applied and
    // the container's defaults are used.
    LinearLayout row = (LinearLayout) inflater.inflate(R.layout.cheque_field_row, null);

    EnEditText descriptionEditText = row.findViewById(R.id.cheque_field_row_description);
    EnEditText amountEditText = row.findViewById(R.id.cheque_field_row_amount);
    EnButton2 deleteButton = row.findViewById(R.id.cheque_field_row_remove);

    LinearLayout parent = (LinearLayout)getRoot();

    amountEditText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
    // Only digits, '.' and ',' can be typed into the amount.
    amountEditText.setKeyListener(DigitsKeyListener.getInstance("0123456789.,"));

    // On focus, the amount is stripped to a plain number with '.' turned into the locale's decimal
    // separator for editing; when focus leaves, it is reformatted with the currency.
    amountEditText.setOnFocusChangeListener((view, b) -> {
      EditText et = (EditText)view;
      if(b) {
        char decsep = DecimalFormatSymbols.getInstance().getDecimalSeparator();
        CharSequence stripped = NumberField.strip(et.getText());
        String number = stripped.toString();
        number = number.replace('.', decsep);
        et.setTextKeepState(number);
      } else {
        et.setTextKeepState(MoneyField.format(this.currency, et.getText()));
      }
    });

    descriptionEditText.setText(description);
    amountEditText.setText(MoneyField.format(this.currency, amount));

    // The first row added swaps the empty label for the headings.
    if (this.row_headings.getVisibility() == View.GONE) {
      row_headings.setVisibility(View.VISIBLE);
      row_headings_empty.setVisibility(View.GONE);
    }
    parent.addView(row);

    deleteButton.setOnClickListener(delete_view -> {
      parent.removeView(row);
      // show the empty label again once no entry rows remain
      if (parent.getChildCount() == 3) {
        row_headings_empty.setVisibility(View.VISIBLE);
        row_headings.setVisibility(View.GONE);
      }
    });
  }

  @Override
  protected Object getContent() {
    JSONArray entriesArray = new JSONArray();

    LinearLayout root = (LinearLayout) getRoot();

    // Starts at 3 to skip the header views.
    for (int i = 3; i < root.getChildCount(); i++) {
      JSONObject entry = new JSONObject();

      EnEditText descriptionEditText =
          root.getChildAt(i).findViewById(R.id.cheque_field_row_description);
      EnEditText amountEditText = root.getChildAt(i).findViewById(R.id.cheque_field_row_amount);

      // Rows with both boxes empty are skipped; a row is kept if either box has text.
      if (!descriptionEditText.getText().toString().equals("")
          || !amountEditText.getText().toString().equals("")) {
        try {
          entry.put("description", descriptionEditText.getText().toString());
          // The amount is stripped with NumberField.strip and parsed as a double. If that fails,
          // the stack trace is printed and only this row is left out of the array.
          entry.put("amount", Double.parseDouble(NumberField.strip(amountEditText.getText().toString())));
          entriesArray.put(entry);
        } catch (JSONException | NumberFormatException exception) {
          exception.printStackTrace();
        }
      }
    }

    return entriesArray;
  }

  @Override
  protected int getLayout() {
    return R.layout.page_form_cheque_field;
  }
}
