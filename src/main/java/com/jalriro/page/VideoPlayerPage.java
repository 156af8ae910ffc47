/*
 * Shows one video with a back button, an optional top button and a download button, all configured
 * from outside through the page's setters. Each setter stores a spec field on the fragment and
 * then, on the UI thread, calls the matching update method. Every update method returns early
 * while its view is missing, so specs set before the view exists are applied when onCreateView
 * runs. User actions leave the page as named events through trigger: "back", "button",
 * "startDownload", and "downloadComplete" carrying a success flag after a save. Local videos are
 * saved straight away, while remote ones only raise "startDownload".
 */
package com.jalriro.page;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.VideoView;

import androidx.annotation.NonNull;

import com.jalriro.Jalriro;
import com.jalriro.R;
import com.jalriro.en8.Thunk;
import com.jalriro.jsenv.EventLoop;
import com.jalriro.model.Video;
import com.jalriro.page.internal.BaseFragment;
import com.jalriro.page.internal.BasePage;
import com.jalriro.page.video.VideoSaveTask;
import com.jalriro.ui.EnButton;
import com.jalriro.ui.EnButton2;
import com.jalriro.ui.EnTextView;

import java.util.Arrays;

import org.json.JSONObject;

public class VideoPlayerPage extends BasePage {
	@NonNull
	final Jalriro activity;

	VideoPlayerFragment fragment;

	public VideoPlayerPage() {
		// The activity is taken from the event loop when the page is constructed, and
		// askPermission later uses it to request permissions.
		activity = EventLoop.getActivity();
		fragment = new VideoPlayerFragment();
		// The back-reference lets the fragment's click handlers raise events and start saves on
		// this page.
		fragment.parent = this;
	}

	public void askPermission(@NonNull final Thunk thunk) {
		final String[] perms = {
			"android.permission.READ_EXTERNAL_STORAGE",
			"android.permission.WRITE_EXTERNAL_STORAGE"
		};
		// The thunk runs exactly once with the grant result and is then disposed, so the same
		// thunk cannot be passed in again.
		activity.requestPermissions(perms).done(response -> {
			// True only when the response holds the same two strings in the same order as the
			// request; a response with one entry, or with the entries swapped, gives false.
			boolean granted = Arrays.equals(perms, response);
			EventLoop.runThunk(EventLoop.ThunkMode.EXCLUSIVE, thunk, granted);
			EventLoop.disposeThunk(thunk);
		});
	}

	@Override
	public BaseFragment getFragment() {
		return fragment;
	}

	public void setVideo(final JSONObject videoSpec) {
		// The video spec is stored even when no view exists yet; updateViewer then does nothing,
		// and onCreateView loads the video later.
		EventLoop.runOnUiThread(() -> {
			fragment.spec_video = new Video(videoSpec);
			fragment.updateViewer();
		});
	}

	public void setButton(final String label, final String typeName) {
		EventLoop.runOnUiThread(() -> {
			fragment.spec_button = label;
			// typeName must be exactly "black" or "primary". Any other name makes valueOf throw
			// after the label has already been stored, so updateButton is not reached.
			fragment.spec_button_color = TopButtonColor.valueOf(typeName).getButtonColor();
			fragment.updateButton();
		});
	}

	public void setBack(final String label, final String typeName) {
		EventLoop.runOnUiThread(() -> {
			fragment.spec_back = label;
			// The same name rule as setButton applies, checked against the back-button colour set.
			fragment.spec_back_color = EnButtonBackColor.valueOf(typeName).getButtonColor();
			fragment.updateBack();
		});
	}

	public void saveToPhotos(String filePath) {
		EventLoop.runOnUiThread(() -> saveToPhotosByPath(Uri.parse(filePath).getPath()));
	}

	private void saveToPhotosByPath(final String path) {
		if(fragment != null)
			new VideoSaveTask(fragment.getContext(), uri -> {
				// A null uri from the save task is reported as a failed save and any other uri as
				// a success, both under the one "downloadComplete" event.
				if(uri == null) {
					trigger("downloadComplete", false);
				} else {
					trigger("downloadComplete", true);
				}
			}).execute(path);
	}

	/**
	 * The spec_ fields hold the wanted state apart from the views, so that state survives the view
	 * being destroyed and rebuilt.
	 */
	public static class VideoPlayerFragment extends BaseFragment {
		VideoPlayerPage parent;

		EnButton back = null;
		EnButton2 button = null;
		EnButton2 download = null;
		VideoView viewer = null;
		ProgressBar loading = null;
		EnTextView message = null;
		AlwaysVisibleMediaController controller = null;

		/**
		 * A null spec_button hides the top button. The download button starts visible, gray and
		 * labelled "Download".
		 */
		String spec_button = null;
		String spec_download = "Download";
		EnButton2.Button2Color spec_button_color = EnButton2.Button2Color.gray;
		EnButton2.Button2Color spec_download_color = EnButton2.Button2Color.gray;
		String spec_back = null;
		EnButton.ButtonColor spec_back_color = EnButton.ButtonColor.left_transparent_black;
		Video spec_video = null;

		@Override
		public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.page_video_player, container, false);

			back = view.findViewById(R.id.page_video_player_back);
			// A tap on the on-screen back button takes the same path as the system back key.
			back.setOnClickListener(v -> onBack());
			updateBack();

			button = view.findViewById(R.id.page_video_player_button);
			download = view.findViewById(R.id.page_video_player_download);

			download.setOnClickListener(v -> {
				// Taps are ignored until setVideo has supplied a spec.
				if(spec_video == null) return;
				if(spec_video.isLocal()) {
					parent.saveToPhotosByPath(spec_video.getUri().getPath());
				} else {
					parent.trigger("startDownload");
				}
			});
			updateDownload();

			button.setOnClickListener(v -> parent.trigger("button"));
			updateButton();

			message = view.findViewById(R.id.page_video_player_message);
			loading = view.findViewById(R.id.page_video_player_loading);
			viewer = view.findViewById(R.id.page_video_player_viewer);
			// The custom controller ignores ordinary hide calls, so the playback controls stay on
			// screen.
			controller = new AlwaysVisibleMediaController(getActivity());
			viewer.setMediaController(controller);
			viewer.setOnPreparedListener(mp -> {
				// show(0) shows the controller with no timeout, and the spinner is removed once
				// the video can play.
				if (controller != null) controller.show(0);
				if (loading != null) loading.setVisibility(View.GONE);
			});
			viewer.setOnErrorListener((mp, what, extra) -> {
				if (loading != null) loading.setVisibility(View.GONE);
				if (viewer != null) viewer.setVisibility(View.GONE);
				if (message != null) message.setVisibility(View.VISIBLE);
				// Returning true marks the error as handled, so VideoView skips its own error
				// handling; the page instead swaps the video for the message view.
				return true;
			});
			// Runs after the listeners are attached, so a spec set before the view existed is
			// loaded with them in place.
			updateViewer();

			return view;
		}

		@Override
		public void onDestroyView() {
			super.onDestroyView();

			// forceHide is required because hide() is overridden to do nothing.
			if (controller != null) controller.forceHide();
			if (viewer != null) viewer.stopPlayback();
			// Clearing the view fields turns every update method into a no-op until the next
			// onCreateView.
			back = null;
			button = null;
			download = null;
			loading = null;
			viewer = null;
			controller = null;
		}

		@Override
		public boolean onBack() {
			parent.trigger("back");
			// The back press is always consumed here; what happens next is left to whoever handles
			// the "back" event.
			return true;
		}

		private void updateButton() {
			if (button == null) return;

			if (spec_button == null) {
				button.setVisibility(View.GONE);
				return;
			}

			button.setColor(spec_button_color);
			button.setText(spec_button);
			button.setVisibility(View.VISIBLE);
		}

		private void updateDownload() {
			if (download == null) return;

			if (spec_download == null) {
				download.setVisibility(View.GONE);
				return;
			}

			download.setColor(spec_download_color);
			download.setText(spec_download);
			download.setVisibility(View.VISIBLE);
		}

		private void updateBack() {
			if (back == null) return;

			// Unlike updateButton, a null label leaves the back button exactly as inflated instead
			// of hiding it.
			if (spec_back != null) {
				back.setButtonColor(spec_back_color);
				back.setTextColor(spec_back_color.getTextColor(back.getContext().getResources()));
				back.setText(spec_back);
			}
		}

		private void updateViewer() {
			if (viewer == null) return;
			if (spec_video == null) return;
			if (spec_video.getUri() == null) return;

			viewer.setVideoURI(Uri.parse(spec_video.getUri().toString()));
			// Seeks to 1 ms without calling start, so nothing plays until the user works the
			// controller.
			viewer.seekTo(1);
		}
	}

	/**
	 * A MediaController that stays open until forceHide is called.
	 */
	public static class AlwaysVisibleMediaController extends MediaController {
		public AlwaysVisibleMediaController(Context context) {
			super(context);
		}

		@Override
		public void hide() {
			//don't hide
		}

		public void forceHide() {
			super.hide();
		}

		@Override
		public boolean dispatchKeyEvent(KeyEvent event) {
			// A back-key release inside the controller goes to the app's navigator; every other
			// key, including back-key presses, gets the default handling.
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
				EventLoop.navigatorBack();
				return true;
			}
			return super.dispatchKeyEvent(event);
		}
	}

	/**
	 * Maps the names accepted by setBack to back-button colours; "black" means the left
	 * transparent black style.
	 */
	public enum EnButtonBackColor {
		black { @Override public EnButton.ButtonColor getButtonColor() { return EnButton.ButtonColor.left_transparent_black; } },
		primary { @Override public EnButton.ButtonColor getButtonColor() { return EnButton.ButtonColor.primary; } };

		public abstract EnButton.ButtonColor getButtonColor();
	}

	/**
	 * Maps the names accepted by setButton to top-button colours; here "black" gives gray.
	 */
	public enum TopButtonColor {
		black { @Override public EnButton2.Button2Color getButtonColor() { return EnButton2.Button2Color.gray; } },
		primary { @Override public EnButton2.Button2Color getButtonColor() { return EnButton2.Button2Color.primary; } };

		public abstract EnButton2.Button2Color getButtonColor();
	}
}
