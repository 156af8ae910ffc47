/*
 * Shows a dialog with a title, one text input built from a JSON configuration, and a button row
 * below it. setData must run before the view is created; onCreateView asks the InputMode named by
 * the configuration's content_type to build the input and places it between title and buttons. A
 * button press, or the keyboard's done action when the buttons have a default thunk, runs that
 * thunk with the typed text and cancels the dialog; dismissal hands the buttons to the helper's
 * dispose.
 */
package com.jalriro.navigator.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.jalriro.R;
import com.jalriro.en8.Thunk;
import com.jalriro.jsenv.EventLoop;
import com.jalriro.jsenv.JsEnv;
import com.jalriro.page.annotate.InputMode;
import com.jalriro.ui.EnAutoCompleteTextView;
import com.jalriro.ui.EnCard;
import com.jalriro.ui.EnTextView;

import org.json.JSONArray;
import org.json.JSONObject;

public class NavigatorSingleInputDialog extends AbstractNavigatorDialog implements NavigatorDialogCallbacks {

    private String title;
    private JSONObject input;
    private JSONArray buttons;
    private EnAutoCompleteTextView textView = null;

    /**
     * A null buttonArray becomes an empty array; inputConfiguration is used as given.
     */
    public void setData(String inputTitle, JSONObject inputConfiguration, JSONArray buttonArray) {
        title = inputTitle;
        input = inputConfiguration;
        buttons = buttonArray == null ? new JSONArray() : buttonArray;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.navigator_single_input, container,false);

        EnTextView titleView = view.findViewById(R.id.navigator_single_input_title);
        titleView.setText(title);

        int margin = inflater.getContext().getResources().getDimensionPixelSize(R.dimen.skipMedium);

        // The input fills the width below the title, with a skipMedium margin on every side.
        RelativeLayout.LayoutParams inputParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT );
        inputParams.addRule( RelativeLayout.BELOW, R.id.navigator_single_input_title);
        inputParams.setMargins(margin, margin, margin, margin);

        // content_type must be exactly an InputMode constant name; otherwise Enum.valueOf throws
        // IllegalArgumentException and the view is not created.
        InputMode mode = InputMode.valueOf(JsEnv.nonNullString(input, "content_type"));
        textView = mode.createInput( inflater.getContext(), input);

        textView.setLayoutParams(inputParams);
        textView.setHint(JsEnv.nonNullString(input, "placeholder"));
        textView.setTextColor(ContextCompat.getColor(inflater.getContext(), R.color.enGray2));
        textView.setImeOptions(EditorInfo.IME_ACTION_DONE);
        textView.requestFocus();
        // Done runs the default thunk with the typed text and closes the dialog; returning false
        // when there is no default lets the editor handle the action as usual.
        textView.setOnEditorActionListener((v, actionId, event) -> {
            Thunk handler = NavigatorDialogButtonHelper.getDefaultThunk(buttons);
            if (handler != null && textView != null) {
                EventLoop.runThunk(EventLoop.ThunkMode.INCLUSIVE, handler, textView.getText().toString());
                getDialog().cancel();
                return true;
            }
            return false;
        });
        // The id lets the button row be anchored below the input with a RelativeLayout rule.
        textView.setId(R.id.navigator_single_input_input);

        // The layout's root must be an EnCard; the input becomes its child.
        EnCard enCard = (EnCard) view;
        enCard.addView(textView);

        // Copies the button row's existing params and adds only the BELOW rule, keeping its other
        // settings.
        RelativeLayout.LayoutParams buttonParams =
                new RelativeLayout.LayoutParams((RelativeLayout.LayoutParams) view.findViewById(R.id.navigator_single_input_buttons).getLayoutParams());
        buttonParams.addRule(RelativeLayout.BELOW, textView.getId());

        view.findViewById(R.id.navigator_single_input_buttons).setLayoutParams(buttonParams);

        LinearLayout buttonRoot = view.findViewById(R.id.navigator_single_input_buttons);
        NavigatorDialogButtonHelper.inflate(buttonRoot, buttons, inflater.getContext(), this);

        // Opens the keyboard as soon as the dialog shows.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        return view;
    }

    /**
     * This dialog has no list rows, so item clicks are ignored.
     */
    @Override
    public void onItemClicked(int position) {            }

    /**
     * If the input was never built, the press does nothing and the dialog stays open.
     */
    @Override
    public void onButtonClicked(Thunk callback) {
        if (textView != null) {
            EventLoop.runThunk(EventLoop.ThunkMode.INCLUSIVE, callback, textView.getText().toString());
            getDialog().cancel();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        NavigatorDialogButtonHelper.dispose(buttons);
    }
}
