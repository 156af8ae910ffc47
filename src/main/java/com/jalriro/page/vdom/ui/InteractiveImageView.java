/*
 * Tints an AppCompat image view with an Interaction.Color, picking the normal, pressed or disabled
 * shade from the view's current drawable state and applying it as a colour filter; framework state
 * changes and explicit colour changes both go through the same private method.
 */
package com.jalriro.page.vdom.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image view that specifies color states for normal, pressed and disabled states.
 */
public class InteractiveImageView extends AppCompatImageView {

    @Nullable
    private Interaction.Color interactionColor;

    public InteractiveImageView(Context context) {
        super(context);
    }

    public InteractiveImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public InteractiveImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Runs after super so the filter reflects the state the view has just entered.
     */
    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        setColorFilterByInteractionColor();
    }

    /**
     * Applies at once because no drawable-state change may follow; passing null leaves whatever
     * filter was last set in place.
     */
    public void setInteractionColor(@Nullable Interaction.Color interactionColor) {
        this.interactionColor = interactionColor;
        setColorFilterByInteractionColor();
    }

    private void setColorFilterByInteractionColor() {
        if (interactionColor == null) {
            return;
        }
        Interaction.State drawableState = Interaction.State.fromDrawableState(getDrawableState());
        switch (drawableState) {
            case pressed:
                setColorFilter(interactionColor.pressed());
                break;
            case disabled:
                setColorFilter(interactionColor.disabled());
                break;
            // Focused and enabled states both fall here and use the normal colour.
            default:
                setColorFilter(interactionColor.normal);
                break;
        }
    }
}
