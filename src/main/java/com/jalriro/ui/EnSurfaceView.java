/*
 * Shows a camera preview inside a ViewGroup that owns one SurfaceView child. When the surface
 * exists, has a non-zero size and a camera handle is set, setupParameters picks a preview size and
 * a picture size, restarts the preview and requests layout. onLayout then scales the child to fit
 * the container while keeping the preview's aspect ratio, centres it, and reports the fitted size
 * to an optional listener. The cached size stops the camera from being reconfigured when the
 * dimensions have not changed.
 */
package com.jalriro.ui;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.jalriro.build.JalriroPlatform;
import com.jalriro.page.camera.CameraHandle;

import java.util.List;

public class EnSurfaceView extends ViewGroup implements SurfaceHolder.Callback {
    private static final String TAG = "EnSurfaceView";
    /**
     * Largest allowed difference in aspect ratio, used when picture sizes are compared.
     */
    private static final double ASPECT_TOLERANCE = 0.05;

    public interface OnSurfaceDimensionsChanged {
        void onSurfaceDimensionsChanged(int width, int height);
    }

    SurfaceView surface;
    CameraHandle camera_handle = null;
    OnSurfaceDimensionsChanged listener = null;

    /**
     * Size of the view the camera was last set up for; zero forces the next setupParameters to
     * reconfigure.
     */
    int cached_width = 0;
    int cached_height = 0;

    public EnSurfaceView(Context context) {
        super(context);
        setup(context);
    }

    public EnSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context);
    }

    public EnSurfaceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup(context);
    }

    /**
     * The SurfaceView is the only child, and onLayout positions it; surface lifecycle callbacks
     * drive camera setup.
     */
    private void setup(Context context) {
        surface = new SurfaceView(context);
        addView(surface);
        SurfaceHolder holder = surface.getHolder();
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        holder.addCallback(this);
    }

    public void setOnSurfaceDimensionsChanged(OnSurfaceDimensionsChanged listener) {
        this.listener = listener;
    }

    /**
     * Stops any previous preview and resets the cache so that the new handle is always configured,
     * provided the view already has a size.
     */
    public void setCameraHandle(CameraHandle handle) {
        if (null != camera_handle) {
            camera_handle.stopPreview();
        }
        cached_width = 0;
        cached_height = 0;
        camera_handle = handle;
        setupParameters();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes whatever size the parent's spec allows; the child's size is decided in onLayout,
        // not here.
        int w = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int h = resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(w, h);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (getChildCount() > 0) {
            View v = getChildAt(0);
            float activity_aspect = (float) (r - l) / (float) (b - t);
            float surface_width = (float) (r - l);
            float surface_height = (float) (b - t);
            // Without usable camera parameters, the surface keeps the container's own aspect and
            // simply fills it.
            if (null != camera_handle && camera_handle.getParameters() != null) {
                Camera.Size size = camera_handle.getParameters().getPreviewSize();
                if (size != null) {
                    Pair<Integer, Integer> optimal = camera_handle.correctOrientation(getContext(), size.width, size.height);
                    surface_width = (float) optimal.first;
                    surface_height = (float) optimal.second;
                }
            }
            float surface_width_final;
            float surface_height_final;
            // Fits inside the container. For a 1080x1920 container and a 960x1280 preview, 0.5625
            // is not greater than 0.75, so the height becomes 1280*1080/960 = 1440, the width
            // 1080, and the top offset (1920-1440)/2 = 240.
            if (activity_aspect > surface_width / surface_height) {
                surface_width_final = surface_width * (float) (b - t) / surface_height;
                surface_height_final = (float) (b - t);
            }
            else {
                surface_height_final = surface_height * (float) (r - l) / surface_width;
                surface_width_final = (float) (r - l);
            }
            float l_final = ((float) (r - l) - surface_width_final) / 2;
            float t_final = ((float) (b - t) - surface_height_final) / 2;

            // The child is placed in the container's local coordinates, with equal margins on
            // opposite sides.
            v.layout(Math.round(l_final), Math.round(t_final), Math.round((float) (r - l) - l_final), Math.round((float) (b - t) - t_final));
            if (null != listener) {
                listener.onSurfaceDimensionsChanged(Math.round(surface_width_final), Math.round(surface_height_final));
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        setupParameters();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        setupParameters();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (null != camera_handle) {
            camera_handle.stopPreview();
        }
        cached_width = 0;
        cached_height = 0;
    }

    /**
     * Looks first for sizes within 0.05 of the target aspect ratio and not excluded by
     * JalriroPlatform.skipCameraPreview, and takes the one with the width closest to w. For
     * example, with a 1920x1080 target, 1280x720 qualifies at a width difference of 640, while
     * 1440x1080 is rejected on ratio. Returns null if the list is null or every size is skipped.
     */
    private static Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, int w, int h) {
        final double ASPECT_TOLERANCE = 0.05;
        double targetRatio = (double) w / h;
        if (sizes == null)
            return null;

        Camera.Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;

        // Try to find an size match aspect ratio and size
        for (Camera.Size size : sizes) {
            double ratio = (double) size.width / size.height;
            if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE)
                continue;
            if (JalriroPlatform.skipCameraPreview(size)) continue;
            if (Math.abs(size.width - w) < minDiff) {
                optimalSize = size;
                minDiff = Math.abs(size.width - w);
            }
        }

        // Cannot find the one match the aspect ratio, ignore the requirement
        if (optimalSize == null) {
            minDiff = Double.MAX_VALUE;
            for (Camera.Size size : sizes) {
                if (Math.abs(size.width - w) < minDiff) {
                    if (JalriroPlatform.skipCameraPreview(size)) continue;
                    optimalSize = size;
                    minDiff = Math.abs(size.width - w);
                }
            }
        }
        return optimalSize;
    }

    /**
     * The first size is always taken. After that, a size replaces the current pick when its
     * height-to-width ratio is strictly nearer the preview's without losing the large (over 1 MP)
     * or small (under 4 MP) flag, or when it is within tolerance and gains one of those flags, or
     * when it keeps both flags and has more pixels.
     */
    private static Camera.Size getOptimalPictureSize(List<Camera.Size> sizes, Camera.Size preview_size) {
        Camera.Size optimal_size = null;
        double optimal_ratio = 0;
        int optimal_size_pixels = 0;
        boolean optimal_large = false;
        boolean optimal_small = false;
        for (Camera.Size size : sizes) {
            boolean estimated_large;
            boolean estimated_small;
            int estimated_size_pixels = size.width * size.height;
            double estimated_ratio = Math.abs(((float) size.height / (float) size.width) - ((float) preview_size.height / (float) preview_size.width));
            estimated_large = (estimated_size_pixels > (1000 * 1000));
            estimated_small = (estimated_size_pixels < (2000 * 2000));
            boolean ratio_better = estimated_ratio < optimal_ratio;
            boolean ratio_close = ratio_better || Math.abs(estimated_ratio - optimal_ratio) < ASPECT_TOLERANCE;
            boolean became_large = estimated_large && !optimal_large;
            boolean large_ok = became_large || estimated_large == optimal_large;
            boolean became_small = estimated_small && !optimal_small;
            boolean small_ok = became_small || estimated_small == optimal_small;
            boolean more_pixels = estimated_size_pixels > optimal_size_pixels;
            // For a 1280x720 preview with 4000x2250 listed first, 1920x1080 wins by gaining the
            // small flag. A later 2560x1440 then wins on pixels, because both flags hold and the
            // ratio matches.
            boolean better = (ratio_better && large_ok && small_ok)
                    || (ratio_close && became_large && small_ok)
                    || (ratio_close && large_ok && became_small)
                    || (ratio_close && large_ok && small_ok && more_pixels);
            if (null == optimal_size || better) {
                optimal_size = size;
                optimal_size_pixels = estimated_size_pixels;
                optimal_ratio = estimated_ratio;
                optimal_large = estimated_large;
                optimal_small = estimated_small;
            }
        }

        return optimal_size;
    }

    /**
     * Returns without action while there is no handle, the view has no size, the size equals the
     * cached size, or parameters are unavailable. In that last case the preview has already been
     * stopped.
     */
    private void setupParameters() {
        if (camera_handle == null) return;
        int width = getWidth();
        int height = getHeight();
        if (width == 0 || height == 0) return;
        if (width == cached_width && height == cached_height) return;
        camera_handle.stopPreview();
        Camera.Parameters parameters = camera_handle.getParameters();
        if (parameters == null) {
            return;
        }

        // The pair from correctOrientation serves as the target width and height for preview
        // selection.
        Pair<Integer, Integer> optimal = camera_handle.correctOrientation(getContext(), width, height);
        Camera.Size optimal_preview_size = getOptimalPreviewSize(parameters.getSupportedPreviewSizes(), optimal.first, optimal.second);
        if (optimal_preview_size != null) {
            parameters.setPreviewSize(optimal_preview_size.width, optimal_preview_size.height);
        }
        // A picture size is chosen only when a preview size was found, because it is matched to
        // the preview's ratio.
        Camera.Size optimal_picture_size = optimal_preview_size == null ? null : getOptimalPictureSize(parameters.getSupportedPictureSizes(), optimal_preview_size);
        if (optimal_picture_size != null) {
            parameters.setPictureSize(optimal_picture_size.width, optimal_picture_size.height);
        }

        // Parameters are applied before the display is attached and the preview started. The size
        // is cached only once that sequence has run.
        camera_handle.setParameters(parameters);
        camera_handle.setPreviewDisplay(surface.getHolder());
        camera_handle.startPreview();
        cached_width = width;
        cached_height = height;
        // Requests a new layout so that onLayout can refit the child to the newly chosen preview
        // size.
        requestLayout();
    }
}
