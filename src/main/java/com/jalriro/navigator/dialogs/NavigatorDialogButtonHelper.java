package com.jalriro.navigator.dialogs;

import android.content.Context;
import android.content.res.Resources;
import android.os.CountDownTimer;
import android.widget.LinearLayout;

import com.jalriro.R;
import com.jalriro.en8.Thunk;
import com.jalriro.jsenv.EventLoop;
import com.jalriro.jsenv.JsEnv;
import com.jalriro.ui.EnButton2;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Inflate, and get default button thunk, from a description object matching this schema
 * {
 *   "label": "Button One",     // The displayed label for this button
 *   "callback": function...,   // Javascript function to call when the button is selected.
 *   "intent": "neutral",       // An intent representing the color of button to use
 *   "default": true,           // Is this the default button (one where the callback will be
 *                              // attached to "any button click"
 *   "time": 5000               // The number of milliseconds to disable the button after this
 *                              // dialog is opened.
 * }
 */
public class NavigatorDialogButtonHelper {

  // The label for a given item
  private static final String BUTTON_LABEL = "label";

  // The "default" button.  In the event this is set to true in an item, its callback is the one
  // returned by getDefaultThunk.
  private static final String BUTTON_DEFAULT = "default";

  // The callback to call when the item is selected.
  private static final String BUTTON_CALLBACK = "callback";

  // The intent of a given button.
  private static final String BUTTON_INTENT = "intent";

  // The number of milliseconds to wait before enabling the button.
  private static final String BUTTON_TIME = "time";

  /**
   * Inflate a group of buttons into the designated layout view.
   *
   * @param container the view to put the buttons into.
   * @param buttons the array of values that contains the button data (see top of class for schema)
   *  @param context the activity context we're running in.
   * @param callbacks to call when a button is clicked or a choice is made.
   */
  public static void inflate(LinearLayout container, JSONArray buttons, Context context,
      NavigatorDialogCallbacks callbacks) {
    // In a row, width 0 with weight 1 gives each button an equal share. Above three buttons the
    // layout turns vertical, and height 0 with weight 1 splits the column instead.
    int width = 0;
    int height = LinearLayout.LayoutParams.WRAP_CONTENT;
    container.setOrientation(LinearLayout.HORIZONTAL);

    if (buttons.length() > 3) {
      height = 0;
      width = LinearLayout.LayoutParams.MATCH_PARENT;
      container.setOrientation(LinearLayout.VERTICAL);
    }

    Resources resources = context.getResources();
    int skipSmall = resources.getDimensionPixelSize(R.dimen.skipSmall);
    for (int i = 0; i < buttons.length(); i++) {
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height, 1.f);
      // The first button gets no margin. In a column, later buttons get skipSmall above. In a row
      // they get half on each side, e.g. skipSmall 8 px gives 4 px left and right.
      if (i == 0) {
        params.setMargins(0, 0, 0, 0);
      } else if (buttons.length() > 3) {
        params.setMargins(0, skipSmall, 0, 0);
      } else {
        params.setMargins(skipSmall / 2, 0, skipSmall / 2, 0);
      }
      EnButton2 button = new EnButton2(context);
      button.setLayoutParams(params);
      JSONObject desc = buttons.optJSONObject(i);
      // A non-object entry still adds a blank button with no listener, so the button count always
      // equals the array length.
      if (desc != null) {
        button.setText(JsEnv.nonNullString(desc, BUTTON_LABEL));
        // The intent must exactly match a ButtonIntentColor constant name. Anything else, e.g.
        // "Save", falls back to the neutral color.
        String intent = JsEnv.nonNullString(desc, BUTTON_INTENT, "neutral");
        ButtonIntentColor intentColor;
        try {
          intentColor = ButtonIntentColor.valueOf(intent);
        } catch (IllegalArgumentException e) {
          intentColor = ButtonIntentColor.neutral;
        }
        button.setColor(intentColor.getButtonColor());
        button.setFont(EnButton2.Button2Font.base_bold);
        // The callback thunk is looked up in desc when the click happens, not while inflating.
        button.setOnClickListener(v -> callbacks.onButtonClicked(JsEnv.nullThunk(desc, BUTTON_CALLBACK)));

        // A missing, zero or negative time leaves the button enabled at once.
        long cdTime = desc.optLong(BUTTON_TIME, 0);
        if (cdTime > 0) {
          // The current label is captured so the countdown can put it back when it finishes.
          new CountDown(button, button.getText(), cdTime).start();
        }
      }
      container.addView(button);
    }
  }

  /**
   * Get the function to use as the "default" button handler.
   *
   * Buttons are invoked by their descriptor's "default" property. In the event that one (or more)
   * of the button(s) has the "default" flag set to true, the first instance of such a button (in
   * order) will become the "default" button. If none of the buttons specify this value explicitly,
   * then the last instance in the buttons array will be used as the button.
   *
   * @param buttons the buttons array to get the default from
   */
  public static Thunk getDefaultThunk(JSONArray buttons) {
    // The first entry with "default": true wins, even if later entries also set it.
    for (int i = 0; i < buttons.length(); i++) {
      JSONObject button = buttons.optJSONObject(i);
      if (button != null && button.optBoolean(BUTTON_DEFAULT, false)) {
        return JsEnv.nullThunk(button, BUTTON_CALLBACK);
      }
    }

    // With no flagged entry the last one is used. For an empty array the index is -1,
    // optJSONObject returns null, and so does this method.
    JSONObject button = buttons.optJSONObject(buttons.length() - 1);
    if (button != null) {
      return JsEnv.nullThunk(button, BUTTON_CALLBACK);
    }

    return null;
  }

  /**
   * Disposed the callbacks specified in a set of buttons. This should be called when the
   * dialog is dismissed.
   *
   * @param buttons the buttons to dispose.
   */
  public static void dispose(JSONArray buttons) {
    // Non-object entries are skipped. Once disposed, these callbacks must not be run again.
    for (int i = 0; i < buttons.length(); i++) {
      JSONObject button = buttons.optJSONObject(i);
      if (button != null) {
        EventLoop.disposeThunk(JsEnv.nullThunk(button, BUTTON_CALLBACK));
      }
    }
  }

  // Taps into available color resources that are designed for our button component and allows
  // us to take an input designated as an 'intent' and apply a color to that button to give
  // the user's a slight hint as to "what will happen" before they press it.
  enum ButtonIntentColor {
    /**
     * Constant names are the accepted "intent" strings, so renaming one changes which JSON values
     * work.
     */
    cancel {
      @Override
      EnButton2.Button2Color getButtonColor() {
        return EnButton2.Button2Color.black;
      }
    },
    edit {
      @Override
      EnButton2.Button2Color getButtonColor() {
        return EnButton2.Button2Color.blue;
      }
    },
    save {
      @Override
      EnButton2.Button2Color getButtonColor() {
        return EnButton2.Button2Color.green;
      }
    },
    delete {
      @Override
      EnButton2.Button2Color getButtonColor() {
        return EnButton2.Button2Color.red;
      }
    },
    primary {
      @Override
      EnButton2.Button2Color getButtonColor() {
        return EnButton2.Button2Color.primary;
      }
    },
    neutral {
      @Override
      EnButton2.Button2Color getButtonColor() {
        return EnButton2.Button2Color.gray;
      }
    };

    abstract EnButton2.Button2Color getButtonColor();
  }

  // Disables a dialog button, shows the remaining seconds on it, and restores its label and
  // enables it again after the specified time.
  private static class CountDown extends CountDownTimer {
    final EnButton2 button;
    final CharSequence label;
    CountDown(EnButton2 button, CharSequence originalLabel, long time) {
      // Ticks every 500 ms so the displayed second changes soon after each whole second passes.
      super(time, 500);
      label = originalLabel;
      this.button = button;
      // The button is disabled from construction, before start() is called.
      this.button.setEnabled(false);
    }

    @Override
    public void onTick(long millisUntilFinished) {
      // Rounding up means 4200 ms left shows "5" and 300 ms shows "1"; "0" is never shown before
      // onFinish restores the label.
      int tickSecs = (int) Math.ceil(millisUntilFinished / 1000d);
      button.setTextKeepState(Integer.toString(tickSecs));
    }

    @Override
    public void onFinish() {
      button.setTextKeepState(label);
      this.button.setEnabled(true);
    }
  }
}
