/*
 * Builds a table cell holding an editable text field from a JSON spec and connects it to page
 * triggers. The constructor reads the "text_field" object once into final fields. bindViewholder
 * then sets up a recycled DetailsViewHolder's input from those fields: keyboard type, return key,
 * hint, initial text, color, an optional left icon and a clear button on the right. Typing writes
 * the text back into the spec and fires the keyboard trigger, and the return key fires the return
 * trigger through onInputEditorAction. A static weak map records the watcher placed on each input,
 * so the next bind of the same view can detach it before adding its own; setInputText and
 * onInputEditorAction are the hooks TypeAheadCell overrides.
 */
package com.jalriro.page.simpletable.cell;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.jalriro.R;
import com.jalriro.jsenv.JsEnv;
import com.jalriro.page.AbstractSimpleTablePage;
import com.jalriro.page.simpletable.SimpleTableUtil;
import com.jalriro.page.simpletable.viewholder.DetailsViewHolder;
import com.jalriro.ui.EnEditText;
import com.jalriro.ui.brand.Brand;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Text field cell
 * <p>
 * {@link TypeAheadCell} extends {@link TextFieldCell} with a list of typeahead options.
 * </p>
 */
public class TextFieldCell extends EventButtonCell {
    private static final String TAG = "TextFieldCell";

    /**
     * Watcher currently attached to each input view by this class, so a rebind can detach it.
     */
    private static final Map<EnEditText, WeakReference<TextWatcher>> boundWatchers = new WeakHashMap<>();

    /**
     * Values of autocapitalize that bindViewholder recognizes; any other value, or none, sets no
     * capitalization flag.
     */
    private final String CAPITALIZE_SENTENCE = "sentence";
    private final String CAPITALIZE_WORD = "title";

    /**
     * Values of keyboard_type; anything else, including an absent value, gives a plain text
     * keyboard.
     */
    private final String INPUT_NUMBER = "number";
    private final String INPUT_DECIMAL = "decimal";
    private final String INPUT_PHONE = "phone";
    private final String INPUT_EMAIL = "email";

    /**
     * Values of return_type that map to editor actions; anything else leaves IME_NULL.
     */
    private final String RETURN_DONE = "done";
    private final String RETURN_GO = "go";
    private final String RETURN_NEXT = "next";
    private final String RETURN_SEND = "send";
    private final String RETURN_SEARCH = "search";

    /**
     * Read once at construction. text is put into the field on each bind that gets past the early
     * returns, and the two *_trigger names are passed to page.trigger on typing and on the return
     * key.
     */
    final String placeholder;
    final String text;
    final String text_color;
    final String input_background_color;
    final String border_color;
    final String keyboard_tapped_trigger;
    final String return_tapped_trigger;
    final boolean autocorrect;
    final String autocapitalize;
    final String keyboard_type;
    final String return_type;
    final String icon;
    final String icon_color;

    /**
     * Both branches use the same fallback color names, so a spec without "text_field" binds like
     * one whose text_field omits those keys.
     */
    public TextFieldCell(JSONObject spec) {
        super(spec);
        // Defaults apply when the "text_field" object is absent.
        JSONObject input = spec.optJSONObject("text_field");
        if (input == null) {
            this.placeholder = null;
            this.text = null;
            this.text_color = "gray1";
            this.input_background_color = "transp_white";
            this.border_color = "transp_black";
            this.keyboard_tapped_trigger = null;
            this.return_tapped_trigger = null;
            this.autocorrect = false;
            this.autocapitalize = null;
            this.keyboard_type = null;
            this.return_type = null;
            this.icon = null;
            this.icon_color = "gray4";
        } else {
            this.placeholder = JsEnv.nonNullString(input, "placeholder");
            this.text = JsEnv.nonNullString(input, "text");
            this.text_color = JsEnv.nonNullString(input, "text_color", "gray1");
            this.input_background_color = JsEnv.nonNullString(input, "background_color", "transp_white");
            this.border_color = JsEnv.nonNullString(input, "border_color", "transp_black");
            this.keyboard_tapped_trigger = JsEnv.nonNullString(input, "keyboard_tapped_trigger");
            this.return_tapped_trigger = JsEnv.nonNullString(input, "return_tapped_trigger");
            this.autocorrect = input.optBoolean("autocorrect", false);
            this.autocapitalize = JsEnv.nonNullString(input, "autocapitalize");
            this.keyboard_type = JsEnv.nonNullString(input, "keyboard_type");
            this.return_type = JsEnv.nonNullString(input, "return_type");
            this.icon = JsEnv.nonNullString(input, "icon");
            this.icon_color = JsEnv.nonNullString(input, "icon_color", "gray4");
        }
    }

    /**
     * Runs the superclass binding first, then applies this cell's settings to the shared input
     * view. It stops early, skipping everything after that point, when the page has no fragment or
     * the input lacks RelativeLayout params.
     */
    @Override
    public void bindViewholder(final RecyclerView.ViewHolder rawViewHolder, AbstractSimpleTablePage page) {
        super.bindViewholder(rawViewHolder, page);
        final DetailsViewHolder viewHolder = (DetailsViewHolder) rawViewHolder;
        final Context ctx = viewHolder.background.getContext();
        final AbstractSimpleTablePage.BaseSimpleTableFragment fragment =
                (AbstractSimpleTablePage.BaseSimpleTableFragment) page.getFragment();
        if (fragment == null) {
            return;
        }

        ViewGroup.LayoutParams layoutParams = viewHolder.input.getLayoutParams();
        // The text field is expected to carry RelativeLayout.LayoutParams; without them
        // the rest of the binding is skipped.
        RelativeLayout.LayoutParams relative = null;
        if (layoutParams instanceof RelativeLayout.LayoutParams) {
            relative = (RelativeLayout.LayoutParams) layoutParams;
        }
        if (relative == null) {
            return;
        }

        viewHolder.input.setLayoutParams(relative);
        // Autocorrect and capitalization are flag bits OR'd onto the keyboard class chosen below.
        // For example, autocorrect with "title" gives 0x8000 | 0x2000 = 0xA000 before the class
        // bits are added.
        int capsBitmask = 0;
        capsBitmask |= autocorrect ? 0x8000 : 0;
        capsBitmask |= CAPITALIZE_SENTENCE.equals(autocapitalize) ? 0x4000 :
                CAPITALIZE_WORD.equals(autocapitalize) ? 0x2000 : 0;

        int inputTypeBitmask;
        // A switch on a null String throws NullPointerException, so a missing keyboard_type is
        // mapped to "" and falls to the default branch.
        switch (this.keyboard_type == null ? "" : this.keyboard_type) {
            case INPUT_DECIMAL:
                inputTypeBitmask = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
                break;
            case INPUT_NUMBER:
                inputTypeBitmask = InputType.TYPE_CLASS_NUMBER;
                break;
            case INPUT_PHONE:
                inputTypeBitmask = InputType.TYPE_CLASS_PHONE;
                break;
            case INPUT_EMAIL:
                inputTypeBitmask = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
                break;
            default:
                inputTypeBitmask = InputType.TYPE_CLASS_TEXT;
                break;
        }

        // The flag bits are combined with every keyboard class, so a "number" field with
        // autocorrect still carries the autocorrect bit.
        viewHolder.input.setInputType(capsBitmask | inputTypeBitmask);

        // IME_NULL stays when return_type is absent or is not one of the five names; the null
        // guard below has the same reason as the one above.
        int imeOptions = EditorInfo.IME_NULL;

        switch (this.return_type == null ? "" : this.return_type) {
            case RETURN_DONE:
                imeOptions = EditorInfo.IME_ACTION_DONE;
                break;
            case RETURN_GO:
                imeOptions = EditorInfo.IME_ACTION_GO;
                break;
            case RETURN_NEXT:
                imeOptions = EditorInfo.IME_ACTION_NEXT;
                break;
            case RETURN_SEARCH:
                imeOptions = EditorInfo.IME_ACTION_SEARCH;
                break;
            case RETURN_SEND:
                imeOptions = EditorInfo.IME_ACTION_SEND;
                break;
            default:
        }

        viewHolder.input.setImeOptions(imeOptions);

        // The hint color is always enGray4; text_color only affects the typed text.
        viewHolder.input.setHint(placeholder);
        viewHolder.input.setHintTextColor(ContextCompat.getColor(ctx, R.color.enGray4));
        // A recycled view may still carry the watcher of the cell it showed before. Detaching it
        // before the text is replaced keeps this cell's text from being written into that cell's
        // spec or firing its keyboard trigger.
        WeakReference<TextWatcher> previousWatcher = boundWatchers.remove(viewHolder.input);
        if (previousWatcher != null && previousWatcher.get() != null) {
            viewHolder.input.removeTextChangedListener(previousWatcher.get());
        }
        // No watcher from this class is attached at this point; the new one is added only further
        // down.
        setInputText(viewHolder.input, text);
        viewHolder.input.setTextColor(SimpleTableUtil.getColor(text_color, viewHolder.input.getContext()));

        int iconSize = ctx.getResources().getDimensionPixelSize(R.dimen.editTextIconSize);
        // mutate() gives this drawable its own state, so the color filter does not tint other
        // drawables loaded from clear_circle.
        final Drawable clearButton = ContextCompat.getDrawable(ctx, R.drawable.clear_circle).mutate();
        clearButton.setColorFilter(Brand.getFilter(SimpleTableUtil.getColor(icon_color, ctx)));

        Drawable left = null;
        // setCompoundDrawables uses each drawable's current bounds, unlike the WithIntrinsicBounds
        // variant, so the bounds must be set before the call.
        clearButton.setBounds(0, 0, iconSize, iconSize);

        // With no icon, or one SimpleTableUtil.getIcon cannot resolve (it returns 0), only the
        // clear button is shown, on the right.
        if (this.icon == null) {
            viewHolder.input.setCompoundDrawablePadding(ctx.getResources().getDimensionPixelSize(R.dimen.skipMedium));
            viewHolder.input.setCompoundDrawables(left, null, clearButton, null);
        } else {
            int actualIconId = SimpleTableUtil.getIcon(this.icon);
            if (actualIconId == 0) {
                Log.e(TAG, "Unknown icon: " + this.icon);
                viewHolder.input.setCompoundDrawablePadding(ctx.getResources().getDimensionPixelSize(R.dimen.skipMedium));
                viewHolder.input.setCompoundDrawables(left, null, clearButton, null);
            } else {
                viewHolder.input.setCompoundDrawablePadding(ctx.getResources().getDimensionPixelSize(R.dimen.skipMedium));
                // The left icon is sized by its own dimension, separate from the clear button's
                // editTextIconSize.
                int superiorIconSize = ctx.getResources().getDimensionPixelSize(R.dimen.simpleTableButtonIconSize);
                left = ContextCompat.getDrawable(ctx, actualIconId).mutate();
                left.setColorFilter(Brand.getFilter(SimpleTableUtil.getColor(icon_color, ctx)));
                left.setBounds(0, 0, superiorIconSize, superiorIconSize);
                viewHolder.input.setCompoundDrawables(left, null, clearButton, null);
            }
        }

        // A release counts as a clear tap when it lands in a strip as wide as twice the right
        // drawable (the clear button), measured from the right edge. For example, a 600px field
        // with a 48px icon clears for x from 504 to 599. Clearing needs focus, and returning false
        // lets the EditText still handle the touch itself.
        viewHolder.input.setOnTouchListener((view, motionEvent) -> {
            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                int x = (int) motionEvent.getX();
                int y = (int) motionEvent.getY();
                Rect clearButtonBounds = new Rect(viewHolder.input.getWidth() -
                        2 * viewHolder.input.getCompoundDrawables()[2].getBounds().width(),
                        0,
                        viewHolder.input.getWidth(),
                        viewHolder.input.getHeight());
                if (clearButtonBounds.contains(x, y) && viewHolder.input.isFocused()) {
                    // This goes through the overridable setInputText. The watcher added below
                    // stays attached and still sees the change, so clearing writes "" into the
                    // spec and fires the keyboard trigger.
                    setInputText(viewHolder.input, "");
                }
            }
            return false;
        });

        // Mirrors each change into text_field.text when the spec has that object, then reports the
        // whole new text to the keyboard trigger. Because it fires on any change while attached,
        // programmatic edits such as the clear button also reach the trigger.
        final TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    JSONObject input = TextFieldCell.this.spec.optJSONObject("text_field");
                    if (input != null) {
                        input.put("text", s.toString());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                page.trigger(keyboard_tapped_trigger, s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        viewHolder.input.addTextChangedListener(watcher);
        // The weak key and the weak value let a discarded view and its watcher be collected
        // without this map holding on to them.
        boundWatchers.put(viewHolder.input, new WeakReference<>(watcher));

        viewHolder.input.setOnEditorActionListener((v, actionId, event) ->
                onInputEditorAction(page, ctx, viewHolder, v, actionId, event));

        // Reached only when no early return fired; otherwise the view keeps whatever visibility it
        // had.
        viewHolder.input.setVisibility(View.VISIBLE);
    }

    /**
     * Hook used for the initial text during bind and for the clear button; TypeAheadCell overrides
     * it to keep its own watcher from firing.
     */
    protected void setInputText(EnEditText editText, String text) {
        editText.setText(text);
    }

    /**
     * Fires the return trigger with the field's current text for every action id, and hides the
     * soft keyboard only for Done. Returning true marks the action as handled, so the TextView's
     * default handling of it, such as moving focus on Next, does not run.
     */
    protected boolean onInputEditorAction(AbstractSimpleTablePage page, Context ctx, DetailsViewHolder viewHolder, TextView v, int actionId, KeyEvent event) {
        page.trigger(return_tapped_trigger, v.getText());
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(viewHolder.input.getWindowToken(), 0);
            }
        }
        return true;
    }


}
