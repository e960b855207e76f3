/*
 * Shows the player's queue. onChangedPlay copies the queue ids and position from PlayerIF, and a
 * changed queue restarts QueueLoader. QueueLoader reads the ids from MediaProvider and builds a
 * cursor with one row per queue position, which the adapter binds by column index. The current
 * position gets a play indicator. Selecting a row moves the service to that position, then
 * notifies and pops back as described below.
 */
package com.dalnorio.EqMediaPlayerLib;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.Toolbar;
import android.view.View;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The play queue in play order (ids from PlayerIF.getQueue(), titles from the own MediaStore). A
 * tap plays that entry, tells the target fragment (the player or Lyrics) and goes back to it;
 * opened without a target (drawer, play bar) it opens the player instead. Always a pushed screen;
 * with a target it also hides the sliding menu and the play bar, as the player does.
 */
public class NowPlayingList extends ListBase {

	/**
	 * Called on the target fragment after the service's position has changed and before this
	 * screen is popped.
	 */
	public interface ChangeQueuePositionListener {
		void onChangedQueuePosition();
	}

	/**
	 * Columns of the loaded cursor, read by index: 0 _id, 1 title, 2 artist, 3 duration (ms),
	 * 4 album_id, 5 _is_audio, 6 _data, 7 v_thumb. Row n is queue position n.
	 */
	private static final String[] COLS = {
		"_id", "title", "artist", "duration", "album_id", "_is_audio", "_data", "v_thumb",
	};
	private final int LOAD_LIST = 0;

	/**
	 * Empty rather than null, so Arrays.equals and the loader always get an array. The array is
	 * replaced, never changed in place, so a loader holding it sees a fixed snapshot.
	 */
	private long[] mQueue = new long[0];
	/**
	 * -1 means no current entry, so no row shows the play indicator.
	 */
	private int mQueuePos = -1;

	@Override
	protected void setTitle(Toolbar toolbar) {
		toolbar.setTitle(R.string.queue);
	}

	@Override
	protected boolean isBackNavigation() {
		return true;
	}

	@Override
	protected boolean isEnabledSlidingMenu() {
		return getTargetFragment() == null;
	}

	@Override
	protected boolean showPlayInfo() {
		return getTargetFragment() == null;
	}

	@Override
	protected AdapterBase createAdapter(boolean bHasAds) {
		return new QueueAdapter(getActivity());
	}

	@Override
	protected int getEmptyStringID() {
		return R.string.emptyplaylist;
	}

	@Override
	protected void onStartLoader() {
		// A new load even when the loader manager kept one: the queue may have changed meanwhile.
		restartLoader(LOAD_LIST);
	}

	@Override
	protected void onChangedPlay(PlayerService.PlayerIF service) {
		if (service != null) {
			// The position is refreshed even when the queue is unchanged; the notifyDataSetChanged
			// below moves the indicator.
			mQueuePos = service.getQueuePosition();
			long[] queue = service.getQueue();
			if (queue == null) {
				queue = new long[0];
			}
			// Contents are compared, so a new array with the same ids does not reload the list.
			if (!Arrays.equals(queue, mQueue)) {
				mQueue = queue;
				// Before the first onStartLoader the list is loaded by it.
				if (!mbFirst) {
					restartLoader(LOAD_LIST);
				}
			}
		}
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		mProgress.setVisibility(View.VISIBLE);
		// Built with the queue as it is now; a later change restarts the loader with the new
		// array.
		return new QueueLoader(getActivity().getApplication(), mQueue);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// The first load scrolls to the current entry.
		if (mListTopPos == -1 && data != null && mQueuePos >= 0 && mQueuePos < data.getCount()) {
			mListTopPos = mQueuePos;
			setSelection(mQueuePos);
		}
		super.onLoadFinished(loader, data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		mProgress.setVisibility(View.GONE);
		// Drops the adapter's cursor; the loader closes it.
		mAdapter.swapCursor(null);
	}

	@Override
	protected void endScan() {
		// Rows may have been deleted or retitled by the scan.
		restartLoader(LOAD_LIST);
	}

	private void onSelected(int position) {
		PlayerService.PlayerIF service = getService();
		// The service or the fragment may be gone by the time of the click.
		if (service == null || !isAdded()) {
			return;
		}
		// The position is set before the target is told, so the target reads the new position.
		service.setQueuePosition(position);
		MainActivity activity = (MainActivity) getActivity();
		Fragment target = getTargetFragment();
		if (target instanceof ChangeQueuePositionListener) {
			((ChangeQueuePositionListener) target).onChangedQueuePosition();
		}
		// This screen is removed first, so the player opens from the screen below.
		getFragmentManager().popBackStackImmediate();
		if (target == null) {
			activity.dispPlayer(true);
		}
	}

	public class QueueAdapter extends AdapterBase {

		public QueueAdapter(Activity activity) {
			super(activity, R.layout.song_item, NowPlayingList.this.getType());
		}

		@Override
		protected void dispPlayer() {
			if (isAdded()) {
				((MainActivity) getActivity()).dispPlayer(false);
			}
		}

		@Override
		protected void setView(Holder holder, Cursor data, int position) {
			// Indexes follow COLS. Rows for deleted ids have null titles, artists and durations.
			holder.title.setText(data.getString(1));
			holder.artist.setText(data.getString(2));
			// A null duration, as on rows for deleted ids, leaves the field blank.
			holder.duration.setText(data.isNull(3) ? null : Utils.getTimeStr(data.getLong(3)));
			holder.albumArt.setVisibility(View.VISIBLE);
			// Rows for deleted ids carry 1 and a null album_id, so they take the default branch
			// with -1.
			switch (data.getInt(5)) {
			case 0: // video
				Utils.setThumbnail(mContext, holder.albumArt, data.getLong(0), data.getString(6), data.getString(7));
				break;
			case 2: // stream
				holder.albumArt.setImageResource(R.drawable.stream);
				break;
			default:
				Utils.setCacheAlbumArt(mContext, holder.albumArt, data.isNull(4) ? -1 : data.getLong(4));
				break;
			}
			holder.playIndicator.setVisibility(mbPlaying && position == mQueuePos ? View.VISIBLE : View.GONE);
			// Queue entries have no row menu.
			View more = holder.itemView.findViewById(R.id.moreBtn);
			if (more != null) {
				more.setVisibility(View.GONE);
			}
		}

		@Override
		protected int getBubbleCursorIndex() {
			return -1;
		}

		@Override
		protected void onClickedMore(int position) {
		}

		@Override
		protected void onItemClicked(int position) {
			onSelected(position);
		}
	}

	/**
	 * Reads the rows of the queue's ids (in chunks, as selection arguments) and returns them in
	 * queue order, one row per queue position. An id without a row (deleted) gives an empty row.
	 */
	static class QueueLoader extends AsyncTaskLoader<Cursor> {
		private static final int CHUNK = 500; // below SQLite's 999 arguments
		private final long[] mIds;
		private Cursor mCursor;

		QueueLoader(Context context, long[] ids) {
			super(context);
			mIds = ids;
		}

		@Override
		public Cursor loadInBackground() {
			ContentResolver resolver = getContext().getContentResolver();
			Map<Long, Object[]> rows = new HashMap<Long, Object[]>();
			// 1200 ids are queried in three chunks of 500, 500 and 200.
			for (int start = 0; start < mIds.length; start += CHUNK) {
				int n = Math.min(CHUNK, mIds.length - start);
				String[] args = new String[n];
				StringBuilder where = new StringBuilder("_id IN (");
				for (int i = 0; i < n; i++) {
					args[i] = String.valueOf(mIds[start + i]);
					where.append(i == 0 ? "?" : ",?");
				}
				where.append(')');
				Cursor c = resolver.query(MediaStore.Media.EXTERNAL_CONTENT_URI, COLS, where.toString(), args, null);
				if (c == null) {
					// One failed query drops the whole result, and the loader delivers null.
					return null; // database error
				}
				try {
					while (c.moveToNext()) {
						// Keyed by id, so an id queued twice shows the same data at both
						// positions.
						rows.put(c.getLong(0), new Object[] {
							c.getLong(0), c.getString(1), c.getString(2), c.isNull(3) ? null : c.getLong(3),
							c.isNull(4) ? null : c.getLong(4), c.getInt(5), c.getString(6), c.getString(7) });
					}
				} finally {
					c.close();
				}
			}
			MatrixCursor cursor = new MatrixCursor(COLS, mIds.length);
			for (long id : mIds) {
				Object[] row = rows.get(id);
				// The filler row keeps its id and marks it as audio, so positions stay aligned
				// with the queue.
				cursor.addRow(row != null ? row : new Object[] { id, null, null, null, null, 1, null, null });
			}
			return cursor;
		}

		@Override
		public void deliverResult(Cursor cursor) {
			// A result arriving after a reset is closed, since nothing will take it.
			if (isReset()) {
				if (cursor != null) {
					cursor.close();
				}
				return;
			}
			Cursor old = mCursor;
			mCursor = cursor;
			if (isStarted()) {
				super.deliverResult(cursor);
			}
			// The old cursor is closed only after the new one is delivered, so the adapter has
			// already switched away from it.
			if (old != null && old != cursor) {
				old.close();
			}
		}

		@Override
		protected void onStartLoading() {
			// A cached result is delivered again without a new query.
			if (mCursor != null) {
				deliverResult(mCursor);
			} else {
				forceLoad();
			}
		}

		@Override
		protected void onStopLoading() {
			cancelLoad();
		}

		@Override
		public void onCanceled(Cursor cursor) {
			// A result that was canceled is never delivered, so it is closed here.
			if (cursor != null) {
				cursor.close();
			}
		}

		@Override
		protected void onReset() {
			// Stops any running load and closes the cached cursor, so the next start queries
			// again.
			onStopLoading();
			if (mCursor != null) {
				mCursor.close();
				mCursor = null;
			}
		}
	}
}
