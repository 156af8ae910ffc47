/*
 * Shows a picture that the user can crop, then saves the crop as a JPG and reports its file path.
 * setPicture hands a Picture spec to the fragment on the UI thread. updateViewer then cancels any
 * pending load, releases the held bitmap and submits a PictureViewerTask to Picture.threadpool.
 * The task's callback stores the new RefBitmap and reveals the viewer. Tapping done cuts the
 * loaded bitmap to the viewer's cropped rectangle, compresses it with PictureCompressTask and
 * triggers "done" with the path. The fragment's bitmap, task and views are shared by these paths,
 * and onDestroyView releases them.
 */
package com.jalriro.page;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalriro.Jalriro;
import com.jalriro.R;
import com.jalriro.drawable.CropDrawable;
import com.jalriro.imagezoom.ImageViewTouchBase;
import com.jalriro.jsenv.EventLoop;
import com.jalriro.model.picture.Picture;
import com.jalriro.model.picture.bitmap.RefBitmap;
import com.jalriro.page.internal.BaseFragment;
import com.jalriro.page.internal.BasePage;
import com.jalriro.page.internal.pictureviewer.PictureCompressTask;
import com.jalriro.page.internal.pictureviewer.PictureViewerTask;
import com.jalriro.ui.EnCroppableImageViewTouch;

import java.util.concurrent.Future;

import org.json.JSONObject;

public class PictureCropPage extends BasePage {

    /**
     * Created together with the page; the constructor sets its back-reference so the fragment's
     * buttons can trigger events on this page.
     */
    private PictureCropFragment fragment = new PictureCropFragment();

    public PictureCropPage() {
        fragment.parent = this;
    }

    @Override
    public BaseFragment getFragment() { return fragment; }

    /**
     * The spec is stored and the viewer refreshed on the UI thread because updateViewer touches
     * views. If the view does not exist yet, updateViewer returns early and onCreateView loads the
     * stored spec later.
     */
    public void setPicture(final JSONObject spec_picture) {
        final PictureCropPage outer_this = this;
        EventLoop.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                outer_this.fragment.spec_picture = new Picture(spec_picture);
                outer_this.fragment.updateViewer();
            }
        });
    }

    public static class PictureCropFragment extends BaseFragment {

        private View           back = null;
        private View           done = null;
        private PictureCropPage parent;

        /**
         * Reference-counted bitmap that this fragment holds one count of; every replacement or
         * teardown path calls decrement before dropping it.
         */
        private RefBitmap bitmap = null;
        private Picture spec_picture = null;
        /**
         * Pending load submitted by updateViewer; kept so a newer picture or view teardown can
         * cancel it.
         */
        private Future<?> task = null;

        private ProgressBar loading = null;
        private EnCroppableImageViewTouch viewer = null;

        @Nullable
        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

            View v = inflater.inflate(R.layout.page_picturecrop, container, false);

            Resources res = v.getContext().getResources();
            v.findViewById(R.id.page_picturecrop_overlay).setBackgroundDrawable(
                    new CropDrawable(
                            res.getColor(R.color.overlayCrop),
                            res.getDimension(R.dimen.skipLarge),
                            res.getDimension(R.dimen.cropOverlayStrokeWidth)));

            back = v.findViewById(R.id.page_picturecrop_back);
            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    parent.trigger("back");
                }
            });

            done = v.findViewById(R.id.page_picturecrop_done);
            done.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Done does nothing until a picture has finished loading and the viewer still
                    // exists.
                    if(bitmap == null) return;
                    if(spec_picture == null) return;
                    if(viewer == null) return;

                    RectF cropped = viewer.getCroppedRect();
                    if(cropped == null) return;

                    // The crop rect is rounded to whole pixels. Width and height are each clamped
                    // to at least 1 and at most the source size left past the offset, so a 0.4 px
                    // wide selection becomes a 1 px wide crop.
                    int cropX = Math.min(bitmap.getBitmap().getWidth() - 1, (int) Math.round(cropped.left));
                    int cropY = Math.min(bitmap.getBitmap().getHeight() - 1, (int) Math.round(cropped.top));
                    // Example of the offset clamp: on a 1000 px wide source, a left edge of 999.6
                    // rounds to 1000, is clamped to 999, and the width is then limited to 1000 -
                    // 999 = 1.
                    Bitmap newpic = Bitmap.createBitmap(
                            bitmap.getBitmap(),
                            cropX,
                            cropY,
                            Math.min(bitmap.getBitmap().getWidth() - cropX, Math.max(1, (int) Math.round(cropped.width()))),
                            Math.min(bitmap.getBitmap().getHeight() - cropY, Math.max(1, (int) Math.round(cropped.height()))));

                    if(newpic == null) return;

                    // The crop is wrapped in its own RefBitmap, separate from the displayed one,
                    // and compressed to JPG in the app's files directory. The "done" event fires
                    // from the task's callback with the written path.
                    new PictureCompressTask(new RefBitmap(newpic), getActivity().getFilesDir(), PictureCompressTask.FileFormat.JPG,
                            path -> parent.trigger("done", path)).execute();

                }
            });

            loading = (ProgressBar) v.findViewById(R.id.page_picturecrop_loading);

            viewer = (EnCroppableImageViewTouch) v.findViewById(R.id.page_picturecrop_viewer);
            viewer.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);

            updateViewer();

            return v;
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();

            // The image is detached from the viewer before the held bitmap's count is dropped
            // further down.
            viewer.setImageBitmap(null);
            viewer = null;
            loading = null;

            back = null;
            done = null;

            // A load still in flight is cancelled. If its callback still runs, it finds the views
            // null and releases the result itself.
            if(task != null) {
                task.cancel(true);
                task = null;
            }

            if(bitmap != null) {
                bitmap.decrement();
                bitmap = null;
            }
        }

        private void updateViewer() {

            // Without views there is nothing to show, so the call is a no-op; onCreateView calls
            // this again once the views exist.
            if(viewer == null) return;
            if(loading == null) return;

            // cancel any old tasks if they're there
            if(task != null) {
                task.cancel(true);
                task = null;
            }

            // dump our bitmap if there is one
            if(bitmap != null) {
                bitmap.decrement();
                bitmap = null;
            }

            // fetch our new bitmap if there's a spec picture
            if(spec_picture == null || !spec_picture.isValid()) {
                // A missing or invalid spec leaves both the spinner and the viewer hidden.
                loading.setVisibility(View.INVISIBLE);
                viewer.setVisibility(View.GONE);
                return;
            }

            // The spinner shows and the viewer stays hidden until the load callback swaps them and
            // fades the viewer in.
            loading.setVisibility(View.VISIBLE);
            viewer.setVisibility(View.GONE);

            task = Picture.threadpool.submit(new PictureViewerTask(getActivity(), spec_picture, 0, result -> {

                // dump the old bitmap if there was one
                if(bitmap != null) bitmap.decrement();

                // store this in our bitmap
                bitmap = result;
                task = null;

                // if the views are gone, release the bitmap
                if(bitmap == null || loading == null || viewer == null) {
                    if(bitmap != null) {
                        bitmap.decrement();
                        bitmap = null;
                    }
                    return;
                }

                loading.setVisibility(View.INVISIBLE);
                viewer.setImageBitmap(bitmap, spec_picture.getTapPoint());
                viewer.setVisibility(View.VISIBLE);
                viewer.startAnimation(Jalriro.fadeInAnimation());
            }));
        }
    }
}
