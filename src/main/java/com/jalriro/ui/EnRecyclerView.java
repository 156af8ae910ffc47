/*
 * Turns a RecyclerView into a horizontal pager that shows one item at a time, with optional back
 * and forward buttons. A PagerSnapHelper settles each swipe on one item. When scrolling goes idle,
 * the scroll listener reports the snapped adapter position to setCurrentItem, which stores it,
 * scrolls there and updates the buttons. The buttons call the same method, and adapter data
 * changes and visibility changes re-evaluate which buttons show from the stored position.
 */
package com.jalriro.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;

public class EnRecyclerView extends RecyclerView {

    /**
     * Only the whole-data-change callback is overridden, so notifyDataSetChanged re-evaluates the
     * buttons but item-range notifications do not.
     */
    private class AdapterDataObserver extends RecyclerView.AdapterDataObserver {
        @Override
        public void onChanged() {
            updatePrevAndNextVisibility(getCurrentItemAdapterPosition());
        }
    }

    private interface OnSnapPositionChangeListener {

        void onSnapPositionChange(int position);
    }

    // snap listeners
    private class SnapOnScrollListener extends RecyclerView.OnScrollListener {

        private final SnapHelper snapHelper;
        private final OnSnapPositionChangeListener onSnapPositionChangeListener;

        /**
         * Last position forwarded to the listener; starts as NO_POSITION.
         */
        private int snapPosition = RecyclerView.NO_POSITION;

        SnapOnScrollListener(
                @NonNull SnapHelper snapHelper,
                @NonNull OnSnapPositionChangeListener onSnapPositionChangeListener
        ) {
            this.snapHelper = snapHelper;
            this.onSnapPositionChangeListener = onSnapPositionChangeListener;
        }

        @Override
        public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
            // Only the idle state is handled, so a swipe is reported once after it settles, not
            // during the drag or fling.
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                notifySnapPositionChange(recyclerView);
            }
        }

        private void notifySnapPositionChange(@NonNull RecyclerView recyclerView) {
            int snapPosition = getSnapPosition(recyclerView);
            // Forwarded when it differs from the last one seen or from the current item, which
            // setCurrentItem changes without a swipe. NO_POSITION counts as a position too.
            boolean snapPositionChanged = this.snapPosition != snapPosition
                    || getCurrentItemAdapterPosition() != snapPosition;
            if (snapPositionChanged) {
                this.snapPosition = snapPosition;
                onSnapPositionChangeListener.onSnapPositionChange(this.snapPosition);
            }
        }

        private int getSnapPosition(@NonNull RecyclerView recyclerView) {
            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            if (layoutManager == null) {
                return RecyclerView.NO_POSITION;
            }
            // Position of the view the snap helper would settle on, or NO_POSITION when there is
            // no layout manager or no such view.
            View snapView = snapHelper.findSnapView(layoutManager);
            return snapView == null ? RecyclerView.NO_POSITION : layoutManager.getPosition(snapView);
        }
    }

    // pager buttons
    private View prev;
    private View next;

    // current active item
    private int currentItemAdapterPosition;

    // checking underlying adapter data change
    private final AdapterDataObserver adapterDataObserver = new AdapterDataObserver();

    public EnRecyclerView(@NonNull Context context, @NonNull AttributeSet attrs) {
        super(context, attrs);

        setupSnapHelper();
        setupLayoutManager(context);
    }

    private void setupSnapHelper() {
        SnapHelper snapHelper = new PagerSnapHelper();

        snapHelper.attachToRecyclerView(this);
        // Snapped positions reach setCurrentItem without smooth scrolling; the list is already
        // idle when they arrive, so the idle guard lets them through.
        addOnScrollListener(new SnapOnScrollListener(snapHelper, this::setCurrentItem));
    }

    private void setupLayoutManager(@NonNull Context context) {
        // Horizontal orientation makes PagerSnapHelper page sideways.
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);

        setLayoutManager(layoutManager);
    }

    @Override
    public void setAdapter(@Nullable Adapter adapter) {
        // The observer moves from the old adapter to the new one, so only the current adapter
        // reports to this view; the pager then restarts at item 0.
        unregisterDataObserver(getAdapter());
        super.setAdapter(adapter);
        if(adapter != null)
            adapter.registerAdapterDataObserver(adapterDataObserver);
        setCurrentItem(0);
    }

    private void unregisterDataObserver(@Nullable Adapter adapter) {
        // Unregistering is skipped for a null adapter or for one that has no observers.
        if (adapter != null && adapter.hasObservers()) {
            adapter.unregisterAdapterDataObserver(adapterDataObserver);
        }
    }

    @Override
    public void setVisibility(int visibility) {
        // Hiding this view also hides both buttons, and showing it restores them according to the
        // position.
        super.setVisibility(visibility);
        updatePrevAndNextVisibility(getCurrentItemAdapterPosition());
    }

    public int getCurrentItemAdapterPosition() {
        return currentItemAdapterPosition;
    }

    public void setCurrentItem(int position) {
        this.setCurrentItem(position, false);
    }

    public void setCurrentItem(int position, boolean smooth) {
        // Calls made while a scroll is in progress are dropped, so a button tap during a fling
        // does nothing.
        if (getScrollState() != RecyclerView.SCROLL_STATE_IDLE) {
            return;
        }

        // The position is stored before scrolling, so the snap listener can compare against it
        // when the scroll ends.
        this.currentItemAdapterPosition = position;
        if (smooth) {
            smoothScrollToPosition(this.currentItemAdapterPosition);
        } else {
            scrollToPosition(this.currentItemAdapterPosition);
        }

        updatePrevAndNextVisibility(position);
    }

    /**
     * Example with 5 items: at position 4 prev is visible and next is gone; at position 0 prev is
     * gone. Next is also gone when there is no adapter.
     */
    private void updatePrevAndNextVisibility(int currentItemAdapterPosition) {
        boolean isVisible = getVisibility() == View.VISIBLE;

        if (prev != null) {
            boolean hideBack = !isVisible || currentItemAdapterPosition == 0;
            prev.setVisibility(hideBack ? View.GONE : View.VISIBLE);
        }
        if (next != null) {
            boolean hideNext = !isVisible || getAdapter() == null ||
                    currentItemAdapterPosition == getAdapter().getItemCount() - 1;
            next.setVisibility(hideNext ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * The buttons are not shown or hidden here; their visibility is first set on the next
     * setCurrentItem, setVisibility or data change.
     */
    public void setPagerButtons(@NonNull View prev, @NonNull View next) {
        this.prev = prev;
        this.next = next;

        this.prev.setOnClickListener(view -> moveBack());
        this.next.setOnClickListener(view -> moveForward());
    }

    /**
     * Each move scrolls smoothly by one item and does nothing at the matching end.
     */
    void moveBack() {
        if (currentItemAdapterPosition > 0) {
            setCurrentItem(currentItemAdapterPosition - 1, true);
        }
    }

    void moveForward() {
        Adapter adapter = getAdapter();
        if (adapter != null && currentItemAdapterPosition < adapter.getItemCount() - 1) {
            setCurrentItem(currentItemAdapterPosition + 1, true);
        }
    }

    /**
     * For the owner to call on teardown, so the adapter stops reporting to this view through the
     * observer.
     */
    public void onDestroyParentView() {
        unregisterDataObserver(getAdapter());
    }
}
