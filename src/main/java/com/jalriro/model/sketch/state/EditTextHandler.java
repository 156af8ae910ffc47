/*
 * Runs the editing mode for one selected text shape. It draws the text with a stroked outline
 * around its bounds, moves the text when dragged, opens the toolbar's text editor when tapped, and
 * rewrites the content, size and color on request. Touches are tracked twice: screen coordinates
 * decide whether the finger passed the touch slop, and image coordinates give the drag offset.
 * Each change builds a new EditTextState and pushes it through owner.pushState. finish puts the
 * current text back into the sketch at the layer it was hit in.
 */
package com.jalriro.model.sketch.state;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.jalriro.R;
import com.jalriro.linalg.LinAlgUtil;
import com.jalriro.model.sketch.SketchTouchSlop;
import com.jalriro.model.sketch.matrix.QueryableMatrix;
import com.jalriro.model.sketch.serializable.SerializableTextPaint;
import com.jalriro.model.sketch.shape.SketchShape;
import com.jalriro.model.sketch.shape.SketchText;
import com.jalriro.ui.brand.Brand;
import com.jalriro.ui.sketch.EnSketchEditToolbar;
import com.jalriro.util.EnDrawUtil;
import com.jalriro.util.JalriroError;

@SuppressWarnings("deprecation")
public class EditTextHandler extends StateHandler<EditTextHandler.EditTextState> implements EditHandlerInterface {

    private static final String TAG = "EditTextHandler";

    /**
     * Never changed in place: offset and replaceText each build a new SketchText and wrap it in a
     * new state.
     */
    static class EditTextState {
        final SketchText text;

        EditTextState(SketchText text) {
            this.text = text;
        }

        /**
         * Grows the touch point into a square reaching one slop in each direction and tests it
         * against the text bounds. For example, slop 10 at (50,50) tests (40,40)-(60,60).
         */
        boolean didTouch(SketchTouchSlop touchSlop, float x, float y) {
            final RectF bounds = text.getBounds();
            final float dilateX = touchSlop.getSketchTouchSlop();
            final float dilateY = touchSlop.getSketchTouchSlop();
            return EnDrawUtil.overlap(bounds, x - dilateX, y - dilateY, x + dilateX, y + dilateY);
        }

        EditTextState offset(float dx, float dy) {
            PointF location = LinAlgUtil.clone(text.getLocation());
            location.x += dx;
            location.y += dy;

            SketchText resultText = new SketchText(
                    text.getPaint(),
                    text.getBaseScale(),
                    location,
                    text.getText(),
                    text.getPosition()
            );

            return new EditTextState(resultText);
        }

        EditTextState replaceText(String newText) {
            SketchText resultText = new SketchText(
                    text.getPaint(),
                    text.getBaseScale(),
                    text.getLocation(),
                    newText,
                    text.getPosition()
            );
            return new EditTextState(resultText);
        }
    }

    /**
     * Screen points feed touchSlop.didMove, while the image points give the offset in sketch
     * coordinates that is drawn and committed.
     */
    final PointF screenDown = new PointF();
    final PointF screenMove = new PointF();
    boolean didMove = false;
    final PointF eventDown = new PointF();
    final PointF eventMove = new PointF();
    boolean didTouch = false;
    final Paint paint;
    final SketchState.Hit<SketchText> hit;

    public EditTextHandler(StateOwner owner, SketchState.Hit<SketchText> hit) {
        super(owner);
        this.hit = hit;
        this.paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(owner.getContext().getResources().getDimension(R.dimen.sketchPathStroke));
        //noinspection deprecation
        paint.setColor(Brand.getPrimary());
    }

    @Override
    EditTextState getInitialState() {
        return new EditTextState(hit.shape);
    }

    @Override
    boolean touch(SketchTouchSlop touchSlop, MotionEvent screenEvent, MotionEvent imageEvent, SketchState<EditTextState> context) {
        // The action comes from imageEvent, but both events are read for every action.
        switch (imageEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                screenDown.set(screenEvent.getX(), screenEvent.getY());
                screenMove.set(screenDown);
                didMove = false;
                eventDown.set(imageEvent.getX(), imageEvent.getY());
                eventMove.set(eventDown);
                // Only a press near the text claims the gesture. Otherwise the method falls
                // through to return false.
                didTouch = context.handlerState.didTouch(touchSlop, imageEvent.getX(), imageEvent.getY());
                if (didTouch) {
                    owner.invalidate();
                    return true;
                }
                break;

            case MotionEvent.ACTION_UP:
                screenMove.set(screenEvent.getX(), screenEvent.getY());
                if (touchSlop.didMove(screenDown, screenMove)) didMove = true;
                eventMove.set(imageEvent.getX(), imageEvent.getY());

                // A drag commits the offset from the image-space down point to the up point. For
                // example, down at (100,100) and up at (130,90) pushes a state shifted by
                // (30,-10).
                if (didTouch && didMove) {
                    didTouch = false;
                    didMove = false;
                    SketchState<EditTextState> result = context.mutate()
                            .set(context.handlerState.offset(
                                    eventMove.x - eventDown.x,
                                    eventMove.y - eventDown.y
                            ))
                            .build();
                    owner.pushState(result);
                    return true;
                } else if (didTouch && !didMove) {
                    EnSketchEditToolbar toolbar = owner.getDrawable().getToolbar();
                    if (toolbar != null) {
                        toolbar.editText();
                    }
                } else if (!didTouch && !didMove) {
                    SketchState.Hit<? extends SketchShape> hit = context.hit(touchSlop, eventDown.x, eventDown.y, SketchState.HIT_SKETCH);
                    if (hit != null) {
                        owner.pushState(hit.editState(owner, context));
                    } else {
                        owner.pushState(context.setHandler(new MoveHandler(owner)));
                    }
                }
                // Clears the flags on every release path, so the next gesture starts fresh.
                didTouch = false;
                didMove = false;
                break;

            case MotionEvent.ACTION_MOVE:
                screenMove.set(screenEvent.getX(), screenEvent.getY());
                if (touchSlop.didMove(screenDown, screenMove)) didMove = true;
                eventMove.set(imageEvent.getX(), imageEvent.getY());

                // While dragging, only a redraw is requested. draw shows the offset as a preview,
                // and the state is unchanged until ACTION_UP.
                if (didTouch) {
                    owner.invalidate();
                    return true;
                }
                break;

            case MotionEvent.ACTION_CANCEL:
                didTouch = false;
                didMove = false;
                break;
        }
        return false;
    }

    @Override
    void draw(Canvas canvas, QueryableMatrix matrix, SketchState<EditTextState> context) {
        canvas.save();
        matrix.mutableTransformCanvas(canvas);
        // Applies the same offset that ACTION_UP will commit, so the text stays put on release. It
        // only applies once the slop is passed, so small jitter does not shift the preview.
        if (didTouch && didMove) {
            canvas.translate(
                    eventMove.x - eventDown.x,
                    eventMove.y - eventDown.y
            );
        }
        context.handlerState.text.drawInSketchCoords(canvas);
        // The outline uses the stroke paint set up in the constructor, and it moves with the
        // preview translation.
        canvas.drawRect(context.handlerState.text.getBounds(), paint);
        // Pairs with save, so the matrix transform and the drag translation do not leak into later
        // drawing.
        canvas.restore();
    }

    @Override
    SketchState<?> finish(SketchState<EditTextState> context) {
        // Adds the edited text back to the sketch at the layer index recorded when the shape was
        // hit.
        return context.mutate()
                .add(hit.layerIndex, context.handlerState.text)
                .build();
    }

    @Override
    public String getMinibarDescription(Context context) {
        return context.getResources().getString(R.string.sketch_text_highlight_default);
    }

    @Override
    public String getMinibarButton(Context context) {
        // No minibar button is offered, which matches the empty click handler below.
        return null;
    }

    @Override
    public void onMinibarButtonClick(SketchState<?> context) {

    }

    /**
     * This and the next two accessors take any state. When the state is not an EditTextState, they
     * report a nonfatal error and return a default: an empty string, normal size, or color 0.
     */
    public String getText(SketchState<?> context) {
        if(!(context.handlerState instanceof EditTextState)) {
            JalriroError.nonfatal(TAG, "illegal state downcast", new Throwable());
            return "";
        }
        return ((EditTextState) context.handlerState).text.getText();
    }

    public SerializableTextPaint.TextSize getSize(SketchState<?> context) {
        if(!(context.handlerState instanceof EditTextState)) {
            JalriroError.nonfatal(TAG, "illegal state downcast", new Throwable());
            return SerializableTextPaint.TextSize.normal;
        }
        return ((EditTextState) context.handlerState).text.getSize();
    }

    public int getColor(SketchState<?> context) {
        if(!(context.handlerState instanceof EditTextState)) {
            JalriroError.nonfatal(TAG, "illegal state downcast", new Throwable());
            return 0;
        }
        return ((EditTextState) context.handlerState).text.getPaint().getForeground();
    }

    public void replace(SketchState<?> context, String newText, SerializableTextPaint.TextSize size, int color) {
        if(!(context.handlerState instanceof EditTextState)) {
            JalriroError.nonfatal(TAG, "illegal state downcast", new Throwable());
            return;
        }

        // The new paint keeps the old background and takes the given color and size. Scale,
        // location and position are carried over unchanged.
        SerializableTextPaint paint = SerializableTextPaint.create(
                owner.getContext(),
                color,
                ((EditTextState) context.handlerState).text.getPaint().getBackground(),
                size
        );
        SketchText text = new SketchText(
                paint,
                ((EditTextState) context.handlerState).text.getBaseScale(),
                ((EditTextState) context.handlerState).text.getLocation(),
                newText,
                ((EditTextState) context.handlerState).text.getPosition()
        );

        // raw mutator: the wildcard state type cannot accept an EditTextState directly
        owner.pushState(
                ((SketchState.Mutator) context.mutate())
                .set(new EditTextState(text))
                .build()
        );
    }
}
