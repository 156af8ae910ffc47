// Stand-in for MPAndroidChart's Description (com.github.mikephil.charting), which is not served
// by any registry. Written from the project's callers: the text is kept, not drawn.
package com.github.mikephil.charting.components;

public class Description {
    public String text = "";

    public void setText(String text) {
        this.text = text;
    }
}
