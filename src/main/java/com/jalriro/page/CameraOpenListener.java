/*
 * Reacts to the outcome of a background camera-open task on behalf of the camera page fragment,
 * and sets up the opened camera. The busy and no-camera outcomes are posted to the UI thread to
 * show a dialog or a toast. A successful open stores the handle in the fragment, then configures
 * focus, optional zero shutter lag, flash, JPEG output, orientation and the exposure bar. It then
 * binds the handle to the preview surface and installs touch handling. The fragment's fields and
 * its static current_flash are read and written directly, so this class and the fragment share
 * that state.
 */
package com.jalriro.page;

import android.app.Activity;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Build;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.jalriro.R;
import com.jalriro.jsenv.EventLoop;
import com.jalriro.page.camera.CameraHandle;
import com.jalriro.page.camera.CameraOpenTask;
import com.jalriro.page.camera.FlashMode;
import com.jalriro.ui.EnSurfaceView;

import java.util.List;

class CameraOpenListener implements CameraOpenTask.OnCameraOpened {

    /**
     * Back-reference used for every lookup; the fragment builds this listener in its own
     * constructor.
     */
    final CameraPage.CameraPageFragment fragment;

    CameraOpenListener(CameraPage.CameraPageFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onCameraBusy() {
        final Activity activity = fragment.getActivity();
        if (activity == null) return;
        EventLoop.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Assumes the host activity is a FragmentActivity. commitAllowingStateLoss lets
                // the dialog be added even after the activity has saved its state, where a plain
                // commit would throw.
                final FragmentManager manager = ((FragmentActivity) activity).getSupportFragmentManager();
                final CameraPage.BusyCameraDialog dialog = new CameraPage.BusyCameraDialog();
                manager.beginTransaction().add(dialog, "BusyCameraDialog").commitAllowingStateLoss();
            }
        });
    }

    @Override
    public void onNoCameras() {
        final Activity activity = fragment.getActivity();
        if (activity == null) return;
        EventLoop.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity.getApplicationContext(), R.string.camera_missing_error_message, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onCameraOpened(CameraHandle handle) {
        // An open that finishes after the page has paused must not keep the camera, so the handle
        // is released at once and the pending-task slot is cleared, letting onResume start a new
        // open.
        if (!fragment.isResumed()) {
            handle.release();
            fragment.camera_open_task = null;
            return;
        }
        fragment.camera_handle = handle;

        // Runs before the null check so the flip button is hidden when no handle came back.
        fragment.updateFlip();

        if (fragment.camera_handle == null) {
            Log.e("CameraPageFragment", "Could not open camera");
            return;
        }

        Camera.Parameters params = fragment.camera_handle.getParameters();
        if (params != null) {
            CameraHandle.setFocusModeParameter(params,
                    (android.os.Build.MODEL.equals("Nexus 4") ? new String[]{"auto"}
                            : new String[]{"continuous-picture", "auto"}));
            if (fragment.use_zsl) {
                CameraHandle.setHiddenParameter(params, "zsl-values", "zsl", "on");
            }
            List<String> flashes = params.getSupportedFlashModes();
            // current_flash is static and shared across fragments; null means no choice has been
            // made, as after a flip. The default is auto when the camera lists it, otherwise
            // whatever mode the camera reports now.
            if (CameraPage.CameraPageFragment.current_flash == null) {
                CameraPage.CameraPageFragment.current_flash = ((flashes != null) && flashes.contains("auto")) ? FlashMode.AUTO : FlashMode.from(params.getFlashMode());
            }
            fragment.updateFlashMode(CameraPage.CameraPageFragment.current_flash);
            // NONE is shown on the button but never written to the camera parameters.
            if (CameraPage.CameraPageFragment.current_flash != FlashMode.NONE) {
                params.setFlashMode(CameraPage.CameraPageFragment.current_flash.getMode());
            }
            params.setPictureFormat(ImageFormat.JPEG);

            params.setJpegQuality(CameraPage.CameraPageFragment.JPEG_QUALITY);
            fragment.camera_handle.setParameters(params);
        }

        if (fragment.orientationManager != null) {
            fragment.camera_handle.updateCameraOrientation(fragment.orientationManager.getOrientation());
        }


        fragment.updateZoom();
        if (fragment.orientationManager != null) {
            fragment.camera_handle.updateCameraOrientation(fragment.orientationManager.getOrientation());
        }
        // Passes the activity, so the preview rotation follows the current display.
        fragment.camera_handle.setDisplayOrientation(fragment.camera_handle.getDisplayOrientation(fragment.getActivity()));
        final CameraOpenListener that = this;
        fragment.surface.withHandle(new com.jalriro.util.Callback<EnSurfaceView>() {
            @Override
            public void onCallback(EnSurfaceView enSurfaceView) {
                enSurfaceView.setCameraHandle(that.fragment.camera_handle);
            }
        });
        if (params != null) {
            final boolean zoomSupported = params.isZoomSupported();
            final List<Integer> zoomRatio = params.getZoomRatios();
            if (zoomRatio != null) {

                // Tap to focus, pinch to zoom.
                ((EnSurfaceView) fragment.surface.getHandle()).setOnTouchListener(new View.OnTouchListener() {
                    // Seeded with the current zoom ratio on each move. Ratios come in hundredths,
                    // so 100 is 1x.
                    float newDist = 100;
                    // The camera API lists zoom ratios in ascending order, so the last entry is
                    // the largest. It is captured once, when the listener is created.
                    final int maxZoom = zoomRatio.get(zoomRatio.size() - 1);
                    double oldDist = 0;
                    boolean pinching = false;


                    public boolean handleZoom(MotionEvent event) {
                        if (event.getPointerCount() < 2 || fragment.camera_handle == null) return false;
                        Camera.Parameters params = fragment.camera_handle.getParameters();
                        if (params == null) return false;
                        // Starts from the camera's live zoom rather than a stored value, so zoom
                        // changed elsewhere is respected.
                        newDist = zoomRatio.get(params.getZoom());

                        float xSquared = Math.abs(event.getX(0) - event.getX(1));
                        xSquared *= xSquared;
                        float ySquared = Math.abs(event.getY(0) - event.getY(1));
                        ySquared *= ySquared;

                        double curDist = Math.sqrt(xSquared + ySquared);

                        // The first move after a second finger lands gives a scale of 1, because
                        // ACTION_POINTER_DOWN resets oldDist to 0.
                        if (oldDist == 0) oldDist = curDist;

                        // Example: ratio 200 with fingers going from 300 px to 450 px apart gives
                        // 200 × 1.5 = 300. That is clamped to 100..maxZoom and mapped to the index
                        // whose ratio is nearest.
                        newDist = (float) (newDist * (curDist / oldDist));
                        oldDist = curDist;
                        newDist = Math.max(100, Math.min(newDist, maxZoom));
                        params.setZoom(findClosest(0, zoomRatio.size() - 1, newDist));
                        fragment.camera_handle.setParameters(params);

                        return true;
                    }

                    // Binary search for the zoom index whose ratio is nearest to value.
                    public int findClosest(int floor, int ceil, double value) {
                        // Example with ratios [100,150,200,300] and value 260: the median 150
                        // moves the range to 1..3, the median 200 moves it to 2..3, and 260−200=60
                        // > 300−260=40 picks index 3. Ties pick the lower index.
                        int diff = ceil - floor;
                        if (diff == 0) return floor;
                        if (diff == 1) {
                            return value - zoomRatio.get(floor) > zoomRatio.get(ceil) - value ? ceil : floor;
                        }

                        int median = floor + (diff / 2);

                        if (value >= zoomRatio.get(median)) {
                            return findClosest(median, ceil, value);
                        } else {
                            return findClosest(floor, median, value);
                        }
                    }

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        final int action = (event.getAction() & MotionEvent.ACTION_MASK);
                        // Returning true on the first touch keeps the view receiving the rest of
                        // the gesture, so a later pinch reaches this listener.
                        if (action == MotionEvent.ACTION_DOWN) {
                            if (fragment.camera_handle != null) {
                                fragment.camera_handle.focus();
                            }
                            return true;
                        } else if (zoomSupported) {
                            if (action == MotionEvent.ACTION_POINTER_DOWN) {
                                oldDist = 0;
                                pinching = true;
                                return true;
                            } else if (action == MotionEvent.ACTION_POINTER_UP) {
                                pinching = false;
                                return true;
                            } else if (pinching && action == MotionEvent.ACTION_MOVE) {
                                return handleZoom(event);
                            } else {
                                return false;
                            }
                        } else {
                            return false;
                        }
                    }
                });
            }
        }
    }
}
