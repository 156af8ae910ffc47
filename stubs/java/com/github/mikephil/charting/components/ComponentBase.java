// Stand-in for MPAndroidChart's chart components (com.github.mikephil.charting): the legend and
// axes, which are not served by any registry. Written from the project's callers, which only turn
// them off; the stand-in charts draw neither.
package com.github.mikephil.charting.components;

public class ComponentBase {
    public boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
