/*
 * Shows the device's videos as a list, grid or card layout and lets the user play them, add them
 * to a playlist or delete them. The chosen layout is read from shared preferences in onCreate and
 * written back when a menu item changes it. After a change the layout is rebuilt and the loader
 * restarted. A CursorLoader queries non-audio media rows sorted by title key, and onLoadFinished
 * scrolls to the playing video. The inner adapter binds each row and routes clicks to playback or
 * to a per-item option dialog, whose choice comes back through onSelectListDlg.
 */
package com.dalnorio.EqMediaPlayerLib;

import android.app.Activity;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.dalnorio.EqMediaPlayerLib.dialog.DeleteDlg;
import com.dalnorio.EqMediaPlayerLib.dialog.ListDlg;
import com.dalnorio.EqMediaPlayerLib.dialog.PlaylistDlg;

public class Videos extends ListBase
	implements LoaderManager.LoaderCallbacks<Cursor>, ListDlg.SelectListener
{
	// View
	private int mViewType = 0;

	// Player
	private long mPlayingID;

	// Real Value
	private SharedPreferences mPref;

	/**
	 * Projection; the adapter and dialogs read columns by index in this order (0 id, 1 title, 2
	 * duration, 3 path, 4 MIME type, 6 thumbnail), so reordering it breaks them.
	 */
	private String [] mCols = {
		"_id",
		"title",
		"duration",
		"_data",
		"mime_type",
		"bookmark",
		"v_thumb",
	};

	@Override
	protected int getType() {
		// Any stored value other than TYPE_GRID or TYPE_CARD falls back to the list layout.
		int type = TYPE_LIST;
		switch(mViewType) {
		case 1: type = TYPE_GRID; break;
		case 2: type = TYPE_CARD; break;
		default: break;
		}
		return type;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mPref = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplication());
		mViewType = PrefUtils.getVideoViewType(mPref);
	}

	@Override
	protected AdapterBase createAdapter(boolean bHasAds) {
		int id;
		// The layout follows the same type that getType reports, which the adapter also receives
		// in its constructor.
		switch(getType()) {
		case TYPE_GRID: id = R.layout.grid_item; break;
		case TYPE_CARD: id = R.layout.card_item; break;
		default: id = R.layout.song_item; break;
		}
		return new VideoAdapter(this.getActivity(), id);
	}

	@Override
	protected int getEmptyStringID() {
		return R.string.no_videos_title;
	}

	@Override
	public void onStartLoader() {
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	protected boolean isBackNavigation() {
		return false;
	}

	@Override
	protected void setTitle(Toolbar toolbar) {
		toolbar.setTitle(R.string.videos);
	}

	/**
	 * Ignores the request when detached, when the type is unchanged or before an adapter exists;
	 * otherwise it flips the item's check, stores the type, rebuilds the layout and restarts
	 * loader 0 so rows are bound with the new item layout.
	 */
	private void changeViewType(MenuItem item, int viewType) {
		if (!isAdded()) {
			return;
		}
		if (mViewType == viewType) {
			return;
		}
		if (mAdapter == null) {
			return;
		}
		item.setChecked(!item.isChecked());
		mViewType = viewType;

		PrefUtils.setVideoViewType(mPref, viewType);

		setLayout();
		restartLoader(0);
	}

	@Override
	public void onStop() {
		super.onStop();
		Utils.clearTasks();
	}

	// For LoaderManager.LoaderCallbacks<Cursor>
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		mProgress.setVisibility(View.VISIBLE);

		// Only rows whose _is_audio column is 0 are selected, ordered by title_key.
		return new CursorLoader(
			this.getActivity().getApplication(),
			MediaStore.Media.EXTERNAL_CONTENT_URI,
			mCols,
			"_is_audio=0", // Video only
			null,
			"title_key");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// Runs only when no scroll position is saved (mListTopPos of -1) and something is playing.
		// It walks the cursor counting rows until _id equals mPlayingID, so a match on the fourth
		// row selects position 3; if no row matches, position 0 is selected.
		if (mListTopPos == -1 && mbPlaying && data != null && !data.isClosed()) {
			int curPos = 0;
			if (data.moveToFirst()) {
				boolean found = false;
				do {
					long id = data.getLong(0);
					if (id == mPlayingID) {
						found = true;
						break;
					}
					++curPos;
				} while (data.moveToNext());
				if (!found) {
					curPos = 0;
				}

				setSelection(curPos);
			}
		}

		super.onLoadFinished(loader, data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		mProgress.setVisibility(View.GONE);
		// Drops the adapter's cursor so it no longer holds the reset loader's data.
		mAdapter.swapCursor(null);
	}

	@Override
	protected void onChangedPlay(PlayerService.PlayerIF service) {
		// A null service keeps the last known id, but the list is still redrawn so play indicators
		// follow the new state.
		if (service != null) {
			mPlayingID = service.getMediaId();
		}
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Remembers the row's id for the playlist and delete actions, then offers three actions whose
	 * indexes 0, 1 and 2 come back as item in onSelectListDlg, with the row position as id.
	 */
	private void dispListDlg(Cursor data, int position) {
		mClickedID = data.getLong(0);

		ListDlg dlg = ListDlg.newInstance(
			data.getString(1),
			position,
			new int [] {
				R.string.play_selection,
				R.string.add_to_playlist,
				R.string.delete_item});
		dlg.setTargetFragment(this, 0);
		showDialog(dlg, "list");
	}

	// For ListDlg.SelectListener
	@Override
	public void onSelectListDlg(int item, int id) {
		if(this.getActivity() == null) {
			return;
		}
		// Storing the position as mListTopPos also keeps onLoadFinished from jumping to the
		// playing row on the next load.
		mListTopPos = id;
		switch(item) {
		case 0: // play
			if (mAdapter != null) {
				Cursor data = mAdapter.getCursor();
				if (data != null) {
					playAll(data, id, 0);
				}
			}
			break;
		case 1: // add to playlist
			PlaylistDlg dlg = PlaylistDlg.newInstance(PlaylistDlg.TYPE_VIDEO, mClickedID);
			showDialog(dlg, "pl");
			break;
		case 2: // delete
			if (mAdapter != null) {
				Cursor data = mAdapter.getCursor();
				// The cursor is moved to the row only to read its title for the confirmation
				// dialog; the id comes from mClickedID.
				if (data != null && data.moveToPosition(id)) {
					DeleteDlg d = DeleteDlg.newInstance(DeleteDlg.TYPE_VIDEO, mClickedID, data.getString(1));
					showDialog(d, "del");
				}
			}
			break;
		}
	}

	@Override
	protected void setMenu(Toolbar toolbar) {
		setToolbarMenu(R.menu.videos);
	}

	@Override
	protected void prepareOptionsMenu(Menu menu) {
		int id;
		switch(mViewType) {
		case TYPE_GRID: id = R.id.video_view_grid; break;
		case TYPE_CARD: id = R.id.video_view_cards; break;
		default: id = R.id.video_view_list; break;
		}
		// Checks the menu entry for the current layout; any value other than grid or card checks
		// the list entry.
		menu.findItem(id).setChecked(true);

		MenuItem viewType = menu.findItem(R.id.menu_view_type);
		viewType.setIcon(Theme.isDarkToolbarIcon() ? R.drawable.grid : R.drawable.grid_light);
	}

	@Override
	protected boolean menuItemClick(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.video_view_list) {
			changeViewType(item, TYPE_LIST);
		} else if (id == R.id.video_view_grid) {
			changeViewType(item, TYPE_GRID);
		} else if (id == R.id.video_view_cards) {
			changeViewType(item, TYPE_CARD);
		} else {
			return false;
		}
		// Runs again so the check marks match the new type.
		if (mToolbar != null) {
			prepareOptionsMenu(mToolbar.getMenu());
		}
		return true;
	}

	public class VideoAdapter extends AdapterBase {

		public VideoAdapter(Activity activity, int id) {
			super(activity, id, Videos.this.getType());
		}

		@Override
		protected void dispPlayer() {
			if (isAdded()) {
				((MainActivity)getActivity()).dispPlayer(false);
			}
		}

		@Override
		protected void setView(Holder holder, Cursor data, int position) {
			holder.title.setText(data.getString(1));
			// The artist field shows the MIME type.
			holder.artist.setText(data.getString(4));
			holder.duration.setText(Utils.getTimeStr(data.getLong(2)));

			Utils.setThumbnail(
				mContext,
				holder.albumArt,
				data.getLong(0),
				data.getString(3),
				data.getString(6));

			// mbPlaying keeps the indicator hidden for a row that still matches mPlayingID after
			// playback stops.
			if (mbPlaying && mPlayingID == data.getLong(0)) {
				holder.playIndicator.setVisibility(View.VISIBLE);
			} else {
				holder.playIndicator.setVisibility(View.GONE);
			}
		}

		@Override
		protected void onClickedMore(int position) {
			Cursor data = getCursor();
			if (data.moveToPosition(position)) {
				dispListDlg(data, position);
			}
		}

		@Override
		protected void onItemClicked(int position) {
			if (getActivity() == null) {
				return;
			}
			if (mAdapter == null) {
				return;
			}
			mListTopPos = position;
			Cursor data = mAdapter.getCursor();
			if (data == null) {
				return;
			}
			playAll(data, position, 0);
		}
	}
}
