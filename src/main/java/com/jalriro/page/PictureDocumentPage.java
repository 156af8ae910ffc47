/*
 * Hosts a document of pictures with an editable title, a section pager, an action button and a
 * bottom bar with positive and negative buttons. Every public setter posts to the UI thread and
 * writes into the fragment's ViewHolders. Edits to the title trigger "dirty", except while
 * setTitle writes text itself. Saving triggers "save" with the current title text, both from the
 * positive button and from triggerSave. Pager events, the action button's tag and the negative
 * button all become page events.
 */
package com.jalriro.page;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalriro.R;
import com.jalriro.adapter.PicturePagerAdapter;
import com.jalriro.jsenv.EventLoop;
import com.jalriro.jsenv.JsEnv;
import com.jalriro.page.internal.BaseFragment;
import com.jalriro.page.internal.BasePage;
import com.jalriro.page.internal.Trigger;
import com.jalriro.ui.EnButton2;
import com.jalriro.ui.EnEditText;
import com.jalriro.ui.EnLinearLayoutButton;
import com.jalriro.ui.EnSectionPager;
import com.jalriro.ui.EnTextView;
import com.jalriro.util.viewholder.ViewHolder;

import org.json.JSONArray;
import org.json.JSONObject;

public class PictureDocumentPage extends BasePage {

    private final PictureDocumentFragment fragment = new PictureDocumentFragment();

    public PictureDocumentPage() { fragment.page = this; }

    public BaseFragment getFragment() { return fragment; }

    /**
     * The single data object is wrapped in a one-element array and used as the pager's whole
     * section data.
     */
    public void setPictures(final JSONObject data) {
        EventLoop.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                JSONArray section_data = new JSONArray();
                section_data.put(data);
                fragment.pager.setSectionData(section_data);
            }
        });
    }

    /**
     * The dirty flag is cleared only around setText, so a programmatic title change is not
     * reported as a user edit.
     */
    public void setTitle(final String text) {
        final PictureDocumentPage outer_this = this;
        EventLoop.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                outer_this.fragment.title.withView(v -> {
                    outer_this.fragment.dirty_watcher_enabled = false;
                    v.setText(text);
                    outer_this.fragment.dirty_watcher_enabled = true;
                });
            }
        });
    }

    public void triggerSave() {
        EventLoop.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                fragment.triggerSave();
            }
        });
    }

    public void setLabels(JSONObject data) {
        // Labels are read before posting to the UI thread. A null negative label hides both the
        // negative button and the spacer; otherwise both are shown with the new text.
        final String positive = JsEnv.nullString(data, "positive");
        final String negative = JsEnv.nullString(data, "negative");

        EventLoop.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                fragment.bottom_buttons.withView(v -> {

                    // Children are looked up by fixed index, so the layout must keep negative,
                    // spacer and positive at positions 0, 1 and 2.
                    EnButton2 bpositive = (EnButton2) v.getChildAt(PictureDocumentFragment.POSITIVE_BUTTON);
                    EnButton2 bnegative = (EnButton2) v.getChildAt(PictureDocumentFragment.NEGATIVE_BUTTON);
                    View spacer = v.getChildAt(PictureDocumentFragment.SPACER);

                    bpositive.setText(positive);
                    if(negative != null) {
                        bnegative.setText(negative);
                        bnegative.setVisibility(View.VISIBLE);
                        spacer.setVisibility(View.VISIBLE);
                    } else {
                        bnegative.setVisibility(View.GONE);
                        spacer.setVisibility(View.GONE);
                    }
                });
            }
        });
    }

    public static class PictureDocumentFragment extends BaseFragment {

        PictureDocumentPage page;

        /**
         * Every event raised by the pager is forwarded unchanged to the page.
         */
        EnSectionPager pager = new EnSectionPager(new Trigger() {
            @Override
            public void trigger(Object... args) {
                page.trigger(args);
            }
        });

        ViewHolder<EnEditText>         title = new ViewHolder<>(0);
        ViewHolder<EnLinearLayoutButton> button = new ViewHolder<>();
        ViewHolder<EnTextView>           button_label = new ViewHolder<>();
        ViewHolder<LinearLayout> bottom_buttons = new ViewHolder<>();

        /**
         * Child indices inside bottom_buttons, used both here and by setLabels to find the
         * buttons.
         */
        static final int NEGATIVE_BUTTON = 0;
        static final int SPACER          = 1;
        static final int POSITIVE_BUTTON = 2;

        /**
         * Cleared by setTitle while it writes the title, so that write does not trigger "dirty".
         */
        boolean dirty_watcher_enabled = true;
        TextWatcher dirty_watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after each change to the title text, so each keystroke raises a separate
                // "dirty" event.
                if(dirty_watcher_enabled) page.trigger("dirty");
            }
        };

        @Nullable
        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.page_picture_document, container, false);

            pager.init(v.findViewById(R.id.section_pager), new PicturePagerAdapter(getChildFragmentManager(), page));

            button.setView((EnLinearLayoutButton) v.findViewById(R.id.page_picture_document_button))
                    .setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The event name is whatever String is stored as the button's tag.
                    page.trigger((String) view.getTag());
                }
            });

            button_label.setView((EnTextView) v.findViewById(R.id.page_picture_document_button_label));
            title.setView((EnEditText) v.findViewById(R.id.page_picture_document_title)).addTextChangedListener(dirty_watcher);

            bottom_buttons.setView((LinearLayout) v.findViewById(R.id.page_picture_document_bottom_buttons));
            // The positive button goes through the same triggerSave path that the page exposes.
            bottom_buttons.getView().getChildAt(POSITIVE_BUTTON).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    triggerSave();
                }
            });

            bottom_buttons.getView().getChildAt(NEGATIVE_BUTTON).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    page.trigger("negative");
                }
            });

            return v;
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();

            // The pager and every holder are released with the view; the fragment itself keeps its
            // holder objects for the next onCreateView.
            pager.destroy();

            title.destroy();
            button.destroy();
            button_label.destroy();
            bottom_buttons.destroy();
        }

        private void triggerSave() {
            // Does nothing while the title view is not set.
            final EnEditText view = title.getView();
            if (view == null) {
                return;
            }
            page.trigger("save", view.getText().toString());
        }
    }

}
