/*
 * Opens a camera on a background thread, preferring one whose facing equals the given preference,
 * and passes the resulting CameraHandle to the callback on the UI thread. If the preferred camera
 * fails to open or none matches, each camera is tried in id order and the first that opens is
 * used. onNoCameras and onCameraBusy are called from the background thread, and onCameraOpened
 * still receives null afterwards. If the task is cancelled, an opened camera is released instead
 * of delivered.
 */
package com.jalriro.page.camera;

import android.hardware.Camera;
import android.os.AsyncTask;

import androidx.annotation.Nullable;

import com.crashlytics.android.Crashlytics;
import com.jalriro.util.JalriroError;

public class CameraOpenTask extends AsyncTask<Void, Void, CameraHandle> {

    private static final String TAG = "CameraOpenTask";

    public interface OnCameraOpened {
        void onCameraOpened(CameraHandle handle);
        void onCameraBusy();
        void onNoCameras();
    }

    /**
     * Compared with CameraInfo.facing; null skips the preference pass.
     */
    private Integer preference;
    private OnCameraOpened callback;

    public CameraOpenTask(final Integer preference, final OnCameraOpened callback) {
        this.preference = preference;
        this.callback = callback;
    }

    @Override
    protected CameraHandle doInBackground(Void ... params) {
        CameraHandle handle = openACamera(this.preference);
        if (handle == null) {
            return null;
        }
        return handle;
    }

    private CameraHandle openACamera(final Integer preference) {
        Camera camera = null;
        final int count = Camera.getNumberOfCameras();
        // One CameraInfo is reused; each loop breaks right after the camera whose info was last
        // loaded opens, so info always describes the returned cameraId.
        final Camera.CameraInfo info = new Camera.CameraInfo();

        if (count == 0) {
            JalriroError.nonfatal(TAG, "Device has no camera", new Exception("Device does not have a camera"));
            callback.onNoCameras();
            return null;
        }

        int cameraId = -1;
        if (preference != null) {
            for (int i = 0; i < count; i++) {
                Camera.getCameraInfo(i, info);

                if (info.facing == preference) {
                    cameraId = i;
                    // Only the first matching camera is tried; if it fails, onCameraBusy is
                    // reported but the fallback search still runs.
                    camera = openCamera(cameraId);
                    if (camera == null) {
                        JalriroError.nonfatal(TAG, "Couldn't load preferred camera", new Exception("Could not load preferred camera"));
                        callback.onCameraBusy();
                    }
                    break;
                }
            }
        }

        if (camera == null) {
            // The fallback can try the preferred camera again, since it walks every id from 0.
            for (int i = 0; i < count; i++) {
                Camera.getCameraInfo(i, info);
                cameraId = i;

                camera = openCamera(cameraId);

                if (camera != null) {
                    break;
                }
            }
        }

        if (camera == null) {
            JalriroError.nonfatal(TAG, "Couldn't load any camera", new Exception("Couldn't load any camera"));
            callback.onCameraBusy();
            return null;
        }

        return new CameraHandle(camera, info, cameraId);
    }

    @Nullable
    private static Camera openCamera(@Nullable Integer cameraId) {
        Camera camera = null;
        try {
            if (cameraId == null) {
                camera = Camera.open();
            } else {
                camera = Camera.open(cameraId);
            }
        } catch (RuntimeException e) {
            Crashlytics.logException(e);
        }
        return camera;
    }

    @Override
    protected void onPostExecute(CameraHandle handle) {
        // The handle is null when no camera could be opened.
        callback.onCameraOpened(handle);
    }

    @Override
    protected void onCancelled(final CameraHandle handle) {
        // A camera opened after cancellation is released so it is not held with no one to use it.
        if (handle != null) {
            handle.release();
        }
    }


}
