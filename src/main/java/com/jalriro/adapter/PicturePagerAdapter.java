/*
 * Supplies the pages of a swipeable pager from a JSON array, where each element's "type" string
 * picks a PicturePageType constant that builds the matching fragment subclass. setData swaps in a
 * new array and notifies the pager. Fresh item ids from getItemId and POSITION_NONE from
 * getItemPosition keep earlier fragments from being reported as still current after a change. Each
 * fragment keeps the page and its JSON item, fills its layout from that item, and on tap or long
 * press triggers the item's "event" name on the page. A shared GradientDrawable shades the title
 * bars of picture, video and sketch pages.
 */
package com.jalriro.adapter;

import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.jalriro.R;
import com.jalriro.model.picture.Picture;
import com.jalriro.page.internal.BaseFragment;
import com.jalriro.page.internal.BasePage;
import com.jalriro.ui.EnTextView;
import com.jalriro.ui.EnThumbnail;
import com.jalriro.ui.EnViewPager;
import com.jalriro.ui.sketch.EnSketchView;
import com.jalriro.util.EnMarkup;
import com.jalriro.util.viewholder.ViewHolder;

import org.json.JSONArray;
import org.json.JSONObject;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
import static com.jalriro.jsenv.JsEnv.nonNullString;

public class PicturePagerAdapter extends EnViewPager.Adapter {

    /**
     * Stays null until setData is called, and getCount, getPageType and getItem all treat null as
     * an empty pager.
     */
    JSONArray data = null;
    /**
     * Counter behind getItemId, advanced on every call, so ids are never reused within one
     * adapter.
     */
    long itemid = 0;
    BasePage parent;
    /**
     * Number of pages sharing the pager's width: getPageWidth returns 1.0 / nup, so 1 gives
     * full-width pages and 2 would give 0.5 each.
     */
    int nup = 1;

    public PicturePagerAdapter(FragmentManager fm, BasePage parent) {
        super(fm);

        this.parent = parent;
    }

    @Override
    public float getPageWidth(int position) {
        return 1.0f / nup;
    }
    @Override
    public int getNup() {
        return nup;
    }

    @Override
    public int getCount() {
        return data == null ? 0 : data.length();
    }

    @Override
    public Fragment getItem(int position) {
        // getPageType returns null for a missing array or an index outside 0..length-1, and
        // getItem passes that null straight on.
        PicturePageType page = getPageType(position);
        if(page == null) return null;

        return page.instantiateFragment(parent, data.optJSONObject(position));
    }

    @Override
    public long getItemId(int position) {
        // Post-increment returns the old value, so asking for position 0 twice yields 0 and then
        // 1; a position never keeps a stable id.
        return itemid++;
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // Reporting every fragment as no longer present lets a setData call with a different array
        // show new pages instead of stale ones.
        return POSITION_NONE;
    }

    /**
     * Constant names double as the JSON "type" values, so renaming a constant changes which items
     * it accepts.
     */
    enum PicturePageType {
        PICTURE {
            @Override
            PicturePagerFragment instantiateFragment(BasePage parent, JSONObject item) {
                return new PictureFragment(parent, item);
            }
        },
        PICTURE_AND_TEXT {
            @Override
            PicturePagerFragment instantiateFragment(BasePage parent, JSONObject item) {
                return new PictureAndTextFragment(parent, item);
            }
        },
        VIDEO {
            @Override
            PicturePagerFragment instantiateFragment(BasePage parent, JSONObject item) {
                return new VideoFragment(parent, item);
            }
        },
        SKETCH {
            @Override
            PicturePagerFragment instantiateFragment(BasePage parent, JSONObject item) {
                return new SketchFragment(parent, item);
            }
        },
        TEXT {
            @Override
            PicturePagerFragment instantiateFragment(BasePage parent, JSONObject item) {
                return new TextFragment(parent, item);
            }
        },
        ASSET_INFO {
            @Override
            PicturePagerFragment instantiateFragment(BasePage parent, JSONObject item) {
                return new AssetInfoFragment(parent, item);
            }
        };

        abstract PicturePagerFragment instantiateFragment(BasePage parent, JSONObject item);
    }

    public PicturePageType getPageType(int position) {
        if(data == null || position < 0 || position >= data.length()) return null;
        JSONObject item = data.optJSONObject(position);

        // valueOf is case-sensitive and throws IllegalArgumentException for any string that is not
        // exactly a constant name, for example "picture" or "".
        return PicturePageType.valueOf(nonNullString(item, "type"));
    }

    public void setData(JSONArray data) {
        this.data = data;
        // Must follow the assignment so that the pager, when it re-queries getCount and getItem,
        // reads the new array.
        notifyDataSetChanged();
    }

    static class GradientDrawable extends Drawable {

        /**
         * Alpha falls from 153 (60% black) to 51 (20%) to 0, paired index by index with stops.
         */
        static final int[] colours = new int[] {
                Color.argb(153, 0, 0, 0),
                Color.argb(51, 0, 0, 0),
                Color.argb(000, 0, 0, 1),
        };

        /**
         * Stop 0.25 puts the 20% colour a quarter of the way down, so most of the fade happens in
         * the top quarter and the rest thins out to clear at the bottom.
         */
        static final float[] stops = new float[] { 0f, 0.25f, 1f };

        @Override
        public void draw(@NonNull Canvas canvas) {
            Rect bounds = getBounds();

            // Start and end share the same x, so the gradient runs only vertically from top to
            // bottom edge, and CLAMP holds the end colours outside that span.
            LinearGradient shader = new LinearGradient(
                    bounds.left,
                    bounds.top,
                    bounds.left,
                    bounds.bottom,
                    colours,
                    stops,
                    Shader.TileMode.CLAMP
            );

            // Shader and Paint are rebuilt on each draw from the current bounds, so a resized view
            // still gets a full-height gradient.
            Paint paint = new Paint();
            paint.setShader(shader);

            canvas.drawRect(bounds, paint);
        }

        @Override
        public void setAlpha(int alpha) {

        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {

        }

        @Override
        public int getOpacity() {
            // Translucent because every colour has partial or zero alpha.
            return PixelFormat.TRANSLUCENT;
        }
    }

    @SuppressLint("ValidFragment")
    public static class PicturePagerFragment extends BaseFragment implements View.OnClickListener, View.OnLongClickListener {
        final BasePage page;
        final JSONObject json;

        PicturePagerFragment(BasePage page, JSONObject json) {
            this.page = page;
            this.json = json;
        }

        @Override
        public void onClick(View v) {
            page.trigger(nonNullString(json, "event"), json);
        }

        @Override
        public boolean onLongClick(View v) {
            page.trigger(nonNullString(json, "event") + ":longpress", json);
            // Returning true marks the long press as handled, so the view does not also deliver a
            // click for the same touch.
            return true;
        }

    }

    @SuppressLint("ValidFragment")
    public static class AssetInfoFragment extends PicturePagerFragment {

        AssetInfoFragment(BasePage parent, JSONObject item) {
            super(parent, item);
        }

        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            LinearLayout root = (LinearLayout)inflater.inflate(
                    R.layout.picturepager_asset_info,
                    container,
                    false
            );

            // Either array may be absent, in which case optJSONArray returns null.
            JSONArray rows  = json.optJSONArray("rows");
            JSONArray hero  = json.optJSONArray("hero");

            //noinspection ConstantConditions
            EnTextView hero_view = createHero(root, hero);
            // Bottom padding of the skipLarge dimension separates the hero from the rows, added
            // only when at least one row follows.
            if(rows != null && rows.length() > 0) {
                hero_view.setPadding(
                        0,
                        0,
                        0,
                        root.getContext().getResources().getDimensionPixelSize(R.dimen.skipLarge)
                );
            }
            root.addView(hero_view);

            // The null test sits in the loop condition, so a missing "rows" array simply adds no
            // rows.
            for(int i = 0; rows != null && i < rows.length(); i++) {
                JSONObject row = rows.optJSONObject(i);
                //noinspection ConstantConditions
                root.addView(createRow(root, row));
            }
            // Only the tap listener is set on this page, so a long press here triggers no
            // ":longpress" event.
            root.setOnClickListener(this);

            return root;
        }

        /**
         * Builds centred white text at the textLarge size, converted from a resource dimension and
         * applied in raw pixels, with its styled content produced by EnMarkup from the hero array.
         */
        EnTextView createHero(ViewGroup container, @NonNull JSONArray hero) {
            EnTextView v = new EnTextView(container.getContext());
            v.setGravity(Gravity.CENTER);
            v.setTextSize(
                    TypedValue.COMPLEX_UNIT_PX,
                    container.getContext().getResources().getDimension(R.dimen.textLarge)
            );
            v.setTextColor(ContextCompat.getColor(container.getContext(), R.color.enWhite));
            //noinspection ConstantConditions
            v.setText(EnMarkup.build(container.getContext(), hero));
            return v;
        }

        /**
         * Builds one horizontal row whose value text is right-aligned; a label, when present, goes
         * on the left.
         */
        LinearLayout createRow(ViewGroup container, @NonNull JSONObject row) {
            LinearLayout ll = new LinearLayout(container.getContext());
            ll.setOrientation(LinearLayout.HORIZONTAL);

            EnTextView v = new EnTextView(container.getContext());
            v.setGravity(Gravity.RIGHT);
            v.setTextColor(ContextCompat.getColor(container.getContext(), R.color.enWhite));
            v.setText(nonNullString(row, "value"));

            // isNull is true both for a missing key and for an explicit JSON null, so either case
            // drops the label.
            if(!row.isNull("label")) {
                EnTextView label = new EnTextView(container.getContext(), Typeface.DEFAULT_BOLD);
                label.setTextColor(ContextCompat.getColor(container.getContext(), R.color.enWhite));
                label.setText(nonNullString(row, "label"));

                // Weight 1 with zero width gives the label all space the value leaves, pushing the
                // wrap-content value to the right edge.
                ll.addView(label, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
                ll.addView(v, WRAP_CONTENT, WRAP_CONTENT);
            } else {
                // Without a label the value spans the whole row, and its right gravity keeps it at
                // the right edge.
                ll.addView(v,MATCH_PARENT, WRAP_CONTENT);
            }

            return ll;
        }

    }

    @SuppressLint("ValidFragment")
    public static class TextFragment extends PicturePagerFragment {

        TextFragment(BasePage parent, JSONObject item) {
            super(parent, item);
        }

        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View root = inflater.inflate(
                    R.layout.picturepager_text,
                    container,
                    false
            );

            EnTextView title_view = root.findViewById(R.id.picturepager_text_title);
            // The item's "title" fills the title view and its "subtitle" fills the body text view
            // below.
            title_view.setText(nonNullString(json, "title"));

            EnTextView text_view = root.findViewById(R.id.picturepager_text_text);
            text_view.setText(nonNullString(json, "subtitle"));

            root.setOnClickListener(this);
            root.setOnLongClickListener(this);

            return root;
        }
    }

    @SuppressLint("ValidFragment")
    public static class VideoFragment extends PicturePagerFragment {

        final Picture picture;

        VideoFragment(BasePage parent, JSONObject item) {
            super(parent, item);

            // The thumbnail is built once, from the item's "video" object, when the fragment is
            // constructed rather than each time its view is created.
            picture = Picture.fromVideo(item.optJSONObject("video"));
        }

        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View root = inflater.inflate(
                    R.layout.picturepager_video,
                    container,
                    false
            );

            EnThumbnail thumbnail_view = root.findViewById(R.id.picturepager_video_thumbnail);
            thumbnail_view.setPicture(picture);

            EnTextView title_view = root.findViewById(R.id.picturepager_video_title);
            // Gradient behind the title darkens it against the thumbnail underneath.
            title_view.setBackgroundDrawable(new GradientDrawable());
            title_view.setText(nonNullString(json, "title"));

            root.setOnClickListener(this);
            root.setOnLongClickListener(this);

            return root;
        }
    }


    @SuppressLint("ValidFragment")
    public static class SketchFragment extends PicturePagerFragment {

        /**
         * The constructor hands its setup to withView before any view exists; onCreateView
         * supplies the view with setView and onDestroyView calls destroy.
         */
        ViewHolder<EnSketchView> sketch_view = new ViewHolder<>();
        BasePage parent;
        EnSketchView centre_view;
        /**
         * Stored because each evaluation of a method reference can produce a new listener object,
         * and removal needs the same instance that was added.
         */
        ViewTreeObserver.OnGlobalLayoutListener centre_listener;

        SketchFragment(BasePage parent, JSONObject item) {
            super(parent, item);

            this.parent = parent;

            // Read once at construction and captured by the lambda, so later changes to the item
            // do not reach the sketch.
            JSONObject overlay = item.optJSONObject("overlay");
            JSONArray nodes = item.optJSONArray("nodes");
            Picture background = Picture.fromJSON(item.optJSONObject("background"));

            sketch_view.withView(v -> {
                v.setBackgroundPicture(background);
                if(overlay != null) v.setOverlay(overlay);
                if(nodes != null) v.getDrawable().setNodes(nodes);
            });
        }

        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View root = inflater.inflate(
                    R.layout.picturepager_sketch,
                    container,
                    false
            );

            EnSketchView pdf_sketch_view = root.findViewById(R.id.picturepager_sketch_sketchview);
            pdf_sketch_view.setParent(parent, false, null);
            // The listener stays until onDestroyView, so centre runs on every global layout pass
            // while the view exists.
            centre_view = pdf_sketch_view;
            // centre runs on every global layout pass while this listener stays registered.
            centre_listener = pdf_sketch_view::centre;
            pdf_sketch_view.getViewTreeObserver().addOnGlobalLayoutListener(centre_listener);
            // Handing over the view comes after it is set up here, so the withView setup from the
            // constructor can act on it.
            sketch_view.setView(pdf_sketch_view);

            EnTextView title_view = root.findViewById(R.id.picturepager_sketch_title);
            title_view.setBackgroundDrawable(new GradientDrawable());
            title_view.setText(nonNullString(json, "title"));

            root.setOnClickListener(this);
            root.setOnLongClickListener(this);

            return root;
        }

        @Override
        public void onDestroyView() {
            // Nothing to remove if no view was created; clearing both fields also makes a second
            // call do nothing.
            if(centre_view != null) {
                centre_view.getViewTreeObserver().removeOnGlobalLayoutListener(centre_listener);
                centre_view = null;
                centre_listener = null;
            }
            super.onDestroyView();

            // destroy comes after the superclass teardown, once the listener is already removed.
            sketch_view.destroy();
        }
    }

    @SuppressLint("ValidFragment")
    public static class PictureAndTextFragment extends PicturePagerFragment {

        final Picture picture;

        PictureAndTextFragment(BasePage parent, JSONObject item) {
            super(parent, item);

            // The Picture is built once from the item's "picture" object and reused each time the
            // view is recreated.
            picture = new Picture(item.optJSONObject("picture"));
        }

        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View root = inflater.inflate(
                    R.layout.picturepager_picture_and_text,
                    container,
                    false
            );

            EnThumbnail thumbnail_view = root.findViewById(R.id.picturepager_picture_and_text_thumbnail);
            thumbnail_view.setPicture(picture);

            EnTextView title_view = root.findViewById(R.id.picturepager_picture_and_text_title);
            title_view.setBackgroundDrawable(new GradientDrawable());
            title_view.setText(nonNullString(json, "title"));

            root.setOnClickListener(this);
            root.setOnLongClickListener(this);

            return root;
        }
    }

    @SuppressLint("ValidFragment")
    public static class PictureFragment extends PicturePagerFragment {

        final Picture picture;

        PictureFragment(BasePage parent, JSONObject item) {
            super(parent, item);

            picture = new Picture(item.optJSONObject("picture"));
        }

        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The layout's root element is itself the EnThumbnail, so the cast relies on that
            // layout, and this page has no title bar.
            EnThumbnail root = (EnThumbnail)inflater.inflate(
                    R.layout.picturepager_picture,
                    container,
                    false
            );
            root.setPicture(picture);
            root.setOnClickListener(this);
            root.setOnLongClickListener(this);
            return root;
        }
    }

}
