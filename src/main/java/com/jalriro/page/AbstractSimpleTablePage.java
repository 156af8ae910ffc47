/*
 * Provides a page that shows a JSON array as a vertical list, together with a horizontal tray of
 * pills, overlay message panels and a focus overlay. The page is generic over a fragment that is
 * both a BaseFragment and a SimpleTableFragment, and it reaches that fragment only through the
 * interface's holders and listener. Every public setter posts its work to the UI thread and
 * reaches views through holders that the fragment fills in onCreateView. BaseSimpleTableFragment
 * is the stock implementation: it inflates the layout, wires adapters that receive the parent
 * page, and forwards successful activity results to IntentDispatcher.
 */
package com.jalriro.page;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalriro.R;
import com.jalriro.jsenv.EventLoop;
import com.jalriro.page.internal.BaseFragment;
import com.jalriro.page.internal.BasePage;
import com.jalriro.page.simpletable.SimpleTableAdapter;
import com.jalriro.page.simpletable.SimpleTableFragment;
import com.jalriro.page.simpletable.SimpleTableTrayAdapter;
import com.jalriro.page.simpletable.cell.PillInfo;
import com.jalriro.ui.EnTextView;
import com.jalriro.util.IntentDispatcher;
import com.jalriro.util.viewholder.RecyclerViewHolder;
import com.jalriro.util.viewholder.ViewHolder;

import java.util.List;

import org.json.JSONArray;

public abstract class AbstractSimpleTablePage<F extends BaseFragment & SimpleTableFragment> extends BasePage {

    F fragment;

    /**
     * The back-link is set here, before the fragment's view is created, because
     * BaseSimpleTableFragment hands the parent to both adapters in onCreateView.
     */
    public AbstractSimpleTablePage(F fragment) {
        this.fragment = fragment;
        this.fragment.setParent(this);

    }

    @Override
    public BaseFragment getFragment() {
        return this.fragment;
    }

    /**
     * Static so any fragment can give its list the same look: a vertical linear layout with the
     * shared divider drawable between rows.
     */
    public static void configureRecyclerView(RecyclerView recyclerView, Context context) {
        recyclerView.setLayoutManager(new LinearLayoutManager(context));

        DividerItemDecoration decoration = new DividerItemDecoration(context, DividerItemDecoration.VERTICAL);
        decoration.setDrawable(ContextCompat.getDrawable(context, R.drawable.divider));
        recyclerView.addItemDecoration(decoration);
    }

    public void setItems(final JSONArray array) {
        // Posted to the UI thread because callers may run on another thread, while views may only
        // be changed on the UI thread.
        EventLoop.runOnUiThread(() -> {
            fragment.getRecyclerViewHolder().setData(array);
        });
    }

    /**
     * An empty string hides the message panel and shows the list; any other string hides the list
     * and shows the panel with that text. INVISIBLE keeps both views' layout space, so switching
     * does not reflow the page.
     */
    public void setMessage(final String message) {
        EventLoop.runOnUiThread(() -> {
            if (message.isEmpty()) {
                fragment.getMessage().withView(messageView -> {
                    fragment.getRecyclerViewHolder().getRecyclerView().setVisibility(View.VISIBLE);

                    messageView.setVisibility(View.INVISIBLE);
                    messageView.findViewById(R.id.page_simple_table_message_text).setVisibility(View.INVISIBLE);
                });
            } else {
                fragment.getMessage().withView(messageView -> {
                    fragment.getRecyclerViewHolder().getRecyclerView().setVisibility(View.INVISIBLE);

                    messageView.setVisibility(View.VISIBLE);
                    messageView.findViewById(R.id.page_simple_table_message_text).setVisibility(View.VISIBLE);
                    ((EnTextView) messageView.findViewById(R.id.page_simple_table_message_text)).setText(message);
                });
            }
        });
    }

    /**
     * Same switching as setMessage, applied to the tray list and to the tray's own message panel
     * and text view.
     */
    public void setTrayMessage(final String message) {
        EventLoop.runOnUiThread(() -> {
            if (message.isEmpty()) {
                fragment.getTrayMessage().withView(messageView -> {
                    fragment.getTrayViewHolder().getRecyclerView().setVisibility(View.VISIBLE);

                    messageView.setVisibility(View.INVISIBLE);
                    messageView.findViewById(R.id.page_simple_table_tray_message_text).setVisibility(View.INVISIBLE);
                });
            } else {
                fragment.getTrayMessage().withView(messageView -> {
                    fragment.getTrayViewHolder().getRecyclerView().setVisibility(View.INVISIBLE);

                    messageView.setVisibility(View.VISIBLE);
                    messageView.findViewById(R.id.page_simple_table_tray_message_text).setVisibility(View.VISIBLE);
                    ((EnTextView) messageView.findViewById(R.id.page_simple_table_tray_message_text)).setText(message);
                });
            }
        });
    }

    /**
     * Shows a translucent white overlay over the whole fragment except for a hole the size of
     * anchor, and makes the overlay swallow touches outside that hole. A touch that lifts outside
     * the hole clears focus from focusedView.
     */
    public void setBlur(View anchor, View focusedView) {

        EventLoop.runOnUiThread(() -> {
            fragment.getFocusBlur().withView(blurView -> {

                int transparentWhite = ContextCompat.getColor(blurView.getContext(), R.color.enTransparentWhite);
                int transparent = ContextCompat.getColor(blurView.getContext(), R.color.transparent);

                blurView.setBackground(new Drawable() {
                    // The anchor's bounds are read on every draw, so if the anchor moves, the hole
                    // follows it on the next redraw.
                    @Override
                    public void draw(@NonNull Canvas canvas) {
                        // Paint everything except the anchor's bounds
                        canvas.clipRect(anchor.getLeft(), anchor.getTop(), anchor.getRight(), anchor.getBottom(), Region.Op.DIFFERENCE);
                        Paint paint = new Paint();
                        paint.setColor(transparentWhite);
                        canvas.drawRect(getBounds(), paint);
                    }

                    @Override
                    public void setAlpha(@IntRange(from = 0, to = 255) int alpha) {

                    }

                    @Override
                    public void setColorFilter(@Nullable ColorFilter colorFilter) {

                    }

                    @Override
                    public int getOpacity() {
                        return -3;
                    }
                });
                blurView.setVisibility(View.VISIBLE);
                blurView.setOnTouchListener((view, motionEvent) -> {

                    int touchX = (int) motionEvent.getX();
                    int touchY = (int) motionEvent.getY();
                    // The hole test compares the anchor's left, top, right and bottom, which are
                    // measured in the anchor's parent, against touch coordinates in the overlay,
                    // so the two line up only when both share the same origin.
                    Rect bounds = new Rect(anchor.getLeft(), anchor.getTop(), anchor.getRight(), anchor.getBottom());
                    // Returning false inside the hole lets the touch fall through to the views
                    // under the overlay, so the anchored view stays usable.
                    if (bounds.contains(touchX, touchY))
                        return false;

                    switch (motionEvent.getAction()) {
                        // DOWN must be consumed so this listener also receives the matching UP,
                        // which then drops focus.
                        case MotionEvent.ACTION_DOWN:
                            return true;
                        case MotionEvent.ACTION_UP:
                            focusedView.clearFocus();
                            return true;
                        default:
                            return false;
                    }
                });
            });
        });
    }

    /**
     * true attaches the fragment's interceptor and false detaches it; nothing happens if the list
     * view does not exist yet. The interceptor is a single instance created in onCreateView, so
     * removal finds the same object that was added.
     */
    public void disableScrolling(final boolean state) {
        EventLoop.runOnUiThread(() -> {
            RecyclerView recyclerView = fragment.getRecyclerViewHolder().getRecyclerView();
            if (recyclerView != null) {
                if (state)
                    recyclerView.addOnItemTouchListener(fragment.getDisableScrolling());
                else
                    recyclerView.removeOnItemTouchListener(fragment.getDisableScrolling());
            }
        });
    }

    /**
     * Stock fragment whose holders are created with the object, so the page's setters can
     * reference them at any time; onCreateView inflates page_simple_table and binds the real views
     * into them.
     */
    public static final class BaseSimpleTableFragment extends BaseFragment implements SimpleTableFragment {

        /**
         * Null until onCreateView runs.
         */
        RecyclerView.SimpleOnItemTouchListener disable_scrolling;

        private AbstractSimpleTablePage parent = null;

        private SimpleTableAdapter adapter = null;

        private RecyclerViewHolder<JSONArray, RecyclerView.ViewHolder, SimpleTableAdapter> recyclerView = new RecyclerViewHolder<>();
        private RecyclerViewHolder<List<PillInfo>, RecyclerView.ViewHolder, SimpleTableTrayAdapter> trayView = new RecyclerViewHolder<>();

        private ViewHolder<FrameLayout> message = new ViewHolder<>();
        private ViewHolder<FrameLayout> tray_message = new ViewHolder<>();

        private ViewHolder<FrameLayout> focus_blur = new ViewHolder<>();

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

            View view = inflater.inflate(R.layout.page_simple_table, container, false);

            RecyclerView table_recycler_view = view.findViewById(R.id.page_simple_table_recycler_view);

            configureRecyclerView(table_recycler_view, getContext());

            recyclerView.setProgress(view.findViewById(R.id.page_simple_table_progressbar));
            // Both adapters receive parent, so setParent must have run before the view is created,
            // and the page constructor ensures this.
            recyclerView.setRecyclerView(table_recycler_view, new SimpleTableAdapter(parent));

            RecyclerView tray_recycler_view = view.findViewById(R.id.page_simple_table_tray_view);

            // The tray scrolls horizontally, unlike the vertical main list set up by
            // configureRecyclerView.
            tray_recycler_view.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
            trayView.setRecyclerView(tray_recycler_view, new SimpleTableTrayAdapter(parent));

            message.setView(view.findViewById(R.id.page_simple_table_message));
            tray_message.setView(view.findViewById(R.id.page_simple_table_tray_message));

            focus_blur.setView(view.findViewById(R.id.page_simple_table_focus_blur));

            disable_scrolling = new RecyclerView.SimpleOnItemTouchListener() {

                @Override
                public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
                    // Interception starts only once the list is already being dragged, so ordinary
                    // taps on rows are not taken.
                    return rv.getScrollState() == RecyclerView.SCROLL_STATE_DRAGGING;
                }
            };

            return view;
        }


        @Override
        public void setParent(AbstractSimpleTablePage page) {
            this.parent = page;
        }

        @Override
        public RecyclerViewHolder<JSONArray, RecyclerView.ViewHolder, SimpleTableAdapter> getRecyclerViewHolder() {
            return this.recyclerView;
        }

        @Override
        public RecyclerViewHolder<List<PillInfo>, RecyclerView.ViewHolder, SimpleTableTrayAdapter> getTrayViewHolder() {
            return this.trayView;
        }

        @Override
        public ViewHolder<FrameLayout> getMessage() {
            return this.message;
        }

        @Override
        public ViewHolder<FrameLayout> getTrayMessage() {
            return this.tray_message;
        }

        @Override
        public ViewHolder<FrameLayout> getFocusBlur() {
            return this.focus_blur;
        }

        @Override
        public RecyclerView.SimpleOnItemTouchListener getDisableScrolling() {
            return this.disable_scrolling;
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            if (resultCode == Activity.RESULT_OK) {
                IntentDispatcher.onActivityResult(requestCode, data);
            }
        }
    }
}
