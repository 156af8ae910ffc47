/*
 * Runs a full-screen video capture screen. VideoCapturePage asks for camera, microphone and
 * storage permissions, opens the system video picker and stores an orientation preference, while
 * its nested VideoCaptureFragment owns the camera, the recorder and the on-screen controls. No
 * camera opens until askPermission's request comes back fully granted; that sets
 * acceptedPermissions and starts a CameraOpenTask, whose callback configures the opened
 * CameraHandle and attaches it to the preview surface. The fragment opens the camera again in
 * onResume and releases camera, recorder and any pending open in onPause. Outcomes reach the page
 * layer as parent.trigger events such as "video-taken", "recording", "gallery" and "native-back".
 */
package com.jalriro.page;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.jalriro.Jalriro;
import com.jalriro.R;
import com.jalriro.en8.Thunk;
import com.jalriro.jsenv.EventLoop;
import com.jalriro.page.camera.CameraHandle;
import com.jalriro.page.camera.CameraOpenTask;
import com.jalriro.page.camera.FlashMode;
import com.jalriro.page.camera.VideoRecorderHandle;
import com.jalriro.page.internal.BaseFragment;
import com.jalriro.page.internal.BasePage;
import com.jalriro.page.video.VideoExternalTask;
import com.jalriro.ui.EnButton;
import com.jalriro.ui.EnImageButton;
import com.jalriro.ui.EnSurfaceView;
import com.jalriro.ui.EnTextView;
import com.jalriro.util.OrientationManager;
import com.jalriro.util.UiOrientation;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Page object that exposes permission, gallery and orientation calls to the page layer and hands
 * its one fragment to the host through getFragment.
 */
public class VideoCapturePage extends BasePage {
    @NonNull
    private Jalriro activity = EventLoop.getActivity();
    /**
     * Created together with the page; the constructor links it back to this page.
     */
    VideoCaptureFragment fragment = new VideoCaptureFragment();

    static final int REQ_CODE_PICK_VIDEO = 1;

    public VideoCapturePage() {
        // The back link is required, because every fragment callback raises its events through
        // parent.trigger.
        fragment.parent = this;
    }

    /**
     * Requests all four permissions, then runs on_permission with true or false; on success it
     * first sets acceptedPermissions, because openCamera starts no task while that flag is false.
     */
    public void askPermission(@NonNull Thunk on_permission) {
        final String[] permissions = {
                Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
        };

        activity.requestPermissions(permissions)
                .done(result -> {
                    // Success only when the returned array holds the same four names in the same
                    // order; a result missing any entry, such as storage read, counts as failure.
                    boolean success = Arrays.equals(permissions, result);

                    if (success) {
                        fragment.acceptedPermissions = true;
                        // Passing null leaves the choice of camera to CameraOpenTask; openCamera
                        // also releases anything already open first.
                        fragment.openCamera(null);
                    }

                    // The thunk runs once with the outcome and is then disposed, so each
                    // askPermission call consumes its own thunk.
                    EventLoop.runThunk(EventLoop.ThunkMode.EXCLUSIVE, on_permission, success);
                    EventLoop.disposeThunk(on_permission);
                });
    }

    @Override
    public BaseFragment getFragment() {
        return fragment;
    }

    /**
     * options must be non-null; only its "multiple" flag is read, and it defaults to false.
     */
    public void openGallery(JSONObject options) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        // EXTRA_ALLOW_MULTIPLE exists only from API 18 (JELLY_BEAN_MR2), so older devices always
        // get single selection.
        if (options.optBoolean("multiple", false) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        intent.setType("video/*");
        // Started from the fragment, not the activity, so the result arrives in
        // VideoCaptureFragment.onActivityResult.
        fragment.startActivityForResult(intent, REQ_CODE_PICK_VIDEO);
    }

    public void setStickyOrientation(String ui_orientation) {
        // Null selects the right preference; any other string must match an OrientationPreference
        // constant name exactly, or valueOf throws on the UI thread.
        EventLoop.runOnUiThread(() -> {
            // Only onCreateView reads this value, so a change made after the view exists does not
            // reach the current UiOrientation.
            fragment.orientation_preference = (ui_orientation == null) ?
                    UiOrientation.OrientationPreference.right :
                    UiOrientation.OrientationPreference.valueOf(ui_orientation);
        });
    }

    /**
     * Shown by onRecordingError when recording cannot start; its OK button presses back on the
     * hosting activity and leaves the screen.
     */
    public static class RecordingErrorDialog extends DialogFragment {
        @Override
        @NonNull
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Activity activity = getActivity();
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);

            builder.setTitle(R.string.error_video_save_title)
                    .setMessage(R.string.error_video_save_message)
                    .setPositiveButton(R.string.action_okay, (dialog, id) -> activity.onBackPressed());

            return builder.create();
        }
    }

    /**
     * Shown when the camera is held elsewhere; OK leaves the screen through onBackPressed, like
     * the recording error dialog.
     */
    public static class BusyCameraDialog extends DialogFragment {
        @Override
        @NonNull
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Activity activity = getActivity();
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);

            builder.setTitle(R.string.camera_error)
                    .setMessage(R.string.camera_busy_error_message)
                    .setPositiveButton(R.string.action_okay, (dialog, id) -> activity.onBackPressed());

            return builder.create();
        }
    }

    /**
     * Holds the capture views, the camera and recorder handles and the orientation helpers. Views
     * are nulled in onDestroyView, and the callbacks check them because camera, recorder and timer
     * callbacks can arrive after that.
     */
    public static class VideoCaptureFragment extends BaseFragment {
        private static final String TAG = "VideoCaptureFragment";
        /**
         * Milliseconds for one fade of the recording dot; with REVERSE repeat, one full blink,
         * from opaque to clear and back, takes 2000 ms.
         */
        private static final int BLINK_DURATION = 1000;

        VideoCapturePage parent;
        EnSurfaceView surface = null;
        EnButton back = null;
        EnButton gallery;
        EnImageButton flash = null;
        EnImageButton flip = null;
        EnImageButton snap = null;
        LinearLayout indicator = null;
        EnTextView indicator_duration = null;
        View indicator_circle = null;
        /**
         * Current flash choice; it is applied to the parameters on every open and reset to OFF
         * when the camera is flipped.
         */
        FlashMode flash_mode = FlashMode.OFF;
        UiOrientation ui_orientation = null;
        /**
         * Copied from the page's setStickyOrientation and passed to UiOrientation when the view is
         * built.
         */
        UiOrientation.OrientationPreference orientation_preference = null;
        CameraHandle camera_handle = null;
        VideoRecorderHandle recorder_handle = null;
        /**
         * Non-null while an open is pending; onResume uses it together with camera_handle so it
         * does not start a second open.
         */
        CameraOpenTask camera_open_task = null;
        /**
         * Receives the outcome of CameraOpenTask: an opened handle (or null), a busy camera, or a
         * device with no cameras.
         */
        CameraOpenTask.OnCameraOpened camera_opened = new CameraOpenTask.OnCameraOpened() {
            @Override
            @SuppressLint("NewApi")
            public void onCameraOpened(CameraHandle camera_handle) {
                // If the fragment was paused before the open finished, the handle is released here
                // so the camera is not held while the screen is not resumed.
                if (!isResumed()) {
                    if (camera_handle != null) {
                        camera_handle.release();
                    }
                    return;
                }

                VideoCaptureFragment.this.camera_handle = camera_handle;

                // Runs before the null check so a failed open still hides the flip button.
                updateFlip();

                if (VideoCaptureFragment.this.camera_handle == null) {
                    Log.e(TAG, "Could not open camera");
                    return;
                }

                Camera.Parameters params = VideoCaptureFragment.this.camera_handle.getParameters();

                if (params != null) {
                    // Prefers continuous video focus, falls back to auto focus, and otherwise
                    // leaves the camera's default focus mode.
                    List<String> supportedFocusModes = params.getSupportedFocusModes();
                    if (supportedFocusModes != null) {
                        if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                            params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                        } else if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                            params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                        }
                    }

                    if (params.isVideoStabilizationSupported()) {
                        params.setVideoStabilization(true);
                    }

                    // Reapplies the stored flash choice so a reopened camera matches the flash
                    // icon.
                    params.setFlashMode(flash_mode.getMode());

                    updateFlashMode();

                    params.setPictureFormat(ImageFormat.JPEG); // set up picture format
                    params.setJpegQuality(50); // set JPEG quality (0-100)

                    VideoCaptureFragment.this.camera_handle.setParameters(params);
                }

                // Pushes the current device orientation to the new camera, since the listener only
                // reports later changes.
                if (orientationManager != null) {
                    VideoCaptureFragment.this.camera_handle.updateCameraOrientation(orientationManager.getOrientation());
                }

                VideoCaptureFragment.this.camera_handle.setDisplayOrientation(VideoCaptureFragment.this.camera_handle.getDisplayOrientation(getActivity()));
                // The surface gets the handle last, after all parameters and orientations are set.
                surface.setCameraHandle(VideoCaptureFragment.this.camera_handle);
            }

            @Override
            public void onCameraBusy() {
                // Returns early when the fragment is already detached, as no dialog can be added
                // then.
                final FragmentActivity activity = getActivity();
                if (activity == null) return;
                // commitAllowingStateLoss lets the dialog be added even after the activity saved
                // its state, where a plain commit would throw IllegalStateException.
                EventLoop.runOnUiThread(() -> activity.getSupportFragmentManager().beginTransaction()
                        .add(new BusyCameraDialog(), "BusyCameraDialog").commitAllowingStateLoss());
            }

            @Override
            public void onNoCameras() {
                final Activity activity = getActivity();
                if (activity == null) return;
                // The toast uses the application context, so it does not hold a reference to the
                // activity.
                EventLoop.runOnUiThread(() -> Toast.makeText(activity.getApplicationContext(), R.string.camera_missing_error_message, Toast.LENGTH_LONG).show());
            }
        };
        OrientationManager orientationManager = null;
        /**
         * Hardware orientation goes to the camera and UI orientation to the button layout; each
         * target is checked because either may be absent, before the camera opens or after the
         * view is destroyed.
         */
        OrientationManager.OrientationChangeListener orientationChangeListener = (HW_orientation, UI_orientation) -> {
            if (camera_handle != null) {
                camera_handle.updateCameraOrientation(HW_orientation);
            }

            if (ui_orientation != null) {
                ui_orientation.setOrientation(UI_orientation, HW_orientation);
            }
        };
        /**
         * Completion callback for VideoExternalTask after a gallery pick; results are reported as
         * file URIs.
         */
        VideoExternalTask.VideoSavedCallBack savedCallBack = new VideoExternalTask.VideoSavedCallBack() {
            @Override
            public void onVideoSaved(File file) {
                // A null file means the save failed, so it takes the same path as onError.
                if (file != null) {
                    String uri = Uri.fromFile(file).toString();
                    parent.trigger("video-taken", uri);
                } else {
                    onError();
                }
            }

            @Override
            public void onMultipleVideosSaved(ArrayList<File> files) {
                JSONArray uris = new JSONArray();
                // Each saved file becomes one URI string, in list order, in a single
                // "multiple-videos-taken" event.
                for (File file : files) {
                    uris.put(Uri.fromFile(file).toString());
                }
                parent.trigger("multiple-videos-taken", uris);
            }

            @Override
            public void onError() {
                // Shows a dismissible dialog, then restarts the preview when a camera is open.
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.error_video_save_title)
                        .setMessage(R.string.error_video_save_message)
                        .setNeutralButton(R.string.dismiss, null)
                        .show();

                if (camera_handle != null) {
                    camera_handle.startPreview();
                }
            }
        };
        /**
         * Set only by askPermission after a full grant; until then openCamera does nothing.
         */
        private boolean acceptedPermissions = false;

        /**
         * Called after releaseCamera when recordVideo returns no recorder; the dialog's OK leaves
         * the screen.
         */
        public void onRecordingError() {
            final FragmentActivity activity = getActivity();
            EventLoop.runOnUiThread(() -> activity.getSupportFragmentManager().beginTransaction()
                    .add(new RecordingErrorDialog(), "RecordingErrorDialog").commitAllowingStateLoss());
        }

        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Named alias used inside the lambdas and the anonymous recorder listener.
            final VideoCaptureFragment fragment = this;

            // Created with the view but only enabled in onResume and disabled in onPause.
            orientationManager = new OrientationManager(inflater.getContext(), orientationChangeListener);

            View view = inflater.inflate(R.layout.page_video_capture, container, false);

            surface = view.findViewById(R.id.page_video_capture_preview);
            // The preview stays hidden for 400 ms; the null check covers onDestroyView having run
            // within that delay.
            surface.setVisibility(View.GONE);
            surface.postDelayed(() -> {
                if (fragment.surface != null) {
                    fragment.surface.setVisibility(View.VISIBLE);
                }
            }, 400);

            view.findViewById(R.id.page_video_capture_button_background).setOnClickListener(v -> {
                // consumes clicks on the button background
            });

            back = view.findViewById(R.id.page_video_capture_back);
            back.setOnClickListener(v -> fragment.onBack());

            gallery = view.findViewById(R.id.page_video_capture_gallery_button);
            // A gallery press counts only when a camera is open and not recording; the event
            // leaves the picking to the page layer.
            gallery.setOnClickListener(v -> {
                if (fragment.camera_handle != null && fragment.camera_handle.getState() != CameraHandle.CameraState.RECORDING_VIDEO) {
                    parent.trigger("gallery");
                }
            });

            indicator = view.findViewById(R.id.page_video_capture_indicator);
            indicator_duration = indicator.findViewById(R.id.page_video_capture_indicator_duration);
            indicator_circle = indicator.findViewById(R.id.page_video_capture_indicator_circle);

            snap = view.findViewById(R.id.page_video_capture_snap);
            // The same button toggles recording: with no recorder it creates and starts one, and
            // otherwise it asks the running recorder to stop.
            snap.setOnClickListener(v -> {
                if (fragment.camera_handle == null || fragment.snap == null) {
                    return;
                }

                if (fragment.recorder_handle == null) {
                    fragment.recorder_handle = fragment.camera_handle.recordVideo(getActivity(), new VideoRecorderHandle.OnStateChangeListener() {
                        @Override
                        public void onStateChanged(VideoRecorderHandle.RecorderState state) {
                            // The recorder may report after onDestroyView nulled these views; then
                            // the update is skipped.
                            if (fragment.snap == null ||
                                    fragment.indicator == null ||
                                    fragment.indicator_circle == null) {
                                return;
                            }

                            // While recording, the screen stays on, the icon turns to stop, the
                            // dot blinks, the duration indicator shows and the gallery button
                            // hides; any other state restores the idle controls.
                            if (state == VideoRecorderHandle.RecorderState.RECORDING) {
                                view.setKeepScreenOn(true);
                                parent.trigger("recording");

                                fragment.snap.setImageResource(R.drawable.camera_video_stop);

                                AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
                                anim.setDuration(BLINK_DURATION);
                                anim.setRepeatCount(Animation.INFINITE);
                                anim.setRepeatMode(Animation.REVERSE);

                                // Clearing first keeps repeated RECORDING reports from stacking
                                // animations on the dot.
                                fragment.indicator_circle.clearAnimation();
                                fragment.indicator_circle.setAnimation(anim);
                                fragment.indicator.setVisibility(View.VISIBLE);
                                fragment.gallery.setVisibility(View.GONE);
                            } else {
                                fragment.snap.setImageResource(R.drawable.camera_video_record);
                                fragment.indicator_circle.clearAnimation();
                                fragment.indicator.setVisibility(View.GONE);
                                fragment.gallery.setVisibility(View.VISIBLE);
                            }
                        }

                        @Override
                        public void onDuration(long current, long total) {
                            if (fragment.indicator_duration == null) {
                                return;
                            }

                            // Shows elapsed and total time, e.g. current 65000 and total 600000
                            // give "1:05 / 10:00".
                            fragment.indicator_duration.setText(String.format("%s / %s", formatMilliseconds(current), formatMilliseconds(total)));
                        }

                        String formatMilliseconds(long ms) {
                            // Rounds to whole seconds before splitting, e.g. 125400 ms becomes 125
                            // s, shown as "2:05", and 999 ms shows as "0:01".
                            int total = Math.round(ms / 1000.0f);
                            int minutes = total / 60;
                            int seconds = total % 60;
                            return String.format(Locale.US, "%d:%02d", minutes, seconds);
                        }

                        @Override
                        public void onStop(File video) {
                            // Clearing the handle lets the next snap press start a fresh
                            // recording.
                            fragment.recorder_handle = null;

                            if (video != null) {
                                view.setKeepScreenOn(false);
                                // A finished file is reported through the same "video-taken" event
                                // as a single gallery import.
                                parent.trigger("video-taken", Uri.fromFile(video).toString());
                            } else {
                                Log.e(TAG, "got null recording");
                            }
                        }
                    });

                    // A null recorder means recording could not start; the camera is released
                    // before the error dialog appears.
                    if (fragment.recorder_handle == null) {
                        releaseCamera();
                        onRecordingError();
                    } else {
                        fragment.recorder_handle.start(fragment.indicator.getHandler());
                    }
                } else {
                    fragment.recorder_handle.triggerStop();
                }
            });

            flash = view.findViewById(R.id.page_video_capture_flash);
            // Flash cycles only between OFF and TORCH: from OFF it moves to TORCH when the camera
            // lists torch, and any other case sets OFF, e.g. TORCH goes to OFF, and OFF on a
            // camera without torch stays OFF.
            flash.setOnClickListener(v -> {
                if (fragment.camera_handle == null) {
                    return;
                }

                Camera.Parameters params = fragment.camera_handle.getParameters();

                if (params == null) {
                    return;
                }

                List<String> models = params.getSupportedFlashModes();

                // models can be null when the camera reports no flash modes, which keeps the flash
                // off.
                if (fragment.flash_mode == FlashMode.OFF && models != null && models.contains(FlashMode.TORCH.getMode())) {
                    fragment.flash_mode = FlashMode.TORCH;
                } else {
                    fragment.flash_mode = FlashMode.OFF;
                }

                params.setFlashMode(fragment.flash_mode.getMode());
                fragment.camera_handle.setParameters(params);
                updateFlashMode();
            });

            flip = view.findViewById(R.id.page_video_capture_flip);
            flip.setOnClickListener(v -> {
                // Flipping is allowed only while previewing, so a running recording is never
                // interrupted by this button.
                if (fragment.camera_handle == null || fragment.camera_handle.getState() != CameraHandle.CameraState.PREVIEWING) {
                    return;
                }

                // Flash resets because the other camera may not support torch.
                fragment.flash_mode = FlashMode.OFF;
                // Opens the opposite side, e.g. a back camera leads to a request for the front
                // one; openCamera releases the current camera first.
                openCamera((fragment.camera_handle.info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) ?
                        Camera.CameraInfo.CAMERA_FACING_FRONT :
                        Camera.CameraInfo.CAMERA_FACING_BACK);
            });

            // Builds three placements for each button, for left, bottom and right docking, with
            // the large snap button centred and the small flash and flip buttons on either side of
            // it.
            Resources resources = view.getResources();

            int small_size = resources.getDimensionPixelSize(R.dimen.cameraSmallButtonSize);
            int small_margin = resources.getDimensionPixelSize(R.dimen.cameraSmallButtonMargin);

            int large_size = resources.getDimensionPixelSize(R.dimen.cameraLargeButtonSize);
            int large_margin = resources.getDimensionPixelSize(R.dimen.cameraLargeButtonMargin);

            int between_margin = resources.getDimensionPixelSize(R.dimen.skipLarge);

            RelativeLayout.LayoutParams layout_snap_right = new RelativeLayout.LayoutParams(large_size, large_size);
            layout_snap_right.setMargins(0, 0, large_margin, 0);
            layout_snap_right.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            layout_snap_right.addRule(RelativeLayout.CENTER_VERTICAL);

            RelativeLayout.LayoutParams layout_flash_right = new RelativeLayout.LayoutParams(small_size, small_size);
            layout_flash_right.setMargins(0, between_margin, small_margin, between_margin);
            layout_flash_right.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            // When docked right, flash sits above snap and flip below; bottom docking places flash
            // right of snap and flip left of it, and left docking mirrors the right side.
            layout_flash_right.addRule(RelativeLayout.ABOVE, snap.getId());

            RelativeLayout.LayoutParams layout_flip_right = new RelativeLayout.LayoutParams(small_size, small_size);
            layout_flip_right.setMargins(0, between_margin, small_margin, between_margin);
            layout_flip_right.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            layout_flip_right.addRule(RelativeLayout.BELOW, snap.getId());

            RelativeLayout.LayoutParams layout_snap_bottom = new RelativeLayout.LayoutParams(large_size, large_size);
            layout_snap_bottom.setMargins(0, 0, 0, large_margin);
            layout_snap_bottom.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            layout_snap_bottom.addRule(RelativeLayout.CENTER_HORIZONTAL);

            RelativeLayout.LayoutParams layout_flash_bottom = new RelativeLayout.LayoutParams(small_size, small_size);
            layout_flash_bottom.setMargins(between_margin, 0, between_margin, small_margin);
            layout_flash_bottom.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            layout_flash_bottom.addRule(RelativeLayout.RIGHT_OF, snap.getId());

            RelativeLayout.LayoutParams layout_flip_bottom = new RelativeLayout.LayoutParams(small_size, small_size);
            layout_flip_bottom.setMargins(between_margin, 0, between_margin, small_margin);
            layout_flip_bottom.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            layout_flip_bottom.addRule(RelativeLayout.LEFT_OF, snap.getId());

            RelativeLayout.LayoutParams layout_snap_left = new RelativeLayout.LayoutParams(large_size, large_size);
            layout_snap_left.setMargins(large_margin, 0, 0, 0);
            layout_snap_left.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            layout_snap_left.addRule(RelativeLayout.CENTER_VERTICAL);

            RelativeLayout.LayoutParams layout_flash_left = new RelativeLayout.LayoutParams(small_size, small_size);
            layout_flash_left.setMargins(small_margin, between_margin, 0, between_margin);
            layout_flash_left.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            layout_flash_left.addRule(RelativeLayout.ABOVE, snap.getId());

            RelativeLayout.LayoutParams layout_flip_left = new RelativeLayout.LayoutParams(small_size, small_size);
            layout_flip_left.setMargins(small_margin, between_margin, 0, between_margin);
            layout_flip_left.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            layout_flip_left.addRule(RelativeLayout.BELOW, snap.getId());

            // UiOrientation receives each button with its three placements and moves and rotates
            // them as the orientation changes.
            ui_orientation = new UiOrientation(getActivity(), orientation_preference,
                    new UiOrientation.OrientableView(flip,
                            layout_flip_left,
                            layout_flip_bottom,
                            layout_flip_right,
                            UiOrientation.OrientableViewRotation.MATCH_ORIENTATION),
                    new UiOrientation.OrientableView(flash,
                            layout_flash_left,
                            layout_flash_bottom,
                            layout_flash_right,
                            UiOrientation.OrientableViewRotation.MATCH_ORIENTATION),
                    new UiOrientation.OrientableView(snap,
                            layout_snap_left,
                            layout_snap_bottom,
                            layout_snap_right,
                            UiOrientation.OrientableViewRotation.MATCH_ORIENTATION));

            // Applies the current orientation once, using it as both UI and hardware value, so the
            // buttons start in the right place before any change is reported.
            if (orientationManager != null) {
                int orientation = orientationManager.getOrientation();
                ui_orientation.setOrientation(orientation, orientation);
            }

            return view;
        }

        @Override
        public void onResume() {
            // Orientation tracking resumes before the camera opens, so the open callback can read
            // a current orientation.
            super.onResume();

            if (orientationManager != null) {
                orientationManager.enable();
            }

            // Opens only when nothing is open or pending, e.g. after onPause released both, and
            // not when an open is already in flight.
            if (camera_handle == null && camera_open_task == null) {
                openCamera(null);
            }
        }

        @Override
        public void onActivityResult(int code, int result, Intent data) {
            // Keeps the lower 16 bits, so a code of 0x10001 compares as 1 and matches
            // REQ_CODE_PICK_VIDEO.
            int request_code = code & 0xffff;

            if (request_code == REQ_CODE_PICK_VIDEO) {
                // A cancelled pick or missing data produces no event at all.
                if (result == Activity.RESULT_OK && data != null) {
                    // "begin-save" is raised before the background copy starts; savedCallBack
                    // later reports its outcome.
                    parent.trigger("begin-save");
                    new VideoExternalTask(getActivity(), result, data, savedCallBack).execute();
                }
            }
        }

        /**
         * which is a Camera.CameraInfo facing value, or null to leave the choice to
         * CameraOpenTask.
         */
        private void openCamera(Integer which) {
            // Releasing first ensures at most one camera and one open task exist at any time.
            releaseCamera();

            // Without permission no task starts, so the camera stays closed until askPermission
            // succeeds.
            if (acceptedPermissions) {
                camera_open_task = new CameraOpenTask(which, camera_opened);
                camera_open_task.execute();
            }
        }

        /**
         * Stops the recorder before the camera goes away, detaches the surface before releasing
         * the handle, and cancels a pending open; afterwards every handle field is null, so
         * onResume's check allows a new open.
         */
        private void releaseCamera() {
            if (recorder_handle != null) {
                recorder_handle.forceStop();
                recorder_handle = null;
            }

            if (surface != null) {
                surface.setCameraHandle(null);
            }

            if (camera_handle != null) {
                camera_handle.release();
                camera_handle = null;
            }

            if (camera_open_task != null) {
                camera_open_task.cancel(true);
                camera_open_task = null;
            }
        }

        @Override
        public void onDisappear(Jalriro activity, FragmentTransaction transaction) {
            super.onDisappear(activity, transaction);

            // Hides the preview as soon as the page leaves, before the fragment is paused.
            if (surface != null) {
                surface.setVisibility(View.GONE);
            }
        }

        @Override
        public void onPause() {
            super.onPause();

            if (orientationManager != null) {
                orientationManager.disable();
            }

            // Frees the camera whenever the fragment pauses; the camera_opened callback also
            // releases a handle that arrives after this point.
            releaseCamera();
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();

            // Dropping these references makes the late callbacks' null checks return early instead
            // of touching destroyed views.
            orientationManager = null;
            surface = null;
            back = null;
            snap = null;
            ui_orientation = null;
            indicator = null;
            indicator_duration = null;
            indicator_circle = null;
        }

        @Override
        public boolean onBack() {
            // Reports back presses to the page layer and returns true, so the press counts as
            // handled here.
            parent.trigger("native-back");
            return true;
        }

        private void updateFlashMode() {
            if (flash == null) {
                return;
            }
            // Shows the icon for the stored flash choice; callers change flash_mode before calling
            // this.
            flash.setImageResource(flash_mode.getDrawableID());
        }

        private void updateFlip() {
            if (flip == null) {
                return;
            }

            if (camera_handle != null) {
                flip.setVisibility(View.VISIBLE);
                flip.setImageResource((camera_handle.info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) ?
                        R.drawable.camera_flip_front :
                        R.drawable.camera_flip_back);
            } else {
                // INVISIBLE rather than GONE keeps the flip button's space, so the other buttons
                // anchored to snap do not move.
                flip.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public int getOrientation() {
            // Returns portrait; device rotation is reflected by UiOrientation rearranging the
            // buttons rather than by this value.
            return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        }
    }
}
