/*
 * Records microphone audio to a temporary 3GPP file inside a dialog and animates a circle whose
 * size follows the input level, plus a slow pulse. onCreateDialog builds the views and a
 * RecorderHandle, which owns the MediaRecorder, output file and state. RecorderStartTask then
 * starts recording off the UI thread. The done button passes the file URI to the done thunk. The
 * cancel button and onCancel delete the file and run the cancel thunk, and a start failure
 * dismisses the dialog and runs the error thunk. runCallback frees all three thunks after running
 * one, so setCallbacks must be called before the dialog is created.
 */
package com.jalriro.navigator;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.jalriro.R;
import com.jalriro.en8.Thunk;
import com.jalriro.jsenv.EventLoop;
import com.jalriro.ui.brand.EnPrimaryColorImageView;
import com.jalriro.util.JalriroError;
import com.nineoldandroids.view.ViewPropertyAnimator;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;

public class AudioRecorderDialog extends DialogFragment {
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.audio_recording_title);

        final Context context = getActivity();
        final Resources res = context.getResources();
        // All sizes are pixel values from dimension resources; min_bound is the laid-out size of
        // the amplitude circle and max_bound is its largest scaled size.
        final int frame_padding = res.getDimensionPixelSize(R.dimen.skipLarge);
        final int self_size = res.getDimensionPixelSize(R.dimen.dialogRecorderSize);
        final int pulse_size = res.getDimensionPixelSize(R.dimen.dialogRecorderPulseSize);
        final int min_bound = res.getDimensionPixelSize(R.dimen.dialogRecorderMinAmplitudeSize);
        final int max_bound = res.getDimensionPixelSize(R.dimen.dialogRecorderMaxAmplitudeSize);

        FrameLayout.LayoutParams iconParams;
        FrameLayout.LayoutParams amplitudeParams;
        FrameLayout.LayoutParams frameParams;

        FrameLayout frame = new FrameLayout(context);
        frame.setPadding(frame_padding, frame_padding, frame_padding, frame_padding);

        View amplitude = new View(context);
        amplitude.setBackgroundResource(R.drawable.dialog_recorder_amplitude);
        ImageView icon = new EnPrimaryColorImageView(context);
        icon.setImageResource(R.drawable.dialog_recorder);

        iconParams = new FrameLayout.LayoutParams(self_size, self_size, Gravity.CENTER);
        // The circle is laid out at min_bound and only ever grows through scale, so min_bound is
        // the reference size for the scale factor.
        amplitudeParams = new FrameLayout.LayoutParams(min_bound, min_bound, Gravity.CENTER);
        // The frame reserves room for the fully grown circle plus padding on both sides; for
        // example, max_bound 300 and padding 24 give 348 px.
        int outer_bound = max_bound + (frame_padding * 2);
        frameParams = new FrameLayout.LayoutParams(outer_bound, outer_bound, Gravity.CENTER);

        frame.addView(amplitude, amplitudeParams);
        frame.addView(icon, iconParams);

        FrameLayout body = new FrameLayout(context);
        body.addView(frame, frameParams);

        final RecorderHandle handle = new RecorderHandle(amplitude, min_bound, max_bound, pulse_size);

        // The id and tag let onCancel recover the handle from the DialogInterface.
        body.setId(R.id.dialog_recorder_body);
        body.setTag(handle);
        builder.setView(body);

        final AudioRecorderDialog dialog = this;

        // A null URI means recording never started, and then no done callback runs.
        builder.setPositiveButton(R.string.action_done, (dialog_, which) -> {
            final Uri output = handle.stop();
            if (output != null) {
                dialog.runCallback(done, output.toString());
            }
        });

        // The partial recording is deleted before the cancel thunk runs, so the file is not kept.
        builder.setNegativeButton(R.string.action_cancel, (dialog_, which) -> {
            Uri output = handle.stop();
            if (output != null) {
                new File(output.getPath()).delete();
            }
            dialog.runCallback(cancel);
        });

        AlertDialog dialog_ = builder.create();

        // Starts asynchronously, so the dialog appears before recording begins; stop() may run
        // before start(), and the state machine covers that case.
        new RecorderStartTask(this, handle, dialog_, error).execute();

        return dialog_;
    }

    /**
     * Covers the back key or an outside touch, handled the same way as the cancel button.
     */
    @Override
    public void onCancel(DialogInterface dialogInterface) {
        super.onCancel(dialogInterface);
        if (dialogInterface instanceof AlertDialog) {
            final View body = ((AlertDialog) dialogInterface).findViewById(R.id.dialog_recorder_body);
            RecorderHandle handle = (RecorderHandle) (body != null ? body.getTag() : null);
            if (handle != null) {
                Uri output = handle.stop();
                if (output != null) {
                    new File(output.getPath()).delete();
                }
                runCallback(cancel);
            }
        }
    }

    public void setCallbacks(Thunk done, Thunk cancel, Thunk error) {
        this.done = done;
        this.cancel = cancel;
        this.error = error;
    }

    /**
     * Runs the chosen thunk, then frees all three, so a later outcome cannot reuse them.
     */
    private void runCallback(Thunk cb, Object... args) {
        EventLoop.runThunk(EventLoop.ThunkMode.INCLUSIVE, cb, args);
        EventLoop.disposeThunk(done);
        EventLoop.disposeThunk(cancel);
        EventLoop.disposeThunk(error);
    }

    public static class RecorderHandle {
        // MediaRecorder.getMaxAmplitude returns an int in [0, 32767]
        private static final int MAX_AMPLITUDE = 32767;

        private static final String TAG = "RecorderHandle";
        private static final String PREFIX = "localaudio-";
        private static final String SUFFIX = ".3gpp";

        // the interval at which the amplitude (sound magnitude) is polled
        private static final int POLL_INTERVAL = 100;
        /**
         * Period in milliseconds of one full grow-and-shrink cycle of the pulse.
         */
        private static final int PULSE_INTERVAL = 1000;

        File output;
        File output_dir;
        long start_time = 0;

        RecorderState state;
        MediaRecorder recorder;

        View amplitude;
        int pulse_size;
        int min_bound;
        int max_bound;

        public RecorderHandle(View amplitude, int min_bound, int max_bound, int pulse_size) {
            this.amplitude = amplitude;
            this.min_bound = min_bound;
            this.max_bound = max_bound;
            this.pulse_size = pulse_size;

            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

            // Recordings go to app-private internal storage.
            output_dir = amplitude.getContext().getFilesDir();

            state = RecorderState.INITIAL;
        }

        /**
         * Synchronized with stop() because start() runs on the task's background thread while
         * stop() runs on the UI thread; each sees a complete state change.
         */
        public synchronized boolean start() {
            if (state != RecorderState.INITIAL) {
                return false;
            }

            final Context context = amplitude.getContext();
            // A device without a microphone ends in RELEASED, so start() returns false and the
            // error path runs.
            if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE)) {
                Log.e(TAG, "Device does not have microphone");
                recorder.release();
                state = RecorderState.RELEASED;
                return false;
            }

            try {
                // Each recording gets a new uniquely named file with the localaudio- prefix and
                // .3gpp suffix in output_dir.
                output = File.createTempFile(PREFIX, SUFFIX, output_dir);
                recorder.setOutputFile(output.getPath());
                recorder.prepare();
                recorder.start();

                start_time = Calendar.getInstance().getTimeInMillis();
                state = RecorderState.RECORDING;

                // View.post may be called from the background thread; the first frame runs on the
                // UI thread.
                amplitude.post(updateView);

                return true;
            } catch (IllegalStateException e) {
                JalriroError.nonfatal(TAG, "could not prepare recorder", e);
                recorder.release();
                state = RecorderState.RELEASED;
                return false;
            } catch (IOException e) {
                JalriroError.nonfatal(TAG, "could not prepare recorder", e);
                recorder.release();
                state = RecorderState.RELEASED;
                return false;
            } catch (RuntimeException e) {
                JalriroError.nonfatal(TAG, "could not prepare recorder", e);
                recorder.release();
                state = RecorderState.RELEASED;
                return false;
            }
        }

        /**
         * Runs on the UI thread every POLL_INTERVAL ms and stops rescheduling once the state
         * leaves RECORDING.
         */
        Runnable updateView = new Runnable() {
            @Override
            public void run() {
                if (state != RecorderState.RECORDING) {
                    return;
                }

                // getMaxAmplitude reports the peak since the previous call, so each poll covers
                // the last interval. With min_bound 100, max_bound 300, pulse_size 20 and an
                // amplitude of 16383, ratio is about 0.5 and scaled is 100 + 90 = 190.
                float ratio = ((float) recorder.getMaxAmplitude()) / ((float) MAX_AMPLITUDE);
                int scaled = min_bound + Math.round(ratio * (max_bound - min_bound - pulse_size));

                long diff = Calendar.getInstance().getTimeInMillis() - start_time;
                // Shifting the cosine by π makes the pulse start at 0 when diff is 0 and reach 1
                // at 500 ms, then return to 0 at 1000 ms; it adds between 0 and pulse_size pixels,
                // so full amplitude plus full pulse equals max_bound.
                double pulse = (Math.cos(((2.0d * Math.PI) * (diff / ((double) PULSE_INTERVAL))) + Math.PI) + 1.0d) / 2.0d;
                scaled += Math.round(pulse * pulse_size);

                // Converts pixels to a factor of the laid-out size; scaled 210 over min_bound 100
                // gives 2.1, and the animation lasts one poll interval so frames blend together.
                float scale = ((float) scaled) / ((float) min_bound);
                ViewPropertyAnimator.animate(amplitude)
                        .setDuration(POLL_INTERVAL)
                        .scaleX(scale)
                        .scaleY(scale)
                        .start();

                amplitude.postDelayed(this, POLL_INTERVAL);
            }
        };

        /**
         * Returns the file URI only when recording actually started; a handle still in INITIAL is
         * released here, so a later start() returns false.
         */
        public synchronized Uri stop() {
            if (state == RecorderState.INITIAL) {
                recorder.release();
                state = RecorderState.RELEASED;
                return null;
            }
            if (state != RecorderState.RECORDING) {
                return null;
            }

            try {
                // MediaRecorder.stop throws when no valid audio was captured, for example when
                // stopped right after starting; the error is logged and the file URI is still
                // returned.
                recorder.stop();
            } catch (RuntimeException e) {
                JalriroError.nonfatal(TAG, "could not stop recorder", e);
            }
            recorder.reset();

            recorder.release();
            state = RecorderState.RELEASED;

            return Uri.fromFile(output);
        }
    }

    /**
     * Carries the dialog, handle and error thunk so that a failed start can be reported from the
     * UI thread.
     */
    private static class RecorderStartTask extends AsyncTask<Void, Void, Boolean> {
        @NonNull
        final AudioRecorderDialog audioRecorderDialog;
        @NonNull
        final RecorderHandle recorderHandle;
        @NonNull
        final AlertDialog dialog;
        @NonNull
        final Thunk errorCallback;

        RecorderStartTask(@NonNull AudioRecorderDialog audioRecorderDialog,
                          @NonNull RecorderHandle recorderHandle,
                          @NonNull AlertDialog dialog,
                          @NonNull Thunk cb) {
            this.audioRecorderDialog = audioRecorderDialog;
            this.recorderHandle = recorderHandle;
            this.dialog = dialog;
            this.errorCallback = cb;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // Runs the blocking prepare and start on a background thread.
            return recorderHandle.start();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // false means start() failed (no microphone, prepare threw) or the dialog was already
            // closed by its buttons or a cancel.
            if (!result && dialog.isShowing()) {
                dialog.dismiss();
                audioRecorderDialog.runCallback(errorCallback);
            }
        }
    }

    /**
     * Only moves forward: INITIAL, then RECORDING, then RELEASED; RELEASED can also follow INITIAL
     * directly when start fails or stop comes first.
     */
    public enum RecorderState {
        INITIAL,
        RECORDING,
        RELEASED
    }

    Thunk done;
    Thunk cancel;
    Thunk error;
}
