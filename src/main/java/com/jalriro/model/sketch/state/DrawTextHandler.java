/*
 * Handles taps in text-drawing mode. A tap that hits existing text pushes that text's edit state.
 * Otherwise it opens a text editor dialog, and once text is entered it pushes a new state holding
 * a SketchText at the tap point. It also builds the minibar label from the paint's stroke and
 * size.
 */
package com.jalriro.model.sketch.state;

import android.content.Context;
import android.graphics.PointF;

import com.jalriro.R;
import com.jalriro.modal.SketchTextEditorDialog;
import com.jalriro.model.sketch.SketchTouchSlop;
import com.jalriro.model.sketch.serializable.SerializableTextPaint;
import com.jalriro.model.sketch.shape.SketchShape;
import com.jalriro.model.sketch.shape.SketchText;

public class DrawTextHandler extends StateHandler.SingleTap implements DrawHandlerInterface {
  /**
   * Paint given to every text this handler creates and described in the minibar.
   */
  final SerializableTextPaint paint;

  public DrawTextHandler(StateOwner stateOwner, SerializableTextPaint paint) {
    super(stateOwner);
    this.paint = paint;
  }

  @Override
  void onSingleTap(
      final SketchTouchSlop sketchTouchSlop, final SketchState<Void> state, final float x, final float y) {

    final SketchState.Hit<? extends SketchShape> hit = state.hit(sketchTouchSlop, x, y, SketchState.HIT_TEXT);
    if (hit != null) {
      owner.pushState(hit.editState(owner, state));
    } else {
      final SketchTextEditorDialog dialog = SketchTextEditorDialog.newInstance(
          owner.getContext().getString(R.string.sketch_add_text),
          null);

      // Runs only after the dialog delivers text, so the new text is added to the state and point
      // captured at tap time.
      dialog.deferred.done(text -> {
        // The base scale is captured first so getBaseScale below returns it for the new text.
        final SketchState.Mutator<Void> mutator = state
            .mutate()
            .captureBaseScale(owner.captureBaseScale());
        owner.pushState(mutator
            .add(new SketchText(
                paint,
                mutator.getBaseScale(),
                new PointF(x, y),
                text,
                SketchText.TextPosition.above))
            .build()
        );
      });

      owner.showDialog(dialog);
    }
  }

  @Override
  public String getMinibarDescription(final Context context) {
    return context.getResources().getString(
        R.string.sketch_minibar_draw_text,
        context.getResources().getString(R.string.sketch_button_text),
        AbstractDrawHandler.getStrokeDescription(context, paint.getForeground()),
        paint.getSize().getDescription(context)
    );
  }
}
