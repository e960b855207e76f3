/*
 * Draws a draggable handle beside a RecyclerView and keeps the two in step in both directions.
 * When the list scrolls, the scroll listener calls updateHandlePosition, which maps the scroll
 * offset onto the view's height. When the handle is dragged, onTouchEvent moves it through
 * setPosition and scrolls the list through scrollList, which maps the touch y to an item position.
 * The handle's selected state marks a drag in progress and keeps list scrolling from moving it
 * meanwhile. Nothing happens until setViewsToUse and setRecyclerView are called, and mHeight stays
 * 0 until the first layout.
 */
package com.dalnorio.EqMediaPlayerLib;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Fast scroller beside a RecyclerView: a handle that follows the list and can be dragged, and a
 * bubble with the adapter's text for the row dragged to (BubbleTextGetter; null = no bubble).
 * The handle shows only while the list is taller than its view.
 */
public class RecyclerViewFastScroller extends LinearLayout {
	// a handle this close to the bottom means the last row
	private static final int TRACK_SNAP_RANGE = 5;

	/**
	 * Implemented by the adapter. pos is the adapter position the handle points at, and a null
	 * return hides the bubble.
	 */
	public interface BubbleTextGetter {
		String getTextToShowInBubble(int pos);
	}

	private TextView mBubble;
	private View mHandle;
	private RecyclerView mRecyclerView;
	private int mHeight;

	/**
	 * Kept in a field so the same instance can be removed when another RecyclerView is attached.
	 */
	private final RecyclerView.OnScrollListener mScrollListener = new RecyclerView.OnScrollListener() {
		@Override
		public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
			updateHandlePosition();
		}
	};

	public RecyclerViewFastScroller(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		// Lets children draw outside their own bounds.
		setClipChildren(false);
	}

	// View.setY needs API 11
	public static boolean isSupportSDKVersion() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	/**
	 * layoutResId is a <merge> layout holding the bubble and the handle.
	 */
	public void setViewsToUse(int layoutResId, int bubbleResId, int handleResId) {
		// Clears the views of an earlier call so repeated calls do not stack copies.
		removeAllViews();
		LayoutInflater.from(getContext()).inflate(layoutResId, this, true);
		mBubble = (TextView)findViewById(bubbleResId);
		if (mBubble != null) {
			// The bubble stays hidden until a drag finds text for it.
			mBubble.setVisibility(INVISIBLE);
		}
		mHandle = findViewById(handleResId);
	}

	public void setRecyclerView(RecyclerView recyclerView) {
		// Attaching the same view again does not add the listener twice.
		if (mRecyclerView != recyclerView) {
			if (mRecyclerView != null) {
				mRecyclerView.removeOnScrollListener(mScrollListener);
			}
			mRecyclerView = recyclerView;
			if (recyclerView != null) {
				recyclerView.addOnScrollListener(mScrollListener);
			}
		}
		// Runs even when nothing changed, so the handle matches the current scroll state.
		updateHandlePosition();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The track height. setPosition and scrollList do nothing while it is 0.
		mHeight = h;
		updateHandlePosition();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mHandle == null || mRecyclerView == null) {
			return super.onTouchEvent(event);
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Touches left of the handle (the bubble's place) and on a hidden handle go to the list.
			if (mHandle.getVisibility() != VISIBLE || event.getX() < mHandle.getX() - mHandle.getPaddingLeft()) {
				return false;
			}
			// Selected marks a drag. updateHandlePosition ignores scroll callbacks while it is
			// set, so the handle follows the finger, not the list.
			mHandle.setSelected(true);
			// fall through
		case MotionEvent.ACTION_MOVE:
			setPosition(event.getY());
			scrollList(event.getY());
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Clearing the flag lets list scrolling move the handle again.
			mHandle.setSelected(false);
			if (mBubble != null) {
				mBubble.setVisibility(INVISIBLE);
			}
			return true;
		}
		return super.onTouchEvent(event);
	}

	private void scrollList(float y) {
		RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
		int count = (adapter == null) ? 0 : adapter.getItemCount();
		if (count == 0 || mHeight == 0) {
			return;
		}
		float proportion;
		// The handle's clamped position, not the raw finger y, decides the two ends, so the first
		// and last rows stay reachable. For example, with mHeight 1000 and a 60px handle, a handle
		// top at 935 or more gives 1f.
		if (mHandle.getY() == 0) {
			proportion = 0f;
		} else if (mHandle.getY() + mHandle.getHeight() >= mHeight - TRACK_SNAP_RANGE) {
			proportion = 1f;
		} else {
			proportion = y / mHeight;
		}
		// For example, 200 items and y 500 of 1000 give 0.5 * 200 = row 100. Proportion 1f gives
		// 200, which is clamped to 199.
		int pos = clamp(0, count - 1, (int)(proportion * count));
		RecyclerView.LayoutManager mgr = mRecyclerView.getLayoutManager();
		if (mgr instanceof LinearLayoutManager) {
			((LinearLayoutManager)mgr).scrollToPositionWithOffset(pos, 0);
		} else {
			mRecyclerView.scrollToPosition(pos);
		}
		if (mBubble != null) {
			String text = (adapter instanceof BubbleTextGetter) ? ((BubbleTextGetter)adapter).getTextToShowInBubble(pos) : null;
			if (text == null) {
				mBubble.setVisibility(INVISIBLE);
			} else {
				mBubble.setText(text);
				mBubble.setVisibility(VISIBLE);
			}
		}
	}

	// follows the list while the handle is not dragged
	private void updateHandlePosition() {
		if (mHandle == null || mRecyclerView == null || mHandle.isSelected()) {
			return;
		}
		int offset = mRecyclerView.computeVerticalScrollOffset();
		int extent = mRecyclerView.computeVerticalScrollExtent();
		int range = mRecyclerView.computeVerticalScrollRange();
		// Content no taller than the view has nothing to scroll, so the handle hides. This also
		// keeps range - extent below from being zero.
		if (range <= extent) {
			mHandle.setVisibility(INVISIBLE);
			return;
		}
		mHandle.setVisibility(VISIBLE);
		// Offset over its maximum is the fraction scrolled. For example, range 5000, extent 1000
		// and offset 2000 give 2000 / 4000 = 0.5, so y = mHeight / 2, and setPosition centres the
		// handle there.
		setPosition(mHeight * (float)offset / (range - extent));
	}

	private void setPosition(float y) {
		if (mHeight == 0) {
			return;
		}
		int handleHeight = mHandle.getHeight();
		// Centres the handle on y, then keeps its top within 0..mHeight - handleHeight.
		mHandle.setY(clamp(0, mHeight - handleHeight, (int)(y - handleHeight / 2)));
		if (mBubble != null) {
			int bubbleHeight = mBubble.getHeight();
			// The bubble's bottom edge sits at y, but it never goes lower than half a handle above
			// the bottom of the track.
			mBubble.setY(clamp(0, mHeight - bubbleHeight - handleHeight / 2, (int)(y - bubbleHeight)));
		}
	}

	/**
	 * Applies the upper bound first, then the lower one. When max < min, as with a handle taller
	 * than the view, the result is min.
	 */
	private static int clamp(int min, int max, int value) {
		return Math.max(min, Math.min(value, max));
	}
}
