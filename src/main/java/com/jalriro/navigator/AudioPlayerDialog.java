/*
 * Plays one audio clip in a looping dialog while showing its volume, position and length, with a
 * stop button and an optional second button whose label and callback come from a JSON object.
 * onCreateDialog builds a PlayerHandle, which owns the MediaPlayer and its state, and a PlayerUi,
 * which owns the views and the polling timer. It then hands the handle to an AudioPrepareTask on a
 * shared thread pool, which downloads the file if needed and prepares the player. The prepared
 * listener starts playback and the position loop. Every close path stops the handle and frees the
 * button's callback thunk.
 */
package com.jalriro.navigator;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.jalriro.R;
import com.jalriro.jsenv.EventLoop;
import com.jalriro.jsenv.JsEnv;
import com.jalriro.model.Audio;
import com.jalriro.model.picture.Picture;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import org.json.JSONObject;

/**
 * setData must be called before the dialog is shown, because onCreateDialog reads audio and button
 * directly.
 */
public class AudioPlayerDialog extends DialogFragment {
    /**
     * Moves only forward: INITIAL until the player is prepared, PLAYING once started, RELEASED
     * after stop(); no code moves it back.
     */
    public enum PlayerState {
        INITIAL,
        PLAYING,
        RELEASED
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AudioPlayerDialog dialog = this;
        // A fresh handle, and so a fresh MediaPlayer, is made each time the dialog is created.
        final PlayerHandle handle = new PlayerHandle(audio);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.audio_player_title);
        builder.setNegativeButton(R.string.action_stop, (dialog_, id) -> {
            handle.stop();
            dialog.dispose();
        });
        if (button != null) {
            // The optional button takes its text from the "label" key and, when tapped, stops
            // playback before running the "callback" thunk, so the callback sees the player
            // already released.
            builder.setPositiveButton(JsEnv.nonNullString(button, "label"), (dialog_, id) -> {
                handle.stop();
                EventLoop.runThunk(EventLoop.ThunkMode.INCLUSIVE, JsEnv.nullThunk(dialog.button, "callback"));
                dialog.dispose();
            });
        }

        ViewGroup container = null;
        View body = getActivity().getLayoutInflater().inflate(R.layout.dialog_audio_player, container);
        // The id and tag let onCancel and onDismiss find this dialog's handle from the
        // DialogInterface alone.
        body.setId(R.id.dialog_player_body);
        body.setTag(handle);
        builder.setView(body);
        AlertDialog dialog_ = builder.create();

        // The UI must be attached before start(), because the prepare task and the prepared
        // listener both read handle.ui.
        handle.setUi(new PlayerUi(body));
        handle.start();

        return dialog_;
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        super.onCancel(dialogInterface);

        if (dialogInterface instanceof AlertDialog) {
            final View body = ((AlertDialog) dialogInterface).findViewById(R.id.dialog_player_body);
            final PlayerHandle handle = (PlayerHandle) (body != null ? body.getTag() : null);

            if (handle != null) {
                handle.stop();
                dispose();
            }
        }
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        super.onDismiss(dialogInterface);

        if (dialogInterface instanceof AlertDialog) {
            final View body = ((AlertDialog) dialogInterface).findViewById(R.id.dialog_player_body);
            final PlayerHandle handle = (PlayerHandle) (body != null ? body.getTag() : null);

            // Button handlers and onCancel already leave the handle RELEASED, so this check keeps
            // stop() and dispose() from running a second time when the dismiss follows them.
            if (handle != null && handle.state != PlayerState.RELEASED) {
                handle.stop();
                dispose();
            }
        }
    }

    public void setData(Audio audio, JSONObject button) {
        this.audio = audio;
        this.button = button;
    }

    /**
     * Frees the button's callback thunk whether or not it ran; nothing is freed when no button was
     * given.
     */
    private void dispose() {
        if (button != null) {
            EventLoop.disposeThunk(JsEnv.nullThunk(button, "callback"));
        }
    }

    Audio audio = null;
    JSONObject button = null;

    private static class PlayerHandle {
        /**
         * Delay in milliseconds between position refreshes.
         */
        private static final int POLL_INTERVAL = 100;

        PlayerState state;

        Audio audio;
        MediaPlayer player;
        PlayerUi ui;

        public PlayerHandle(Audio audio) {
            this.audio = audio;
            this.state = PlayerState.INITIAL;
            this.player = new MediaPlayer();
            this.player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            this.player.setLooping(true);
        }

        public void setUi(PlayerUi ui) {
            this.ui = ui;
        }

        public void start() {
            if (state != PlayerState.INITIAL) {
                return;
            }

            final PlayerHandle handle = this;
            // Fires once prepare() in the background task succeeds; ui.start runs first so that
            // the volume manager and progress maximum exist before the first update.
            player.setOnPreparedListener((player) -> {
                handle.ui.start(player);

                player.start();
                state = PlayerState.PLAYING;

                // Runs the first update right away; the runnable then reschedules itself.
                updatePosition.run();
            });

            // Preparation can involve a download, so it runs off the thread that built the dialog.
            Picture.threadpool.submit(new AudioPrepareTask(this));
        }

        /**
         * Refreshes the views every POLL_INTERVAL ms while PLAYING; once stop() sets RELEASED, the
         * next run returns without posting again, which ends the loop.
         */
        Runnable updatePosition = new Runnable() {
            @Override
            public void run() {
                if (state != PlayerState.PLAYING) {
                    return;
                }

                ui.update(player);
                ui.postDelayed(this, POLL_INTERVAL);
            }
        };

        /**
         * Releases the player from any state, including before preparation finishes, and marks the
         * handle so that both the prepare task and the polling loop stop touching the player.
         */
        public void stop() {
            player.release();
            state = PlayerState.RELEASED;
        }
    }

    /**
     * Created with the no-argument Handler constructor on the thread that builds the dialog, so
     * postDelayed runs the polling runnable on that thread's looper.
     */
    private static class PlayerUi extends Handler {
        AudioManager manager;
        int max_volume;
        int stream_duration;

        TextView message;
        TextView timestamp;
        TextView duration;
        ProgressBar progress;

        public PlayerUi(View view) {
            message = view.findViewById(R.id.dialog_audio_player_message);
            timestamp = view.findViewById(R.id.dialog_audio_player_timestamp);
            duration = view.findViewById(R.id.dialog_audio_player_duration);
            progress = view.findViewById(R.id.dialog_audio_player_progress);

            message.setText(R.string.audio_player_loading);
            timestamp.setVisibility(View.INVISIBLE);
            duration.setVisibility(View.INVISIBLE);
            progress.setIndeterminate(true);
        }

        /**
         * The progress bar maximum and the position below are both in milliseconds, so the bar
         * fills exactly at the end of the clip.
         */
        public void start(MediaPlayer player) {
            manager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
            max_volume = manager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

            stream_duration = player.getDuration();

            timestamp.setVisibility(View.VISIBLE);
            duration.setVisibility(View.VISIBLE);
            duration.setText(PlayerUi.humanize(stream_duration));

            progress.setIndeterminate(false);
            progress.setMax(stream_duration);
        }

        /**
         * Depends on manager, which only start() sets; it must be called after start().
         */
        public void update(MediaPlayer player) {
            int current_volume = manager.getStreamVolume(AudioManager.STREAM_MUSIC);
            message.setText(getContext()
                    .getResources()
                    .getString(R.string.audio_player_volume,
                            String.valueOf(current_volume),
                            String.valueOf(max_volume)));

            // getCurrentPosition returns milliseconds despite the variable name.
            int current_secs = player.getCurrentPosition();
            timestamp.setText(PlayerUi.humanize(current_secs));
            progress.setProgress(current_secs);
        }

        public Context getContext() {
            return message.getContext();
        }

        /**
         * Truncates to whole seconds; for example, 125400 ms gives 125 s, which is 2 minutes and 5
         * seconds and prints as "2:05".
         */
        private static String humanize(int milliseconds) {
            int seconds = milliseconds / 1000;
            int minutes = seconds / 60;
            seconds = seconds % 60;
            return String.format(Locale.getDefault(), "%d:%02d", minutes, seconds);
        }
    }

    private static class AudioPrepareTask implements Runnable {
        private static final String TAG = "AudioPrepareTask";
        PlayerHandle handle;

        public AudioPrepareTask(PlayerHandle handle) {
            this.handle = handle;
        }

        @Override
        public void run() {
            // Uses the dialog's view context to pick the local cache file for this clip.
            final File file = handle.audio.getLocalFile(handle.ui.getContext());

            String path = file.getPath();
            if (!file.exists()) {
                // When the file is not cached, it is downloaded to that path; a null result means
                // the download failed, and playback is skipped.
                path = Picture.downloadFile(handle.audio.getUri().toString(), file);
            }

            // The state check skips preparing a player that stop() has already released during a
            // long download.
            if ((path != null) && (handle.state == PlayerState.INITIAL)) {
                // A failure is only logged, so the dialog keeps showing its loading text with an
                // indeterminate bar.
                try {
                    handle.player.setDataSource(path);
                    handle.player.prepare();
                } catch (IllegalArgumentException e) {
                    Log.e(TAG, "could not play local file", e);
                } catch (SecurityException e) {
                    Log.e(TAG, "could not play local file", e);
                } catch (IllegalStateException e) {
                    Log.e(TAG, "could not play local file", e);
                } catch (IOException e) {
                    Log.e(TAG, "could not play local file", e);
                }
            }
        }
    }
}
