/*
 * Adapts an UnboundedImageView to the sketch drawable container interface by handing out its draw
 * matrix and zoom limits. A single QueryableMatrix is created up front and reused for every query.
 */
package com.jalriro.model.sketch.matrix;

import com.jalriro.imagezoom.UnboundedImageView;
import com.jalriro.ui.sketch.EnSketchViewDrawable;

/**
 * A SketchViewDrawable container backed by an UnboundedImageView.
 */
public class UnboundedImageViewContainer implements EnSketchViewDrawable.SketchViewDrawableContainer {
    final UnboundedImageView image_view;
    final QueryableMatrix matrix;

    public UnboundedImageViewContainer(UnboundedImageView image_view) {
        this.image_view = image_view;
        this.matrix = new QueryableMatrix(image_view.getDrawMatrix());
    }

    @Override
    public QueryableMatrix getMatrix() {
        // Re-reads the view's draw matrix so that the cached values match the view at call time.
        // Every caller gets this same object back.
        matrix.setValues(image_view.getDrawMatrix());
        return matrix;
    }

    @Override
    public float getMinZoom() {
        return image_view.getMinZoom();
    }

    @Override
    public float getMaxZoom() {
        return image_view.getMaxZoom();
    }
}
