/*
 * Handles taps when no shape is being edited, by hit-testing every shape at a single tap. Tapping
 * a node fires a "node:<namespace>:click" trigger with the node's data. Tapping any other shape
 * switches to that shape's edit state, and tapping empty space does nothing.
 */
package com.jalriro.model.sketch.state;

import com.jalriro.model.sketch.SketchTouchSlop;
import com.jalriro.model.sketch.shape.SketchNode;
import com.jalriro.model.sketch.shape.SketchShape;

public class MoveHandler extends StateHandler.SingleTap {

    public MoveHandler(StateOwner owner) {
        super(owner);
    }

    @Override
    void onSingleTap(SketchTouchSlop touchSlop, SketchState<Void> context, float x, float y) {
        SketchState.Hit<? extends SketchShape> hit = context.hit(touchSlop, x, y, SketchState.HIT_ALL);

        if (hit != null) {
            if (hit.shape instanceof SketchNode) {
                SketchNode node = (SketchNode)hit.shape;
                owner.trigger("node:" + node.getNamespace() + ":click", node.getData());
            } else {
                owner.pushState(hit.editState(owner, context));
            }
        }
    }

}
