/*
 * Declares what a sketch state needs from its host: the Android context, configuration, persistent
 * vectors of chambers and nodes, the drawable, a grid snap provider and base scale, plus callbacks
 * to redraw, show a dialog, trigger jobs and push another SketchState.
 */
package com.jalriro.model.sketch.state;

import android.content.Context;

import androidx.fragment.app.DialogFragment;

import com.jalriro.model.sketch.SketchDeviceConfig;
import com.jalriro.model.sketch.shape.SketchChamber;
import com.jalriro.model.sketch.shape.SketchNode;
import com.jalriro.model.sketch.state.util.SnapStack;
import com.jalriro.ui.sketch.EnSketchViewDrawable;

import org.pcollections.PVector;

public interface StateOwner
{
    Context getContext();
    SketchDeviceConfig getConfig();
    PVector<SketchChamber> getChambers();
    PVector<SketchNode> getNodes();
    EnSketchViewDrawable getDrawable();
    SnapStack.Provider getGridSnapProvider();
    float captureBaseScale();
    void invalidate();
    void showDialog(final DialogFragment fragment);
    void trigger(final Object... jobs);
    void pushState(SketchState<?> state);
}
