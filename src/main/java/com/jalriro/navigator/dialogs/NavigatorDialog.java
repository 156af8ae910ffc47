/*
 * Shows an alert dialog with a title, a message and buttons described by a JSON array. setData
 * must run before onCreateView, which reads these fields and has NavigatorDialogButtonHelper build
 * the buttons with this dialog as the click target. A button click runs that button's thunk, then
 * cancels the dialog, and onDismiss disposes the button thunks.
 */
package com.jalriro.navigator.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalriro.R;
import com.jalriro.en8.Thunk;
import com.jalriro.jsenv.EventLoop;
import com.jalriro.ui.EnTextView;

import org.json.JSONArray;

/**
 * Creates a general alert dialog.
 */
public class NavigatorDialog extends AbstractNavigatorDialog implements NavigatorDialogCallbacks {
  private JSONArray buttons;
  private String message;
  private String title;

  public NavigatorDialog() {}

  /**
   * A null button array becomes an empty one, so inflate and dispose can loop over its length
   * without a null check.
   */
  public void setData(String title, String msg, JSONArray buttons) {
    this.title = title;
    this.message = msg;
    this.buttons = (buttons == null) ? new JSONArray() : buttons;
  }

  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.navigator_dialog, container, false );

    EnTextView titleView = v.findViewById(R.id.navigator_dialog_title);
    titleView.setText(title);

    EnTextView messageView = v.findViewById(R.id.navigator_dialog_message);
    messageView.setText(message);

    LinearLayout buttonContainer = v.findViewById(R.id.navigator_dialog_buttons);
    NavigatorDialogButtonHelper.inflate(buttonContainer, buttons, inflater.getContext(), this);

    return v;
  }

  @Override
  public void onButtonClicked(Thunk callback) {
    EventLoop.runThunk(EventLoop.ThunkMode.INCLUSIVE, callback);
    // Cancel comes after the thunk runs because the dismissal it leads to disposes the button
    // thunks in onDismiss.
    getDialog().cancel();
  }

  @Override
  public void onItemClicked(int position) {}

  @Override
  public void onDismiss(final DialogInterface dialog) {
    super.onDismiss(dialog);
    NavigatorDialogButtonHelper.dispose(buttons);
  }
}
