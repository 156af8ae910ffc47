/*
 * Wraps one child primitive in a FrameLayout that sits inside a LinearLayout. It turns the
 * "crossAlign", "mainSize" and "mainWeight" props into the wrapper's LinearLayout.LayoutParams,
 * following the parent's current orientation. Render first mounts, replaces or removes the child
 * in its slot. It then recomputes the params only when the orientation, the child view or one of
 * those props changed, and the child's FrameLayout params follow the wrapper's.
 */
package com.jalriro.page.vdom.primitive;

import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalriro.page.vdom.diff.FloatDiff;
import com.jalriro.page.vdom.diff.StringDiff;
import com.jalriro.page.vdom.render.Orchestrator;
import com.jalriro.page.vdom.render.RenderPass;
import com.jalriro.page.vdom.slot.Slot;

import org.json.JSONObject;

public final class LinearChildPrimitive extends Primitive {
    private static final String CHILD = "child";

    private final FrameLayout root;
    private final Slot child;
    /**
     * Holds the parent orientation from the last render that found a LinearLayout parent. Because
     * it starts as null, the first such render always counts as a change.
     */
    private Integer orientation = null;

    public LinearChildPrimitive(@NonNull final Orchestrator orchestrator) {
        child = new Slot();
        root = new FrameLayout(orchestrator.context);
    }

    @NonNull
    @Override
    public View getRootView() {
        return root;
    }

    @Override
    public void render(
            @NonNull final RenderPass pass,
            @Nullable final JSONObject oldProps,
            @NonNull final JSONObject newProps
    ) {
        // handle basic styling.
        Primitive.renderStyled(root, oldProps, newProps);
        // handle child.
        FrameLayout.LayoutParams childLayoutParams = null;
        // Set when a new child view was attached with plain wrapping params; those params must be
        // recomputed even if no layout prop changed.
        boolean remounted = false;
        // A missing or JSON-null "child" empties the wrapper and destroys the slot's primitive.
        if (newProps.isNull(CHILD)) {
            root.removeAllViews();
            child.destroy();
        } else {
            // render or replace current child.
            final Slot.ReplaceTransaction replace = child.replace(
                    pass, newProps.optJSONObject(CHILD)
            );
            if (replace.remount) {
                remounted = true;
                root.removeAllViews();
                root.addView(
                        replace.newView,
                        new FrameLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT
                        )
                );
            }
            replace.execute();
            childLayoutParams = (FrameLayout.LayoutParams) replace.newView.getLayoutParams();
        }
        // get the orientation of parent linear layout
        final ViewParent parent = root.getParent();
        // Outside a LinearLayout there are no weight or gravity params to set, so only the child
        // is updated and the recorded orientation is left unchanged.
        if (!(parent instanceof LinearLayout)) {
            return;
        }
        final int newOrientation = ((LinearLayout) parent).getOrientation();
        // determine if an orientation change happened
        final boolean orientationChanged = !(orientation != null && orientation == newOrientation);
        orientation = newOrientation;
        // determine if parent layout params should change.
        final StringDiff alignDiff = new StringDiff(oldProps, newProps, "crossAlign");
        final FloatDiff fixedSizeDiff = new FloatDiff(oldProps, newProps, "mainSize");
        final FloatDiff weightDiff = new FloatDiff(oldProps, newProps, "mainWeight");
        // if no layout affecting property has changed, the orientation is the same and the child
        // was not remounted, the parent LinearLayout.LayoutParams stay as they are.
        if (!orientationChanged && !remounted && !alignDiff.hasChanged
                && !fixedSizeDiff.hasChanged && !weightDiff.hasChanged) {
            return;
        }
        // update parent linear layout params.
        final float weight = weightDiff.next == null ? 0.f : weightDiff.next;
        int gravity, width, height;
        // In a horizontal parent, width is the main axis and "crossAlign" sets height and vertical
        // gravity; the else branch mirrors this with the axes swapped.
        if (newOrientation == LinearLayout.HORIZONTAL) {
            // handle align.
            if (alignDiff.next != null) {
                switch (alignDiff.next) {
                    // "fill" stretches across the cross axis. "start", "middle" and "end" wrap and
                    // choose top, centre or bottom, and any other or missing value wraps at the
                    // start.
                    case "fill":
                        gravity = Gravity.START;
                        height = ViewGroup.LayoutParams.MATCH_PARENT;
                        break;
                    case "start":
                        gravity = Gravity.TOP;
                        height = ViewGroup.LayoutParams.WRAP_CONTENT;
                        break;
                    case "middle":
                        gravity = Gravity.CENTER_VERTICAL;
                        height = ViewGroup.LayoutParams.WRAP_CONTENT;
                        break;
                    case "end":
                        gravity = Gravity.BOTTOM;
                        height = ViewGroup.LayoutParams.WRAP_CONTENT;
                        break;
                    default:
                        gravity = Gravity.START;
                        height = ViewGroup.LayoutParams.WRAP_CONTENT;
                }
            } else {
                gravity = Gravity.START;
                height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
            // handle fixed size
            if (fixedSizeDiff.next != null) {
                width = Math.round(TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, fixedSizeDiff.next,
                        root.getResources().getDisplayMetrics()
                ));
            } else if (weight > 0.f) {
                width = 0;
            } else {
                width = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
        } else {
            // handle align.
            if (alignDiff.next != null) {
                switch (alignDiff.next) {
                    case "fill":
                        gravity = Gravity.START;
                        width = ViewGroup.LayoutParams.MATCH_PARENT;
                        break;
                    case "start":
                        gravity = Gravity.START;
                        width = ViewGroup.LayoutParams.WRAP_CONTENT;
                        break;
                    case "middle":
                        gravity = Gravity.CENTER_HORIZONTAL;
                        width = ViewGroup.LayoutParams.WRAP_CONTENT;
                        break;
                    case "end":
                        gravity = Gravity.END;
                        width = ViewGroup.LayoutParams.WRAP_CONTENT;
                        break;
                    default:
                        gravity = Gravity.START;
                        width = ViewGroup.LayoutParams.WRAP_CONTENT;
                }
            } else {
                gravity = Gravity.START;
                width = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
            // handle fixed size
            if (fixedSizeDiff.next != null) {
                height = Math.round(TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, fixedSizeDiff.next,
                        root.getResources().getDisplayMetrics()
                ));
            } else if (weight > 0.f) {
                height = 0;
            } else {
                height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
        }

        // Update the root's LinearLayout params.
        final LinearLayout.LayoutParams rootParams = (LinearLayout.LayoutParams) root.getLayoutParams();
        rootParams.gravity = gravity;
        rootParams.width = width;
        rootParams.height = height;
        rootParams.weight = weight;

        // Update the child layout params: wrap where the root wraps, otherwise fill the root.
        if (childLayoutParams != null) {
            // The child wraps only where the root wraps. A fixed or weighted size makes the child
            // fill the root.
            childLayoutParams.width = width == ViewGroup.LayoutParams.WRAP_CONTENT
                    ? ViewGroup.LayoutParams.WRAP_CONTENT
                    : ViewGroup.LayoutParams.MATCH_PARENT;
            childLayoutParams.height = height == ViewGroup.LayoutParams.WRAP_CONTENT
                    ? ViewGroup.LayoutParams.WRAP_CONTENT
                    : ViewGroup.LayoutParams.MATCH_PARENT;
        }

        root.requestLayout();
    }

    @Override
    public void destroy(@NonNull final JSONObject props) {
        root.removeAllViews();
        child.destroy();
    }
}
