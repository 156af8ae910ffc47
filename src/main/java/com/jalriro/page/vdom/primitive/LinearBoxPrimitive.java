/*
 * Lays out child primitives in a LinearLayout. Render applies the shared styling props, sets the
 * orientation from "direction", and passes the "children" array to KeyedSlots, which adds, updates
 * and destroys the child views.
 */
package com.jalriro.page.vdom.primitive;

import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalriro.page.vdom.diff.StringDiff;
import com.jalriro.page.vdom.render.Orchestrator;
import com.jalriro.page.vdom.render.RenderPass;
import com.jalriro.page.vdom.slot.KeyedSlots;

import org.json.JSONObject;

public final class LinearBoxPrimitive extends Primitive {
    private final LinearLayout root;
    private final KeyedSlots children;

    public LinearBoxPrimitive(@NonNull final Orchestrator orchestrator) {
        root = new LinearLayout(orchestrator.context);
        root.setBaselineAligned(false);
        children = new KeyedSlots(root);
    }

    @NonNull
    @Override
    public View getRootView() {
        return root;
    }

    @Override
    public void render(
            @NonNull final RenderPass pass, @Nullable final JSONObject oldProps,
            @NonNull final JSONObject newProps
    ) {
        // handle basic styling.
        Primitive.renderStyled(root, oldProps, newProps);
        // handle direction
        final StringDiff directionDiff = new StringDiff(oldProps, newProps, "direction");
        // Only "horizontal" and "vertical" change the orientation. A removed or unknown direction
        // keeps the current one, which starts as LinearLayout's default, horizontal.
        if (directionDiff.hasChanged && directionDiff.next != null) {
            if (directionDiff.next.equals("horizontal")) {
                root.setOrientation(LinearLayout.HORIZONTAL);
            } else if (directionDiff.next.equals("vertical")) {
                root.setOrientation(LinearLayout.VERTICAL);
            }
        }

        // The orientation is set first because LinearChildPrimitive children read their parent's
        // orientation during their own render.
        children.render(pass, newProps.optJSONArray("children"));
    }

    @Override
    public void destroy(@NonNull final JSONObject props) {
        children.destroy();
    }
}
