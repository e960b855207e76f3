/*
 * Lists saved stream URLs from the media store and turns taps, the toolbar and the row menu into
 * play, add, edit and remove actions. onCreate reads the lock argument and the saved sort, and
 * onCreateLoader builds the query from them. Each sort or reverse change writes the preference and
 * restarts the loader. onChangedPlay records the playing URL so setView can mark the matching row.
 * mClickedID is set when the row menu opens and names the row that edit and remove act on.
 */
package com.dalnorio.EqMediaPlayerLib;

import android.app.Activity;
import android.content.ContentUris;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.dalnorio.EqMediaPlayerLib.dialog.ListDlg;
import com.dalnorio.EqMediaPlayerLib.dialog.StreamingDlg;

/**
 * Saved streams: the own MediaStore rows with _is_audio=2 (_data is the URL), sorted by name, URL
 * or date added (plus reverse). A tap plays the URL; the toolbar adds one, the row menu plays,
 * edits or removes one. With the "lock" argument (opened from the player) it is a pushed screen
 * without the sliding menu and the play bar.
 */
public class Streams extends ListBase
	implements LoaderManager.LoaderCallbacks<Cursor>, ListDlg.SelectListener, StreamingDlg.ChangedUrlListener
{
	/**
	 * Read by index: 0 _id, 1 _data (URL), 2 title, 3 s_genre, 4 s_url.
	 */
	private String [] mCols = {
		"_id",
		"_data",
		"title",
		"s_genre",
		"s_url",
	};
	private final int LOAD_LIST = 0;

	private SharedPreferences mPref;
	/**
	 * True when opened from the player. It hides the sliding menu and the play bar and shows a
	 * back arrow.
	 */
	private boolean mbLock;
	/**
	 * 0 name (the title, or the URL while no title is known), 1 URL, 2 date added.
	 */
	private int mSort;
	private boolean mbRevers;
	/**
	 * URL of the stream being played, null when no stream plays.
	 */
	private String mPlayingUrl;

	public Streams() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		// A missing bundle counts as unlocked.
		mbLock = args != null && args.getBoolean("lock");
		mPref = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplication());
		mSort = PrefUtils.getStreamSort(mPref);
		mbRevers = PrefUtils.getReverseOrder(mPref, PrefUtils.REVERS_ORDER_STREAM);
	}

	@Override
	protected void setTitle(Toolbar toolbar) {
		toolbar.setTitle(R.string.streams);
	}

	@Override
	protected boolean isBackNavigation() {
		return mbLock;
	}

	@Override
	protected boolean isEnabledSlidingMenu() {
		return !mbLock;
	}

	@Override
	protected boolean showPlayInfo() {
		return !mbLock;
	}

	@Override
	protected AdapterBase createAdapter(boolean bHasAds) {
		return new StreamAdapter(getActivity());
	}

	@Override
	protected int getEmptyStringID() {
		return R.string.no_streams_title;
	}

	@Override
	public void onStartLoader() {
		getLoaderManager().initLoader(LOAD_LIST, null, this);
	}

	@Override
	protected void setMenu(Toolbar toolbar) {
		// Unlike Songs, the sort menu shows in both modes.
		setToolbarMenu(R.menu.streams);
	}

	@Override
	protected void prepareOptionsMenu(Menu menu) {
		menu.findItem(R.id.streams_menu_add).setIcon(Theme.getToolbarIcon(getResources(), R.drawable.streams_add));
		menu.findItem(R.id.streams_menu_sort).setIcon(Theme.isDarkToolbarIcon() ? R.drawable.sort_light : R.drawable.sort_dark);
		int id;
		switch (mSort) {
		case 1: id = R.id.streams_sort_url; break;
		case 2: id = R.id.streams_sort_date_added; break;
		default: id = R.id.streams_sort_title; break;
		}
		menu.findItem(id).setChecked(true);
		menu.findItem(R.id.streams_sort_reverse_order).setChecked(mbRevers);
	}

	@Override
	protected boolean menuItemClick(MenuItem item) {
		int id = item.getItemId();
		int sort = mSort;
		if (id == R.id.streams_menu_add) {
			// Opens the add dialog without a row id.
			showDialog(StreamingDlg.newInstance(), "stream");
			return true;
		} else if (id == R.id.streams_sort_title) {
			sort = 0;
		} else if (id == R.id.streams_sort_url) {
			sort = 1;
		} else if (id == R.id.streams_sort_date_added) {
			sort = 2;
		} else if (id == R.id.streams_sort_reverse_order) {
			// The menu does not toggle the check by itself, so the new state is the opposite of
			// the current one.
			mbRevers = !item.isChecked();
			PrefUtils.setReverseOrder(mPref, PrefUtils.REVERS_ORDER_STREAM, mbRevers);
			item.setChecked(mbRevers);
			restartLoader(LOAD_LIST);
			return true;
		} else {
			return false;
		}
		// Picking the sort already in effect does not reload.
		if (sort != mSort) {
			mSort = sort;
			PrefUtils.setStreamSort(mPref, mSort);
			item.setChecked(true);
			restartLoader(LOAD_LIST);
		}
		return true;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		mProgress.setVisibility(View.VISIBLE);

		String order;
		switch (mSort) {
		// URL sort ignores case.
		case 1: order = "_data COLLATE NOCASE"; break;
		case 2: order = "date_added"; break;
		// Name sort matches getName: a row with a null or empty title sorts by its URL, so unnamed
		// streams mix in with named ones by their text.
		default: order = "(CASE WHEN title IS NULL OR title='' THEN _data ELSE title END) COLLATE NOCASE"; break;
		}
		if (mbRevers) {
			// DESC reaches only the first key; the _id tiebreaker appended below stays ascending.
			order += " DESC";
		}
		return new CursorLoader(
			getActivity().getApplication(),
			MediaStore.Media.EXTERNAL_CONTENT_URI,
			mCols,
			"_is_audio=2", // streams only
			null,
			order + ", _id");
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		mProgress.setVisibility(View.GONE);
		mAdapter.swapCursor(null);
	}

	@Override
	protected void onChangedPlay(PlayerService.PlayerIF service) {
		if (service != null) {
			// The path is kept as the playing URL only when the service type is 2. Any other type
			// clears it, and a null service leaves the last value.
			mPlayingUrl = service.getType() == 2 ? service.getPath() : null;
		}
		if (mAdapter != null) {
			// Redraws the rows so the indicator follows the new URL.
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void endScan() {
		restartLoader(LOAD_LIST);
	}

	// For StreamingDlg.ChangedUrlListener: the row's URL was replaced.
	@Override
	public void onChangedUrl() {
		// Queries again to show the new URL and its place in the sort.
		restartLoader(LOAD_LIST);
	}

	private void play(String url) {
		// Does nothing once detached, since the cast needs the hosting activity.
		if (isAdded()) {
			((MainActivity) getActivity()).dispPlayer(url);
		}
	}

	private void dispListDlg(Cursor data, int position) {
		mClickedID = data.getLong(0);
		// The stream's name heads the dialog, and the item order gives the indexes handled in
		// onSelectListDlg.
		ListDlg dlg = ListDlg.newInstance(
			getName(data),
			position,
			new int [] {
				R.string.play_selection,
				R.string.edit_url,
				R.string.delete_item});
		dlg.setTargetFragment(this, 0);
		showDialog(dlg, "list");
	}

	// For ListDlg.SelectListener
	@Override
	public void onSelectListDlg(int item, int position) {
		if (getActivity() == null || mAdapter == null) {
			return;
		}
		Cursor data = mAdapter.getCursor();
		if (data == null || !data.moveToPosition(position)) {
			return;
		}
		switch (item) {
		case 0: // play
			// Column 1 holds the URL.
			play(data.getString(1));
			break;
		case 1: // edit the URL; the dialog updates the row, calls onChangedUrl and plays it
			StreamingDlg dlg = StreamingDlg.newInstance(mClickedID, data.getString(1));
			dlg.setTargetFragment(this, 0);
			showDialog(dlg, "stream");
			break;
		case 2: // remove the saved stream (only the row: there is no file); the loader reloads by itself
			getActivity().getContentResolver().delete(
				ContentUris.withAppendedId(MediaStore.Media.EXTERNAL_CONTENT_URI, mClickedID), null, null);
			break;
		}
	}

	// The title from the stream's metadata, or the URL while none is known.
	private static String getName(Cursor data) {
		String title = data.getString(2);
		return TextUtils.isEmpty(title) ? data.getString(1) : title;
	}

	public class StreamAdapter extends AdapterBase {

		public StreamAdapter(Activity activity) {
			super(activity, R.layout.song_item, Streams.this.getType());
		}

		@Override
		protected void dispPlayer() {
			if (isAdded()) {
				((MainActivity) getActivity()).dispPlayer(false);
			}
		}

		@Override
		protected void setView(Holder holder, Cursor data, int position) {
			String url = data.getString(1);
			holder.title.setText(getName(data));
			// The URL is the second line once the title shows the name.
			holder.artist.setText(TextUtils.isEmpty(data.getString(2)) ? null : url);
			holder.duration.setText(data.getString(3)); // genre
			holder.albumArt.setVisibility(View.VISIBLE);
			holder.albumArt.setImageResource(R.drawable.stream);

			// Rows are matched by URL, not by id, so two saved rows with the same URL both show
			// the indicator.
			if (mbPlaying && url != null && url.equals(mPlayingUrl)) {
				holder.playIndicator.setVisibility(View.VISIBLE);
			} else {
				holder.playIndicator.setVisibility(View.GONE);
			}
		}

		// No letter bubble: names are often URLs.
		@Override
		protected int getBubbleCursorIndex() {
			return -1;
		}

		@Override
		protected void onClickedMore(int position) {
			Cursor data = getCursor();
			if (data != null && data.moveToPosition(position)) {
				dispListDlg(data, position);
			}
		}

		@Override
		protected void onItemClicked(int position) {
			Cursor data = getCursor();
			if (data != null && data.moveToPosition(position)) {
				mListTopPos = position;
				// A tap plays at once, with no dialog in between.
				play(data.getString(1));
			}
		}
	}
}
