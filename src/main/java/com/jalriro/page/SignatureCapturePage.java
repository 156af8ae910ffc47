/*
 * Shows a signature canvas and reports the user's actions to its page as events. The page and its
 * fragment are linked to each other in the constructor, and the fragment sends "back" and "done"
 * through the page's trigger. Saving compresses the canvas bitmap to a PNG in the app's files
 * directory on a background task, and the resulting file goes out with "done". Screen orientation
 * is locked while the canvas holds a drawing on API 18 and above, is forced to landscape for the
 * whole visit below that, and is put back when the page disappears.
 */
package com.jalriro.page;

import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentTransaction;

import com.jalriro.Jalriro;
import com.jalriro.R;
import com.jalriro.jsenv.EventLoop;
import com.jalriro.page.internal.BaseFragment;
import com.jalriro.page.internal.BasePage;
import com.jalriro.page.internal.pictureviewer.PictureCompressTask;
import com.jalriro.ui.EnSignatureView;
import com.jalriro.ui.EnTextView;
import com.jalriro.util.viewholder.ViewHolder;

public class SignatureCapturePage extends BasePage {
    private static final String TAG = "SignatureCapture";
    /**
     * Created eagerly so getFragment returns the same instance for the page's lifetime.
     */
    final SignatureCaptureFragment fragment = new SignatureCaptureFragment();

    public SignatureCapturePage() {
        // Back-link the fragment needs to fire the page's events; it must be set before any view
        // click can happen.
        fragment.page = this;
    }

    @Override
    public BaseFragment getFragment() {
        return fragment;
    }

    public void setTitle(final String title) {
        final SignatureCapturePage page = this;
        // The title change is posted to the UI thread and applied through the ViewHolder rather
        // than by touching the view directly.
        EventLoop.runOnUiThread(() -> page.fragment.title.withView(v -> ViewHolder.setTextHelper(v, title)));
    }

    public static class SignatureCaptureFragment extends BaseFragment {
        /**
         * Holder for the title view; released in onDestroyView.
         */
        ViewHolder<EnTextView> title = new ViewHolder<>();
        SignatureCapturePage page;
        EnSignatureView signature = null;
        /**
         * Non-null while a save is running; onSave uses it to ignore repeated taps on done.
         */
        PictureCompressTask saver = null;
        /**
         * Requested orientation to restore on disappear; -1 equals
         * ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, which is what gets restored if nothing was
         * captured.
         */
        private int oldOrientation = -1;

        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            final SignatureCaptureFragment fragment = this;
            View view = inflater.inflate(R.layout.page_signature_capture, container, false);

            fragment.signature = view.findViewById(R.id.page_signature_capture_canvas);
            fragment.title.setView(view.findViewById(R.id.page_signature_capture_title));

            // SCREEN_ORIENTATION_LOCKED exists only from API 18, hence the version check. When the
            // canvas first gets ink, the current request is remembered and rotation is frozen so
            // the drawing is not lost to a rotation; when it is cleared, the remembered request
            // comes back.
            fragment.signature.setOnDirtiedListener(dirtied -> {
                if (Build.VERSION.SDK_INT >= 18) {
                    if (dirtied) {
                        fragment.oldOrientation = fragment.getActivity().getRequestedOrientation();
                        fragment.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
                    } else {
                        fragment.getActivity().setRequestedOrientation(fragment.oldOrientation);
                    }
                }
            });

            view.findViewById(R.id.page_signature_capture_back).setOnClickListener(v -> fragment.page.trigger("back"));

            view.findViewById(R.id.page_signature_capture_clear).setOnClickListener(v -> {
                if(fragment.signature != null) fragment.signature.clear();
            });

            view.findViewById(R.id.page_signature_capture_done).setOnClickListener(v -> fragment.onSave());

            return view;
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            this.title.destroy();
            // cancel(true) may interrupt the running compression. Nulling the field lets onSave
            // start a new task once the view is recreated.
            if(this.saver != null) {
                this.saver.cancel(true);
                this.saver = null;
            }
        }

        @Override
        public void onAppear(Jalriro activity) {
            super.onAppear(activity);
            // Below API 18 the lock is unavailable, so landscape is forced for the whole visit
            // instead of only while drawing.
            if(Build.VERSION.SDK_INT < 18) {
                this.oldOrientation = activity.getRequestedOrientation();
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        }

        @Override
        public void onDisappear(Jalriro activity, FragmentTransaction trans) {
            super.onDisappear(activity, trans);
            // Runs on every API level, undoing either the lock or the forced landscape.
            activity.setRequestedOrientation(this.oldOrientation);
        }

        void onSave() {
            // Does nothing while a save is already in flight or before the canvas view exists.
            if(this.saver != null || this.signature == null) return;
            if (this.signature.getBitmap() == null) {
                Log.e(TAG, "no signature bitmap");
                return;
            }
            final SignatureCaptureFragment fragment = this;
            // The completion callback clears saver before triggering "done", so a later tap can
            // save again.
            this.saver = new PictureCompressTask(this.signature.getBitmap(),
                this.signature.getContext().getFilesDir(), PictureCompressTask.FileFormat.PNG, file -> {
                fragment.saver = null;
                fragment.page.trigger("done", file);
            });
            this.saver.execute();
        }
    }
}
