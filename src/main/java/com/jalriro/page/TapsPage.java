/*
 * Lets the user mark tap points on each picture of a paged list and hand the points back as JSON.
 * setPictures passes a JSON array and a start index to the fragment on the UI thread. The fragment
 * fills an adapter of TapEntry items. Each holder loads its picture on Picture.threadpool and
 * shows it through TapOverlayDrawable, which paints a circle at each tap. A single tap is mapped
 * from screen to bitmap coordinates and either removes a nearby point or adds a new one, and a
 * running count is shown in the message view. The tap list is shared by reference between a
 * TapEntry and its drawable, so edits appear on the next redraw.
 */
package com.jalriro.page;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.jalriro.Jalriro;
import com.jalriro.R;
import com.jalriro.imagezoom.ImageViewTouch;
import com.jalriro.imagezoom.ImageViewTouchBase;
import com.jalriro.imagezoom.graphics.FastBitmapDrawable;
import com.jalriro.jsenv.EventLoop;
import com.jalriro.model.picture.Picture;
import com.jalriro.model.picture.bitmap.RefBitmap;
import com.jalriro.page.internal.BaseFragment;
import com.jalriro.page.internal.BasePage;
import com.jalriro.page.internal.pictureviewer.PictureViewerTask;
import com.jalriro.ui.EnRecyclerView;
import com.jalriro.ui.brand.Brand;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TapsPage extends BasePage
{
    /**
     * Created with the page, so setPictures can store data before any view exists; updatePager
     * then returns early and is replayed from initializePhotoPager once the view is built.
     */
    private TapsPageFragment fragment = new TapsPageFragment();

    public TapsPage()
    {
        this.fragment.setParent(this);
    }


    public BaseFragment getFragment()
    {
        return fragment;
    }


    /**
     * The long index is narrowed by a plain cast, so a value outside int range wraps instead of
     * being clamped.
     */
    public void setPictures(final JSONArray json_data, final long _index)
    {
        EventLoop.runOnUiThread(() -> {
            this.fragment.json_data = json_data;
            this.fragment.index = (int)_index;
            this.fragment.updatePager();

            return;
        });
    }


    /**
     * Owns one page of the pager: it loads the picture, keeps the bitmap reference alive while it
     * is shown, and turns single taps into edits of the bound entry's tap list.
     */
    private static class TapsRecyclerViewHolder extends RecyclerView.ViewHolder implements ImageViewTouch.OnImageViewTouchSingleTapListener
    {
        private      ProgressBar                 loading;
        private      ImageViewTouch              image;
        private      TapsRecyclerAdapter.OnCountChanged onCountChanged;

        /**
         * Reference-counted bitmap currently shown; it is released through decrement in
         * unloadBitmap.
         */
        private      RefBitmap                   bitmap;
        /**
         * Pending load on the thread pool, or null once the load has finished or been cancelled.
         */
        private      Future<?>                   task;
        private      TapEntry                    tapEntry;

        /**
         * A tap within twice the drawn circle radius of an existing point removes that point
         * instead of adding a new one.
         */
        private static final float SLOP_SCALE = 2.f;


        TapsRecyclerViewHolder(@NonNull View view, @NonNull TapsRecyclerAdapter.OnCountChanged _onCountChanged)
        {
            super(view);

            onCountChanged = _onCountChanged;
            loading = view.findViewById(R.id.page_taps_entry_loading);
            image   = view.findViewById(R.id.page_taps_entry_image);
            image.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
            image.setDoubleTapEnabled(false);
            image.setSingleTapListener(this);
        }


        /**
         * A null entry only shows the spinner. Otherwise the entry is stored first, because
         * updatePicture reads tapEntry.picture.
         */
        void onBind(@Nullable TapEntry taps)
        {
            if (null == taps) {
                loadingImage();
                return;
            }

            this.tapEntry = taps;

            // The load callback releases any earlier bitmap before keeping the new one. If the
            // result or either view is missing, it drops the new reference straight away so the
            // bitmap is not left counted.
            updatePicture(_ref -> {
                this.unloadBitmap();
                this.bitmap = _ref;
                this.task = null;
                if (null != this.loading) {
                    this.loading.setVisibility(View.INVISIBLE);
                }

                if (null == this.bitmap || null == this.loading || null == this.image) {
                    this.unloadBitmap();
                    return;
                }

                // The drawable gets the entry's own tap list, not a copy, so onSingleTapConfirmed
                // only needs to invalidate the view for an added or removed point to show.
                TapOverlayDrawable drawable = new TapOverlayDrawable(this.loading.getContext().getResources(), this.bitmap.getBitmap(), taps.taps);
                this.image.setImageDrawable(drawable, null, -1, -1);
                this.image.setVisibility(View.VISIBLE);
                this.image.startAnimation(Jalriro.fadeInAnimation());
            });
        }


        void onRecycle()
        {
            this.clear();
        }


        /**
         * Cancels a pending load with interruption and drops the bitmap reference. It runs before
         * every new load and on recycle, so a holder never keeps two bitmaps or lets a stale load
         * finish later.
         */
        private void clear()
        {
            if (null != this.task) {
                this.task.cancel(true);
                this.task = null;
            }

            this.unloadBitmap();
        }


        private void loadingImage()
        {
            this.loading.setVisibility(View.VISIBLE);
            this.image.setImageBitmap(null);
            this.image.setVisibility(View.INVISIBLE);
        }


        /**
         * Nulling the field after decrement makes repeated calls harmless: the same reference is
         * never decremented twice.
         */
        private void unloadBitmap()
        {
            if (null != this.bitmap) {
                this.bitmap.decrement();
            }

            this.bitmap = null;
        }


        private void updatePicture(@NonNull PictureViewerTask.OnPictureViewerDone onFinished)
        {
            // Cancels whatever load this holder started before, so a slow result for an older
            // entry cannot replace the new one.
            this.clear();

            Context context = this.image.getContext();
            PictureViewerTask task = new PictureViewerTask(
                context,
                tapEntry.picture,
                0,
                onFinished
            );
            this.task = Picture.threadpool.submit(task);
        }


        /**
         * Inverts only the translation and scale of the image matrix to get bitmap pixels.
         * Example: scale 0.5 and x translation 40, a touch at x 140 maps to (140 - 40) / 0.5 =
         * 200.
         */
        public void onSingleTapConfirmed(MotionEvent event)
        {
            float[] v;

            if (null == image) {
                return;
            }
            // getDrawable is null while the picture is still loading, since loadingImage cleared
            // the bitmap. After onBind succeeds it is always a TapOverlayDrawable.
            TapOverlayDrawable drawable = (TapOverlayDrawable)image.getDrawable();
            if (null == drawable) {
                return;
            }

            int intrisicWidth = drawable.getIntrinsicWidth();
            int intrisicHeight = drawable.getIntrinsicHeight();
            v = new float[9];

            image.getImageMatrix().getValues(v);

            float x = event.getX();
            float y = event.getY();
            x -= v[Matrix.MTRANS_X];
            y -= v[Matrix.MTRANS_Y];
            x /= v[Matrix.MSCALE_X];
            y /= v[Matrix.MSCALE_Y];

            // Taps that fall outside the bitmap, for example in the letterbox area around a
            // fit-to-screen image, are ignored.
            if (
                x < 0 || y < 0 ||
                x >= intrisicWidth ||
                y >= intrisicHeight
            ) {
                return;
            }

            // Example: for an 800x600 bitmap with a smaller minimum radius, the radius is 600 / 80
            // = 7.5 and the slop is 15 bitmap pixels.
            final float slop = drawable.getTapRadius(intrisicWidth, intrisicHeight) * SLOP_SCALE;
            boolean toggled = false;
            // Removes only the first point found within slop, and only one per tap. It uses the
            // iterator's remove so the list can change during the loop.
            for (Iterator< PointF> it = tapEntry.taps.iterator(); it.hasNext(); ) {
                PointF point = it.next();
                float dx = point.x - x;
                float dy = point.y - y;
                if (PointF.length(dx, dy) < slop) {
                    it.remove();
                    onCountChanged.onCountDecrement();
                    toggled = true;
                    break;
                }
            }

            // With no nearby point, a new tap is stored in bitmap coordinates. The count callback
            // tracks the total over all pictures, not per picture.
            if (!toggled) {
                tapEntry.taps.add(new PointF(x, y));
                onCountChanged.onCountIncrement();
            }


            // request update of the image
            image.invalidate();
        }
    }


    /**
     * Holds one TapEntry per picture and serialises all taps for the done action; it reports count
     * changes to the fragment.
     */
    private static class TapsRecyclerAdapter extends RecyclerView.Adapter<TapsRecyclerViewHolder>
    {
        private List<TapEntry> data = new ArrayList<>();
        private OnCountChanged onCountChanged;
        private static final String TAG = "TapsRecyclerAdapter";

        TapsRecyclerAdapter(@NonNull OnCountChanged _onCountChanged)
        {
            onCountChanged = _onCountChanged;
        }


        @NonNull
        @Override
        public TapsRecyclerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int _ignored)
        {
            Context c = parent.getContext();
            LayoutInflater layoutInflater = LayoutInflater.from(c);

            View view = layoutInflater.inflate(R.layout.page_taps_entry, parent, false);

            return new TapsRecyclerViewHolder(view, onCountChanged);
        }


        @Override
        public void onBindViewHolder(@NonNull TapsRecyclerViewHolder tapsRecyclerViewHolder, int position)
        {
            tapsRecyclerViewHolder.onBind(data.get(position));
        }


        @Override
        public void onViewRecycled(@NonNull TapsRecyclerViewHolder holder)
        {
            holder.onRecycle();
        }


        @Override
        public int getItemCount()
        {
            return data.size();
        }


        /**
         * Replaces every entry with fresh ones that have no taps, so any earlier taps are
         * discarded; updatePager resets the count to match.
         */
        public void setData(@NonNull JSONArray raw_data)
        {
            data = convertJsonToArrayList(raw_data);
            notifyDataSetChanged();
        }


        /**
         * optJSONObject yields null for a missing or non-object element, and that null is passed
         * to the Picture constructor unchanged.
         */
        private List<TapEntry> convertJsonToArrayList(@NonNull JSONArray json)
        {
            List<TapEntry> results = new ArrayList<>();
            final int length = json.length();
            for (int i = 0; i < length; ++i) {
                JSONObject picture = json.optJSONObject(i);
                results.add(new TapEntry(picture));
            }
            return results;
        }


        /**
         * Builds one inner array per picture in adapter order, each holding {"x","y"} objects
         * rounded to the nearest whole pixel. If a JSONException occurs, it logs it and returns
         * whatever was built before the failure.
         */
        private JSONArray getDataAsJSONArray()
        {
            JSONObject  obj;
            JSONArray   arr;
            JSONArray   json = new JSONArray();
            try {
                for (TapEntry point : data) {
                    arr = new JSONArray();
                    for (PointF p : point.taps) {
                        obj = new JSONObject();
                        obj.put("x", Math.round(p.x));
                        obj.put("y", Math.round(p.y));
                        arr.put(obj);
                    }
                    json.put(arr);
                }
            }
            catch (JSONException e) {
                Log.e(TAG, "toJSON failed", e);
            }

            return json;
        }


        private interface OnCountChanged
        {
            void onCountIncrement();
            void onCountDecrement();
        }
    }


    /**
     * One picture plus its taps, kept in bitmap pixel coordinates; the list starts empty and is
     * edited in place by the holder.
     */
    private static class TapEntry
    {
        final Picture picture;
        final ArrayList<PointF> taps;

        TapEntry(JSONObject picture_data)
        {
            this.picture = new Picture(picture_data);
            this.taps = new ArrayList<>();
        }
    }


    /**
     * Draws the bitmap, then a filled circle in the brand colour with a white outline at each tap.
     */
    public static class TapOverlayDrawable extends FastBitmapDrawable
    {
        static final String TAG = "TapsOverlayDrawable";

        final List<PointF> taps;
        final Paint stroke;
        final Paint fill;
        final float min_radius;

        /**
         * Circles scale with the picture: the radius is 1/80 of its shorter side, and never less
         * than min_radius.
         */
        static final float RADIUS_SCALE = 1.f / 80.f;


        public TapOverlayDrawable(Resources resources, Bitmap bitmap, List<PointF> taps)
        {
            super(bitmap);
            this.min_radius = resources.getDimension(R.dimen.tapMinRadius);
            this.taps = taps;
            this.fill = new Paint();
            this.fill.setStyle(Paint.Style.FILL);
            this.fill.setAntiAlias(true);
            this.fill.setColor(Brand.getPrimary());
            this.stroke = new Paint();
            this.stroke.setStyle(Paint.Style.STROKE);
            this.stroke.setAntiAlias(true);
            this.stroke.setColor(resources.getColor(R.color.enWhite));
            this.stroke.setStrokeWidth(resources.getDimension(R.dimen.tapStrokeWidth));
        }


        @Override
        public void draw(@NonNull Canvas canvas)
        {
            // Taps lying beyond the bounds width or height are logged and skipped rather than
            // drawn off the picture.
            super.draw(canvas);

            final Rect bounds = getBounds();
            final int width = bounds.width();
            final int height = bounds.height();
            final float radius = this.getTapRadius(width, height);
            for (PointF tap : taps) {
                if (tap.x > width || tap.y > height) {
                    Log.e(TAG, "tap off picture: (" + tap.x + ", " + tap.y + ")");
                    continue;
                }
                // Fill is drawn before stroke so the white outline stays visible on top of the
                // coloured dot.
                canvas.drawCircle(tap.x, tap.y, radius, this.fill);
                canvas.drawCircle(tap.x, tap.y, radius, this.stroke);
            }
        }


        /**
         * Example: a 1600x1200 image gives max(min_radius, 1200 / 80 = 15). The holder calls this
         * with intrinsic size and draw calls it with bounds size, so the two match only when those
         * sizes agree.
         */
        float getTapRadius(int image_width, int image_height)
        {
            return Math.max(this.min_radius, Math.min(image_width, image_height) * RADIUS_SCALE);
        }
    }


    /**
     * Owns the pager, the adapter and the count message, and implements the count callback that
     * every holder shares.
     */
    public static class TapsPageFragment extends BaseFragment implements TapsRecyclerAdapter.OnCountChanged
    {
        private TapsPage parent;
        private EnRecyclerView pager = null;
        private TapsRecyclerAdapter   adapter = null;
        private JSONArray json_data = null;
        private int index = 0;
        /**
         * Total taps over all pictures since the last setData; it drives the choice of message
         * text.
         */
        private int count = 0;
        private TextView message;


        public void setParent(TapsPage _parent)
        {
            this.parent = _parent;
        }


        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            View view = inflater.inflate(R.layout.page_taps, container, false);

            message = view.findViewById(R.id.page_taps_message);
            this.updateDisplayCount();

            Button back = view.findViewById(R.id.page_taps_back);
            Button done = view.findViewById(R.id.page_taps_done);

            back.setOnClickListener(v -> parent.trigger("back"));
            // Done sends the serialised taps only after the view and adapter exist; before that
            // the button does nothing.
            done.setOnClickListener(v -> {
                if (null != adapter) {
                    parent.trigger("done", adapter.getDataAsJSONArray());
                }
            });

            this.initializePhotoPager(view);

            return view;
        }


        private void initializePhotoPager(@NonNull View view)
        {
            this.pager = view.findViewById(R.id.page_taps_pager);
            this.pager.setPagerButtons(
                view.findViewById(R.id.page_taps_prev),
                view.findViewById(R.id.page_taps_next)
            );
            this.adapter = new TapsRecyclerAdapter(this);

            this.pager.setAdapter(this.adapter);

            this.updatePager();
        }


        /**
         * Needs the adapter, the pager and the data. It is called both from setPictures and from
         * view creation, and whichever call comes second does the work.
         */
        private void updatePager()
        {
            if (null == this.adapter || null == this.pager || null == this.json_data) {
                return;
            }

            this.adapter.setData(this.json_data);
            // Fresh entries have no taps, so the count must return to zero together with the data.
            this.count = 0;
            this.updateDisplayCount();
            this.pager.setCurrentItem(this.index);
        }


        /**
         * Drops the view references so later updatePager and count updates do nothing until the
         * view is rebuilt. json_data and index are kept, so a rebuilt view shows the pictures
         * again but not the earlier taps.
         */
        @Override
        public void onDestroyView()
        {
            super.onDestroyView();
            this.pager.onDestroyParentView();
            this.pager = null;
            this.adapter = null;
            this.message = null;
        }


        @Override
        public void onCountIncrement()
        {
            count++;
            this.updateDisplayCount();
        }


        @Override
        public void onCountDecrement()
        {
            count--;
            this.updateDisplayCount();
        }

        /**
         * Zero shows the start prompt, one the singular text, and any other count, including a
         * negative one, the formatted plural.
         */
        private void updateDisplayCount()
        {
            CharSequence text;
            switch (count) {
                case 0:
                    text = this.getText(R.string.tap_photo_to_start_adding_assets);
                    break;
                case 1:
                    text = this.getText(R.string.adding_1_asset);
                    break;
                default:
                    text = this.getString(R.string.adding_n_assets, count);
            }

            // The message view may not exist yet or may already be destroyed.
            if (null != this.message) {
                this.message.setText(text);
            }
        }
    }
}
