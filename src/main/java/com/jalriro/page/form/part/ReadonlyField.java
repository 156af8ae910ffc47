/*
 * Base for form fields whose text box looks like an input but cannot be typed into; tapping or
 * focusing it calls the subclass's onClick instead. postInflation removes editing from the
 * EditText and routes touches through a gesture detector whose single-tap handler calls
 * onClick(null). focus hides any open soft keyboard, then does the same.
 */
package com.jalriro.page.form.part;

import android.app.Activity;
import android.text.InputType;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.view.GestureDetectorCompat;

import com.jalriro.page.form.FormFragmentInterface;

import org.json.JSONObject;

public abstract class ReadonlyField extends Field implements View.OnClickListener {
   /**
    * Single taps become onClick(null), so subclasses must not rely on the view argument being set.
    */
   private GestureDetector.OnGestureListener detectorListener = new GestureDetector.SimpleOnGestureListener() {
         public boolean onSingleTapUp(MotionEvent e) {
            onClick(null);
            return true;
         }
      };

   private final GestureDetectorCompat detector;

   public ReadonlyField(FormFragmentInterface formFragment, ViewGroup parent, JSONObject fieldProto) {
      super(formFragment, parent, fieldProto);
      detector = new GestureDetectorCompat(parent.getContext(), detectorListener);
   }

   public ReadonlyField(FormFragmentInterface formFragment, TextView label, EditText input,
                        JSONObject fieldProto) {
      super(formFragment, label, input, fieldProto);
      detector = new GestureDetectorCompat(label.getContext(), detectorListener);
   }

   @Override
   public void focus() {
      final Activity context = getFormPageFragment().getActivity();
      final InputMethodManager imm
            = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);

      final View view = context.getCurrentFocus();
      if (null != view) {
         // The keyboard is closed for whichever view held focus before, since this field takes no
         // typed input.
         imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
      }

      getInput().requestFocus();
      onClick(null);
   }

   @Override
   protected void postInflation() {
      final EditText input = getInput();
      // Android requires that we have a valid InputType so we use TYPE_CLASS_TEXT
      // and then null the KeyListener to be non-editable
      input.setInputType(InputType.TYPE_CLASS_TEXT);
      input.setKeyListener(null);
      input.setCursorVisible(false);
      input.setOnClickListener(this);
      // Touches go through the detector so that a single tap triggers onClick; what the detector
      // returns decides whether the EditText also handles the event.
      input.setOnTouchListener((v, event) -> detector.onTouchEvent(event));
   }
}
