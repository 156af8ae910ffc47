/*
 * Editable table whose layout comes from a 'columns' list of typed column definitions; its content
 * is a JSON array of row objects keyed by column key. configure parses the columns and the onAdd
 * and onRemove thunks. setContent rebuilds the TableLayout with a header row and one input row per
 * entry, and serialize walks those rows back into JSON. The list of input rows is kept as the
 * table's tag and each row's cell views as that row's tag, so serialize only sees what setContent
 * last built. The add and remove buttons only run script thunks with the current serialized rows;
 * they do not change the table themselves.
 */
package com.jalriro.page.form.part;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.jalriro.R;
import com.jalriro.en8.Thunk;
import com.jalriro.jsenv.EventLoop;
import com.jalriro.jsenv.JsEnv;
import com.jalriro.page.form.FormFragmentInterface;
import com.jalriro.ui.EnButton2;
import com.jalriro.ui.EnEditText;
import com.jalriro.ui.EnImageButton2;
import com.jalriro.ui.EnTextView;

import java.math.BigDecimal;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TableField extends Field {

  private static final String TAG = "TableField";

  static final String COLUMNS = "columns";

  static final String ON_ADD = "onAdd";
  static final String ON_REMOVE = "onRemove";

  /**
   * Each column type builds the cell view for one row from that row's JSON and turns the view back
   * into a JSON value. build and serialize of one type must agree on the view class they cast to.
   */
  enum ColumnType {
    text {
      @Override
      EnEditText build(final Context context, final JSONObject data, final Column definition) {
        final EnEditText edit = new EnEditText(context);
        // Saved state is disabled so the platform does not restore text into these views; their
        // text comes from the row JSON each time setContent runs.
        edit.setSaveEnabled(false);
        int inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
        edit.setInputType(inputType);
        edit.setImeOptions(EditorInfo.IME_ACTION_DONE);
        edit.setText(JsEnv.nonNullString(data, definition.key));
        return edit;
      }

      @Override
      Object serialize(final View view) {
        final EnEditText edit = (EnEditText) view;
        final String text = edit.getText().toString();
        // An empty box serializes as JSON null, not as an empty string.
        return text.length() == 0 ? JSONObject.NULL : text;
      }
    }, number {
      @Override
      View build(final Context context, final JSONObject data, final Column definition) {
        final EnEditText edit = new EnEditText(context);
        edit.setSaveEnabled(false);
        edit.setImeOptions(EditorInfo.IME_ACTION_DONE);
        edit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        edit.setSelectAllOnFocus(true);
        edit.setText(JsEnv.nonNullString(data, definition.key));
        return edit;
      }

      @Override
      Object serialize(final View view) {
        final EnEditText edit = (EnEditText) view;
        try {
          // Text that Double cannot parse after NumberField.strip, including an empty box, ends up
          // as JSON null.
          return Double.parseDouble(NumberField.strip(edit.getText()));
        } catch (final NumberFormatException e) {
          // we will use 'null' when the edit text contents cannot be parsed as a double.
          return JSONObject.NULL;
        }
      }
    }, money {
      @Override
      EnEditText build(final Context context, final JSONObject data, final Column definition) {
        // The currency symbol comes from the column definition, with '$' passed as the fallback.
        final String currency = JsEnv.nonNullString(definition.json, "currency", "$");

        final EnEditText edit = new EnEditText(context);
        edit.setSaveEnabled(false);
        edit.setImeOptions(EditorInfo.IME_ACTION_DONE);
        edit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        edit.setSelectAllOnFocus(true);
        // Allows for both `,` and `.` decimal separators.
        edit.setKeyListener(DigitsKeyListener.getInstance("0123456789.,"));

        // While focused, the box shows the bare number with the device's decimal separator; when
        // focus leaves, it is formatted as money again. For example, on a device whose separator
        // is ',', a '.' in the stripped text becomes ',' on focus.
        edit.setOnFocusChangeListener((view, hasFocus) -> {
          final EditText editView = (EditText) view;
          if (hasFocus) {
            final char separator = DecimalFormatSymbols.getInstance().getDecimalSeparator();

            editView.setTextKeepState(
                NumberField.strip(editView.getText())
                    .replace('.', separator)
            );
          } else {
            editView.setTextKeepState(MoneyField.format(currency, editView.getText()));
          }
        });

        // The initial text is already formatted as money, matching the unfocused state.
        edit.setText(MoneyField.format(currency, JsEnv.nonNullString(data, definition.key)));
        return edit;
      }

      @Override
      Object serialize(final View view) {
        final EnEditText edit = (EnEditText) view;
        try {
          // A value round-trips only if MoneyField.strip removes everything MoneyField.format
          // added; otherwise parseDouble fails and the cell becomes JSON null.
          return Double.parseDouble(MoneyField.strip(edit.getText()));
        } catch (final NumberFormatException e) {
          // we will use 'null' when the edit text contents cannot be parsed as a double.
          return JSONObject.NULL;
        }
      }
    }, percent {
      @Override
      EnEditText build(final Context context, final JSONObject data, final Column definition) {
        final EnEditText edit = new EnEditText(context);
        edit.setSaveEnabled(false);
        edit.setImeOptions(EditorInfo.IME_ACTION_DONE);
        edit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        edit.setSelectAllOnFocus(true);
        // Allows for both `,` and `.` decimal separators.
        edit.setKeyListener(DigitsKeyListener.getInstance("0123456789.,"));

        edit.setOnFocusChangeListener((view, hasFocus) -> {
          final EditText editView = (EditText) view;
          if (hasFocus) {
            // Focus removes the '%' sign so only the number is edited; leaving focus formats it
            // again with two decimals.
            editView.setTextKeepState(editView.getText().toString().replace("%", ""));
          } else {
            editView.setTextKeepState(PercentField.format(editView.getText(), 2));
          }
        });

        final Double initial = PercentField.coerce(data.opt(definition.key));
        // The stored value is a fraction and the box shows a percentage. For example, 0.125 is
        // shown as 12.5 formatted to two decimals, and serialize divides by 100 to give 0.125
        // back. A value coerce cannot read shows an empty box.
        edit.setText(initial == null ? "" : PercentField.format(initial * 100, 2));
        return edit;
      }

      @Override
      Object serialize(final View view) {
        final EnEditText edit = (EnEditText) view;
        try {
          return Double.parseDouble(PercentField.strip(edit.getText())) / 100;
        } catch (final NumberFormatException e) {
          // we will use 'null' when the edit text contents cannot be parsed as a double.
          return JSONObject.NULL;
        }
      }
    }, readonly {
      @Override
      EnTextView build(final Context context, final JSONObject data, final Column definition) {
        // Read-only cells are plain text views in the large text size; serialize returns their
        // text as is, so an empty cell gives an empty string rather than null.
        final EnTextView view = new EnTextView(context);
        view.setText(JsEnv.nonNullString(data, definition.key));
        view.setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            context.getResources().getDimension(R.dimen.textLarge)
        );
        return view;
      }

      @Override
      Object serialize(final View view) {
        final EnTextView text = (EnTextView) view;
        return text.getText().toString();
      }
    }, hermes_number {
      @Override
      EnEditText build(final Context context, final JSONObject data, final Column definition) {
        // All formatting settings come from the column JSON; a missing fractionalDigits reads as 0
        // through optInt.
        final int fractionalDigits = definition.json.optInt("fractionalDigits");
        final String decimalPoint = JsEnv.nonNullString(definition.json, "decimalPoint");
        final String groupSeparator = JsEnv.nonNullString(definition.json, "groupSeparator");

        final String prefix = JsEnv.nonNullString(definition.json, "prefix");
        final String suffix = JsEnv.nonNullString(definition.json, "suffix");

        final EnEditText edit = new EnEditText(context);
        edit.setSaveEnabled(false);
        edit.setImeOptions(EditorInfo.IME_ACTION_DONE);
        edit.setSelectAllOnFocus(true);
        // Allows digits plus the configured decimal point and group separator.
        final String allowedInputs = "0123456789" + decimalPoint + groupSeparator;
        edit.setKeyListener(DigitsKeyListener.getInstance(allowedInputs));

        // While focused, the text is stripped to a plain number using the configured decimal
        // point. When focus leaves, it is formatted again with the prefix, suffix and group
        // separators.
        edit.setOnFocusChangeListener((view, hasFocus) -> {
          final EditText editView = (EditText) view;
          if (hasFocus) {
            editView.setTextKeepState(
                HermesNumberField.strip(editView.getText(), fractionalDigits, decimalPoint)
            );
          } else {
            editView.setTextKeepState(
                HermesNumberField.format(editView.getText(), prefix, suffix, groupSeparator,
                    fractionalDigits, decimalPoint
                )
            );
          }
        });

        // The decimal keyboard flag is added only when fractional digits are allowed;
        // fractionalDigits 2 adds it, and 0 leaves whole numbers only.
        edit.setInputType(InputType.TYPE_CLASS_NUMBER
            | (fractionalDigits > 0 ? InputType.TYPE_NUMBER_FLAG_DECIMAL : 0)
        );

        // optDouble keeps the fractional digits that optInt or optLong would lose; a missing value
        // is NaN and shows empty.
        final double value = data.optDouble(definition.key);
        // The value is written in plain notation, then '.' is swapped for the column's decimal
        // point before formatting. For example, 1234.5 with decimalPoint ',' becomes '1234,5'. An
        // infinite value is handled like NaN and shows an empty box.
        edit.setText(HermesNumberField
            .format(Double.isNaN(value) || Double.isInfinite(value) ? ""
                    : BigDecimal.valueOf(value).toPlainString().replace(".", decimalPoint),
                prefix, suffix, groupSeparator, fractionalDigits, decimalPoint
            )
        );

        // serialize reads this cell's column settings back from the tag.
        edit.setTag(definition);
        return edit;
      }

      @Override
      Object serialize(final View view) {
        final EnEditText edit = (EnEditText) view;
        try {
          // The column comes from the tag set in build, because the enum constant alone does not
          // know this column's settings.
          final Column column = (Column) edit.getTag();
          final String decimalPoint = JsEnv.nonNullString(column.json, "decimalPoint");
          final String stripped = HermesNumberField.strip(edit.getText(),
              column.json.optInt("fractionalDigits"), decimalPoint);
          // The configured decimal point is mapped back to '.' for parseDouble, so '1234,5' with
          // ',' parses to 1234.5. An empty decimalPoint skips the replace, which would otherwise
          // put '.' between every character.
          return Double.parseDouble(
              decimalPoint.isEmpty() ? stripped : stripped.replace(decimalPoint, "."));
        } catch (final NumberFormatException e) {
          // we will use 'null' when the edit text contents cannot be parsed as a double.
          return JSONObject.NULL;
        }
      }
    };

    abstract View build(Context context, JSONObject data, Column definition);

    abstract Object serialize(View view);
  }

  /**
   * A parsed column definition. The raw JSON is kept so that column types can read extra settings
   * such as currency or fractionalDigits. weight is the layout weight for the header and cells,
   * and is 0 when absent. A 'type' string that names no ColumnType constant makes valueOf throw
   * IllegalArgumentException.
   */
  static class Column {
    final String key;
    final String label;
    final int weight;
    final ColumnType type;
    final JSONObject json;

    Column(final JSONObject json) {
      key = JsEnv.nonNullString(json, "key");
      label = JsEnv.nonNullString(json, "label");
      weight = json.optInt("weight");
      type = ColumnType.valueOf(JsEnv.nonNullString(json, "type"));
      this.json = json;
    }

    View build(final Context context, final JSONObject data) {
      return this.type.build(context, data, this);
    }
  }

  EnButton2 add;
  /**
   * The table's tag holds the ArrayList of input rows built by setContent, or null after an empty
   * setContent.
   */
  TableLayout table;
  Column[] columns;
  Thunk onAdd;
  Thunk onRemove;

  public TableField(final FormFragmentInterface formFragment, ViewGroup parent,
                    JSONObject fieldProto) {
    super(formFragment, parent, fieldProto);
  }

  @Override
  protected void postInflation() {
    super.postInflation();
    add = getRoot().findViewById(R.id.page_form_table_field_add);
    table = getRoot().findViewById(R.id.page_form_table_field_table);

    // The add button hands onAdd the currently serialized rows in INCLUSIVE mode; no row is added
    // here.
    add.setOnClickListener(
        (v) -> EventLoop.runThunk(EventLoop.ThunkMode.INCLUSIVE, onAdd, serialize())
    );
  }

  @Override
  protected int getLayout() {
    return R.layout.page_form_table_field;
  }

  @Override
  public void configure(JSONObject proto) {
    // Each configure carrying 'columns' replaces the whole array, and serialize matches cells to
    // columns by position.
    if (proto.has(COLUMNS)) {
      final JSONArray list = proto.optJSONArray(COLUMNS);
      columns = new Column[list.length()];
      for (int i = 0; i < columns.length; i++) {
        columns[i] = new Column(list.optJSONObject(i));
      }
    }

    if (proto.has(ON_ADD)) {
      EventLoop.disposeThunk(onAdd);
      onAdd = JsEnv.nullThunk(proto, ON_ADD);
    }

    if (proto.has(ON_REMOVE)) {
      EventLoop.disposeThunk(onRemove);
      onRemove = JsEnv.nullThunk(proto, ON_REMOVE);
    }

    super.configure(proto);
  }

  @SuppressWarnings("ConstantConditions")
  @Override
  protected void setContent(Object content) {
    JSONArray data = null;
    // Anything that is not a JSONArray, JSON null included, is treated as an empty table.
    if (JSONObject.NULL.equals(content) || !(content instanceof JSONArray)) {
      data = new JSONArray();
    } else {
      data = (JSONArray) content;
    }

    table.removeAllViews();

    if (data.length() == 0) {
      // hide the table when there are no rows
      table.setVisibility(View.GONE);
      // Clearing the tag makes serialize return an empty array while the table is hidden.
      table.setTag(null);
      return;
    }

    table.setVisibility(View.VISIBLE);
    // Only indexes 0 to columns.length - 1 are made stretchable, so the remove-button column at
    // index columns.length keeps its natural width.
    table.setStretchAllColumns(false);
    for (int i = 0; i < columns.length; i++) {
      table.setColumnStretchable(i, true);
    }

    // The header is built again on every call, because removeAllViews dropped the old one.
    table.addView(buildHeader(), tableLayoutParams());

    ArrayList<TableRow> rows = new ArrayList<TableRow>(data.length());
    for (int i = 0; i < data.length(); i++) {
      // An entry that is not an object reaches the cells as an empty object.
      final JSONObject rowData = data.optJSONObject(i);
      TableRow row = buildInputRow(i, rowData == null ? new JSONObject() : rowData);
      rows.add(row);

      table.addView(row, tableLayoutParams());
    }

    // Only input rows go into the tag, not the header, so entry i in the tag is data row i.
    table.setTag(rows);
  }

  @Override
  protected Object getContent() {
    // Content is read live from the cell views, not from the array last passed to setContent.
    return serialize();
  }

  @Override
  public void dispose() {
    super.dispose();
    // Both thunks are released and the fields cleared, so a click after dispose runs the thunk
    // runner with null.
    EventLoop.disposeThunk(onAdd);
    EventLoop.disposeThunk(onRemove);
    this.onAdd = null;
    this.onRemove = null;
  }

  TableLayout.LayoutParams tableLayoutParams() {
    final TableLayout.LayoutParams params =
        new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    // Every row, including the header, gets a small top margin.
    final int skipSmall = getRoot().getResources().getDimensionPixelSize(R.dimen.skipSmall);
    params.setMargins(0, skipSmall, 0, 0);
    return params;
  }

  TableRow buildHeader() {
    final Context context = getRoot().getContext();
    final Resources res = context.getResources();
    final float textSize = res.getDimension(R.dimen.textSmall);
    final int skip = res.getDimensionPixelSize(R.dimen.skipMedium);
    final int textColor = res.getColor(R.color.enMutedGray);

    final TableRow row = new TableRow(context);
    // Header labels use the same weight and right margin as the input cells below them, so each
    // label sits over its column.
    for (Column column : columns) {
      final EnTextView text = new EnTextView(context, Typeface.DEFAULT_BOLD);
      text.setGravity(Gravity.CENTER);
      text.setText(column.label);
      text.setTextColor(textColor);
      text.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

      final TableRow.LayoutParams params =
          new TableRow.LayoutParams(0, LayoutParams.WRAP_CONTENT, column.weight);
      params.setMargins(0, 0, skip, 0);
      row.addView(text, params);
    }

    final TableRow.LayoutParams params =
        new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, 0);
    params.gravity = Gravity.CENTER;
    // A remove button with no listener fills the header's last column, the same column that the
    // row remove buttons use.
    row.addView(buildRemove(null), params);
    return row;
  }

  TableRow buildInputRow(final int rowNum, final JSONObject data) {
    final Context context = getRoot().getContext();
    final Resources res = context.getResources();
    final int skip = res.getDimensionPixelSize(R.dimen.skipMedium);

    final TableRow row = new TableRow(context);

    ArrayList<View> views = new ArrayList<View>(columns.length);
    for (Column column : columns) {
      // Each cell view is also collected, in column order, into views, which becomes the row's tag
      // for serialize.
      View cell = column.build(context, data);
      views.add(cell);

      final TableRow.LayoutParams params =
          new TableRow.LayoutParams(0, LayoutParams.WRAP_CONTENT, column.weight);
      params.setMargins(0, 0, skip, 0);
      params.gravity = Gravity.CENTER_VERTICAL;
      row.addView(cell, params);
    }

    final TableRow.LayoutParams params =
        new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    params.gravity = Gravity.CENTER;
    row.addView(
        buildRemove(
            (v) -> EventLoop.runThunk(EventLoop.ThunkMode.INCLUSIVE, onRemove, rowNum, serialize())
        ), params);

    row.setTag(views);
    return row;
  }

  View buildRemove(final View.OnClickListener onRemove) {
    final EnImageButton2 remove = new EnImageButton2(getRoot().getContext());
    remove.setColor(EnButton2.Button2Color.gray);
    remove.setImageResource(R.drawable.auto_table_row_delete);
    remove.setOnClickListener(onRemove);
    return remove;
  }

  /**
   * Rebuilds the row array from the tags that setContent left. For each input row, cell i is
   * serialized by column i's type and stored under column i's key. If put fails, the error is
   * logged and that one cell is left out, and the rest of the row is kept.
   */
  JSONArray serialize() {
    final JSONArray rows = new JSONArray();

    ArrayList<TableRow> list = (ArrayList<TableRow>) this.table.getTag();
    if (list != null) {
      for (int rowNumber = 0; rowNumber < list.size(); rowNumber++) {
        final JSONObject row = new JSONObject();
        ArrayList<View> views = (ArrayList<View>) list.get(rowNumber).getTag();
        for (int i = 0; i < views.size(); i++) {
          try {
            row.put(columns[i].key, columns[i].type.serialize(views.get(i)));
          } catch (final JSONException e) {
            Log.e(TAG, "failed to serialize column " + columns[i].key + " in row " + rowNumber, e);
          }
        }
        rows.put(row);
      }
    }

    return rows;
  }
}
