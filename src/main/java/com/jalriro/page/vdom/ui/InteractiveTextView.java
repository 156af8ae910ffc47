/*
 * Recolours a text view's text with an Interaction.Color, choosing the normal, pressed or disabled
 * shade from the view's current drawable state. Framework state changes and explicit colour
 * changes both go through the same private method, so the text colour follows pressing and
 * enabling without a colour state list.
 */
package com.jalriro.page.vdom.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.annotation.Nullable;

/**
 * A text view that specifies color states for normal, pressed and disabled states.
 */
public final class InteractiveTextView extends TextView {

    @Nullable
    private Interaction.Color interactionColor;

    public InteractiveTextView(Context context) {
        super(context);
    }

    public InteractiveTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public InteractiveTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The four-argument TextView constructor exists only from API 21, so this one can be used only
     * there.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public InteractiveTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void drawableStateChanged() {
        // Calling super first keeps the interaction colour as the last one applied for the new
        // state.
        super.drawableStateChanged();
        setTextColorByInteractionColor();
    }

    /**
     * setTextColor replaces any colour list set from XML; passing null afterwards does not restore
     * it, it only stops further updates.
     */
    public void setInteractionColor(@Nullable Interaction.Color interactionColor) {
        this.interactionColor = interactionColor;
        setTextColorByInteractionColor();
    }

    private void setTextColorByInteractionColor() {
        if (interactionColor == null) {
            return;
        }
        Interaction.State drawableState = Interaction.State.fromDrawableState(getDrawableState());
        switch (drawableState) {
            case pressed:
                setTextColor(interactionColor.pressed());
                break;
            case disabled:
                setTextColor(interactionColor.disabled());
                break;
            // Focused and enabled states both fall here and use the normal colour.
            default:
                setTextColor(interactionColor.normal);
                break;
        }
    }
}
