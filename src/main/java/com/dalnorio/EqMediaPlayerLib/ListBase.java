/*
 * A fragment base that shows cursor-backed rows in a RecyclerView as a list, a grid or a card
 * grid, and shows a message instead when loading fails or returns no rows. onCreateView inflates
 * the layout, finds the fast scroller and calls setLayout, which asks the subclass for an adapter
 * and picks a layout manager from getType. Grid and card managers recompute their column count on
 * every layout pass from a fixed column width, then hand the new count to the adapter through the
 * Handler. onLoadFinished swaps the loaded cursor into the adapter and switches between the list
 * and the message view. The list position and the last clicked id survive recreation through the
 * saved-instance bundle.
 */
package com.dalnorio.EqMediaPlayerLib;

import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public abstract class ListBase extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Values returned by getType; setLayout treats any value other than TYPE_LIST or TYPE_GRID as
     * a card layout.
     */
    protected static final int TYPE_LIST = 0;
    protected static final int TYPE_GRID = 1;
    protected static final int TYPE_CARD = 2;

    protected RecyclerView mRecyclerView;
    protected AdapterBase mAdapter;
    protected RecyclerViewFastScroller mFastScroller;
    /**
     * Also works as a liveness flag: onDestroy sets it to null, and the grid manager stops
     * recomputing spans once it is null.
     */
    protected Handler mHandler = new Handler();

    /**
     * Kept so that a later switch to a grid or card layout can remove the divider that the list
     * layout added.
     */
    private DividerItemDecoration mDivider = null;
    /**
     * Set by getGridLayout; it stays zero until a grid is built, and zero turns off span
     * recomputation.
     */
    private int mColumnWidth = 0; // in px
    /**
     * Column count shared by the layout manager, the span lookup and the adapter; it stays 3 until
     * the first layout pass measures the width.
     */
    private int mSpanCount = 3;
    protected int mListTopPos;

    protected TextView mTextView;
    protected View mProgress;
    protected long mClickedID;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On a fresh start, -1 marks that no list position is saved and 0 marks that no item was
        // clicked.
        if (savedInstanceState != null) {
            mListTopPos = savedInstanceState.getInt(PREF_LIST_POS);
            mClickedID = savedInstanceState.getLong("clickedID");
        } else {
            mListTopPos = -1;
            mClickedID = 0;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putInt(PREF_LIST_POS, mListTopPos);
        savedInstanceState.putLong("clickedID", mClickedID);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mRecyclerView != null) {
            mRecyclerView = null;
        }
        if (mAdapter != null) {
            // Gives the adapter a null cursor before the reference is dropped.
            mAdapter.swapCursor(null);
            mAdapter = null;
        }
        mTextView = null;
        mProgress = null;
        mHandler = null;
    }

    /**
     * Subclasses override this to choose a grid or card layout.
     */
    protected int getType() {
        return TYPE_LIST;
    }

    /**
     * Needs mRecyclerView to be set already; it builds a new adapter on every call, and the ad
     * flag is true only when the host is a MainActivity that reports ads.
     */
    protected void setLayout() {
        boolean bHasAd = false;
        if (getActivity() instanceof MainActivity) {
            bHasAd = ((MainActivity) getActivity()).hasAds();
        }
        mAdapter = createAdapter(bHasAd);
        mRecyclerView.setAdapter(mAdapter);
        switch (getType()) {
            case TYPE_LIST:
                mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
                mDivider = new DividerItemDecoration(getResources());
                mRecyclerView.addItemDecoration(mDivider);
                break;
            case TYPE_GRID:
                mRecyclerView.setLayoutManager(getGridLayout(false));
                if (mDivider != null) {
                    mRecyclerView.removeItemDecoration(mDivider);
                }
                break;
            default: // TYPE_CARD
                mRecyclerView.setLayoutManager(getGridLayout(true));
                if (mDivider != null) {
                    mRecyclerView.removeItemDecoration(mDivider);
                }
                break;
        }

        if (mFastScroller != null) {
            mFastScroller.setRecyclerView(mRecyclerView);
        }
    }

    private GridLayoutManager getGridLayout(boolean bCard) {
        int imgSize;
        // Column width in dp is 250 for cards and 200 for grids on two-pane devices, and 150 or
        // 100 otherwise; for example, 150dp at density 2.0 becomes 300px.
        if (Utils.isDevice2Pane()) {
            imgSize = bCard ? 250 : 200;
        } else {
            imgSize = bCard ? 150 : 100;
        }
        mColumnWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, imgSize, getResources().getDisplayMetrics());
        // Gives the adapter the current count before the manager exists; the first layout pass may
        // change it.
        mAdapter.setSpanCount(mSpanCount);

        GridLayoutManager mgr = new GridLayoutManager(getActivity(), mSpanCount) {
            @Override
            public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
                if (mHandler != null && mColumnWidth > 0) {
                    // For example, 1080px of usable width with 300px columns gives 3 spans; a
                    // width below one column still gives 1.
                    int totalSpace = getWidth() - getPaddingRight() - getPaddingLeft();
                    int spanCount = Math.max(1, totalSpace / mColumnWidth);
                    if (mSpanCount != spanCount) {
                        mSpanCount = spanCount;
                        // The posted Runnable updates the adapter after this layout pass rather
                        // than during it; its null check covers an adapter released before the
                        // Runnable runs.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (mAdapter != null) {
                                    mAdapter.setSpanCount(mSpanCount);
                                }
                            }
                        });
                        // The manager's own count changes at once, so the super call below lays
                        // out with the new count.
                        setSpanCount(mSpanCount);
                    }
                }
                super.onLayoutChildren(recycler, state);
            }
        };

        // Only with ads: an ad position takes the whole row and every other item takes one column.
        // mSpanCount is read at call time, so recomputed counts apply.
        if (mAdapter != null && mAdapter.hasAds()) {
            mgr.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    return mAdapter != null && mAdapter.isGalleryAdsPosition(position) ? mSpanCount : 1;
                }
            });
        }
        return mgr;
    }

    /**
     * Maps the position through the adapter's getSelectionPosition before scrolling; without an
     * adapter the raw position is used.
     */
    protected void setSelection(int position) {
        if (mAdapter != null) {
            position = mAdapter.getSelectionPosition(position);
        }
        setSelection(mRecyclerView, position);
    }

    public static void setSelection(RecyclerView view, int position) {
        if (view != null) {
            view.scrollToPosition(position);
        }
    }

    protected int getSelection() {
        return getSelection(mRecyclerView);
    }

    /**
     * Returns 0 when the view or a LinearLayoutManager is missing; GridLayoutManager extends
     * LinearLayoutManager, so grid and card layouts are covered too. An empty list yields
     * RecyclerView.NO_POSITION.
     */
    public static int getSelection(RecyclerView view) {
        int i = 0;
        if (view != null) {
            RecyclerView.LayoutManager mgr = view.getLayoutManager();
            if (mgr != null && mgr instanceof LinearLayoutManager) {
                i = ((LinearLayoutManager) mgr).findFirstVisibleItemPosition();
            }
        }
        return i;
    }

    /**
     * Hook with an empty default; subclasses fill the toolbar menu here.
     */
    protected void setMenu(Toolbar toolbar) {
    }

    @Override
    protected boolean hasAds() {
        return mAdapter != null && mAdapter.hasAds();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.recyclerview, container, false);
        if (getType() == TYPE_CARD) {
            Theme.setCardRootViewBgColor(view);
        } else {
            Theme.setRootViewBgColor(view);
        }
        // The toolbar must be set before setMenu reads mToolbar.
        setToolbar(view);
        setMenu(mToolbar);

        mRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        // On an unsupported SDK mFastScroller stays null, and setLayout skips attaching it.
        if (RecyclerViewFastScroller.isSupportSDKVersion()) {
            mFastScroller = (RecyclerViewFastScroller) view.findViewById(R.id.fastscroller);
            mFastScroller.setViewsToUse(Theme.getRecyclerFastScrollerTheme(), R.id.fastscroller_bubble, R.id.fastscroller_handle);
        }
        // Runs after the fast scroller lookup so that setLayout can attach the scroller to the
        // RecyclerView.
        setLayout();
        mProgress = view.findViewById(R.id.progressbar);
        mTextView = (TextView) view.findViewById(R.id.text);
        return view;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Depends on onCreateView having assigned mProgress and mAdapter.
        mProgress.setVisibility(View.GONE);
        mAdapter.swapCursor(data);

        loadFinished(data);
    }

    /**
     * A null cursor shows the database error text, zero rows show the subclass's empty text, and
     * any rows show the list; subclasses can override this to react to results.
     */
    protected void loadFinished(Cursor data) {
        if (data == null) {
            mRecyclerView.setVisibility(View.GONE);
            mTextView.setVisibility(View.VISIBLE);
            mTextView.setText(Utils.getDatabaseErrorStrID());
        } else if (data.getCount() == 0) {
            mRecyclerView.setVisibility(View.GONE);
            mTextView.setVisibility(View.VISIBLE);
            mTextView.setText(getEmptyStringID());
        } else {
            mRecyclerView.setVisibility(View.VISIBLE);
            mTextView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onAdsChanged() {
        if (mAdapter != null) {
            // remove or add ad views
            mAdapter.notifyDataSetChanged();
        }
    }

    protected abstract AdapterBase createAdapter(boolean bHasAd);

    protected abstract int getEmptyStringID();

    public static class DividerItemDecoration extends RecyclerView.ItemDecoration {

        private Drawable mDivider;

        public DividerItemDecoration(Resources res) {
            // The drawable is picked from the theme flag once, at construction.
            mDivider = res.getDrawable(Theme.sbDarkTheme ? R.drawable.list_divider : R.drawable.list_divider_light);
        }

        @Override
        public void onDraw(Canvas c, RecyclerView parent) {
            drawVertical(c, parent);
        }

        /**
         * Draws a 1px-high strip just below each attached child, across the width inside the
         * padding; the drawn height stays 1px whatever the drawable's intrinsic height.
         */
        public void drawVertical(Canvas c, RecyclerView parent) {
            final int left = parent.getPaddingLeft();
            final int right = parent.getWidth() - parent.getPaddingRight();

            final int childCount = parent.getChildCount();
            for (int i = 0; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                final int top = child.getBottom() + params.bottomMargin;
                final int bottom = top + 1;
                mDivider.setBounds(left, top, right, bottom);
                mDivider.draw(c);
            }
        }

        @Override
        public void getItemOffsets(Rect outRect, int itemPosition, RecyclerView parent) {
            // Reserves the divider's intrinsic height below every item, the last one included.
            outRect.set(0, 0, 0, mDivider.getIntrinsicHeight());
        }
    }
}
