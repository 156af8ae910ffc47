/*
 * An aspect-ratio frame layout that also takes the button setup EnButton applies from XML
 * attributes.
 */
package com.jalriro.ui;

import android.content.Context;
import android.util.AttributeSet;

public class EnAspectLayoutButton extends EnAspectLayout {

    public EnAspectLayoutButton(Context context) {
        super(context);
    }

    public EnAspectLayoutButton(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        EnButton.setupFromAttributes(this, context, attributeSet);
    }
}
