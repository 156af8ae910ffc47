/*
 * Tracks an android.hardware.Camera through the CameraState values and checks the current state
 * before forwarding each call. startPreview moves OPEN or TAKING_PICTURE to PREVIEWING, and
 * stopPreview moves it back to OPEN. takePicture moves PREVIEWING to TAKING_PICTURE, recordVideo
 * moves it to RECORDING_VIDEO until the recorder reports RELEASED, and release moves to CLOSED
 * from any state. A surface holder must be attached through setPreviewDisplay before focus or
 * takePicture do anything, and before startPreview if the preview is to be shown. The class also
 * derives display and picture rotation angles from the camera's facing and mount orientation.
 */
package com.jalriro.page.camera;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.util.Pair;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.jalriro.util.JalriroError;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.List;

/**
 * Safely wraps the android Camera object in an interface that ensures method
 * calls only happen when the camera is in the correct state to handle the
 * method call.  Otherwise, logs the error and does nothing.
 *
 * The CameraHandle acts as a finite state machine.
 */
public class CameraHandle {

    /**
     * Current state of the wrapped camera
     */
    public enum CameraState {
        /**
         * Camera is opened, but not taking pictures.
         */
        OPEN,

        /**
         * The camera has been permanently released and can not be used again
         */
        CLOSED,

        /**
         * Camera is opened and previewing.
         */
        PREVIEWING,

        /**
         * Camera is opened and taking a picture.
         */
        TAKING_PICTURE,

        /**
         * Camera is recording video
         */
        RECORDING_VIDEO,
    }

    private static final String TAG = "CameraHandle";

    /**
     * Supplies the camera's facing and mount orientation for the angle calculations.
     */
    public final Camera.CameraInfo info;

    public final int camera_id;

    private final Camera camera;
    /**
     * Set at most once; setPreviewDisplay ignores any later, different holder.
     */
    private SurfaceHolder holder;
    private CameraState state;
    /**
     * Holds the rotation last applied by updateCameraOrientation; it stays 0 until that method is
     * first called.
     */
    private int cameraAngle;

    public CameraHandle(final Camera camera, final Camera.CameraInfo info, final int camera_id) {
        this.camera = camera;
        this.info = info;
        this.camera_id = camera_id;
        this.holder = null;
        // A handle starts in OPEN because it receives a camera that is already open.
        this.state = CameraState.OPEN;
    }

    private void setState(final CameraState state) {
        Log.i(TAG, "Camera State changed: " + this.state.toString()  + " -> " + state.toString());
        this.state = state;
    }

    public CameraState getState() {
        return this.state;
    }

    public void focus() {
        if (this.holder == null) {
            Log.e(TAG, "skip focus() because no surface");
            return;
        }

        if (this.state != CameraState.PREVIEWING) {
            Log.e(TAG, "skip focus() from " + this.state.toString());
            return;
        }

        // Autofocus is forced only for one pass; the original focus mode is captured here so it
        // can be restored afterwards.
        final Camera.Parameters params = this.camera.getParameters();
        final String nativeFocusMode = params.getFocusMode();
        // The callback may run after release(); it returns early in that case so a released camera
        // is never touched.
        final Camera.AutoFocusCallback autoFocusCallback = (success, camera) -> {
            if (this.state == CameraState.CLOSED) {
                return;
            }

            Log.i(TAG, "focus: " + success + ", going back to " + nativeFocusMode);
            // Any pending autofocus is cancelled before the captured mode is put back.
            camera.cancelAutoFocus();

            final Camera.Parameters sameParams = camera.getParameters();
            sameParams.setFocusMode(nativeFocusMode);

            // try and set camera params, but if it fails, just log the error
            try {
                camera.setParameters(sameParams);
            } catch (RuntimeException e) {
                Log.e(TAG, "Could not set focus mode", e);
            }

        };

        try {

            Log.i(TAG, "switching to auto focus");
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);

            this.camera.setParameters(params);
            this.camera.autoFocus(autoFocusCallback);
        } catch (RuntimeException e) {
            Log.w(TAG, "autofocus failure", e);
            // If switching modes or starting autofocus throws, the original mode is restored so
            // the camera does not stay in auto focus.
            params.setFocusMode(nativeFocusMode);
            try {
                this.camera.setParameters(params);
            } catch (RuntimeException x) {
                Log.e(TAG, "Could not set autofocus camera param", x);
            }
        }
    }

    public void takePicture(final Camera.PictureCallback callback) {
        if (this.holder == null) {
            Log.e(TAG, "skip takePicture() because no surface");
            return;
        }

        // State is rechecked when the runnable runs, because the autofocus callback arrives later
        // and the state may have changed in the meantime.
        final Runnable takePictureRunnable = () -> {
            if (this.state == CameraState.PREVIEWING) {
                // TAKING_PICTURE persists after a successful capture until startPreview is called
                // again, which accepts this state.
                this.setState(CameraState.TAKING_PICTURE);
                try {
                    this.camera.takePicture(null, null, callback);
                }
                catch (RuntimeException e) {
                    Log.e(TAG, "takePicture failure", e);
                    // A failed capture goes back to PREVIEWING so another attempt is allowed.
                    this.setState(CameraState.PREVIEWING);
                }
            }
            else {
                Log.e(TAG, "skip takePicture() from " + this.state.toString());
            }
        };

        try {
            // The picture is taken once autofocus finishes, whether or not it succeeded; if
            // autofocus itself throws, the picture is taken right away.
            this.camera.autoFocus((success, camera) -> takePictureRunnable.run());
        } catch (RuntimeException e) {
            Log.w(TAG, "autofocus failure", e);
            takePictureRunnable.run();
        }
    }

    public VideoRecorderHandle recordVideo(final Context context, final VideoRecorderHandle.OnStateChangeListener listener) {

        // Recording needs a running preview, so an OPEN camera is started first.
        if (this.state == CameraState.OPEN) {
            this.startPreview();
        }
        if (this.state != CameraState.PREVIEWING) {
            Log.e(TAG, "skip recordVideo() from " + this.state.toString());
            return null;
        }

        // RECORDING_VIDEO is set before the parameters are read, so the camera field is read
        // directly here because getParameters() refuses in that state.
        this.setState(CameraState.RECORDING_VIDEO);
        final Camera.Parameters params;

        try {
            params = this.camera.getParameters();
        }
        catch (RuntimeException e) {
            JalriroError.nonfatal(TAG, "could not start recording video", e);
            this.setState(CameraState.PREVIEWING);
            return null;
        }

        // unlock lets the recorder take the camera; the listener below calls lock() to reclaim it
        // once the recorder reports RELEASED.
        this.camera.unlock();

        return new VideoRecorderHandle(context, this, this.camera, params, new VideoRecorderHandle.OnStateChangeListener() {
            @Override
            public void onStateChanged(final VideoRecorderHandle.RecorderState state) {
                // Only a RELEASED report during recording relocks the camera and returns to
                // PREVIEWING; every state is still forwarded to the caller's listener.
                if (CameraHandle.this.state == CameraState.RECORDING_VIDEO
                    && state == VideoRecorderHandle.RecorderState.RELEASED) {
                    CameraHandle.this.camera.lock();
                    CameraHandle.this.setState(CameraState.PREVIEWING);
                }
                listener.onStateChanged(state);
            }

            @Override
            public void onDuration(final long current, final long max) {
                listener.onDuration(current, max);
            }

            @Override
            public void onStop(final File file) {
                listener.onStop(file);
            }
        });
    }

    public void startPreview() {
        final long t0 = Calendar.getInstance().getTimeInMillis();

        // TAKING_PICTURE is accepted so the preview can restart after a capture.
        if (this.state == CameraState.OPEN || this.state == CameraState.TAKING_PICTURE) {

            try {
                // Without a holder the preview still starts, but it has no display.
                if (this.holder != null) {
                    try {
                        this.camera.setPreviewDisplay(this.holder);
                    } catch (IOException e) {
                        Log.e(TAG, "error setting preview display", e);
                    }
                }

                this.camera.startPreview();
                final long t1 = Calendar.getInstance().getTimeInMillis();
                Log.d(TAG, "startPreview() took " + (t1 - t0) + " ms");
                this.setState(CameraState.PREVIEWING);
            }
            catch (RuntimeException e) {
                // On failure the state is left unchanged, so the caller can retry.
                Log.e(TAG, "ignoring runtime exception", e);
            }
        }
        else {
            Log.e(TAG, "skip startPreview() from " + this.state.toString());
        }
    }

    public void stopPreview() {
        final long t0 = Calendar.getInstance().getTimeInMillis();
        // Calls in any other state are ignored without logging.
        if (this.state == CameraState.PREVIEWING) {
            this.camera.stopPreview();
            final long t1 = Calendar.getInstance().getTimeInMillis();
            Log.d(TAG, "stopPreview() took " + (t1-t0) + " ms");
            this.setState(CameraState.OPEN);
        }
    }

    /**
     * No state check is made; once CLOSED, the state checks in the other methods make them skip.
     */
    public void release() {
        final long t0 = Calendar.getInstance().getTimeInMillis();

        this.camera.release();
        final long t1 = Calendar.getInstance().getTimeInMillis();
        Log.d(TAG, "release() took " + (t1-t0) + " ms");
        this.setState(CameraState.CLOSED);
    }

    public Camera.Parameters getParameters() {
        // Returns null when the state forbids access or the camera throws, so callers must handle
        // null, as rotateCameraToAngle does.
        if (this.state == CameraState.CLOSED || this.state == CameraState.RECORDING_VIDEO) {
            Log.e(TAG, "skip getParameters() from " + this.state.toString());
            return null;
        }

        Camera.Parameters params = null;

        try {
            params = this.camera.getParameters();
        }
        catch (RuntimeException e) {
            Log.e(TAG, "ignore getParameters() error in " + this.state.toString(), e);
        }

        return params;
    }

    public void setParameters(final Camera.Parameters parameters) {
        if (this.state == CameraState.CLOSED || this.state == CameraState.RECORDING_VIDEO) {
            Log.e(TAG, "skip setParameters() from " + this.state.toString());
        }
        else {
            try {
                this.camera.setParameters(parameters);
            }
            catch (RuntimeException e) {
                Log.e(TAG, "ignore setParameters() error in " + this.state.toString(), e);
            }
        }
    }

    public void setDisplayOrientation(int angle) {
        // Orientation changes are accepted only in OPEN, that is, before the preview starts or
        // after stopPreview.
        if (this.state == CameraState.OPEN) {

            try {
                camera.setDisplayOrientation(angle);

            } catch (RuntimeException e) {
                Log.e(TAG, "ignore setDisplayOrientation() error in " + this.state.toString(), e);
            }
        } else {
            Log.e(TAG, "skip setDisplayOrientation() from " + this.state.toString());
        }
    }

    public void setPreviewDisplay(SurfaceHolder h) {
        // Once a holder is stored, it can be neither replaced nor cleared; passing the same holder
        // again does nothing.
        if (this.holder != h) {
            if (this.holder == null) {
                this.holder = h;
            }
            else {
                Log.e(TAG, "skip setPreviewDisplay() with new holder");
            }
        }
    }

    public int getDisplayOrientation(Context context) {
        // The display rotation is mapped to degrees, and an unknown value counts as 0.
        final int rotation = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        int currentRotationAngle;
        switch(rotation){
            case Surface.ROTATION_0:
                currentRotationAngle = 0;
                break;
            case Surface.ROTATION_90:
                currentRotationAngle = 90;
                break;
            case Surface.ROTATION_180:
                currentRotationAngle = 180;
                break;
            case Surface.ROTATION_270:
                currentRotationAngle = 270;
                break;
            default:
                currentRotationAngle = 0;
                break;
        }

        // detect where the camera is mounted in order to configure the screen appropriately
        int naturalOrientationAngle;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // For example, a front camera mounted at 270 with the display at 0 gives 270, which
            // mirroring turns into 90; with the display at 90 it gives 0.
            naturalOrientationAngle = (info.orientation + currentRotationAngle) % 360;
            naturalOrientationAngle = (360 - naturalOrientationAngle) % 360; // compensate the mirror

        } else { // back-facing
            // For example, a back camera mounted at 90 gives 90 with the display at 0, and 0 with
            // the display at 90.
            naturalOrientationAngle = (info.orientation - currentRotationAngle + 360) % 360;
        }

        return naturalOrientationAngle;
    }

    public Pair<Integer, Integer> correctOrientation(Context context, int widthMax, int heightMax) {
        int navigationRotation = getDisplayOrientation(context);
        // Any nonzero angle, 180 included, swaps the pair; for example, a back camera at 90 with
        // the display at 0 returns (heightMax, widthMax).
        if (navigationRotation != 0) {
            return new Pair<>(heightMax, widthMax);
        } else {
            return new Pair<>(widthMax, heightMax);
        }
    }

    /**
     * cameraAngle is updated even when the parameters could not be read and the camera was left
     * unchanged.
     */
    public void updateCameraOrientation(int displayRotationAngle) {
        int rotationAngle = getCameraAngle(displayRotationAngle);
        rotateCameraToAngle(rotationAngle);
        cameraAngle = rotationAngle;
    }

    private int getCameraAngle(int displayRotationAngle) {
        return applyCameraOffset(findTargetAngleAssumingNaturalAlignment(displayRotationAngle));
    }

    private int applyCameraOffset(int angle) {
        return ensurePositiveAngle(angle + info.orientation);
    }

    /**
     * For example, a front camera mounted at 270 with the display at 90 gives 90 + 180 = 270, and
     * adding the mount offset gives 540, which wraps to 180; a back camera mounted at 90 with the
     * display at 0 gives 90.
     */
    private int findTargetAngleAssumingNaturalAlignment(int displayRotationAngle) {
        // front camera with a non-portrait display rotation
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
                && displayRotationAngle % 180 != 0) {
            return displayRotationAngle + 180;
        }
        return displayRotationAngle;
    }

    private int ensurePositiveAngle(int angle) {
        // Adding 360 before taking the modulo keeps inputs down to -359 nonnegative, and larger
        // values wrap into 0–359.
        return (angle + 360) % 360;
    }

    private void rotateCameraToAngle(int rotationAngle) {
        Camera.Parameters cameraParameters = getParameters();
        if (cameraParameters != null) {
            cameraParameters.setRotation(rotationAngle);
            setParameters(cameraParameters);
        }
    }

    public int getRotation() {
        return this.cameraAngle;
    }

    /**
     * Used to set camera parameter in a safe manner. Each value is applied only
     * if supported by the camera.
     *
     * @param params camera parameter object to set
     * @param values values from most desirable (first) to least desirable.
     */
    public static void setFocusModeParameter(Camera.Parameters params, String ... values) {
        // The first supported value in preference order wins; if the device lists no focus modes
        // or none match, the current mode is kept.
        List<String> supported = params.getSupportedFocusModes();
        if (supported == null) {
            return;
        }
        for (String value : values) {

            if (supported.contains(value)) {
                params.setFocusMode(value);
                return;
            }
        }
    }

    /**
     * Used to set a hidden camera parameter if the value is among its supported values.
     * @param params camera parameter object to set
     */
    public static void setHiddenParameter(Camera.Parameters params, String paramSupportedValues, String paramKey, String paramValue) {
        // param unsupported
        if (params.get(paramKey) == null) {
            return;
        }
        String supportedValues = params.get(paramSupportedValues);
        // param does not have supported values to query
        if (supportedValues == null) {
            return;
        }
        // Entries are not trimmed, so a match must be exact; for example, "a, b" splits into "a"
        // and " b", and " b" does not equal "b".
        String[] supportedValuesArray = supportedValues.split(",");
        for (String candidate : supportedValuesArray) {
            if (candidate.equals(paramValue)) {
                params.set(paramKey, paramValue);
                return;
            }
        }
    }
}
