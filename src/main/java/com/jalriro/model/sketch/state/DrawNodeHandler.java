/*
 * Handles single taps for a node tool configured by a JSON spec, and builds that tool's toolbar. A
 * tap on an existing node sends a click event under that node's own namespace, with its data. A
 * tap elsewhere captures the base scale and sends an add event with the tap position, leaving node
 * creation to the event's listeners. The toolbar holds one button per spec entry plus a grid
 * toggle kept as the last child.
 */
package com.jalriro.model.sketch.state;

import android.graphics.drawable.Drawable;
import android.widget.LinearLayout;

import com.jalriro.R;
import com.jalriro.jsenv.JsEnv;
import com.jalriro.model.sketch.SketchTouchSlop;
import com.jalriro.model.sketch.shape.SketchNode;
import com.jalriro.model.sketch.shape.SketchShape;
import com.jalriro.ui.EnToolbarButton;
import com.jalriro.ui.sketch.EnSketchEditToolbar;
import com.jalriro.ui.sketch.EnSketchViewDrawable;

import org.json.JSONArray;
import org.json.JSONObject;

public class DrawNodeHandler extends StateHandler.SingleTap {

    final JSONObject spec;
    final String namespace;

    public DrawNodeHandler(final StateOwner owner, final JSONObject spec) {
        super(owner);
        this.spec = spec;
        // The namespace prefixes the add and button events this handler triggers; a namespace n
        // gives event names such as node:n:add.
        this.namespace = JsEnv.nonNullString(spec, "namespace");
    }

    @Override
    void onSingleTap(SketchTouchSlop slop, SketchState<Void> state, float x, float y) {
        final SketchState.Hit<? extends SketchShape> hit = state.hit(slop, x, y, SketchState.HIT_NODE);
        if (hit != null && hit.shape instanceof SketchNode) {
            SketchNode node = (SketchNode) hit.shape;
            owner.trigger("node:" + node.getNamespace() + ":click", node.getData());
        } else {
            owner.pushState(state.mutate().captureBaseScale(owner.captureBaseScale()).build());
            // Tap coordinates are converted through the config's dp() and sent as doubles.
            owner.trigger("node:" + namespace + ":add", (double) owner.getConfig().dp(x), (double) owner.getConfig().dp(y));
        }
    }

    public void renderToolbar(final EnSketchEditToolbar toolbar, final LinearLayout layout) {
        // Rebuilds only when the layout's tag is not this exact spec object, by reference;
        // otherwise it just refreshes the grid highlight.
        if (layout.getTag() != spec) {
            layout.removeAllViews();
            {
                final JSONArray buttons = spec.optJSONArray("buttons");
                for (int b = 0; b < buttons.length(); b++) {
                    final JSONObject button = buttons.optJSONObject(b);
                    // Icon names must match a ButtonIcon constant; Enum.valueOf throws
                    // IllegalArgumentException for any other name.
                    final Drawable icon = layout.getContext().getResources().getDrawable(ButtonIcon.valueOf(JsEnv.nonNullString(button, "icon")).getDrawableID());
                    final EnToolbarButton toolbarButton = new EnToolbarButton(layout.getContext(), icon,
                            JsEnv.nonNullString(button, "label"),
                            EnToolbarButton.EnToolbarButtonStyle.white);
                    toolbarButton.setOnClickListener((v) -> {
                        owner.trigger("node:" + namespace + ":button:" + JsEnv.nonNullString(button, "event"));
                    });
                    // Zero width with weight 1 makes all buttons share the row equally.
                    layout.addView(toolbarButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
                }
            }
            {
                final EnToolbarButton button = new EnToolbarButton(layout.getContext(),
                        layout.getContext().getResources().getDrawable(R.drawable.sketch_toolbar_grid),
                        layout.getContext().getResources().getString(R.string.sketch_button_grid),
                        EnToolbarButton.EnToolbarButtonStyle.white);
                button.setForceHighlight(toolbar.getSketch().getDrawable().isGridVisible());
                // Toggles grid visibility and re-renders the toolbar so the highlight follows the
                // new setting.
                button.setOnClickListener((v) -> {
                    final EnSketchViewDrawable drawable = toolbar.getSketch().getDrawable();
                    drawable.setGridVisible(!drawable.isGridVisible());
                    toolbar.render();
                });
                layout.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
            }
        } else {
            // Relies on the grid button having been added last during the rebuild.
            final EnToolbarButton button = (EnToolbarButton) layout.getChildAt(layout.getChildCount() - 1);
            button.setForceHighlight(toolbar.getSketch().getDrawable().isGridVisible());
        }
    }

    public String getNamespace() {
        return namespace;
    }


    /**
     * Maps spec icon names to drawable resources.
     */
    enum ButtonIcon {
        photo {
            @Override
            int getDrawableID() {
                return R.drawable.sketch_toolbar_photo;
            }
        };

        abstract int getDrawableID();
    }
}
