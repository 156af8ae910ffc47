/*
 * CheckBox subclass that adds no behaviour; both constructors pass straight through, so it works
 * from code and from XML.
 */
package com.jalriro.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

public class EnCheckBox extends CheckBox {
    public EnCheckBox(Context context) {
        super(context);
    }

    public EnCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
