/*
 * A full-screen picture pager. Script code supplies the pictures and chooses which controls
 * appear, and it receives "back", "delete", "button", "rotate", "downloadStart" and
 * "downloadComplete" events. The page's setters store specs on the fragment on the UI thread and
 * call the matching update method. Each update method does nothing until the view exists and is
 * run again from onCreateView. Each pager page is a view holder that loads its bitmap on the
 * Picture thread pool, holds a reference-counted RefBitmap, and can rotate the picture by 90
 * degrees and compress it to JPG, or save it.
 */
package com.jalriro.page;

import android.Manifest;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.jalriro.Jalriro;
import com.jalriro.R;
import com.jalriro.en8.Thunk;
import com.jalriro.imagezoom.ImageViewTouch;
import com.jalriro.imagezoom.ImageViewTouchBase;
import com.jalriro.jsenv.EventLoop;
import com.jalriro.model.picture.Picture;
import com.jalriro.model.picture.bitmap.RefBitmap;
import com.jalriro.model.picture.sample.SampleSizeComputer;
import com.jalriro.page.internal.BaseFragment;
import com.jalriro.page.internal.BasePage;
import com.jalriro.page.internal.pictureviewer.BitmapSaveTask;
import com.jalriro.page.internal.pictureviewer.PictureCompressTask;
import com.jalriro.page.internal.pictureviewer.PictureSaveErrorDialog;
import com.jalriro.page.internal.pictureviewer.PictureViewerTask;
import com.jalriro.ui.EnRecyclerView;

import java.util.Arrays;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONObject;

public class GalleryPage extends BasePage {

	private GalleryPageFragment fragment = new GalleryPageFragment();

	public GalleryPage(){
		super();
		fragment.setParent(this);
	}

	@Override
	public BaseFragment getFragment() {
		return fragment;
	}

	public void setPictures(final JSONArray spec_pictures, final long spec_index){
		EventLoop.runOnUiThread(() -> {
			fragment.spec_pictures = spec_pictures;
			// The index is applied by updatePager once the adapter holds the new pictures.
			fragment.spec_index = (int) spec_index;
			fragment.updatePager();
		});
	}

	public void setButton(final String label){
		EventLoop.runOnUiThread(() -> {
			fragment.spec_button = label;
			fragment.updateButton();
		});
	}

	public void showDelete(final boolean delete){
		EventLoop.runOnUiThread(() -> {
			fragment.spec_delete = delete;
			fragment.updateDelete();
		});
	}

	public void showRotate(final boolean rotate){
		EventLoop.runOnUiThread(() -> {
			fragment.spec_rotate = rotate;
			fragment.updateRotate();
			// The download button's alignment depends on whether rotate is shown, so it is updated
			// here too.
			fragment.updateDownload();
		});
	}

	public void showDownload(final boolean download){
		EventLoop.runOnUiThread(() -> {
			fragment.spec_download = download;
			fragment.updateDownload();
		});
	}

	/**
	 * Saves the bitmap of the page currently shown and reports "downloadComplete".
	 */
	public void downloadPhoto() {
		fragment.downloadPicture();
	}

	public void askPermission(@NonNull final Thunk thunk) {
		Jalriro activity = EventLoop.getActivity();
		String[] target = new String[] { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE };

		activity.requestPermissions(target)
			.done(entry -> {
				// Access counts as granted only when the returned array equals the requested one
				// element by element and in the same order. The thunk is disposed after it runs.
				Boolean accepted = Arrays.equals(target, entry);
				EventLoop.runThunk(EventLoop.ThunkMode.INCLUSIVE, thunk, accepted);
				EventLoop.disposeThunk(thunk);
			});
	}

	static class GalleryRecyclerViewHolder extends RecyclerView.ViewHolder {

		private ImageViewTouch viewer;
		/**
		 * Degrees applied to this page's picture. It is 0 or a negative multiple of 90 down to
		 * -270, and it resets to 0 when the holder is recycled.
		 */
		private int rotation;
		@Nullable private JSONObject spec;
		private final SampleSizeComputer sampler = new SampleSizeComputer();
		/**
		 * Reference-counted bitmap. The holder calls decrement whenever it lets go of one.
		 */
		private RefBitmap bitmap;

		/**
		 * The pending load on Picture.threadpool. It is cancelled before a new load starts and on
		 * recycle.
		 */
		private Future<?> task;

		private ProgressBar loading;

		GalleryRecyclerViewHolder(@NonNull View v) {
			super(v);
			loading = (ProgressBar) v.findViewById(R.id.page_gallery_picture_loading);
			viewer = (ImageViewTouch) v.findViewById(R.id.page_gallery_picture_viewer);
			viewer.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
		}

		void onBind(@Nullable final JSONObject spec){
			// A null spec, from a position with no JSON object, shows the loading spinner instead.
			if( spec == null )
				loadingImage();
			else {
				this.spec = spec;
				updateViewer(result -> {
					// Releases the previous bitmap before taking the new one, so the holder keeps
					// at most one reference.
					unloadBitmap();
					bitmap = result;
					imageLoaded();
				});
			}
		}

		void onRecycle(){
			rotation = 0;
			clear();
		}

		private void clear() {
			if( task != null ){
				task.cancel(true);
				task = null;
			}

			unloadBitmap();
		}

		private void loadingImage(){
			loading.setVisibility(View.VISIBLE);
			viewer.setImageBitmap(null);
			viewer.setVisibility(View.INVISIBLE);
		}

		private void imageLoaded(){
			if( bitmap == null )
				return;

			loading.setVisibility(View.INVISIBLE);
			viewer.setImageBitmap(bitmap.getBitmap());
			viewer.setVisibility(View.VISIBLE);
			// Fades in only when the bitmap was not already cached for this sample size and
			// rotation, so cached pictures appear without animation.
			if(!new Picture(this.spec).isBitmapCached(sampler, rotation))
				viewer.startAnimation(Jalriro.fadeInAnimation());
		}

		private void unloadBitmap(){
			if( bitmap != null )
				bitmap.decrement();
			bitmap = null;
		}

		private void updateViewer(@NonNull PictureViewerTask.OnPictureViewerDone callback) {
			clear();
			final Context context = viewer.getContext();
			Picture picture = new Picture(this.spec);
			final PictureViewerTask task = new PictureViewerTask(context, picture, this.rotation, callback);
			this.task = Picture.threadpool.submit(task);
		}

		public void rotate(@NonNull PictureCompressTask.OnPictureCompressDone callback){
			clear();
			loadingImage();
			// Java's % keeps the sign of the dividend. Repeated taps go 0, -90, -180, -270, and
			// then -360 % 360 gives 0.
			rotation -= 90;

			// keep the rotation within one full turn
			rotation %= 360;

			// The lambda's viewer is the loaded RefBitmap, not the image view field, which is
			// reached here as this.viewer. The bitmap is handed to PictureCompressTask, which
			// writes a JPG into the app's files directory, and then this reference is decremented.
			updateViewer(viewer -> {
				if(viewer != null){
					new PictureCompressTask( viewer, this.viewer.getContext().getFilesDir(), PictureCompressTask.FileFormat.JPG, callback).execute();
					viewer.decrement();
				}
			});
		}

		@SuppressWarnings("WeakerAccess")
		public void download(@NonNull BitmapSaveTask.OnBitmapSaveDone on_bitmap_cache_save){
			if( viewer == null )
				return;

			// Saves whichever bitmap this holder currently holds.
			new BitmapSaveTask(viewer.getContext(), on_bitmap_cache_save).execute(bitmap);
		}
	}

	static class GalleryRecyclerAdapter extends RecyclerView.Adapter<GalleryRecyclerViewHolder> {

		/**
		 * Starts empty, so the pager shows no pages until setData is called.
		 */
		private JSONArray data = new JSONArray();

		@NonNull
		@Override
		public GalleryRecyclerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
			final View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.page_gallery_picture, parent, false);
			return new GalleryRecyclerViewHolder(v);
		}

		@Override
		public void onBindViewHolder(@NonNull GalleryRecyclerViewHolder holder, int position) {
			holder.onBind(data.optJSONObject(position));
		}

		@Override
		public void onViewRecycled(@NonNull GalleryRecyclerViewHolder holder) {
			holder.onRecycle();
		}

		@Override
		public int getItemCount() {
			return data.length();
		}

		public void setData(JSONArray data) {
			this.data = data;
			// Rebinds every page, which starts a fresh load for each holder that is bound.
			notifyDataSetChanged();
		}
	}

	public static class GalleryPageFragment extends BaseFragment {
		private GalleryPage parent;

		private EnRecyclerView pager = null;
		private GalleryRecyclerAdapter adapter = null;
		private JSONArray spec_pictures = null;
		private int spec_index = 0;
		private Button button = null;
		private String spec_button = null;
		private View delete = null;
		private View rotate = null;
		private View download = null;
		/**
		 * All three controls are shown until script code hides them.
		 */
		private boolean spec_delete = true;
		private boolean spec_rotate = true;
		private boolean spec_download = true;

		public void setParent(GalleryPage parent){
			this.parent = parent;
		}

		@Override
		public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			final View v = inflater.inflate(R.layout.page_gallery, container, false);

			TextView backButton = (TextView) v.findViewById(R.id.page_gallery_back);
			backButton.setOnClickListener(v1 -> parent.trigger("back"));

			delete = v.findViewById(R.id.page_gallery_delete);
			delete.setOnClickListener(v15 -> {
				if (pager != null) {
					// Delete and button events carry the adapter position of the visible page as a
					// long.
					int position = pager.getCurrentItemAdapterPosition();
					parent.trigger("delete", (long) position);
				}
			});
			updateDelete();

			button = (Button) v.findViewById(R.id.page_gallery_button);
			button.setOnClickListener(v12 -> {
				if(pager != null) {
					int position = pager.getCurrentItemAdapterPosition();
					parent.trigger("button", (long) position);
				}
			});
			updateButton();

			rotate = v.findViewById(R.id.page_gallery_rotate);
			rotate.setOnClickListener(v13 -> {
				if(pager == null || adapter == null)
					return;

				// switch the back button's text to the save label
				backButton.setText(R.string.save);

				int position = pager.getCurrentItemAdapterPosition();

				RecyclerView.ViewHolder viewholder = pager.findViewHolderForAdapterPosition(position);
				if( viewholder != null ) {
					GalleryRecyclerViewHolder page_viewholder = (GalleryRecyclerViewHolder) viewholder;
					page_viewholder.rotate(result -> {
						if( result == null )
							getChildFragmentManager().beginTransaction().add(new PictureSaveErrorDialog(), "pictureSaveError").commitAllowingStateLoss();
						else
							parent.trigger("rotate", position, result);
					});
				}
			});
			updateRotate();

			download = v.findViewById(R.id.page_gallery_download);
			download.setOnClickListener(v14 -> parent.trigger("downloadStart"));
			updateDownload();

			initializePhotoPager(v);

			return v;
		}

		private void initializePhotoPager(@NonNull final View v) {
			pager = (EnRecyclerView) v.findViewById(R.id.page_gallery_pager);
			pager.setPagerButtons(v.findViewById(R.id.page_gallery_prev), v.findViewById(R.id.page_gallery_next));
			adapter = new GalleryRecyclerAdapter();
			pager.setAdapter(adapter);

			// Applies pictures that were set before the view was created.
			updatePager();
		}

		private void updatePager() {
			if(adapter == null || pager == null || spec_pictures == null)
				return;

			adapter.setData(spec_pictures);
			pager.setCurrentItem(spec_index);
		}

		@Override
		public void onDestroyView() {
			super.onDestroyView();
			pager.onDestroyParentView();

			pager = null;
			adapter = null;
			button = null;
			delete = null;
			download = null;
		}

		private void updateButton(){
			if(button == null)
				return;

			if( spec_button == null )
				button.setVisibility(View.GONE);
			else {
				button.setText(spec_button);
				button.setVisibility(View.VISIBLE);
			}
		}

		private void updateDelete(){
			if(delete == null)
				return;

			delete.setVisibility(spec_delete ? View.VISIBLE : View.GONE);
		}

		private void updateRotate(){
			if(rotate == null)
				return;

			rotate.setVisibility(spec_rotate ? View.VISIBLE : View.GONE);
		}

		private void updateDownload(){
			if(download == null)
				return;

			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) download.getLayoutParams();
			// When rotate is hidden, download moves to the parent's right edge. Passing 0 removes
			// the rule.
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, spec_rotate ? 0 : RelativeLayout.TRUE);
			download.setLayoutParams(params);

			download.setVisibility(spec_download ? View.VISIBLE : View.GONE);
		}

		private void downloadPicture() {
			if (pager == null || adapter == null) {
				return;
			}
			int position = pager.getCurrentItemAdapterPosition();
			RecyclerView.ViewHolder viewholder = pager.findViewHolderForAdapterPosition(position);
			if (viewholder != null) {
				((GalleryRecyclerViewHolder) viewholder).download((result) -> parent.trigger("downloadComplete", result != null));
			}
		}
	}

}
