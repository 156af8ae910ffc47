/*
 * Base for drawables that track pressed and selected flags from the view state. Reporting itself
 * stateful makes the framework deliver state arrays, and subclasses read the flags while drawing.
 */
package com.jalriro.drawable;

import android.graphics.drawable.Drawable;

public abstract class PressableDrawable extends Drawable {

    private boolean is_pressed = false;
    private boolean is_selected = false;

    @Override
    protected boolean onStateChange(int[] states) {
        boolean superResults = super.onStateChange(states);

        boolean pressed  = false;
        boolean selected = false;

        // only the first pressed or selected state found counts
        for (int state : states)
        {
            if (state == android.R.attr.state_pressed)  pressed = true;
            else if (state == android.R.attr.state_selected) selected = true;
            else continue;

            break;
        }


        // Invalidating only on a real change avoids redundant redraws. The return value also
        // carries the superclass's answer.
        boolean changed = is_pressed != pressed || is_selected != selected;

        is_pressed  = pressed;
        is_selected = selected;

        if (changed) invalidateSelf();
        return superResults || changed;
    }


    protected boolean isPressed() {
        return is_pressed;
    }

    protected boolean isSelected() {
        return is_selected;
    }

    @Override
    public boolean isStateful() {
        return true;
    }
}
