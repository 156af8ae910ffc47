/*
 * Drives one MediaRecorder through a single video recording from the given Camera. The constructor
 * sets sources, orientation, a five-minute cap, a camcorder profile and a frame size; start
 * prepares and starts the recorder in a background task; triggerStop or forceStop ends and
 * releases it. State runs INITIAL, PREPARING, RECORDING, RELEASED, and each change goes through
 * setState to OnStateChangeListener. While recording, RecorderDurationUpdater reports elapsed time
 * on the caller's Handler, and the output is a temp .mp4 in the app's private files directory.
 */
package com.jalriro.page.camera;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.List;

public class VideoRecorderHandle {
	public final static String TAG = "VideoRecorderHandle";
	private static final int MAX_DURATION_MS = 5*60*1000; // 5 minutes max

	@SuppressLint("NewApi")
	private static CamcorderProfile getCamcorderProfile(int camera_id) {
		int[] profiles = {
				CamcorderProfile.QUALITY_480P,
				CamcorderProfile.QUALITY_720P,
				CamcorderProfile.QUALITY_1080P
		};
		for (int profile : profiles) {
			if (CamcorderProfile.hasProfile(camera_id,profile))
				return CamcorderProfile.get(camera_id,profile);
		}
		return CamcorderProfile.get(camera_id, CamcorderProfile.QUALITY_HIGH);
	}

	@SuppressLint("NewApi")
	private static Camera.Size getVideoSize(Camera.Parameters params) {
		List<Camera.Size> video_options = params.getSupportedVideoSizes();
		if (video_options == null)
			video_options = params.getSupportedPreviewSizes();

		Camera.Size ps = params.getPreviewSize();
		float preview_ratio = ((float)ps.width)/((float)ps.height);
		float preview_area = ps.width*ps.height;

		// Both bests start at infinity, so the first size is always taken. A later size wins when
		// its area is nearer the preview's and its ratio gap is within 0.05 of the best gap so
		// far. For a 1280x720 preview, 1920x1080 is taken first, then 1280x720 replaces it with
		// area gap 0, and 640x480 cannot beat that.
		float best_ratio = Float.POSITIVE_INFINITY, best_area = Float.POSITIVE_INFINITY;
		Camera.Size result = null;
		for (Camera.Size size : video_options) {
			float ratio = ((float)size.width)/((float)size.height);
			float area = size.width*size.height;
			float ratio_diff = Math.abs(preview_ratio-ratio);
			float area_diff = Math.abs(preview_area-area);
			if (area_diff < best_area && ratio_diff < best_ratio + 0.05) {
				best_area = area_diff;
				best_ratio = ratio_diff;
				result = size;
			}
		}

		Log.d(TAG, "preview: ("+ps.width+", "+ps.height+"), video: ("+result.width+", "+result.height+")");
		return result;
	}

	/**
	 * Posts itself at once on construction. Each run reports the time since construction and
	 * reposts 500 ms later only while the handle is RECORDING, so it stops on the first run after
	 * the state changes.
	 */
	public static class RecorderDurationUpdater implements Runnable {
		private static final int INTERVAL = 500;
		Handler handler;
		long start_ms;
		VideoRecorderHandle video_handle;

		public RecorderDurationUpdater(Handler handler, VideoRecorderHandle video_handle) {
			this.handler = handler;
			this.video_handle = video_handle;
			this.start_ms = Calendar.getInstance().getTimeInMillis();
			handler.post(this);
		}

		@Override
		public void run() {
			long current_ms = Calendar.getInstance().getTimeInMillis() - start_ms;
			// maxTime is always the five-minute cap of 300000 ms, even if setMaxDuration was
			// rejected.
			video_handle.onchange.onDuration(current_ms, MAX_DURATION_MS);
			if (video_handle.state == RecorderState.RECORDING) {
				handler.postDelayed(this, INTERVAL);
			}
		}

	}

	public enum RecorderState {
		INITIAL, PREPARING, RECORDING, RELEASED
	}

	public interface OnStartListener {
		public void onStart(MediaRecorder recorder, File output_file);
		public void onStartFailed();
	}

	public interface OnStateChangeListener {
		public void onStateChanged(RecorderState state);
		public void onStop(File outputFile);
		public void onDuration(long elapsed, long maxTime);
	}

	/**
	 * Runs temp file creation, prepare and start off the UI thread; any RuntimeException or
	 * IOException yields false, and both failure and cancellation end in onStartFailed.
	 */
	public static class RecorderStartTask extends AsyncTask<Void, Void, Boolean> {
		MediaRecorder recorder;
		Context context;
		File output = null;
		OnStartListener listener;

		public RecorderStartTask(Context context, MediaRecorder recorder, OnStartListener listener) {
			this.context = context;
			this.recorder = recorder;
			this.listener = listener;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				output = File.createTempFile(VideoRecorderHandle.PREFIX, VideoRecorderHandle.SUFFIX, context.getFilesDir());
				recorder.setOutputFile(output.getPath());
				recorder.prepare();
				recorder.start();
				return true;
			} catch (RuntimeException e) {
				Log.e(TAG, "unable to prepare recorder", e);
			} catch (IOException e) {
				Log.e(TAG, "unable to prepare recorder", e);
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			if (success) {
				listener.onStart(recorder,output);
			} else {
				listener.onStartFailed();
			}
		}

		@Override
		protected void onCancelled() {
			listener.onStartFailed();
		}

	}

	private static final String PREFIX = "localvideo-";
	private static final String SUFFIX = ".mp4";

	final MediaRecorder recorder;
	File output_file = null;
	RecorderState state;
	final Context context;
	final OnStateChangeListener onchange;

	public VideoRecorderHandle(Context context, CameraHandle handle, Camera camera, Camera.Parameters params, OnStateChangeListener onstate) {
		this.context = context;
		this.onchange = onstate;
		state = RecorderState.INITIAL;
		recorder = new MediaRecorder();
		recorder.setCamera(camera);
		recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
		recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
		recorder.setOrientationHint(handle.getRotation());
		try {
			// A rejected cap is ignored, and recording then runs without the automatic stop.
			recorder.setMaxDuration(MAX_DURATION_MS);
		} catch (RuntimeException e) {
			// unsupported...
		}
		final VideoRecorderHandle owner = this;
		// Reaching the cap stops through triggerStop, so onStop still delivers the file.
		recorder.setOnInfoListener((MediaRecorder mr, int what, int extra) -> {
			if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
				owner.triggerStop();
			}
		});

		CamcorderProfile profile = getCamcorderProfile(handle.camera_id);
		Log.d(TAG,profile.toString()+
				", audioBitRate: "+profile.audioBitRate+
				", audioChannels: "+profile.audioChannels+
				", audioCodec: "+profile.audioCodec+
				", audioSampleRate: "+profile.audioSampleRate+
				", duration: "+profile.duration+
				", fileFormat: "+profile.fileFormat+
				", quality: "+profile.quality+
				", videoBitRate: "+profile.videoBitRate+
				", videoCodec: "+profile.videoCodec+
				", videoFrameHeight: "+profile.videoFrameHeight+
				", videoFrameWidth: "+profile.videoFrameWidth+
				", videoFrameRate: "+profile.videoFrameRate);
		// setProfile must follow the source calls above, and setVideoSize below then replaces the
		// profile's own frame size with the preview-matched one.
		recorder.setProfile(profile);

		Camera.Size size = getVideoSize(params);
		recorder.setVideoSize(size.width,size.height);
	}

	/**
	 * Acts only from INITIAL, so a second call does nothing. On success the file is stored before
	 * RECORDING is announced, then the duration updater starts; on failure the recorder is
	 * released and no onStop follows.
	 */
	public void start(final Handler handler) {
		if (state != RecorderState.INITIAL)
			return;
		setState(RecorderState.PREPARING);
		new RecorderStartTask(context, recorder, new OnStartListener() {
			@Override
			public void onStartFailed() {
				release();
			}

			@Override
			public void onStart(MediaRecorder mediaRecorder, File output) {
				output_file = output;
				setState(RecorderState.RECORDING);
				new RecorderDurationUpdater(handler,VideoRecorderHandle.this);
			}
		}).execute();
	}

	/**
	 * Unlike forceStop alone, this reports onStop with the file, and only when a recording was
	 * actually running.
	 */
	public void triggerStop() {
		if (forceStop()) {
			onchange.onStop(output_file);
		}
	}

	public boolean forceStop() {
		if (state != RecorderState.RECORDING)
			return false;
		try {
			// stop may throw, for example when called right after start with no data recorded; the
			// error is logged, release still runs and true is returned.
			recorder.stop();
		} catch (RuntimeException e) {
			Log.i(TAG,"could not stop recording",e);
		}
		release();
		return true;
	}

	/**
	 * Returns at once when already RELEASED, so the recorder is released at most once.
	 */
	void release() {
		if (state == RecorderState.RELEASED)
			return;
		recorder.release();
		setState(RecorderState.RELEASED);
	}

	/**
	 * Every transition passes through here, so the listener hears each one, on whatever thread
	 * changes the state.
	 */
	void setState(RecorderState state) {
		this.state = state;
		onchange.onStateChanged(state);
	}

}
