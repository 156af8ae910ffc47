/*
 * Lets the user type a box name or pick one from a list. Every edit in the text field is passed to
 * the list adapter through updateNeedle. The keyboard's Done action, the done button or a tap on a
 * list row triggers "select" with the chosen text. setBoxInfo fills the field and the list, and
 * decides whether the field takes focus and shows the keyboard on resume; it does so when the
 * given name is null or empty. setButtons rebuilds a column of extra buttons, each triggering
 * "button" with its index. Both setters post to the UI thread.
 */
package com.jalriro.page;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.jalriro.Jalriro;
import com.jalriro.R;
import com.jalriro.adapter.BoxNamePickerAdapter;
import com.jalriro.build.JalriroPlatform;
import com.jalriro.jsenv.EventLoop;
import com.jalriro.jsenv.JsEnv;
import com.jalriro.page.internal.BaseFragment;
import com.jalriro.page.internal.BasePage;
import com.jalriro.ui.EnButton2;
import com.jalriro.ui.EnEditText;
import com.jalriro.util.viewholder.ListViewHolder;
import com.jalriro.util.viewholder.ViewHolder;

import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class BoxNamePickerPage extends BasePage {

    /**
     * Splits a name into a lazy prefix, a run of digits and a trailing non-digit part. For
     * example, matching all of "Box12a" gives "Box", "12" and "a".
     */
    static final Pattern COMPONENTS = Pattern.compile("(.*?)(\\d*)(\\D*)");

    public static class BoxNamePickerFragment extends BaseFragment {

        BoxNamePickerPage parent;
        /**
         * Set by setBoxInfo and read later by onAppear and onResume, so it must be set before the
         * fragment appears.
         */
        boolean focus_input = false;
        ViewHolder<EnEditText> input = new ViewHolder<>(0);
        ViewHolder<LinearLayout> buttons = new ViewHolder<>();
        ListViewHolder<BoxNamePickerAdapter, BoxNamePickerAdapter.BoxNamePickerData> listview = new ListViewHolder<>();

        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.page_box_name_picker, container, false);

            final BoxNamePickerFragment fragment = this;

            input.setView(view.findViewById(R.id.page_box_name_picker_input)).setOnEditorActionListener((textView, i, keyEvent) -> {
                // Only an editor action that matches Done selects the typed text. Any other action
                // returns false and is not consumed.
                if (!JalriroPlatform.matchEditorAction(keyEvent, i, EditorInfo.IME_ACTION_DONE))
                    return false;
                parent.trigger("select", textView.getText().toString());
                return true;
            });
            input.getView().addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable editable) {
                    BoxNamePickerAdapter adapter = fragment.listview.getAdapter();
                    // The whole current text is passed on after each change, not just the changed
                    // characters.
                    if (adapter != null)
                        adapter.updateNeedle(editable.toString());
                }
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }
            });

            buttons.setView(view.findViewById(R.id.page_box_name_picker_buttons));

                // Reads the field at click time. Nothing is sent if the input view is no longer
                // held.
                view.findViewById(R.id.page_box_name_picker_done).setOnClickListener(v -> {
                    TextView text = fragment.input.getView();
                    if (text != null)
                        fragment.parent.trigger("select", text.getText().toString());
                });

            listview.setProgress(view.findViewById(R.id.page_box_name_picker_loading));
            listview
                .setList((ListView) view.findViewById(R.id.page_box_name_picker_list), new BoxNamePickerAdapter())
                .setOnItemClickListener((adapterView, view1, i, l) -> {
                    // The soft keyboard is hidden before the row's text is selected, because the
                    // field may still have focus.
                    InputMethodManager in = (InputMethodManager)fragment.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    in.hideSoftInputFromWindow(view1.getWindowToken(), 0);
                    parent.trigger("select", ((BoxNamePickerAdapter.RowTag)view1.getTag()).getText());
                });


            // scroll to the last box row
            listview.withView(view_holder -> {
                // The last box row is placed three skipLarge units below the top of the list, not
                // flush with it.
                int offset = view_holder.getList().getResources().getDimensionPixelSize(R.dimen.skipLarge);
                view_holder.getList().setSelectionFromTop(view_holder.getAdapter().getLastBoxRow(), offset * 3);
            });

            return view;
        }

        @Override
        public void onAppear(Jalriro world) {
            // The base appear handling runs only when the field is not meant to take focus.
            // onResume handles the focus case instead.
            if (!focus_input)
                super.onAppear(world);
        }

        @Override
        public void onResume() {
            super.onResume();
            if (!focus_input)
                return;
            // Focus goes to the field and the keyboard is forced open, so the user can type a name
            // right away.
            input.getView().requestFocus();
            InputMethodManager in = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            in.showSoftInput(input.getView(), InputMethodManager.SHOW_FORCED);
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            listview.destroy();
            input.destroy();
            buttons.destroy();
        }

    }

    BoxNamePickerFragment fragment = new BoxNamePickerFragment();

    public BoxNamePickerPage() {
        fragment.parent = this;
    }

    @Override
    public BaseFragment getFragment() {
        return fragment;
    }

    public void setBoxInfo(String box, JSONArray autocompletes, boolean jumpTo, JSONObject buttons) {
        EventLoop.runOnUiThread(() -> {
            // For example, a null or "" box name sets focus_input to true, and any non-empty name
            // sets it to false.
            fragment.focus_input = box == null || box.length() == 0;
            fragment.input.withView(text -> text.setText(box));
            // The box name, autocompletes, jumpTo flag and buttons object go to the adapter as one
            // data object.
            fragment.listview.setData(new BoxNamePickerAdapter.BoxNamePickerData(box, autocompletes, jumpTo, buttons));
        });
    }

    public void setButtons(JSONArray buttons) {
        EventLoop.runOnUiThread(() -> {
            fragment.buttons.withView(view -> {
                // Old buttons are removed first, so repeated calls replace the set instead of
                // adding to it.
                view.removeAllViews();
                int margin = view.getResources().getDimensionPixelSize(R.dimen.skipMedium);
                for (int i = 0; i < buttons.length(); i++) {
                    EnButton2 button = new EnButton2(view.getContext());
                    button.setColor(EnButton2.Button2Color.gray);
                    button.setMinHeight(0);
                    button.setText(JsEnv.nonNullString(buttons, i));
                    // The loop index is copied into a final variable for the lambda. The button at
                    // index i triggers "button" with i.
                    final int j = i;
                    button.setOnClickListener((it) -> {
                        trigger("button", j);
                    });
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    // Each full-width button gets a skipMedium top margin to space it from the one
                    // above.
                    params.setMargins(0, margin, 0, 0);
                    view.addView(button, params);
                }
            });
        });
    }

}
