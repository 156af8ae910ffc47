/*
 * Extends the text field cell with a tray of fuzzy-matched suggestions. Option titles come from
 * the spec's "typeahead.options"; each text change re-ranks them with fuzzyRefresh and, on the UI
 * thread, pushes the ranked PillInfo list and an empty-state message to the fragment's tray. Focus
 * or a tap opens the keyboard, fills the tray, blurs the page and stops scrolling; losing focus,
 * back, or Done undoes this. Because views are recycled, the cell tracks its own watcher plus a
 * static weak map of watchers per input, and clears them before the superclass binds.
 */
package com.jalriro.page.simpletable.cell;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalriro.R;
import com.jalriro.jsenv.EventLoop;
import com.jalriro.jsenv.JsEnv;
import com.jalriro.page.AbstractSimpleTablePage;
import com.jalriro.page.simpletable.viewholder.DetailsViewHolder;
import com.jalriro.ui.EnEditText;
import com.jalriro.util.JSONArrayIterable;
import com.jalriro.util.StringScore;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class TypeAheadCell extends TextFieldCell {
    /**
     * Option titles in spec order. The list is empty when the spec has no typeahead object or no
     * options, and then every search gives no matches.
     */
    List<String> options = new ArrayList<>();
    /**
     * Replaced on every text change and in showKeyboard. Runnables posted to the UI thread read it
     * when they run, so they show the latest list rather than the one current when they were
     * posted.
     */
    List<PillInfo> detailed_matches = new ArrayList<>();
    /**
     * When null, the tray falls back to the empty_message_typeahead string.
     */
    String empty_message;

    /**
     * This cell's watcher and the view it was last attached to; removeStaleWatchers clears the
     * watcher on every bind, and a new one is made only when binding gets past the fragment check.
     */
    TextWatcher inputTextWatcher;
    private EnEditText watchedInput;
    /**
     * Shared by all TypeAheadCell instances, so a recycled view can shed a watcher that a
     * different cell left on it.
     */
    private static final Map<EnEditText, WeakReference<TextWatcher>> watchersByInput = new WeakHashMap<>();

    public TypeAheadCell(JSONObject spec) {
        super(spec);
        JSONObject typeAheadJson = spec.optJSONObject("typeahead");
        if (typeAheadJson == null) {
            this.empty_message = null;
        } else {
            this.empty_message = JsEnv.nonNullString(typeAheadJson, "empty_message");

            for (JSONObject option : new JSONArrayIterable(typeAheadJson.optJSONArray("options"))) {
                String title = JsEnv.nonNullString(option, "title");
                this.options.add(title);
            }
        }
    }


    /**
     * Scores each option against the lowercased input and returns those scoring at least 0.1 as
     * PillInfo, best first, each linked to edit for the pill tap. Empty input gives every option
     * score 1 and no highlighted indices, so the whole list comes back.
     */
    final List<PillInfo> fuzzyRefresh(String input, EnEditText edit) {
        String current_input = input.toLowerCase();

        List<PillInfo> ranked = new ArrayList<>();
        for (String o : this.options) {
            List<Integer> indices = new ArrayList<>();

            float fuzzy_score = 1f;
            if (current_input.length() > 0) {
                fuzzy_score = (float) StringScore.score(o, current_input, 0.3f);
            }
            if (fuzzy_score < 0.1f) {
                continue;
            }
            // Walk the option (wrapping around) to collect the positions of the input's characters
            // for highlighting; a character is skipped once a full lap finds no match for it.
            int length_of_string = 0;
            // added_index marks the last match, or the lap's start. Coming back to it unmatched
            // means a full lap failed. For example, with "apple" and "pl": start 0, 'p' matches at
            // 1, 'l' at 3, so indices are [1, 3]. The option's characters are compared as written
            // against the lowercased input.
            int added_index = -1;
            int char_index = 0;
            while (length_of_string < current_input.length()) {
                if (added_index == -1) {
                    added_index = char_index;
                } else if (char_index == added_index) {
                    length_of_string++;
                }
                if (!indices.contains(char_index) && length_of_string < current_input.length()) {
                    // Past the end, -1 becomes 0 after the increment below, so the lap restarts at
                    // the first character.
                    if (char_index >= o.length()) {
                        char_index = -1;
                    } else if (o.charAt(char_index) == current_input.charAt(length_of_string)) {
                        indices.add(char_index);
                        length_of_string++;
                        added_index = char_index;
                    }
                }
                char_index++;
            }
            final PillInfo pi = new PillInfo(o, fuzzy_score, indices, edit);
            ranked.add(pi);
        }
        // Highest rank first.
        Collections.sort(ranked, (lhs, rhs) -> Float.compare(lhs.rank, rhs.rank));
        // The stable sort keeps equal ranks in option order, and the reverse then flips them, so
        // ties come out in reverse order.
        Collections.reverse(ranked);
        return ranked;
    }

    @Override
    public void bindViewholder(final RecyclerView.ViewHolder rawViewHolder, final AbstractSimpleTablePage page) {
        final DetailsViewHolder viewHolder = (DetailsViewHolder) rawViewHolder;
        // Before super, so the text it sets fires no stale watcher.
        removeStaleWatchers(viewHolder.input);
        super.bindViewholder(rawViewHolder, page);
        final Context ctx = viewHolder.background.getContext();

        AbstractSimpleTablePage.BaseSimpleTableFragment fragment =
                (AbstractSimpleTablePage.BaseSimpleTableFragment) page.getFragment();
        // With no fragment, binding ends after the text-field setup, and this bind attaches no
        // typeahead listeners or watcher.
        if (fragment == null) {
            return;
        }

        // Back closes the tray, blur and scroll lock, not just the keyboard.
        viewHolder.input.hideKeyboardOnBack(() -> {
            hideKeyboard(ctx, viewHolder, page);
            return null;
        });

        viewHolder.input.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                showKeyboard(ctx, viewHolder, page, fragment);
            } else {
                hideKeyboard(ctx, viewHolder, page);
            }
        });

        // A tap covers a field that already has focus, where no focus change would fire.
        viewHolder.input.setOnClickListener(v -> showKeyboard(ctx, viewHolder, page, fragment));

        // A new watcher is made for this holder; setInputText detaches and restores it.
        if (inputTextWatcher == null) {
            inputTextWatcher = new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Re-ranks first so the tray update posted in afterTextChanged sees the
                    // matches for the new text.
                    detailed_matches = fuzzyRefresh(s.toString(), viewHolder.input);
                    try {
                        JSONObject input = TypeAheadCell.this.spec.optJSONObject("text_field");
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
                    // Posted to the UI thread; an empty list shows empty_message or the default
                    // string, and a non-empty list clears the message.
                    EventLoop.runOnUiThread(() -> {
                        fragment.getTrayViewHolder().setData(detailed_matches);
                        if (detailed_matches.isEmpty()) {
                            page.setTrayMessage(empty_message == null ? ctx.getString(R.string.empty_message_typeahead) : empty_message);
                        } else {
                            page.setTrayMessage("");
                        }
                    });
                }
            };
            viewHolder.input.addTextChangedListener(inputTextWatcher);
            // Recorded under the input so a later bind by any TypeAheadCell can detach it.
            watchersByInput.put(viewHolder.input, new WeakReference<>(inputTextWatcher));
            watchedInput = viewHolder.input;
        }
    }

    /**
     * Detaches this cell's previous watcher from the view it was on and from the incoming view,
     * which differ when the holder was recycled. It then detaches whatever watcher the static map
     * holds for the incoming view. The map entry is left for the new bind to overwrite.
     */
    private void removeStaleWatchers(EnEditText input) {
        if (inputTextWatcher != null) {
            if (watchedInput != null) {
                watchedInput.removeTextChangedListener(inputTextWatcher);
            }
            input.removeTextChangedListener(inputTextWatcher);
            inputTextWatcher = null;
        }
        WeakReference<TextWatcher> previousRef = watchersByInput.get(input);
        TextWatcher previous = previousRef == null ? null : previousRef.get();
        if (previous != null) {
            input.removeTextChangedListener(previous);
        }
    }


    /**
     * Recomputes matches from the field's current text and forces the soft keyboard. Then, on the
     * UI thread, it fills the tray, sets its message, blurs around the input and disables
     * scrolling.
     */
    private void showKeyboard(Context ctx, final DetailsViewHolder viewHolder, final AbstractSimpleTablePage page, final AbstractSimpleTablePage.BaseSimpleTableFragment fragment) {
        detailed_matches = fuzzyRefresh(viewHolder.input.getText().toString(), viewHolder.input);

        InputMethodManager inputMethodManager = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(viewHolder.input, InputMethodManager.SHOW_FORCED);
        EventLoop.runOnUiThread(() -> {
            fragment.getTrayViewHolder().setData(detailed_matches);

            if (detailed_matches.isEmpty()) {
                if (empty_message == null) {
                    page.setTrayMessage(ctx.getString(R.string.empty_message_typeahead));
                } else {
                    page.setTrayMessage(empty_message);
                }
            } else {
                page.setTrayMessage("");
            }
            page.setBlur(viewHolder.background, viewHolder.input);
            page.disableScrolling(true);
        });
    }

    /**
     * Fetches the fragment from the page inside the posted runnable rather than taking it as a
     * parameter. It empties the tray, hides the focus-blur view, re-enables scrolling and clears
     * the message.
     */
    private void hideKeyboard(Context ctx, final DetailsViewHolder viewHolder, final AbstractSimpleTablePage page) {
        InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(viewHolder.input.getWindowToken(), 0);
        }
        EventLoop.runOnUiThread(() -> {
            AbstractSimpleTablePage.BaseSimpleTableFragment fragment =
                    (AbstractSimpleTablePage.BaseSimpleTableFragment) page.getFragment();
            fragment.getTrayViewHolder().setData(new ArrayList<>());
            FrameLayout blurView = (FrameLayout) fragment.getFocusBlur().getView();
            blurView.setVisibility(View.GONE);
            page.disableScrolling(false);
            page.setTrayMessage("");
        });
    }

    /**
     * While inputTextWatcher is null, as it is throughout the superclass bind, only the superclass
     * set-text takes effect.
     */
    @Override
    protected void setInputText(EnEditText editText, String text) {
        // Detach the watcher so setting the text programmatically doesn't fire it, then restore it.
        editText.removeTextChangedListener(inputTextWatcher);
        super.setInputText(editText, text);
        if (inputTextWatcher != null) {
            editText.addTextChangedListener(inputTextWatcher);
        }
    }

    /**
     * On Done the tray closes before the superclass fires the return trigger and hides the soft
     * input; other actions go straight to the superclass.
     */
    @Override
    protected boolean onInputEditorAction(AbstractSimpleTablePage page, Context ctx, DetailsViewHolder viewHolder, TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            hideKeyboard(ctx, viewHolder, page);
        }
        return super.onInputEditorAction(page, ctx, viewHolder, v, actionId, event);
    }

}
