/*
 * Wraps a header LinearLayout. It finds the back, overflow, title and logo views, routes back and
 * overflow clicks to a HeaderCallback, and switches between logo mode and title mode.
 * Script-defined buttons are built from JSON specs as ImageViews tagged with their callback thunk
 * and inserted before the overflow view. setButtons first removes and disposes every tagged view,
 * so each call replaces the previous set.
 */
package com.jalriro.navigator;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.jalriro.R;
import com.jalriro.en8.Thunk;
import com.jalriro.jsenv.EventLoop;
import com.jalriro.jsenv.JsEnv;
import com.jalriro.ui.EnTextView;

import org.json.JSONArray;
import org.json.JSONObject;

public class Header {
    final View back, overflow;
    final ImageView logo;
    final EnTextView title;
    final LinearLayout root;
    /**
     * The overflow view's child position, captured once. Each new button is inserted at this
     * index, which pushes earlier ones right: with index 3 and specs [A, B], B ends at 3, A at 4
     * and overflow at 5.
     */
    final int overflowIndex;

    interface HeaderCallback {
        void onOverflowClicked();

        void onBackClicked();
    }

    public Header(@NonNull View view, @NonNull HeaderCallback callback) {
        root     = (LinearLayout) view;

        back     = view.findViewById(R.id.navigator_header_back);
        overflow = view.findViewById(R.id.navigator_header_overflow);
        title    = view.findViewById(R.id.navigator_header_title);
        logo     = view.findViewById(R.id.navigator_header_logo);

        logo.setImageResource(R.drawable.actionbar_up_inventory);

        overflowIndex = root.indexOfChild(overflow);

        back.setOnClickListener(v -> callback.onBackClicked());
        overflow.setOnClickListener(v -> callback.onOverflowClicked());
    }

    public void setShowLogo(boolean show) {
        // Logo mode hides back and title, and title mode hides the logo.
        back.setVisibility(show ? View.GONE : View.VISIBLE);
        title.setVisibility(show ? View.GONE : View.VISIBLE);
        logo.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void setShowOverflow(boolean show) {
        // INVISIBLE, unlike GONE, keeps the overflow view's space, so the title and buttons do not
        // shift.
        overflow.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    public void setButtons(JSONArray buttons) {
        removeHeaderButtons();

        for (int i = 0; i < buttons.length(); i++) {
            final ImageView view = HeaderImageView.from(buttons.optJSONObject(i), root.getContext());
            root.addView(view, overflowIndex);
        }
    }

    public void setTitle(String t) {
        title.setText(t);
    }

    public void setHidden(boolean hidden) {
        root.setVisibility(hidden ? View.GONE : View.VISIBLE);
    }

    private void removeHeaderButtons() {
        // After a removal, i-- rechecks the same index, because the next child has moved into it;
        // without that, adjacent buttons would be skipped.
        for (int i = 0; i < root.getChildCount(); i++) {
            View v = root.getChildAt(i);
            Object tag = v.getTag();

            if (tag instanceof HeaderButtonTag) {
                EventLoop.disposeThunk(((HeaderButtonTag) tag).thunk);
                root.removeViewAt(i--);
            }
        }
    }

    /**
     * Marks a view as a script button and carries the thunk that is disposed when the button is
     * removed.
     */
    private static class HeaderButtonTag {
        Thunk thunk;

        public HeaderButtonTag(Thunk thunk) {
            this.thunk = thunk;
        }
    }

    private enum HeaderImageView {
        refresh {
            @Override
            int getResourceID() {
                return R.drawable.actionbar_refresh;
            }
        };

        abstract int getResourceID();

        static ImageView from(JSONObject header_button_spec, Context context) {
            final ImageView view = new ImageView(context);
            // icon must match an enum constant name, and the only one is refresh; any other name
            // makes valueOf throw IllegalArgumentException.
            view.setImageResource(HeaderImageView.valueOf(JsEnv.nonNullString(header_button_spec, "icon")).getResourceID());
            final Thunk callback = JsEnv.nullThunk(header_button_spec, "callback");
            view.setTag(new HeaderButtonTag(callback));
            view.setOnClickListener(v -> EventLoop.runThunk(EventLoop.ThunkMode.EXCLUSIVE, callback));
            // Buttons are square, with each side equal to the header height dimension.
            int dim = context.getResources().getDimensionPixelSize(R.dimen.headerHeight);
            view.setLayoutParams(new LinearLayout.LayoutParams(dim, dim));
            return view;
        }
    }
}
