/*
 * Linear layout that shows or hides a content child when a handle image is tapped, and swaps the
 * handle's chevron to match. The handle id, content id and position come from required XML
 * attributes, and the constructor throws if any is missing. After inflation, onFinishInflate finds
 * both children and wires the toggle; for LEFT or TOP it reorders them so the content comes before
 * the handle.
 */
package com.jalriro.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.jalriro.R;

public class EnDrawer extends LinearLayout {

    public static final int LEFT = 0;
    public static final int RIGHT = 1;
    public static final int TOP = 2;
    public static final int BOTTOM = 3;

    /**
     * Starts true, and setOpened is not called at inflation, so the content begins with its layout
     * visibility.
     */
    private boolean opened = true;
    private int position;

    private int handle_id;
    private int content_id;

    private View content;
    private ImageView handle;

    public EnDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray styles = context.obtainStyledAttributes(attrs, R.styleable.EnDrawer);

        handle_id = styles.getResourceId(1, 0);
        content_id = styles.getResourceId(0, 0);
        position = styles.getInt(2, -1);

        // -1 is the fallback read when no position attribute is given.
        if (position == -1)
            throw new IllegalArgumentException("EnDrawer must have a position");
        if (handle_id == 0)
            throw new IllegalArgumentException("EnDrawer must have a handle");
        if (content_id == 0)
            throw new IllegalArgumentException("EnDrawer must have content");

        styles.recycle();
    }

    public boolean getOpened() {
        return opened;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        handle = findViewById(handle_id);
        setDrawable();
        content = findViewById(content_id);

        if (handle != null && content != null) {
            handle.setOnClickListener(v -> setOpened(!opened));
        }

        // Removes every child and re-adds only the content and then the handle, so the content
        // precedes the handle and any other children are dropped.
        if (position == LEFT || position == TOP) {
            removeAllViews();
            addView(content);
            addView(handle);
        }
    }


    public void setOpened(boolean opened) {
        // Uses GONE rather than INVISIBLE so the hidden content takes no space and the layout
        // shrinks to the handle.
        content.setVisibility(opened ? View.VISIBLE : View.GONE);
        this.opened = opened;
        setDrawable();
    }

    /**
     * Chooses the chevron from the position and the open state; an unrecognized position leaves
     * the icon unchanged.
     */
    private void setDrawable() {
        switch (position) {
            case LEFT:
                handle.setImageDrawable(getResources().getDrawable(opened ? R.drawable.picturepager_chevron_left
                                                                          : R.drawable.picturepager_chevron_right));
                break;
            case RIGHT:
                handle.setImageDrawable(getResources().getDrawable(opened ? R.drawable.picturepager_chevron_right
                                                                          : R.drawable.picturepager_chevron_left));
                break;
            case TOP:
                handle.setImageDrawable(getResources().getDrawable(opened ? R.drawable.sketch_chevron_up
                                                                          : R.drawable.sketch_chevron_down));
                break;
            case BOTTOM:
                handle.setImageDrawable(getResources().getDrawable(opened ? R.drawable.sketch_chevron_down
                                                                          : R.drawable.sketch_chevron_up));
                break;
        }

    }
}
