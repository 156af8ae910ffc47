/*
 * Lists candidate box names made from a prefix, a number and a suffix, taken from what the user
 * has typed. getRange splits the typed text into prefix, digits and rest, then looks up a
 * configured range by (prefix, suffix) or makes a plain default one. Each BoxNamePickerRange
 * builds a row_map from a row to the number shown there, with excluded indices skipped. getItem
 * turns a row into a number through that map, and getView formats it, adds the box size and marks
 * the range's last number in green. setData must run before updateNeedle so that range_map and
 * exclude are filled.
 */
package com.jalriro.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalriro.R;
import com.jalriro.adapter.internal.EnBaseAdapter;
import com.jalriro.jsenv.JsEnv;
import com.jalriro.ui.EnTextView;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class BoxNamePickerAdapter extends EnBaseAdapter<BoxNamePickerAdapter.BoxNamePickerData> {
    static final String TAG = "BoxNamePickerAdapter";
    /**
     * Splits a needle into leading non-digits, the first run of digits, and the rest: "A12-b"
     * gives "A", "12" and "-b".
     */
    static final Pattern COMPONENTS = Pattern.compile("^(\\D*)(\\d*)(.*)$");
    /**
     * Up to 16 digits always fit in a long, so longer numbers are never parsed and n stays null.
     */
    private static final int MAX_DIGITS = 16;

    public static class BoxNamePickerData {
        final String needle;
        final JSONArray ranges;
        final boolean exclude;
        final JSONObject box_sizes;

        public BoxNamePickerData(String needle, JSONArray ranges, boolean exclude, JSONObject box_sizes) {
            this.needle = needle;
            this.ranges = ranges;
            this.exclude = exclude;
            this.box_sizes = box_sizes;
        }
    }

    /**
     * min and max bound the numbering; last_num, when given, is the number to highlight, and
     * last_row is its row.
     */
    static class BoxNamePickerRange {
        final String prefix;
        final String suffix;
        final String format;
        final Long min;
        final Long max;
        final Long last_num;
        final TreeMap<Integer, Long> row_map;
        final Integer last_row;

        /**
         * Default range for a typed name with no configured match: "B7" gives min 1 and max 7,
         * while no number gives 1 to 1.
         */
        public BoxNamePickerRange(String prefix, String suffix, Long n) {
            this.prefix = prefix;
            this.suffix = suffix;
            this.format = "%s%d%s";
            this.min = (n == null) ? 1 : Math.min(n, 1);
            this.max = (n != null) ? Math.max(n, 1) : 1;
            this.last_num = null;
            this.row_map = generateRowMap(false, null, this.min, this.max);
            this.last_row = findRowOffset(false, this.min, this.last_num);
        }

        /**
         * A typed number outside the configured bounds widens them, so it is always inside the
         * list.
         */
        public BoxNamePickerRange(boolean exclude, JSONObject range, Long n) {
            this.prefix = JsEnv.nonNullString(range, "prefix");
            this.suffix = JsEnv.nonNullString(range, "suffix");
            this.format = JsEnv.nonNullString(range, "format_string");
            this.min = (n == null) ? range.optLong("min") : Math.min(n, range.optLong("min"));
            this.max = (n == null) ? range.optLong("max") : Math.max(n, range.optLong("max"));
            this.last_num = range.isNull("last_num") ? null : range.optLong("last_num");
            this.row_map = generateRowMap(exclude, range.optJSONArray("indices"), this.min, this.max);
            this.last_row = findRowOffset(exclude, this.min, this.last_num);
        }

        // maps each row to the first number shown from that row on, skipping the excluded indices
        TreeMap<Integer, Long> generateRowMap(boolean exclude, JSONArray indices, Long min, Long max) {
            TreeMap<Integer, Long> ret = new TreeMap<>();
            if (!exclude) {
                ret.put(0, min);
            } else {
                int row = 0;
                for (int i = 0; i < indices.length(); ++i) {
                    Long num = indices.optLong(i);
                    if (num.equals(min)) {
                        ++min;
                    } else {
                        Long next_min = num + 1;
                        ret.put(row, min);
                        row += num - min;
                        min = next_min;
                    }
                }
                ret.put(row, min);
            }
            return ret;
        }

        /**
         * With min 1 and last_num 7, the highlighted number is on row 6; with exclusions, or no
         * last_num, it is 0.
         */
        int findRowOffset(boolean exclude, Long min, Long last_num) {
            return (!exclude && last_num != null) ? (int) (last_num - min) : 0;
        }
    }

    /**
     * Keyed by (prefix, suffix); a later range with the same pair replaces an earlier one.
     */
    HashMap<Pair<String, String>, JSONObject> range_map = new HashMap<>();
    boolean exclude = false;
    BoxNamePickerRange range = null;
    JSONObject box_sizes = null;

    @Override
    public void setData(BoxNamePickerData data) {
        box_sizes = data.box_sizes;
        exclude = data.exclude;
        range_map.clear();
        for (int i = 0; i < data.ranges.length(); ++i) {
            JSONObject range = data.ranges.optJSONObject(i);
            range_map.put(new Pair<>(JsEnv.nonNullString(range, "prefix"), JsEnv.nonNullString(range, "suffix")), range);
        }
        range = getRange(data.needle);
        notifyDataSetChanged();
    }

    public void updateNeedle(String needle) {
        range = getRange(needle);
        notifyDataSetChanged();
    }

    public int getLastBoxRow() {
        return range.last_row;
    }

    /**
     * An empty digit group fails Long.parseLong and is logged, leaving n null so the range keeps
     * its own bounds.
     */
    BoxNamePickerRange getRange(String needle) {
        if (needle == null || needle.length() == 0) {
            return new BoxNamePickerRange("", "", null);
        }
        Matcher m = COMPONENTS.matcher(needle);
        if (!m.matches()) {
            Log.e(TAG, "components regex failed to match needle");
            return null;
        }
        String prefix = m.group(1);
        String number = m.group(2);
        String suffix = m.group(3);
        if (prefix.length() == 0 && number.length() == 0) {
            prefix = suffix;
            suffix = "";
        }

        Long n = null;
        try {
            n = number.length() <= MAX_DIGITS ?
                    Long.parseLong(number, 10) : null;
        } catch (NumberFormatException e) {
            Log.e(TAG, "Could not parse number", e);
        }

        JSONObject range = range_map.get(new Pair<>(prefix, suffix));
        return range == null ?
            new BoxNamePickerRange(prefix, suffix, n) :
            new BoxNamePickerRange(exclude, range, n);
    }

    @Override
    public int getCount() {
        if (range == null) {
            return 0;
        }
        // Shows 50 rows beyond the span, so max 7 and min 1 give 56 rows; the cap keeps a huge
        // span from overflowing int.
        return (int) Math.min(range.max - range.min + 50, Integer.MAX_VALUE);
    }

    @Override
    public Long getItem(int i) {
        // Row 3 in the map {0 → 2, 2 → 5} finds (2, 5) and returns 5 + 1 = 6.
        Map.Entry<Integer, Long> entry = range.row_map.floorEntry(i);
        return entry.getValue() + (i - entry.getKey());
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * Holds a row's views so they are looked up once per inflated view; text keeps the formatted
     * name last bound to the row.
     */
    public static class RowTag {
        final EnTextView name;
        final EnTextView size;
        String text;

        RowTag(EnTextView name, EnTextView size) {
            this.name = name;
            this.size = size;
        }

        public String getText() {
            return text;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vw = convertView;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            vw = inflater.inflate(R.layout.page_box_name_picker_item, parent, false);
            RowTag tag = new RowTag(
                    (EnTextView) vw.findViewById(R.id.page_box_name_picker_item_name),
                    (EnTextView) vw.findViewById(R.id.page_box_name_picker_item_size));
            vw.setTag(tag);
        }
        RowTag tag = (RowTag) vw.getTag();
        Long n = getItem(position);
        // The format gets prefix, number and suffix in that order; the default is "%s%d%s", so
        // "B", 7 and "" give "B7".
        tag.text = String.format(range.format, range.prefix, n, range.suffix);
        tag.name.setText(tag.text);
        // box_sizes is keyed by the formatted name, and rows without an entry hide the size field.
        if (box_sizes == null || box_sizes.isNull(tag.text)) {
            tag.size.setVisibility(View.GONE);
            vw.setBackgroundColor(Color.TRANSPARENT);
        } else {
            tag.size.setVisibility(View.VISIBLE);
            tag.size.setText(JsEnv.nonNullString(box_sizes, tag.text));
        }
        Resources resources = vw.getResources();
        // Default ranges have no last_num, and equals(null) is false, so none of their rows is
        // highlighted.
        if (n.equals(range.last_num)) {
            vw.setBackgroundColor(resources.getColor(R.color.enGreen));
            tag.name.setTextColor(resources.getColor(R.color.enWhite));
            tag.size.setTextColor(resources.getColor(R.color.enWhite));
        } else {
            tag.name.setTextColor(resources.getColor(R.color.enBlack));
            tag.size.setTextColor(resources.getColor(R.color.enMutedGray));
            if (box_sizes == null || box_sizes.isNull(tag.text)) {
                vw.setBackgroundColor(Color.TRANSPARENT);
            } else {
                vw.setBackgroundColor(resources.getColor(R.color.enLightGray));
            }
        }
        return vw;
    }
}
