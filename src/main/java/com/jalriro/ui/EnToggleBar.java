/*
 * A horizontal segmented control of EnButton2 buttons in which one index is highlighted in the
 * primary color and the rest use defaultColor. setButtons rebuilds all children from a JSON array
 * or a string array and marks preselect without notifying anyone. A click calls setSelection,
 * which swaps the highlight states and reports the index and, for JSON buttons, that button's
 * object to the listener.
 */
package com.jalriro.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.jalriro.R;
import com.jalriro.jsenv.JsEnv;

import org.json.JSONArray;
import org.json.JSONObject;

public class EnToggleBar extends LinearLayout {
    public enum Layers { sketch, photos, moisture, equipment }

    public interface OnSelected {
        public void onSelected(int selectedIndex, JSONObject selectedObject);
    }

    /**
     * Index of the highlighted child; it is not checked against the child count, and
     * updateButtonState's null check covers an index with no child.
     */
    int selected = 0;
    OnSelected listener = null;

    /**
     * Color of unselected buttons: gray for bars created in code, otherwise taken from the XML
     * attribute.
     */
    final EnButton2.Button2Color defaultColor;

    public EnToggleBar(Context ctx) {
        super(ctx);

        setOrientation(LinearLayout.HORIZONTAL);

        defaultColor = EnButton2.Button2Color.gray;
    }

    public EnToggleBar(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);

        setOrientation(LinearLayout.HORIZONTAL);

        TypedArray a = ctx.obtainStyledAttributes(attrs, R.styleable.EnToggleBar);
        int colorIndex = a.getInt(0, 0);
        a.recycle();

        // Attribute 0 is used as an index into Button2Color.VALUES, default 0.
        this.defaultColor = EnButton2.Button2Color.VALUES[colorIndex];

        // Sample buttons for the layout editor preview.
        if (isInEditMode()) {
            setButtons(new String[]{"Option 1", "Option 2"}, 0);
        }
    }

    public void setListener(OnSelected listener) {
        this.listener = listener;
    }

    public void setButtons(JSONArray buttons, String titleProperty, int preselect) {
        this.selected = preselect;

        removeAllViews();
        for (int i = 0; i < buttons.length(); i++) {
            final JSONObject button = buttons.optJSONObject(i);

            EnButton2 view = new EnButton2(getContext());
            view.setFont(EnButton2.Button2Font.small);
            updateButtonState(view, preselect == i);

            // Only the outer ends stay rounded; with three buttons, 0 gets ROUNDED|FLAT_RIGHT, 1
            // gets ROUNDED|FLAT_LEFT|FLAT_RIGHT and 2 gets ROUNDED|FLAT_LEFT, while a single
            // button stays ROUNDED only.
            int flags = EnButton2.ROUNDED;
            if (i != 0) {
                flags |= EnButton2.FLAT_LEFT;
            }
            if (i != buttons.length() - 1) {
                flags |= EnButton2.FLAT_RIGHT;
            }
            view.setCorners(flags);

            // The label comes from the property named by titleProperty.
            view.setText(JsEnv.nonNullString(button, titleProperty));
            final int index = i;
            view.setOnClickListener(v -> setSelection(index, button));

            // the moisture button gets a wider slot
            float weight= 1;
            if (JsEnv.nonNullString(button, "mode").equals("moisture")) {
                weight = 1.2f;
            }

            // Width 0 with weights splits the row by weight; three buttons with one moisture
            // button get 1, 1 and 1.2, so the moisture button takes 1.2/3.2 = 37.5% of the width.
            addView(view, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, weight));
        }
    }

    public void setButtons(String[] buttons, int preselect) {
        this.selected = preselect;

        removeAllViews();
        for (int i = 0; i < buttons.length; i++) {
            EnButton2 view = new EnButton2(getContext());
            view.setFont(EnButton2.Button2Font.small);
            updateButtonState(view, preselect == i);

            int flags = EnButton2.ROUNDED;
            if (i != 0) {
                flags |= EnButton2.FLAT_LEFT;
            }
            if (i != buttons.length - 1) {
                flags |= EnButton2.FLAT_RIGHT;
            }
            view.setCorners(flags);

            view.setText(buttons[i]);
            final int index = i;
            // Buttons built from strings report a null object to the listener.
            view.setOnClickListener(v -> setSelection(index, null));

            addView(view, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        }
    }

    /**
     * The previous selection is unhighlighted before the new one is highlighted; selecting the
     * current index again still notifies the listener.
     */
    public void setSelection(int index, JSONObject selectedObject) {
        updateButtonState((EnButton2) getChildAt(selected), false);
        updateButtonState((EnButton2) getChildAt(index), true);

        selected = index;

        if (listener != null) {
            listener.onSelected(index, selectedObject);
        }
    }

    public int getSelection() {
        return selected;
    }

    void updateButtonState(EnButton2 button, boolean selected) {
        if (button == null) { return; }

        if (selected) {
            button.setColor(EnButton2.Button2Color.primary);
            button.setDepressed(true);
        } else {
            button.setColor(defaultColor);
            button.setDepressed(false);
        }
    }
}
