/*
 * A ListView whose rows can be reordered by long-pressing a row and dragging it. A long press
 * snapshots the row into a bordered bitmap that dispatchDraw paints over the list while the real
 * row is hidden. Touch moves shift that bitmap, and when its top crosses a neighbour's top the
 * adapter swaps the two items and the displaced row animates into place. Near the top or bottom
 * edge the list auto-scrolls, and the scroll listener refreshes the neighbour IDs and repeats the
 * scroll while the snapshot stays at the edge. On release the bitmap animates onto the row's final
 * slot, first waiting for any running scroll to settle; rows are tracked by item ID through a
 * StableIDArrayAdapter rather than by position.
 */
package com.jalriro.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import androidx.core.content.ContextCompat;

import com.jalriro.R;
import com.jalriro.adapter.StableIDArrayAdapter;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.TypeEvaluator;
import com.nineoldandroids.animation.ValueAnimator;
import com.nineoldandroids.view.ViewHelper;

public class EnReorderableListView extends EnListView
{
	/**
	 * Stroke width in pixels of the black border drawn around the dragged row's snapshot.
	 */
	private static final int LINE_THICKNESS = 15;
	private static final int MOVE_DURATION = 150;
	private static final int INVALID_POINTER = -1;
	/**
	 * Raw autoscroll step; the constructor divides it by screen density to get
	 * smoothScrollAmountAtEdge.
	 */
	private static final int SMOOTH_SCROLL_AMOUNT_AT_EDGE = 15;

	/**
	 * Where the snapshot sat when the drag began; set in addHoverView and afterwards only read, as
	 * the base that finger movement and totalOffset are added to.
	 */
	Rect hoverCellOriginalBounds;
	Rect hoverCellCurrentBounds;
	/**
	 * Linear interpolation of each Rect edge, used to animate the snapshot's bounds on release; a
	 * left edge going from 0 to 100 at fraction 0.25 yields 25.
	 */
	private static final TypeEvaluator<Rect> boundEvaluator = new TypeEvaluator<Rect>()
	{
		public Rect evaluate(float fraction, Rect startValue, Rect endValue)
		{
			return new Rect(interpolate(startValue.left, endValue.left, fraction),
				interpolate(startValue.top, endValue.top, fraction),
				interpolate(startValue.right, endValue.right, fraction),
				interpolate(startValue.bottom, endValue.bottom, fraction));
		}

		public int interpolate(int start, int end, float fraction)
		{
			return (int)(start + fraction * (end - start));
		}
	};

	/**
	 * Snapshot of the dragged row; dispatchDraw paints it whenever it is non-null.
	 */
	private BitmapDrawable 	hoverItem;
	/**
	 * True while the drop animation runs; startDrag refuses to begin a new drag then.
	 */
	private boolean			isAnimating;
	/**
	 * Set when handleMobileItemScroll has started an edge scroll, so the idle callback in
	 * scrollListener scrolls another step.
	 */
	private boolean			isMobileScrolling;
	private boolean			itemIsMobile;
	/**
	 * Set when the finger lifts while the list is still scrolling; the scroll listener completes
	 * the drop once the scroll state returns to idle.
	 */
	private boolean			waitingForScrollFinish;
	/**
	 * Pixels the snapshot has been carried through earlier swaps; each swap resets downY, and this
	 * total keeps the snapshot from jumping back.
	 */
	private int 			totalOffset = 0;
	private int 			downX = -1;
	private int 			downY = -1;
	private int 			lastEventY = -1;
	/**
	 * Mirror of the list's scroll state, written by scrollListener and read when a drag ends.
	 */
	private int				scrollState = OnScrollListener.SCROLL_STATE_IDLE;
	private int				activePointerID = INVALID_POINTER;
	/**
	 * -1 means no row is being dragged; aboveItemID and belowItemID hold the IDs of the rows
	 * directly above and below the dragged one.
	 */
	private long 			mobileItemID = -1;
	private long 			aboveItemID = -1;
	private long 			belowItemID = -1;

	private AdapterView.OnItemLongClickListener lcListener = new AdapterView.OnItemLongClickListener()
	{
		// Returning true consumes the long press so no click follows it; a press during an active
		// drag is passed on instead.
		public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id)
		{
			if (itemIsMobile)
				return false;
			startDrag();
			return true;
		}
	};

	private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener()
	{

		// These start at -1 so the first onScroll call treats the current values as the previous
		// ones and reports no change.
		private int previousFirstVisible = -1;
		private int previousVisibleCount = -1;
		private int currentFirstVisible;
		private int currentVisibleCount;
		private int currentScrollState;

		@Override
		public void onScrollStateChanged(AbsListView absListView, int scrollState)
		{
			currentScrollState = scrollState;
			EnReorderableListView.this.scrollState = currentScrollState;
			isScrollCompleted();
		}

		@Override
		public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount)
		{
			this.currentFirstVisible = firstVisibleItem;
			this.currentVisibleCount = visibleItemCount;
			this.previousFirstVisible = previousFirstVisible == -1 ? currentFirstVisible : previousFirstVisible;
			this.previousVisibleCount = previousVisibleCount == -1 ? currentVisibleCount : previousVisibleCount;
			checkAndHandleFirstVisibleItemChange();
			checkAndHandleLastVisibleItemChange();
			previousFirstVisible = currentFirstVisible;
			previousVisibleCount = currentVisibleCount;
		}

		// Runs when scrolling settles: during a drag at an edge it starts another edge scroll,
		// making autoscroll continue step by step; otherwise it completes a drop deferred by
		// touchEventsEnded.
		private void isScrollCompleted()
		{
			if (this.currentVisibleCount > 0 && this.currentScrollState == SCROLL_STATE_IDLE)
			{
				if (EnReorderableListView.this.itemIsMobile && isMobileScrolling)
				{
					handleMobileItemScroll();
				}
				else
					if (waitingForScrollFinish)
					{
						touchEventsEnded();
						Log.d("Reorder rooms", "Finished scrolling");
					}
			}
		}

		// A changed first visible position during a drag means rows moved under the snapshot, so
		// the neighbour IDs are refreshed and a swap is checked for.
		private void checkAndHandleFirstVisibleItemChange()
		{
			if (currentFirstVisible != previousFirstVisible && itemIsMobile && mobileItemID != -1)
			{
				updateViewsForID(mobileItemID);
				handleItemSwitch();
			}
		}

		private void checkAndHandleLastVisibleItemChange()
		{
			// Same check for the position just past the last visible row, e.g. 5 + 8 = 13 before
			// against 6 + 8 = 14 after.
			if (currentFirstVisible + currentVisibleCount != previousFirstVisible + previousVisibleCount
				&& itemIsMobile && mobileItemID != -1)
			{
				updateViewsForID(mobileItemID);
				handleItemSwitch();
			}
		}
	};

	private int smoothScrollAmountAtEdge;

	public EnReorderableListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setOnItemLongClickListener(lcListener);
		setOnScrollListener(scrollListener);
		// Example: on a density-2.0 screen this is 15 / 2.0 = 7.5, truncated to 7 pixels per edge
		// scroll step.
		smoothScrollAmountAtEdge = (int)(SMOOTH_SCROLL_AMOUNT_AT_EDGE / context.getResources().getDisplayMetrics().density);

	}

	/**
	 * Uses the point recorded at ACTION_DOWN, so onTouchEvent must have seen the down event first;
	 * the child index is the adapter position minus the first visible position.
	 */
	public void startDrag()
	{
		if (this.isAnimating)
			return;
		this.totalOffset = 0;
		int position = pointToPosition(downX, downY);
		int itemNum = position - getFirstVisiblePosition();
		View selectedView = getChildAt(itemNum);
		mobileItemID = getAdapter().getItemId(position);
		hoverItem = addHoverView(selectedView);
		// Hiding the real row leaves a gap under the snapshot, so only the snapshot is seen
		// moving.
		selectedView.setVisibility(View.INVISIBLE);
		itemIsMobile = true;
		updateViewsForID(mobileItemID);
	}

	@Override
	protected void dispatchDraw(Canvas canvas)
	{
		// Drawing after the children keeps the snapshot above every row.
		super.dispatchDraw(canvas);
		if (hoverItem != null)
		{
			hoverItem.draw(canvas);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event)
	{
		// Feeding every event to onTouchEvent lets the list record the down point and track moves
		// even over child views, while returning false never takes the gesture from them.
		this.onTouchEvent(event);
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		switch (event.getAction() & MotionEvent.ACTION_MASK)
		{
			case MotionEvent.ACTION_MOVE:
				if (activePointerID == INVALID_POINTER)
					break;
				int pointerIndex = event.findPointerIndex(activePointerID);
				lastEventY = (int)event.getY(pointerIndex);
				// Finger travel since ACTION_DOWN or since the last swap, which resets downY.
				int deltaY = lastEventY - downY;
				if (itemIsMobile)
				{
					// The snapshot keeps its left edge and moves vertically only.
					hoverCellCurrentBounds.offsetTo(hoverCellOriginalBounds.left, hoverCellOriginalBounds.top + deltaY
						+ this.totalOffset);
					hoverItem.setBounds(hoverCellCurrentBounds);
					invalidate();
					handleItemSwitch();
					isMobileScrolling = false;
					handleMobileItemScroll();
					// Returning without calling super keeps the list from scrolling itself under
					// the finger during a drag.
					return false;
				}
				break;
			case MotionEvent.ACTION_UP:
				touchEventsEnded();
				break;
			case MotionEvent.ACTION_DOWN:
			{
				downX = (int)event.getX();
				downY = (int)event.getY();
				activePointerID = event.getPointerId(0);
				break;
			}
			case MotionEvent.ACTION_POINTER_UP:
				// The lifted pointer's index is packed into the action bits; the drag ends only if
				// that pointer is the tracked one.
				int upPointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK)
					>> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
				int pointerId = event.getPointerId(upPointerIndex);
				if (pointerId == activePointerID)
					touchEventsEnded();
				break;
			case MotionEvent.ACTION_CANCEL:
				touchEventsCancelled();
				break;
			default:
				break;
		}
		return super.onTouchEvent(event);
	}

	/**
	 * Ends a drag by animating the snapshot from where it hangs to the top of the dragged row's
	 * current view, then restoring that row; with no drag or deferred drop pending it falls back
	 * to touchEventsCancelled.
	 */
	private void touchEventsEnded()
	{
		final View mobileView = getViewForID(mobileItemID);
		if (itemIsMobile || waitingForScrollFinish)
		{
			this.itemIsMobile = false;
			this.waitingForScrollFinish = false;
			this.isMobileScrolling = false;
			this.activePointerID = INVALID_POINTER;

			// If the autoscroller has not completed scrolling, we need to wait for it to
			// finish in order to determine the final location of where the hover cell
			// should be animated to.
			if (scrollState != OnScrollListener.SCROLL_STATE_IDLE)
			{
				waitingForScrollFinish = true;
				return;
			}

			hoverCellCurrentBounds.offsetTo(hoverCellOriginalBounds.left, mobileView.getTop());

			// Animates the drawable's bounds property through boundEvaluator; the update listener
			// invalidates so each frame is redrawn.
			ObjectAnimator hoverViewAnimator = ObjectAnimator.ofObject(hoverItem, "bounds",
				boundEvaluator, hoverCellCurrentBounds);
			hoverViewAnimator.addUpdateListener(new ObjectAnimator.AnimatorUpdateListener()
			{
				public void onAnimationUpdate(ValueAnimator valueAnimator)
				{
					invalidate();
				}
			});
			hoverViewAnimator.addListener(new AnimatorListenerAdapter()
			{
				@Override
				public void onAnimationStart(Animator animation)
				{
					isAnimating = true;
					// The list is disabled during the animation so a new touch cannot start a drag
					// against a half-finished drop.
					setEnabled(false);
				}

				@Override
				public void onAnimationEnd(Animator animation)
				{
					isAnimating = false;
					aboveItemID = -1;
					mobileItemID = -1;
					belowItemID = -1;
					mobileView.setVisibility(View.VISIBLE);
					hoverItem = null;
					setEnabled(true);
					invalidate();
				}
			});
			hoverViewAnimator.start();
		}
		else
		{
			touchEventsCancelled();
		}
	}

	/**
	 * Decides whether the snapshot has passed a neighbour. Its top is the original top plus
	 * totalOffset plus finger travel: original top 200, totalOffset 0 and deltaY 60 give 260,
	 * below a neighbour whose top is 250, so the two items swap.
	 */
	private void handleItemSwitch()
	{
		final int deltaY = lastEventY - downY;
		final int switchViewStartTop;
		final long switchID;
		int hoverViewTop = hoverCellOriginalBounds.top + totalOffset + deltaY;

		View aboveView = getViewForID(aboveItemID);
		View belowView = getViewForID(belowItemID);
		View mobileView = getViewForID(mobileItemID);
		boolean isBelow = (belowView != null) && (hoverViewTop > belowView.getTop());
		boolean isAbove = (aboveView != null) && (hoverViewTop < aboveView.getTop());

		if (isBelow || isAbove)
		{
			switchID = isBelow ? belowItemID : aboveItemID;
			View switchView = isBelow ? belowView : aboveView;
			int originalItem = getPositionForView(mobileView);

			if (switchView == null)
			{
				updateViewsForID(mobileItemID);
				return;
			}

			// The data swap followed by notifyDataSetChanged relays out the rows in their new
			// order.
			swapElements(originalItem, getPositionForView(switchView));

			((BaseAdapter)getAdapter()).notifyDataSetChanged();

			// Resetting downY restarts finger travel at zero; the travel made so far is moved into
			// totalOffset inside the pre-draw callback.
			downY = lastEventY;
			switchViewStartTop = switchView.getTop();
			mobileView.setVisibility(View.VISIBLE);
			switchView.setVisibility(View.INVISIBLE);
			updateViewsForID(mobileItemID);

			final ViewTreeObserver observer = getViewTreeObserver();
			// Runs once after the relayout, before the next draw: it removes itself, looks the
			// switched row up again by ID, shifts it back to its old top with translationY and
			// animates that offset to 0 over MOVE_DURATION ms so it slides into its new slot;
			// returning true lets the draw proceed.
			observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener()
			{
				public boolean onPreDraw()
				{
					observer.removeOnPreDrawListener(this);

					View switchView = getViewForID(switchID);
					totalOffset += deltaY;
					int switchViewNewTop = switchView.getTop();
					int delta = switchViewStartTop - switchViewNewTop;
					ViewHelper.setTranslationY(switchView, delta);

					ObjectAnimator switchAnimator = ObjectAnimator.ofFloat(
						switchView, "translationY", 0);
					switchAnimator.setDuration(MOVE_DURATION);
					switchAnimator.start();

					return true;
				}
			});
		}
	}

	private void handleMobileItemScroll()
	{
		isMobileScrolling = handleMobileItemScroll(hoverCellCurrentBounds);
	}

	/**
	 * Starts one edge scroll step and returns true when the snapshot reaches the top edge while
	 * content lies scrolled away above, or reaches the bottom edge while offset plus extent is
	 * still short of the range; otherwise returns false.
	 */
	private boolean handleMobileItemScroll(Rect r)
	{
		final int verticalScrollOffset = computeVerticalScrollOffset();
		final int height = getHeight();
		final int extent = computeVerticalScrollExtent();
		final int range = computeVerticalScrollRange();
		final int hoverViewTop = r.top;
		final int hoverHeight = r.height();

		if (hoverViewTop <= 0 && verticalScrollOffset > 0)
		{
			smoothScrollBy(-smoothScrollAmountAtEdge, 0);
			return true;
		}

		if (hoverViewTop + hoverHeight >= height &&
			(verticalScrollOffset + extent) < range)
		{
			smoothScrollBy(smoothScrollAmountAtEdge, 0);
			return true;
		}
		return false;
	}

	private void swapElements(int indexOne, int indexTwo)
	{
		((StableIDArrayAdapter)getAdapter()).swap(indexOne, indexTwo);
	}

	/**
	 * Aborts a drag at once, showing the row again and dropping the snapshot without animation;
	 * the flags are cleared even when no drag was active.
	 */
	private void touchEventsCancelled()
	{
		View mobileView = getViewForID(mobileItemID);
		if (itemIsMobile)
		{
			aboveItemID = -1;
			mobileItemID = -1;
			belowItemID = -1;
			mobileView.setVisibility(View.VISIBLE);
			hoverItem = null;
			invalidate();
		}
		itemIsMobile = false;
		isMobileScrolling = false;
		activePointerID = INVALID_POINTER;
	}

	/**
	 * The snapshot starts on the row's own rectangle in list coordinates; a copy is kept
	 * separately so moves can be measured from the original.
	 */
	private BitmapDrawable addHoverView(View v)
	{
		int width = v.getWidth();
		int height = v.getHeight();
		int top = v.getTop();
		int left = v.getLeft();

		Bitmap bitmap = getBitmapWithBorder(v);
		BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);

		hoverCellOriginalBounds = new Rect(left, top, left + width, top + height);
		hoverCellCurrentBounds = new Rect(hoverCellOriginalBounds);

		drawable.setBounds(hoverCellCurrentBounds);

		return drawable;
	}

	private Bitmap getBitmapWithBorder(View v)
	{
		// The border is stroked on the same bitmap along its outer edge, so only the inner half of
		// the 15-pixel stroke lands inside the image.
		Bitmap bitmap = getBitmapFromView(v);
		Canvas can = new Canvas(bitmap);

		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

		Paint paint = new Paint();
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(LINE_THICKNESS);
		paint.setColor(Color.BLACK);

		can.drawBitmap(bitmap, 0, 0, null);
		can.drawRect(rect, paint);

		return bitmap;
	}

	private Bitmap getBitmapFromView(View v)
	{
		// Filling with the app's enWhite colour first makes transparent parts of the row appear
		// opaque over the list.
		Bitmap bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(ContextCompat.getColor(getContext(), R.color.enWhite));
		canvas.drawBitmap(bitmap, 0, 0, null);
		v.draw(canvas);

		return bitmap;
	}

	/**
	 * Neighbour IDs come from the adapter positions one above and one below the dragged item;
	 * getPositionForID only finds rows that are currently on screen.
	 */
	private void updateViewsForID(long itemID)
	{
		int position = getPositionForID(itemID);
		StableIDArrayAdapter adapter = ((StableIDArrayAdapter)getAdapter());
		aboveItemID = adapter.getItemId(position - 1);
		belowItemID = adapter.getItemId(position + 1);
	}

	/**
	 * Only visible children are searched, pairing each child with adapter position
	 * firstVisiblePosition plus its index; null means the item is off screen.
	 */
	public View getViewForID(long itemID)
	{
		int firstVisiblePosition = getFirstVisiblePosition();
		StableIDArrayAdapter adapter = ((StableIDArrayAdapter)getAdapter());
		for (int i = 0; i < getChildCount(); i++)
		{
			View v = getChildAt(i);
			int position = firstVisiblePosition + i;
			long id = adapter.getItemId(position);
			if (id == itemID)
			{
				return v;
			}
		}
		return null;
	}

	/**
	 * Returns -1 when the item has no visible view.
	 */
	public int getPositionForID(long itemID)
	{
		View v = getViewForID(itemID);
		if (v == null)
			return -1;
		else
			return getPositionForView(v);
	}
}
