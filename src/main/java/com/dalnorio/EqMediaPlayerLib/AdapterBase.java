/*
 * Maps a cursor onto RecyclerView rows and inserts ad rows when the hosting MainActivity reports
 * ads. Every method that deals in positions converts between adapter positions and cursor
 * positions through getAdsInterval. That interval depends on the layout type fixed at construction
 * and on the span count set later. Binding and clicks convert the position first and then call the
 * subclass hooks, which read the single shared cursor. Binding, the bubble lookup and the hooks
 * all move that cursor, so each must position it before reading.
 */
package com.dalnorio.EqMediaPlayerLib;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Cursor adapter behind every ListBase screen. Adapter positions include the ad rows (when the
 * host MainActivity has ads); the subclass hooks always get CURSOR positions.
 * Ads: one at the top, then one before every block of 10 rows (lists) or of whole grid rows of
 * about 10 items (grid and card), as FileBrowser does.
 */
public abstract class AdapterBase extends RecyclerView.Adapter<RecyclerView.ViewHolder>
		implements RecyclerViewFastScroller.BubbleTextGetter {
	private static final int VIEW_ADS = 1;
	private static final int VIEW_ITEM = 2;
	/**
	 * A list gets ten data rows per block; getAdsInterval rounds this to whole rows for grids and
	 * cards.
	 */
	private static final int ADS_INTERVAL = 10;

	protected Context mContext;
	protected Resources mRes;
	private final LayoutInflater mInflater;
	// null when the host is not a MainActivity: then there are no ads
	private final MainActivity mMain;
	private final int mLayoutID;
	private final int mType;
	/**
	 * Only grids and cards read this; setSpanCount refuses values below 1, so the division in
	 * getAdsInterval never sees zero.
	 */
	private int mSpanCount = 1;
	private Cursor mCursor;

	public AdapterBase(Activity activity, int layoutID, int type) {
		mContext = activity.getApplicationContext();
		mRes = activity.getResources();
		mInflater = LayoutInflater.from(activity);
		mMain = (activity instanceof MainActivity) ? (MainActivity)activity : null;
		mLayoutID = layoutID;
		mType = type;
	}

	public static class AdsHolder extends RecyclerView.ViewHolder {
		public ViewGroup adsLayout;

		public AdsHolder(View v) {
			super(v);
			adsLayout = (ViewGroup)v.findViewById(R.id.ads_layout);
		}
	}

	public class Holder extends RecyclerView.ViewHolder implements View.OnClickListener {
		public TextView title;
		public TextView artist;
		public TextView duration;
		public ImageView albumArt;
		public ImageView playIndicator;
		public ImageView moreBtn;

		public Holder(View v) {
			super(v);
			title = (TextView)v.findViewById(R.id.title);
			artist = (TextView)v.findViewById(R.id.artist);
			duration = (TextView)v.findViewById(R.id.duration);
			albumArt = (ImageView)v.findViewById(R.id.albumArt);
			playIndicator = (ImageView)v.findViewById(R.id.play_indicator);
			moreBtn = (ImageView)v.findViewById(R.id.moreBtn);

			// Grid rows have a dark bar under the image, so their text is always light.
			boolean bGallery = (mType == ListBase.TYPE_GRID);
			Theme.setTextColor(title, bGallery ? Theme.TYPE_GALLERY : Theme.TYPE_NORMAL);
			Theme.setTextColor(artist, bGallery ? Theme.TYPE_GALLERY_2ND_LINE : Theme.TYPE_NORMAL_2ND_LINE);
			Theme.setTextColor(duration, bGallery ? Theme.TYPE_GALLERY_2ND_LINE : Theme.TYPE_NORMAL_2ND_LINE);
			if (bGallery) {
				moreBtn.setImageResource(R.drawable.ic_action_overflow);
			} else {
				moreBtn.setImageResource(Theme.sbDarkTheme ? R.drawable.ic_action_overflow : R.drawable.ic_action_overflow_dark);
				Theme.setImageViewColor(moreBtn);
			}

			v.setOnClickListener(this);
			moreBtn.setOnClickListener(this);
			playIndicator.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			// NO_POSITION is returned while the row is being removed or a layout update is
			// pending; such a click is dropped rather than mapped to a wrong row.
			int pos = getAdapterPosition();
			if (pos == RecyclerView.NO_POSITION || mCursor == null) {
				return;
			}
			if (v == playIndicator) {
				// The play indicator opens the player and needs no row.
				dispPlayer();
			} else if (v == moreBtn) {
				onClickedMore(getCursorPosition(pos));
			} else {
				onItemClicked(getCursorPosition(pos));
			}
		}
	}

	/**
	 * The loader owns the cursor: the old one is returned, not closed.
	 */
	public Cursor swapCursor(Cursor c) {
		// Passing in the cursor already held returns null, so the caller cannot close a cursor
		// still in use, and the rebind is skipped.
		if (c == mCursor) {
			return null;
		}
		Cursor old = mCursor;
		mCursor = c;
		notifyDataSetChanged();
		return old;
	}

	public Cursor getCursor() {
		return mCursor;
	}

	public void setSpanCount(int n) {
		if (n < 1 || n == mSpanCount) {
			return;
		}
		mSpanCount = n;
		// the ad rows move with the number of columns
		if (hasAds() && mType != ListBase.TYPE_LIST) {
			notifyDataSetChanged();
		}
	}

	public boolean hasAds() {
		return mMain != null && mMain.hasAds();
	}

	// data rows between two ads; whole grid rows in grids and cards
	private int getAdsInterval() {
		if (mType == ListBase.TYPE_LIST) {
			return ADS_INTERVAL;
		}
		// Rounds to whole rows of about 10 items: 3 columns give 3 * (10 / 3) = 9, 4 give 8, and
		// 12 give 12 because the factor is held at 1 or more.
		return mSpanCount * Math.max(1, ADS_INTERVAL / mSpanCount);
	}

	private boolean isAdsPosition(int pos) {
		// Each block is led by one ad position, so ads fall every interval + 1 positions: 0, 11,
		// 22 in a list.
		return hasAds() && pos % (getAdsInterval() + 1) == 0;
	}

	public boolean isGalleryAdsPosition(int pos) {
		// True only for grid and card layouts, where an ad position has to be told apart from an
		// item cell.
		return mType != ListBase.TYPE_LIST && isAdsPosition(pos);
	}

	// adapter position -> cursor position. For example with ads in a list: 1 -> 0, 12 -> 10.
	private int getCursorPosition(int pos) {
		if (!hasAds()) {
			return pos;
		}
		// Subtracts the ads at or before pos: the one at 0 plus one per full interval + 1. This is
		// only meaningful for item positions; an ad position maps to the item before it, or to -1
		// for position 0.
		return pos - (pos / (getAdsInterval() + 1) + 1);
	}

	// cursor position -> adapter position (the reverse of getCursorPosition)
	public int getSelectionPosition(int cursorPos) {
		if (!hasAds()) {
			return cursorPos;
		}
		// Adds the leading ad plus one ad per complete block before cursorPos: cursor 10 becomes
		// 10 + 1 + 1 = 12, and cursor 0 becomes 1.
		return cursorPos + cursorPos / getAdsInterval() + 1;
	}

	@Override
	public int getItemCount() {
		// A closed cursor counts as empty, so no bind is attempted on it.
		int n = (mCursor == null || mCursor.isClosed()) ? 0 : mCursor.getCount();
		// Zero rows give zero positions, so an empty list shows no lone ad. Otherwise one ad leads
		// each started block: 25 rows give 3 ads and 28 positions, with the ads at 0, 11 and 22.
		if (n > 0 && hasAds()) {
			// no ad after the last block
			n += (n - 1) / getAdsInterval() + 1;
		}
		return n;
	}

	@Override
	public int getItemViewType(int position) {
		return isAdsPosition(position) ? VIEW_ADS : VIEW_ITEM;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		if (viewType == VIEW_ADS) {
			return new AdsHolder(mInflater.inflate(R.layout.ads_frame, parent, false));
		}
		return new Holder(mInflater.inflate(mLayoutID, parent, false));
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
		if (viewHolder instanceof AdsHolder) {
			// Ad holders only exist once hasAds() held, which needs mMain; MainActivity fills the
			// ad view for this adapter position.
			if (mMain != null) {
				mMain.setAds(((AdsHolder)viewHolder).adsLayout, position, false);
			}
			return;
		}
		int pos = getCursorPosition(position);
		// setView runs only when the move succeeds, because it reads the current row without
		// moving the cursor.
		if (mCursor != null && !mCursor.isClosed() && mCursor.moveToPosition(pos)) {
			setView((Holder)viewHolder, mCursor, pos);
		}
	}

	/**
	 * First letter of column getBubbleCursorIndex() of the row at adapter position pos; an ad row
	 * shows the letter of the row below it. null = no bubble.
	 */
	@Override
	public String getTextToShowInBubble(int pos) {
		int col = getBubbleCursorIndex();
		if (col < 0 || mCursor == null || mCursor.isClosed()) {
			return null;
		}
		if (isAdsPosition(pos)) {
			// No ad ends the list, so the row after an ad always exists.
			++pos;
		}
		if (!mCursor.moveToPosition(getCursorPosition(pos))) {
			return null;
		}
		String text = mCursor.getString(col);
		if (TextUtils.isEmpty(text)) {
			return null;
		}
		// Only the first character is used, upper-cased: "beatles" shows "B".
		return Character.toString(Character.toUpperCase(text.charAt(0)));
	}

	/**
	 * Cursor column of the bubble text; -1 = no bubble.
	 */
	protected int getBubbleCursorIndex() {
		return -1;
	}

	/**
	 * Called when the play indicator of a row is tapped.
	 */
	protected abstract void dispPlayer();

	/**
	 * The cursor is already at the row. Set the visibility of every view used (rows are recycled).
	 */
	protected abstract void setView(Holder holder, Cursor cursor, int pos);

	protected abstract void onClickedMore(int pos);

	protected abstract void onItemClicked(int pos);
}
