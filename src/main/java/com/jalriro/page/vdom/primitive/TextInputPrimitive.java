/*
 * Shows a single-line EditText whose value is kept in step with JS through Value, an
 * UpdateProtocol over strings. User edits reach afterTextChanged, which passes the result of
 * value.updateFromNative to the onValueChange thunk. Values that JS sends are applied in render
 * through setTextProgrammatically, which raises a flag so the watcher ignores them. Each render
 * also registers an anonymous Focusable under the current ref, records the previous and next refs,
 * picks the IME action, replaces the thunk and updates the focus colour and hint. The Focusable
 * reads these fields live, so the orchestrator always sees the latest render's values.
 */
package com.jalriro.page.vdom.primitive;

import android.content.res.Resources;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalriro.R;
import com.jalriro.en8.Thunk;
import com.jalriro.jsenv.EventLoop;
import com.jalriro.jsenv.JsEnv;
import com.jalriro.page.vdom.UpdateProtocol;
import com.jalriro.page.vdom.diff.StringDiff;
import com.jalriro.page.vdom.drawable.TextInputBackground;
import com.jalriro.page.vdom.render.Focusable;
import com.jalriro.page.vdom.render.Orchestrator;
import com.jalriro.page.vdom.render.RenderPass;
import com.jalriro.page.vdom.ui.Interaction;

import org.json.JSONException;
import org.json.JSONObject;

public final class TextInputPrimitive extends Primitive {

    /* View */
    private final EditText root;
    private final TextInputBackground drawable;

    /* Component Members */
    private String ref = null;
    private String nextFocusRef = null;
    private String prevFocusRef = null;

    /**
     * Wraps the string content in UpdateProtocol, which decides in updateFromJS and
     * updateFromNative whether an incoming value should be applied and what to report.
     */
    public static class Value extends UpdateProtocol<String> {
        public Value(@Nullable String initial) {
            super(initial, stringCodec);
        }

        /**
         * Encodes by putting the raw string and decodes with JsEnv.nullString, so the string
         * crosses the JSON boundary unchanged.
         */
        private static final Codec<String> stringCodec = new Codec<String>() {
            @Override
            public void encode(@NonNull JSONObject container, @NonNull String key, String value)
                    throws JSONException {
                container.put(key, value);
            }

            @Nullable
            @Override
            public String decode(@NonNull JSONObject container, @NonNull String key) {
                return JsEnv.nullString(container, key);
            }
        };
    }

    /**
     * Starts with null content, so the first value from JS is compared against null.
     */
    private Value value = new Value(null);
    /**
     * Used to differentiate between programmatic vs user setText
     */
    private boolean isProgrammaticallySettingText = false;
    private Thunk onValueChange = null;
    private String label = null;
    private Interaction.Color focusColor = null;

    /**
     * @param orchestrator Primitive support for render & disposal
     */
    public TextInputPrimitive(@NonNull final Orchestrator orchestrator) {
        final Resources stone = orchestrator.context.getResources();
        root = new EditText(orchestrator.context);

        // default text style
        root.setTextColor(stone.getColor(R.color.enBlack));
        // getDimension already returns pixels, so COMPLEX_UNIT_PX keeps the size from being scaled
        // a second time.
        root.setTextSize(TypedValue.COMPLEX_UNIT_PX, stone.getDimension(R.dimen.textLarge));
        root.setHintTextColor(stone.getColor(R.color.enHint));

        // Single-line mode makes the keyboard's action key send the editor action handled below
        // instead of inserting a newline.
        root.setSingleLine();

        drawable = new TextInputBackground(orchestrator.context);
        root.setBackground(drawable);

        // user edits are reported to JS; programmatic updates are suppressed.
        root.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // do nothing
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // do nothing
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Skips changes made by setTextProgrammatically, so text that came from JS is
                // never echoed back to JS.
                if (isProgrammaticallySettingText) return;

                if (onValueChange != null) {
                    // The edited text goes through value.updateFromNative, and its result is
                    // passed to the thunk as the argument; nothing is sent when no thunk is set.
                    EventLoop.runThunk(EventLoop.ThunkMode.INCLUSIVE, onValueChange,
                                       value.updateFromNative(s.toString()));
                }
            }
        });

        // Focus changes are reported under the ref read when the event fires, so they follow the
        // latest render's ref.
        root.setOnFocusChangeListener((v, hasFocus) -> orchestrator.setFocus(ref, hasFocus));

        root.setOnEditorActionListener((v, actionId, event) -> {
            // Returning true consumes the handled actions; any other action returns false and gets
            // the default handling.
            switch (actionId) {
                case EditorInfo.IME_ACTION_PREVIOUS:
                    orchestrator.focusablePreviousAction();
                    return true;
                case EditorInfo.IME_ACTION_NEXT:
                    orchestrator.focusableNextAction();
                    return true;
                case EditorInfo.IME_ACTION_DONE:
                    orchestrator.focusableDoneAction();
                    return true;
                default:
                    return false;
            }
        });
    }

    @Override
    @NonNull public View getRootView() { return root; }

    @Override public void render(@NonNull RenderPass pass, @Nullable JSONObject old, @NonNull JSONObject next) {
        // register as focusable and update focus references.
        ref = JsEnv.nullString(next, "ref");
        // The field is registered again on every render, under whatever ref the props give this
        // time.
        pass.addFocusable(ref, focusable);

        prevFocusRef = JsEnv.nullString(next, "prevFocusRef");
        nextFocusRef = JsEnv.nullString(next, "nextFocusRef");

        // With no next ref the key shows Done, otherwise Next. This code never requests Previous,
        // but it handles it if the keyboard sends it.
        root.setImeOptions(nextFocusRef == null ? EditorInfo.IME_ACTION_DONE : EditorInfo.IME_ACTION_NEXT);

        // thunks
        // set a new thunk to the parent onValueChange callback.
        EventLoop.disposeThunk(onValueChange);
        // The old thunk is disposed just above before the field is overwritten.
        onValueChange = JsEnv.nullThunk(next, "onValueChange");

        //value
        label = JsEnv.nullString(next, "label");
        JSONObject nextVal = next.optJSONObject("value");
        // The text is replaced only when updateFromJS reports that the JS value should win;
        // otherwise the user's current text stays.
        if (nextVal != null && value.updateFromJS(nextVal)) {
            setTextProgrammatically(value.content);
        }

        // props
        StringDiff focusColor = new StringDiff(old, next, "focusColor");
        // A change to null keeps the last focus colour, both in the field and on the background
        // drawable.
        if (focusColor.hasChanged && focusColor.next != null) {
            this.focusColor = Interaction.Color.fromRgbaString(focusColor.next);
            drawable.setFocusColor(this.focusColor);
        }

        StringDiff hint = new StringDiff(old, next, "hint");
        // Any change is applied, including a change to null, which clears the hint.
        if (hint.hasChanged) {
            root.setHint(hint.next);
        }
    }

    @Override
    public void destroy(@NonNull JSONObject old) {
        // Only the thunk is released here; the focus registration and the text are left as they
        // are.
        EventLoop.disposeThunk(onValueChange);
        onValueChange = null;
    }


    /**
     * Sets the text while the text watcher is suppressed, so the change is not reported back to JS.
     *
     * @param text the new text.
     */
    private void setTextProgrammatically(String text) {
        // setTextKeepState runs the watcher synchronously, so an inner call would reset the flag
        // too early; nesting is therefore rejected.
        if (isProgrammaticallySettingText)
            throw new RuntimeException("setTextProgrammatically should never be re-entrant");

        isProgrammaticallySettingText = true;
        // setTextKeepState replaces the text while keeping the cursor position where it can.
        root.setTextKeepState(text);
        isProgrammaticallySettingText = false;
    }

    /**
     * Each getter reads the current field values, so the orchestrator sees the refs, label and
     * colour from the latest render without re-registering.
     */
    private final Focusable focusable = new Focusable() {
        @NonNull
        @Override
        public View getView() { return root; }

        @Nullable
        @Override
        public InputMethod getInputMethod() { return Focusable.USE_KEYBOARD; }

        @Nullable
        @Override
        public String getLabel() { return label; }

        @Nullable
        @Override
        public Interaction.Color getInteractionColor() { return focusColor; }

        @Nullable
        @Override
        public String getNextRef() { return nextFocusRef; }

        @Nullable
        @Override
        public String getPreviousRef() { return prevFocusRef; }
    };
}
