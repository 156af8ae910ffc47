/*
 * Shows one picture full screen with back, rotate and action controls, and forwards those controls
 * as named events to the parent page. Setting a picture or rotating starts a background decode
 * through PictureViewerTask. Once the bitmap arrives it is shown, and PictureCompressTask writes
 * it as a JPEG file whose URI resolves the Deferred saved_path. Events raised while a valid
 * picture is set wait on that Deferred, so the parent gets the saved file's path, or null after a
 * failed load. onDestroyView tears down the shared views, load, save task and counted bitmap.
 */
package com.jalriro.page.internal.pictureviewer;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.jalriro.Jalriro;
import com.jalriro.R;
import com.jalriro.imagezoom.ImageViewTouch;
import com.jalriro.imagezoom.ImageViewTouchBase;
import com.jalriro.model.picture.Picture;
import com.jalriro.model.picture.bitmap.RefBitmap;
import com.jalriro.page.internal.BaseFragment;
import com.jalriro.page.internal.BasePage;
import com.jalriro.ui.EnButton;
import com.jalriro.ui.EnButton.ButtonColor;
import com.jalriro.util.Deferred;
import com.jalriro.util.JalriroError;

import java.util.concurrent.Future;

import org.json.JSONArray;

public abstract class PictureViewerFragment extends BaseFragment
{
    /**
     * Each constant supplies the EnButton color used for that viewer color name.
     */
    public enum PictureViewerButtonColor
    {
        black
        {
            @Override
            public ButtonColor getButtonColor()
            {
                return ButtonColor.primary;
            }
        },
        primary
        {
            @Override
            public ButtonColor getButtonColor()
            {
                return ButtonColor.primary;
            }
        };

        public abstract ButtonColor getButtonColor();
    }

    private static final String TAG = "PictureViewerFragment";

    //
    // Parent
    //

    private BasePage parent;

    //
    // Views
    //

    private TextView back = null;
    /**
     * Holds one counted reference to the bitmap on screen; each replacement or teardown calls
     * decrement on the old one before dropping it.
     */
    private RefBitmap bitmap = null;
    private ProgressBar loading = null;
    private ImageView placeholder = null;
    private EnButton button = null;
    private TextView rotate = null;

    public BasePage getParent()
    {
        return this.parent;
    }

    //
    // State
    //

    private int rotation = 0;

    //
    // Spec
    //

    private String spec_back = null;
    /**
     * Alternative back label shown after a rotation; while it is null, setDirty leaves the label
     * alone.
     */
    private String spec_dirty_back = null;
    private String spec_button = null;
    private ButtonColor spec_button_color = null;
    private Picture spec_picture = null;
    private boolean spec_rotate = true;

    //
    // Task
    //

    private Future<?> task_viewer = null;
    /**
     * Compress task for the bitmap now shown; it is cancelled when a new load starts or the view
     * is destroyed.
     */
    private AsyncTask<Void,Void,String> task_saver = null;
    /**
     * A fresh Deferred is created for each load of a valid picture; it stays null until the first
     * such load.
     */
    private Deferred<String> saved_path = null;

    //
    // Methods
    //

    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState, final View inflated)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        // Each view is wired to its listener, then brought in line with whatever the setters
        // stored before the view existed.
        this.back = inflated.findViewById(R.id.page_picture_back);
        this.back.setOnClickListener(v -> onBack());
        updateBack();

        this.rotate = inflated.findViewById(R.id.page_picture_rotate);
        this.rotate.setOnClickListener(v -> onRotate());

        this.button = inflated.findViewById(R.id.page_picture_button);
        this.button.setOnClickListener(v -> this.triggerEvent("button", null));
        updateButton();

        this.viewer = inflated.findViewById(R.id.page_picture_viewer);
        this.viewer.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);

        this.loading = inflated.findViewById(R.id.page_picture_loading);

        this.placeholder = inflated.findViewById(R.id.page_picture_placeholder);

        // Starts the first load now that the viewer, loading and rotate views exist; updateViewer
        // returns early without them.
        updateViewer(null);

        return inflated;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        // Clears the image first so the viewer no longer draws the bitmap whose reference is
        // released below.
        viewer.setImageBitmap(null);
        viewer = null;
        loading = null;
        back = null;
        rotate = null;
        button = null;

        // Cancelling with true interrupts the worker thread, and PictureViewerTask checks that
        // flag before each attempt.
        if (this.task_viewer != null)
        {
            this.task_viewer.cancel(true);
            this.task_viewer = null;
        }

        // onCreateView starts a new load and save when the view is created again.
        if (this.task_saver != null)
        {
            this.task_saver.cancel(true);
            this.task_saver = null;
        }

        // Gives back only this fragment's reference; other holders of the same RefBitmap keep
        // theirs.
        if (this.bitmap != null)
            this.bitmap.decrement();
        this.bitmap = null;
    }

    protected void onEvent(final String name, final String url, final JSONArray params)
    {
        this.parent.trigger(name, url, params);
    }

    @Override
    public boolean onBack()
    {
        // The press is always reported as handled; what it does is up to the parent's handling of
        // the back event.
        triggerEvent("back", null);
        return true;
    }

    protected void onRotate()
    {
        setDirty(true);
        // Turns counter-clockwise in steps of 90: 0, -90, -180, -270, then -360 % 360 gives 0
        // again, so the value stays within -270..0; updateViewer then decodes at the new angle and
        // re-sends the rotate event once loaded.
        this.rotation -= 90;
        this.rotation %= 360;
        updateViewer("rotate");
    }

    public void setBack(final String name, final String name_dirty, final boolean enabled)
    {
        this.spec_back = name;
        this.spec_dirty_back = name_dirty;
        updateBack();
    }

    public void setButton(final String name, final ButtonColor color, final boolean enabled)
    {
        this.spec_button = name;
        this.spec_button_color = color;
        updateButton();
    }

    public void setDirty(final boolean dirty)
    {
        // Both the dirty label and the back view must exist; otherwise nothing changes.
        if (this.spec_dirty_back == null)
            return;
        if (this.back == null)
            return;

        this.back.setText(dirty ? this.spec_dirty_back : this.spec_back);
    }

    /**
     * Shows or hides the rotate control; it shows only while a valid picture is shown.
     */
    public void setRotate(final boolean enabled)
    {
        this.spec_rotate = enabled;
        if (this.rotate != null && this.spec_picture != null && this.spec_picture.isValid())
            this.rotate.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
    }

    public void setPicture(final Picture picture)
    {
        // A new picture starts unrotated and with the normal back label.
        setDirty(false);
        this.rotation = 0;
        this.spec_picture = picture;
        updateViewer(null);
    }

    public void setParent(final BasePage parent)
    {
        this.parent = parent;
    }

    protected void triggerEvent(final String name, final JSONArray params)
    {
        // Without a valid picture the event goes out at once with a null URL.
        if (this.spec_picture == null || !this.spec_picture.isValid())
        {
            onEvent(name, null, params);
            return;
        }

        // Before any load has started there is nothing to wait on, so the event is dropped.
        if (this.saved_path == null)
            return;

        // Otherwise the event waits until the save yields a path, or null if the load failed. If
        // compressing fails, the deferred is not resolved and the event is not sent.
        this.saved_path.done(path -> {
            onEvent(name, path, params);
        });
    }

    private void updateBack()
    {
        if (this.back == null || this.spec_back == null)
            return;

        this.back.setText(this.spec_back);
    }

    private void updateButton()
    {
        if (this.button == null)
            return;

        if (this.spec_button == null)
        {
            this.button.setVisibility(View.GONE);
        }
        else
        {
            this.button.setButtonColor(this.spec_button_color);
            this.button.setText(this.spec_button);
            this.button.setVisibility(View.VISIBLE);
        }
    }

    //
    // PictureViewer
    //
    private ImageViewTouch viewer = null;

    private void updateViewer(final String event)
    {
        // Does nothing until onCreateView has found these views, or after onDestroyView has
        // cleared them.
        if (this.viewer == null || this.loading == null || this.rotate == null)
            return;

        // The earlier load is cancelled and the shown bitmap released before deciding what to show
        // next.
        if (this.task_viewer != null)
        {
            this.task_viewer.cancel(true);
            this.task_viewer = null;
        }

        if (this.bitmap != null)
        {
            this.bitmap.decrement();
            this.bitmap = null;
        }

        this.viewer.setVisibility(View.INVISIBLE);

        if (spec_picture != null && spec_picture.isValid())
        {
            this.loading.setVisibility(View.VISIBLE);
            this.rotate.setVisibility(this.spec_rotate ? View.VISIBLE : View.INVISIBLE);
            if (this.placeholder != null)
                this.placeholder.setVisibility(View.GONE);
            // A save still running for the old bitmap is cancelled, since a new bitmap is about to
            // be decoded.
            if (this.task_saver != null)
            {
              this.task_saver.cancel(true);
              this.task_saver = null;
            }
            this.saved_path = new Deferred<>();
            // Keeps this load's Deferred so the failure branch below can tell whether a newer load
            // has replaced it.
            final Deferred<String> load_path = this.saved_path;
            // The callback is posted through EventLoop.runOnUiThread with a counted bitmap, or
            // null once the task gives up; it first adopts that reference in place of any bitmap
            // still held.
            this.task_viewer = Picture.threadpool.submit(new PictureViewerTask(getActivity(), spec_picture, rotation, bitmap -> {
                if (this.bitmap != null)
                    this.bitmap.decrement();
                this.bitmap = bitmap;
                this.task_viewer = null;
                if (this.bitmap != null && this.loading != null && this.viewer != null)
                {
                    this.loading.setVisibility(View.INVISIBLE);
                    this.viewer.setImageBitmap(this.bitmap.getBitmap());
                    this.viewer.setVisibility(View.VISIBLE);
                    this.viewer.startAnimation(Jalriro.fadeInAnimation());

                    // Compresses into the app's files directory as JPEG; a null name means the
                    // write failed, so only the error dialog is shown and saved_path stays
                    // unresolved.
                    this.task_saver = new PictureCompressTask(this.bitmap, getActivity().getFilesDir(), PictureCompressTask.FileFormat.JPG, name -> {
                        if (name == null)
                        {
                            showErrorDialog();
                        }
                        else
                        {
                            this.saved_path.resolve(name);
                        }
                    }).execute();

                    // A rotate click re-sends its event here; triggerEvent then waits on
                    // saved_path until the compress task resolves it.
                    if (event != null)
                        triggerEvent(event, null);

                    return;
                }

                // A replaced load also ends here with null; only this load's failure counts.
                if (this.bitmap == null && this.loading != null && this.viewer != null && load_path == this.saved_path)
                {
                    this.loading.setVisibility(View.INVISIBLE);
                    if (this.placeholder != null)
                        this.placeholder.setVisibility(View.VISIBLE);
                    JalriroError.nonfatal(TAG, "failed to load picture", new Error());
                    this.saved_path.resolve(null);
                    if (event != null)
                        triggerEvent(event, null);
                    return;
                }

                // Reached when a bitmap arrived but the views are gone, or a null arrived for a
                // replaced load; any bitmap just adopted is released.
                if (this.bitmap != null)
                {
                    this.bitmap.decrement();
                    this.bitmap = null;
                }
            }));
        }
        else
        {
            // Without a valid picture only the placeholder is shown.
            this.loading.setVisibility(View.INVISIBLE);
            this.rotate.setVisibility(View.INVISIBLE);
            if (this.placeholder != null)
                this.placeholder.setVisibility(View.VISIBLE);
        }
    }
    
    private void showErrorDialog()
    {
        //  show an error dialog if we fail to save to disk.
        JalriroError.nonfatal(TAG, "failed to compress picture", new Error());
        
        final DialogFragment dialog = new PictureSaveErrorDialog();
        // commitAllowingStateLoss lets the dialog be added even after the activity has saved its
        // state, though the transaction is then lost on restore.
        getChildFragmentManager().beginTransaction().add(dialog, null).commitAllowingStateLoss();
    }
}
