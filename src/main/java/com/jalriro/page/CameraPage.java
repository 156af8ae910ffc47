/*
 * A camera screen driven from the script side. CameraPage holds one CameraPageFragment and
 * forwards setters to it, mostly posted to the UI thread. The fragment opens the camera through
 * CameraOpenTask and CameraOpenListener, but only after askPermission has set acceptedPermissions.
 * It releases the camera on pause and destroy, and reopens it on resume. A snap sends the JPEG
 * bytes to CameraPictureTask. A gallery pick sends the result to CameraExternalImageTask. Both
 * report to picture_saved_callback, which turns the outcome into named events through
 * page.trigger.
 */
package com.jalriro.page;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.jalriro.Jalriro;
import com.jalriro.R;
import com.jalriro.en8.Thunk;
import com.jalriro.jsenv.EventLoop;
import com.jalriro.page.camera.CameraExternalImageTask;
import com.jalriro.page.camera.CameraHandle;
import com.jalriro.page.camera.CameraOpenTask;
import com.jalriro.page.camera.CameraPictureTask;
import com.jalriro.page.camera.FlashDialog;
import com.jalriro.page.camera.FlashMode;
import com.jalriro.page.camera.PictureHelp;
import com.jalriro.page.camera.PictureResult;
import com.jalriro.page.internal.BaseFragment;
import com.jalriro.page.internal.BasePage;
import com.jalriro.ui.EnButton;
import com.jalriro.ui.EnImageButton;
import com.jalriro.ui.EnSurfaceView;
import com.jalriro.ui.EnTextView;
import com.jalriro.util.OrientationManager;
import com.jalriro.util.UiOrientation;
import com.jalriro.util.viewholder.HandleHolder;
import com.jalriro.util.viewholder.ViewHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CameraPage extends BasePage {
	private static final int REQ_CODE_PICK_IMAGE = 1;

	/**
	 * Shown by CameraOpenListener when the camera is held elsewhere. It has a single OK button
	 * with no action.
	 */
	public static class BusyCameraDialog extends DialogFragment {
		@Override
		@NonNull
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			final FragmentActivity activity = getActivity();
			final AlertDialog.Builder builder = new android.app.AlertDialog.Builder(activity);
			builder.setTitle(R.string.camera_error).setMessage(R.string.camera_busy_error_message).setPositiveButton(R.string.action_okay, null);
			return builder.create();
		}
	}

	public static class CameraPageFragment extends BaseFragment {
		private static final String TAG = "CameraPageFragment";
		/**
		 * Time of the last snap in milliseconds, used only to log how long capture and saving
		 * took.
		 */
		private long benchmark = 0;
		/**
		 * Read by CameraOpenListener when a camera opens, so a change takes effect on the next
		 * open.
		 */
		boolean use_zsl = false;
		/**
		 * Handed to CameraPictureTask on each capture. Set through setSavePhotos, which turns it
		 * off unless storage permissions are granted.
		 */
		private boolean save_photos = true;
		private CameraPage page;
		CameraHandle camera_handle = null;
		final HandleHolder<EnSurfaceView> surface = new HandleHolder<>();
		/**
		 * Non-null while an open is pending. Together with camera_handle it tells onResume whether
		 * an open is needed.
		 */
		CameraOpenTask camera_open_task = null;
		final CameraOpenTask.OnCameraOpened camera_opened;
		UiOrientation ui_orientation = null;
		/**
		 * Only read in onCreateView when ui_orientation is built, so it must be set before the
		 * view is created to have an effect.
		 */
		UiOrientation.OrientationPreference orientation_preference = null;
		final ViewHolder<EnImageButton> flash = new ViewHolder<>(View.INVISIBLE);
		final ViewHolder<EnImageButton> flip = new ViewHolder<>(View.INVISIBLE);
		final HandleHolder<Pair<View, SeekBar>> exposure = new HandleHolder<>();
		final ViewHolder<EnTextView> message = new ViewHolder<>();
		final ViewHolder<EnTextView> title = new ViewHolder<>();
		final ViewHolder<EnButton> back = new ViewHolder<>();
		final ViewHolder<EnButton> button = new ViewHolder<>();
		final ViewHolder<EnButton> gallery_button = new ViewHolder<>();
		/**
		 * JPEG quality on the camera API's 1 to 100 scale, applied when a camera opens.
		 */
		public static final int JPEG_QUALITY = 50;
		OrientationManager orientationManager = null;
		public CameraPageFragment() {
			camera_opened = new CameraOpenListener(this);
		}

		/**
		 * Set only by askPermission. Until it is true, openCamera does nothing.
		 */
		private boolean acceptedPermissions = false;

		@Override
		public View onCreateView(@NonNull final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
			final CameraPageFragment fragment = this;
			orientationManager = new OrientationManager(inflater.getContext(), orientationChangeListener);
			final View view = inflater.inflate(R.layout.page_camera, container, false);
			surface.setHandle((EnSurfaceView) view.findViewById(R.id.page_camera_preview));
			surface.getHandle().setVisibility(View.GONE);
			// The preview stays GONE for 400 ms after the view is created. The runnable reads the
			// view through the holder when it runs, since onDestroyView may have cleared it in
			// between.
			surface.getHandle().postDelayed(new Runnable() {
				@Override
				public void run() {
					surface.withHandle(new com.jalriro.util.Callback<EnSurfaceView>() {
						@Override
						public void onCallback(EnSurfaceView enSurfaceView) {
							enSurfaceView.setVisibility(View.VISIBLE);
						}
					});
				}
			}, 400);
			view.findViewById(R.id.page_camera_button_background).setOnClickListener(squelch);
			back.setView(view.findViewById(R.id.page_camera_back)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					fragment.onBack();
				}
			});
			flash.setView(view.findViewById(R.id.page_camera_flash)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					fragment.onFlash();
				}
			});
			flip.setView(view.findViewById(R.id.page_camera_flip)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					fragment.onFlip();
				}
			});
			final EnImageButton camera_snap = view.findViewById(R.id.page_camera_snap);
			camera_snap.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (camera_handle != null) {
						// The start time is recorded before the capture so the picture callbacks
						// can log elapsed time.
						benchmark = Calendar.getInstance().getTimeInMillis();
						Log.i(TAG, "start taking picture!");
						camera_handle.takePicture(picture_callback);
					}
				}
			});
			final View exposure_view = view.findViewById(R.id.page_camera_exposure);
			exposure_view.setOnClickListener(squelch);
			exposureSeek = exposure_view.findViewById(R.id.page_camera_exposure_seek);
			exposureSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (camera_handle != null && fromUser) {
						Camera.Parameters params = camera_handle.getParameters();
						if (params == null) return;
						// The bar runs from 0 to max−min, so progress is an offset from the
						// minimum. Example: a range of −12..12 and progress 6 gives −6, clamped to
						// the range.
						params.setExposureCompensation(Math.max(params.getMinExposureCompensation(), Math.min(params.getMinExposureCompensation() + progress, params.getMaxExposureCompensation())));
						camera_handle.setParameters(params);
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {

				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {

				}
			});
			exposure.setHandle(new Pair<View, SeekBar>(exposure_view, exposureSeek));
			// Usually returns early here because no camera is open yet; CameraOpenListener calls
			// it again once one is.
			updateZoom();
			message.setView(view.findViewById(R.id.page_camera_message)).setOnClickListener(squelch);
			title.setView(view.findViewById(R.id.page_camera_title)).setOnClickListener(squelch);
			this.button.setView(view.findViewById(R.id.page_camera_button)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The main button works with no camera at all but is ignored during a capture.
					if (camera_handle == null || camera_handle.getState() != CameraHandle.CameraState.TAKING_PICTURE) {
						page.trigger("button");
					}
				}
			});
			gallery_button.setView(view.findViewById(R.id.page_camera_gallery_button)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Unlike the main button, the gallery button needs an open camera.
					if (camera_handle != null && camera_handle.getState() != CameraHandle.CameraState.TAKING_PICTURE) {
						page.trigger("gallery");
					}
				}
			});

			Resources r = view.getResources();
			int cameraSmallButtonSize = r.getDimensionPixelSize(R.dimen.cameraSmallButtonSize);
			int cameraSmallButtonMargin = r.getDimensionPixelSize(R.dimen.cameraSmallButtonMargin);
			int cameraLargeButtonSize = r.getDimensionPixelSize(R.dimen.cameraLargeButtonSize);
			int cameraLargeButtonMargin = r.getDimensionPixelSize(R.dimen.cameraLargeButtonMargin);
			int skipLarge = r.getDimensionPixelSize(R.dimen.skipLarge);

			// Three placements are built for each movable view: left-handed, vertical and
			// horizontal. The snap button is large; flip sits below it and flash above it.
			// UiOrientation picks among them as the device turns.
			RelativeLayout.LayoutParams snapButtonHorizontal = new RelativeLayout.LayoutParams(cameraLargeButtonSize, cameraLargeButtonSize);
			snapButtonHorizontal.setMargins(0, 0, cameraLargeButtonMargin, 0);
			snapButtonHorizontal.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			snapButtonHorizontal.addRule(RelativeLayout.CENTER_VERTICAL);

			RelativeLayout.LayoutParams snapButtonTopSmall = new RelativeLayout.LayoutParams(cameraSmallButtonSize, cameraSmallButtonSize);
			snapButtonTopSmall.setMargins(0, skipLarge, cameraSmallButtonMargin, skipLarge);
			snapButtonTopSmall.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			snapButtonTopSmall.addRule(RelativeLayout.ABOVE, camera_snap.getId());

			RelativeLayout.LayoutParams snapButtonBottomSmall = new RelativeLayout.LayoutParams(cameraSmallButtonSize, cameraSmallButtonSize);
			snapButtonBottomSmall.setMargins(0, skipLarge, cameraSmallButtonMargin, skipLarge);
			snapButtonBottomSmall.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			snapButtonBottomSmall.addRule(RelativeLayout.BELOW, camera_snap.getId());

			RelativeLayout.LayoutParams titleHorizontal = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			titleHorizontal.setMargins(skipLarge, 0, skipLarge, skipLarge);
			titleHorizontal.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

			RelativeLayout.LayoutParams snapButtonVerticalLarge = new RelativeLayout.LayoutParams(cameraLargeButtonSize, cameraLargeButtonSize);
			snapButtonVerticalLarge.setMargins(0, 0, 0, cameraLargeButtonMargin);
			snapButtonVerticalLarge.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			snapButtonVerticalLarge.addRule(RelativeLayout.CENTER_HORIZONTAL);

			RelativeLayout.LayoutParams snapButtonVerticalSmallRight = new RelativeLayout.LayoutParams(cameraSmallButtonSize, cameraSmallButtonSize);
			snapButtonVerticalSmallRight.setMargins(skipLarge, 0, skipLarge, cameraSmallButtonMargin);
			snapButtonVerticalSmallRight.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			snapButtonVerticalSmallRight.addRule(RelativeLayout.RIGHT_OF, camera_snap.getId());

			RelativeLayout.LayoutParams snapButtonVerticalSmallLeft = new RelativeLayout.LayoutParams(cameraSmallButtonSize, cameraSmallButtonSize);
			snapButtonVerticalSmallLeft.setMargins(skipLarge, 0, skipLarge, cameraSmallButtonMargin);
			snapButtonVerticalSmallLeft.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			snapButtonVerticalSmallLeft.addRule(RelativeLayout.LEFT_OF, camera_snap.getId());

			RelativeLayout.LayoutParams titleVertical = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			titleVertical.setMargins(skipLarge, 0, skipLarge, skipLarge);
			titleVertical.addRule(RelativeLayout.ABOVE, camera_snap.getId());

			RelativeLayout.LayoutParams snapButtonLeft = new RelativeLayout.LayoutParams(cameraLargeButtonSize, cameraLargeButtonSize);
			snapButtonLeft.setMargins(cameraLargeButtonMargin, 0, 0, 0);
			snapButtonLeft.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			snapButtonLeft.addRule(RelativeLayout.CENTER_VERTICAL);

			RelativeLayout.LayoutParams snapButtonTopSmallLeft = new RelativeLayout.LayoutParams(cameraSmallButtonSize, cameraSmallButtonSize);
			snapButtonTopSmallLeft.setMargins(cameraSmallButtonMargin, skipLarge, 0, skipLarge);
			snapButtonTopSmallLeft.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			snapButtonTopSmallLeft.addRule(RelativeLayout.ABOVE, camera_snap.getId());

			RelativeLayout.LayoutParams snapButtonBottomSmallLeft = new RelativeLayout.LayoutParams(cameraSmallButtonSize, cameraSmallButtonSize);
			snapButtonBottomSmallLeft.setMargins(cameraSmallButtonMargin, skipLarge, 0, skipLarge);
			snapButtonBottomSmallLeft.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			snapButtonBottomSmallLeft.addRule(RelativeLayout.BELOW, camera_snap.getId());

			RelativeLayout.LayoutParams titleLeft = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			titleLeft.setMargins(skipLarge, 0, skipLarge, skipLarge);
			titleLeft.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

			// The title uses NO_ROTATE, so only its placement changes; the buttons also rotate to
			// match orientation.
			ui_orientation = new UiOrientation(getActivity(), orientation_preference, new UiOrientation.OrientableView(flip.getView(), snapButtonBottomSmallLeft, snapButtonVerticalSmallLeft, snapButtonBottomSmall, UiOrientation.OrientableViewRotation.MATCH_ORIENTATION), new UiOrientation.OrientableView(flash.getView(), snapButtonTopSmallLeft, snapButtonVerticalSmallRight, snapButtonTopSmall, UiOrientation.OrientableViewRotation.MATCH_ORIENTATION), new UiOrientation.OrientableView(camera_snap, snapButtonLeft, snapButtonVerticalLarge, snapButtonHorizontal, UiOrientation.OrientableViewRotation.MATCH_ORIENTATION), new UiOrientation.OrientableView(title.getView(), titleLeft, titleVertical, titleHorizontal, UiOrientation.OrientableViewRotation.NO_ROTATE));
			if (orientationManager != null) {
				int accurate_orientation = orientationManager.getOrientation();
				// Applies the current orientation once, before any sensor callback arrives.
				ui_orientation.setOrientation(accurate_orientation, accurate_orientation);

			}
			return view;
		}

		@Override
		public void onDestroyView() {
			super.onDestroyView();
			// releaseCamera reads the surface holder, so it runs before surface.destroy().
			releaseCamera();
			orientationManager = null;
			ui_orientation = null;
			surface.destroy();
			back.destroy();
			flash.destroy();
			button.destroy();
			exposure.destroy();
			message.destroy();
			title.destroy();
		}

		@Override
		public void onPause() {
			super.onPause();
			if (orientationManager != null) orientationManager.disable();
			// The camera is freed whenever the page leaves the foreground, and onResume reopens
			// it.
			releaseCamera();
			if (camera_open_task != null) {
				camera_open_task.cancel(true);
				camera_open_task = null;
			}

		}

		@Override
		public int getOrientation() {
			// The page always reports portrait; rotation is handled by moving and rotating views
			// instead.
			return Configuration.ORIENTATION_PORTRAIT;
		}

		@Override
		public void onResume() {
			super.onResume();
			if (orientationManager != null) orientationManager.enable();
			// Skips the open when a camera is held or an open is pending. With a null id no
			// specific camera is requested.
			if (camera_handle == null && camera_open_task == null)
				openCamera(null);
		}

		@Override
		public void onDisappear(Jalriro a, FragmentTransaction ft) {
			super.onDisappear(a, ft);
			if (surface.getHandle() != null)
				surface.getHandle().setVisibility(View.GONE);
		}

		@Override
		public boolean onBack() {
			if (camera_handle == null || camera_handle.getState() != CameraHandle.CameraState.TAKING_PICTURE) {
				page.trigger("back");
			}
			// Back is always consumed here; the script only hears of it when no capture is under
			// way.
			return true;
		}

		/**
		 * Despite its name, it only configures the exposure bar. Its maximum is max−min and its
		 * progress is current−min, so −12..12 at 0 gives max 24 and progress 12. When both limits
		 * are 0, the SeekBar itself is hidden and its container stays.
		 */
		final void updateZoom() {
			if (camera_handle == null) return;
			final Camera.Parameters params = camera_handle.getParameters();
			if (params == null) return;
			exposure.withHandle(new com.jalriro.util.Callback<Pair<View, SeekBar>>() {
				@Override
				public void onCallback(Pair<View, SeekBar> viewSeekBarPair) {
					if ((params.getMaxExposureCompensation() == 0) && (params.getMinExposureCompensation() == 0)) {
						viewSeekBarPair.second.setVisibility(View.GONE);
					} else {
						viewSeekBarPair.second.setMax(params.getMaxExposureCompensation() - params.getMinExposureCompensation());
						viewSeekBarPair.second.setProgress(params.getExposureCompensation() - params.getMinExposureCompensation());
					}
				}
			});
		}

		// Swallows clicks so they do not reach the preview underneath.
		View.OnClickListener squelch = new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
			}
		};


		/**
		 * Static, so it survives a new fragment and a new camera. Null tells CameraOpenListener to
		 * choose a default.
		 */
		static FlashMode current_flash = null;

		/**
		 * Offers only the modes the current camera lists, each converted with FlashMode.from, in
		 * the camera's order. The dialog receives this fragment through setOptions.
		 */
		public void onFlash() {
			if (camera_handle == null || camera_handle.getState() == CameraHandle.CameraState.TAKING_PICTURE) {
				return;
			}
			Camera.Parameters params = camera_handle.getParameters();
			if (params == null) return;
			List<String> flashes = params.getSupportedFlashModes();
			if (flashes == null) return;

			FlashMode[] modes = new FlashMode[flashes.size()];
			int index = 0;

			for (String flash : flashes) {
				modes[index] = FlashMode.from(flash);
				index++;
			}
			FlashDialog flashDialog = new FlashDialog();
			flashDialog.setOptions(this, modes);
			FragmentTransaction ft = getChildFragmentManager().beginTransaction();
			ft.add(flashDialog, null);
			ft.commitAllowingStateLoss();

		}

		/**
		 * Stores the mode and updates the button icon; a null mode hides the button.
		 */
		final void updateFlashMode(FlashMode flash) {
			current_flash = flash;
			this.flash.withView(new com.jalriro.util.Callback<EnImageButton>() {
				@Override
				public void onCallback(EnImageButton imageButton) {
					if (flash != null) {
						imageButton.setVisibility(View.VISIBLE);
						imageButton.setImageResource(flash.getDrawableID());
					} else {
						imageButton.setVisibility(View.INVISIBLE);

					}
				}
			});
		}

		/**
		 * The icon and shared mode change even when the camera is missing or capturing; only the
		 * write to the camera is skipped then.
		 */
		public void changeFlash(FlashMode flash) {
			updateFlashMode(flash);
			if (camera_handle == null || camera_handle.getState() == CameraHandle.CameraState.TAKING_PICTURE) {
				return;
			}
			Camera.Parameters params = camera_handle.getParameters();
			if (params != null) {
				params.setFlashMode(flash.getMode());
				camera_handle.setParameters(params);
			}
		}

		public void onFlip() {
			if (camera_handle == null || camera_handle.getState() == CameraHandle.CameraState.TAKING_PICTURE) {
				return;
			}
			// Cleared so the other camera picks its own default flash on open, since its supported
			// modes may differ.
			current_flash = null;
			int other_camera = (camera_handle.info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
			// openCamera releases the current camera first, so only one is held at a time.
			openCamera(other_camera);
		}

		/**
		 * The accurate angle drives the camera rotation, and both angles go to the view layout.
		 * The listener is a field so it exists when onCreateView passes it to OrientationManager.
		 */
		OrientationManager.OrientationChangeListener orientationChangeListener = new OrientationManager.OrientationChangeListener() {
			@Override
			public void onOrientationChanged(int accurate_orientation, int natural_orientation) {
				if (camera_handle != null) {
					camera_handle.updateCameraOrientation(accurate_orientation);
				}
				if (ui_orientation != null) {
					ui_orientation.setOrientation(natural_orientation, accurate_orientation);
				}
			}
		};

		final void updateFlip() {
			final CameraPageFragment that = this;
			flip.withView(new com.jalriro.util.Callback<EnImageButton>() {
				@Override
				public void onCallback(EnImageButton imageButton) {
					if (that.camera_handle != null) {
						imageButton.setVisibility(View.VISIBLE);
						// The icon reflects the facing of the camera now in use.
						imageButton.setImageResource(that.camera_handle.info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? R.drawable.camera_flip_front : R.drawable.camera_flip_back);
					} else {
						imageButton.setVisibility(View.INVISIBLE);
					}
				}
			});
		}

		Camera.PictureCallback picture_callback = new Camera.PictureCallback() {
			@Override
			public void onPictureTaken(final byte[] bytes, final Camera camera) {
				Log.d(TAG, "takePicture " + (Calendar.getInstance().getTimeInMillis() - benchmark) + "ms");
				FragmentActivity activity = getActivity();
				// The JPEG bytes are saved off the callback, and the result comes back through
				// picture_saved_callback.
				new CameraPictureTask(picture_saved_callback, activity, save_photos).execute(bytes);
			}
		};

		CameraPictureTask.PictureSavedCallback picture_saved_callback = new CameraPictureTask.PictureSavedCallback() {

			@Override
			public void onPictureSaved(final PictureResult result) {
				Log.d(TAG, "pictureSave " + (Calendar.getInstance().getTimeInMillis() - benchmark) + "ms");
				if (result != null) {
					// The file URI is built before the status is checked, so a result with a null
					// file would fail here for every status.
					String filename = Uri.fromFile(result.file).toString();
					// A broken picture restarts the preview so the user can try again. Good and
					// other results hand the file URI to the script instead.
					if (result.status == PictureHelp.PictureStatus.Broken) {
						page.trigger("picture-broken");
						if (camera_handle != null)
							camera_handle.startPreview();
					} else if (result.status == PictureHelp.PictureStatus.Good) {
						page.trigger("picture-taken", filename);
					} else {
						page.trigger("picture-corrupt", filename);
					}
				} else {
					// A null result is treated as a save failure.
					onError();
				}
			}

			@Override
			public void onMultiplePicturesSaved(ArrayList<File> images) {
				Log.d(TAG, "pictureSave " + (Calendar.getInstance().getTimeInMillis() - benchmark) + "ms");
				JSONArray arr = new JSONArray();
				// Each saved file becomes its file URI string in the event's JSON array, in list
				// order.
				for (File image: images) {
					arr.put(Uri.fromFile(image).toString());
				}
				page.trigger("multiple-pictures-taken", arr);
			}

			@Override
			public void onError() {
				new AlertDialog.Builder(getActivity()).setTitle(R.string.error_picture_save_title).setMessage(R.string.error_picture_save_message).setNeutralButton(R.string.dismiss, null).show();
				// The preview is restarted after the error dialog so capture can continue.
				if (camera_handle != null)
					camera_handle.startPreview();

			}
		};

		private SeekBar exposureSeek;


		@Override
		public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
			// Any successful result with data is treated as a gallery pick; the request code is
			// not checked. The pick goes through the same saved-picture callback as a camera shot.
			if (resultCode == Activity.RESULT_OK && data != null) {
				FragmentActivity activity = getActivity();
				CameraExternalImageTask task = new CameraExternalImageTask(activity, resultCode, data, picture_saved_callback);
				task.execute();
			}
		}

		private void openCamera(@Nullable Integer id) {
			// Releasing first cancels any earlier pending open, so a flip during an open does not
			// leave two tasks running.
			releaseCamera();
			if (acceptedPermissions) {
				camera_open_task = new CameraOpenTask(id, camera_opened);
				camera_open_task.execute();
			}
		}


		private void releaseCamera() {
			// The surface is detached before the handle is released, so the preview no longer
			// points at a released camera.
			if (surface.getHandle() != null)
				surface.getHandle().setCameraHandle(null);
			if (camera_handle != null) {
				camera_handle.release();
				camera_handle = null;
			}
			if (camera_open_task != null) {
				camera_open_task.cancel(true);
				camera_open_task = null;
			}
		}
	}

	@NonNull
	private Jalriro activity = EventLoop.getActivity();
	private CameraPageFragment fragment;

	public CameraPage() {
		fragment = new CameraPageFragment();
		// Links the fragment back to this page, so its page.trigger calls reach the script.
		fragment.page = this;
	}


	public void askPermission(@NonNull final Thunk done) {
		final String[] permissions = {Manifest.permission.CAMERA};
		final CameraPage page = this;
		activity.requestPermissions(permissions).done(new Jalriro.PermissionsHandler() {
			@Override
			public void onPermissionsResult(@NonNull String[] perms) {
				// Only an exact match of the returned array with the requested one counts as
				// granted. On a match the camera opens at once.
				if (Arrays.equals(permissions, perms)) {
					page.fragment.acceptedPermissions = true;
					page.fragment.openCamera(null);
				}
				// The thunk gets the grant result as a boolean and is disposed right after, so it
				// runs once.
				EventLoop.runThunk(EventLoop.ThunkMode.EXCLUSIVE, done, Arrays.equals(permissions, perms));
				EventLoop.disposeThunk(done);
			}
		});
	}

	public void setStickyOrientation(final String phoneOrientation) {
		final CameraPage page = this;
		EventLoop.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A null value means right. Any other value must be an exact OrientationPreference
				// name, or valueOf throws.
				page.fragment.orientation_preference = (phoneOrientation == null) ? UiOrientation.OrientationPreference.right : UiOrientation.OrientationPreference.valueOf(phoneOrientation);

			}
		});
	}

	public void setZeroShutterLag(final boolean allow) {
		final CameraPage page = this;
		EventLoop.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.i("DEBUG", "ZSL: " + allow);
				page.fragment.use_zsl = allow;

			}
		});
	}

	public void setSavePhotos(final boolean save_photos) {
		if (save_photos) {
			// Saving is turned on only if both storage permissions come back exactly as requested;
			// any other answer turns it off.
			final String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
			final CameraPage page = this;
			this.activity.requestPermissions(permissions).done(new Jalriro.PermissionsHandler() {
				@Override
				public void onPermissionsResult(@NonNull String[] perms) {
					if (Arrays.equals(permissions, perms)) {
						EventLoop.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								page.fragment.save_photos = true;

							}
						});
					} else {
						page.fragment.save_photos = false;
					}
				}
			});
		} else {
			fragment.save_photos = false;
		}
	}


	@Override
	public BaseFragment getFragment() {
		return fragment;
	}

	/**
	 * Maps a script-side color name to the colors for the back button and the main button. valueOf
	 * on any name other than black or primary throws.
	 */
	enum CameraButtonColor {
		black {
			@Override
			EnButton.ButtonColor getBackColor() {
				return EnButton.ButtonColor.left_transparent_black;
			}

			@Override
			EnButton.ButtonColor getColor() {
				return EnButton.ButtonColor.black;
			}
		},
		primary {
			@Override
			EnButton.ButtonColor getBackColor() {
				return EnButton.ButtonColor.left_transparent_primary;
			}

			@Override
			EnButton.ButtonColor getColor() {
				return EnButton.ButtonColor.primary;
			}
		};

		abstract EnButton.ButtonColor getBackColor();

		abstract EnButton.ButtonColor getColor();
	}

	public void setBack(final String text, final String color) {
		final CameraPage page = this;
		EventLoop.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				page.fragment.back.withView(new com.jalriro.util.Callback<EnButton>() {
					@Override
					public void onCallback(EnButton enButton) {
						// The back button uses the left-transparent variant of the chosen color.
						enButton.setButtonColor(CameraButtonColor.valueOf(color).getBackColor());
						ViewHolder.setTextHelper(enButton, text);
					}
				});

			}
		});
	}

	public void setButton(final String text, final String color) {
		final CameraPage page = this;
		EventLoop.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				page.fragment.button.withView(new com.jalriro.util.Callback<EnButton>() {
					@Override
					public void onCallback(EnButton enButton) {
						enButton.setButtonColor(CameraButtonColor.valueOf(color).getColor());
						ViewHolder.setTextHelper(enButton, text);
					}
				});

			}
		});
	}

	public void setMessage(final String text) {
		final CameraPage page = this;
		EventLoop.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				page.fragment.message.withView(new com.jalriro.util.Callback<EnTextView>() {
					@Override
					public void onCallback(EnTextView enTextView) {
						ViewHolder.setTextHelper(enTextView, text);
					}
				});

			}
		});
	}

	public void setFrontCameraMessage(final String text) {
		final CameraPage page = this;
		EventLoop.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The front-camera hint is shown only on devices with more than one camera.
				if (Camera.getNumberOfCameras() > 1) {
					page.fragment.message.withView(new com.jalriro.util.Callback<EnTextView>() {
						@Override
						public void onCallback(EnTextView enTextView) {
							ViewHolder.setTextHelper(enTextView, text);
						}
					});
				}

			}
		});
	}

	public void setTitle(final String text) {
		final CameraPage page = this;
		EventLoop.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				page.fragment.title.withView(new com.jalriro.util.Callback<EnTextView>() {
					@Override
					public void onCallback(EnTextView enTextView) {
						ViewHolder.setTextHelper(enTextView, text);
					}
				});

			}
		});
	}

	public void setAllowGallery(final boolean allow) {
		final CameraPage page = this;
		page.fragment.gallery_button.withView(new com.jalriro.util.Callback<com.jalriro.ui.EnButton>() {
			@Override
			public void onCallback(EnButton enButton) {
				// Hidden uses GONE, so the button also gives up its layout space.
				enButton.setVisibility(allow? View.VISIBLE : View.GONE);
			}
		});
	}

	public void openGallery(@NonNull JSONObject params) {
		final Intent i = new Intent(Intent.ACTION_GET_CONTENT);

		final boolean multiple = params.optBoolean("multiple", false);
		// Multiple selection needs API 18. On older devices the flag is skipped and a single image
		// is picked.
		if (multiple && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
		}
		i.setType("image/*");
		// Started from the fragment, so the result arrives in CameraPageFragment.onActivityResult.
		fragment.startActivityForResult(i, REQ_CODE_PICK_IMAGE);
	}
}
