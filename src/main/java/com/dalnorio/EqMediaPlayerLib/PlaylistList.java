/*
 * Lists the playlists and turns taps and row-menu choices into open, play, rename and delete
 * actions. The LOAD_LIST loader yields a merged cursor that starts with a synthetic recently-added
 * row. Choosing play stores the row id in mClickedID, then starts a second loader, LOAD_SONG_LIST,
 * which reuses Playlist.createSongList and passes its rows to playAll once. mClickedID links the
 * row menu, the song loader and the delete confirmation, so dispListDlg must run before
 * onSelectListDlg and onClosedMsgDlg.
 */
package com.dalnorio.EqMediaPlayerLib;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.dalnorio.EqMediaPlayerLib.dialog.EditTextDlg;
import com.dalnorio.EqMediaPlayerLib.dialog.ListDlg;
import com.dalnorio.EqMediaPlayerLib.dialog.MsgDlg;

/**
 * Playlists screen: "recently added" (row id -1) above the user playlists sorted by name. A tap
 * opens the playlist; the row menu plays it and, for user playlists, renames or deletes it.
 */
public class PlaylistList extends ListBase
	implements LoaderManager.LoaderCallbacks<Cursor>, ListDlg.SelectListener, MsgDlg.OnMsgListener
{
	/**
	 * Marks the synthetic row. Row ids and mClickedID are compared with it to pick the
	 * recently-added query and to leave out rename and delete.
	 */
	private static final long RECENTLY_ID = -1;
	/**
	 * Read by index: 0 _id, 1 name.
	 */
	private static final String [] COLS = { "_id", "name" };
	/**
	 * Loader ids that tell the two loaders apart in the callbacks.
	 */
	private final int LOAD_LIST = 0;
	private final int LOAD_SONG_LIST = 1;

	public PlaylistList() {
	}

	@Override
	protected void setTitle(Toolbar toolbar) {
		toolbar.setTitle(R.string.playlist);
	}

	@Override
	protected boolean isBackNavigation() {
		return false;
	}

	@Override
	protected AdapterBase createAdapter(boolean bHasAds) {
		return new PlaylistListAdapter(getActivity());
	}

	@Override
	protected int getEmptyStringID() {
		return R.string.no_playlists_title;
	}

	@Override
	public void onStartLoader() {
		getLoaderManager().initLoader(LOAD_LIST, null, this);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		mProgress.setVisibility(View.VISIBLE);
		Context context = getActivity().getApplication();
		if (id == LOAD_SONG_LIST) {
			// mClickedID was set by dispListDlg before play was chosen. -1 selects the
			// recently-added query; any other value is a playlist id.
			return Playlist.createSongList(context, mClickedID == RECENTLY_ID, mClickedID);
		}
		return new PlaylistsLoader(context, getString(R.string.recently_added));
	}

	/**
	 * The playlists with a name, sorted by name, after a "recently added" row. The loader watches
	 * and closes the merged cursor, which passes both on to the playlists' cursor.
	 */
	private static class PlaylistsLoader extends CursorLoader {
		private final String mRecently;

		PlaylistsLoader(Context context, String recently) {
			// Playlists with an empty name are left out; the rest are ordered by name.
			super(context, MediaStore.Playlists.EXTERNAL_CONTENT_URI, COLS, "name != ''", null, "name");
			mRecently = recently;
		}

		@Override
		public Cursor loadInBackground() {
			Cursor playlists = super.loadInBackground();
			// A failed query stays null, so the recently-added row never shows on its own.
			if (playlists == null) {
				return null;
			}
			// A one-row cursor with the same COLS, so indexes 0 and 1 read the same across both
			// parts of the merge. For example, the first row is (-1, recently added label),
			// followed by the playlists.
			MatrixCursor first = new MatrixCursor(COLS, 1);
			first.addRow(new Object[] { RECENTLY_ID, mRecently });
			return new MergeCursor(new Cursor[] { first, playlists });
		}
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, final Cursor data) {
		if (loader.getId() == LOAD_SONG_LIST) {
			// Destroyed after one use, so a content change does not start playback again.
			if (mHandler != null) {
				// The work is deferred to the handler. isAdded is checked again because the
				// fragment may have been detached before the runnable runs.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (isAdded()) {
							mProgress.setVisibility(View.GONE);
							// an empty playlist plays nothing
							if (data != null && data.getCount() > 0) {
								playAll(data, 0);
							}
							getLoaderManager().destroyLoader(LOAD_SONG_LIST);
						}
					}
				});
			}
			// Song-list results never reach the adapter; only LOAD_LIST goes on to the base class.
			return;
		}
		super.onLoadFinished(loader, data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		mProgress.setVisibility(View.GONE);
		// Only the list loader owns the adapter's cursor, so resetting the song loader leaves the
		// shown playlists in place.
		if (loader != null && loader.getId() == LOAD_LIST && mAdapter != null) {
			mAdapter.swapCursor(null);
		}
	}

	/**
	 * Nothing to redraw, since setView always hides the play indicator on these rows.
	 */
	@Override
	protected void onChangedPlay(PlayerService.PlayerIF service) {
	}

	/**
	 * The order of the items gives the indexes of onSelectListDlg; "recently added" can only be
	 * played.
	 */
	private void dispListDlg(Cursor cursor, int position) {
		// Saved for the dialog callbacks that follow, which act on this id rather than re-reading
		// it from the cursor.
		mClickedID = cursor.getLong(0);
		int[] list;
		if (mClickedID == RECENTLY_ID) {
			list = new int[] { R.string.play_selection };
		} else {
			list = new int[] { R.string.play_selection, R.string.rename_playlist, R.string.delete_item };
		}
		// The position goes into the dialog and comes back in onSelectListDlg, which uses it to
		// find the row again.
		ListDlg dlg = ListDlg.newInstance(cursor.getString(1), position, list);
		dlg.setTargetFragment(this, 0);
		showDialog(dlg, "list");
	}

	@Override
	public void onSelectListDlg(int which, int position) {
		if (getActivity() == null || mAdapter == null) {
			return;
		}
		Cursor cursor = mAdapter.getCursor();
		if (cursor == null || !cursor.moveToPosition(position)) {
			return;
		}
		mListTopPos = position;
		switch (which) {
		case 0: // play
			// Loads the songs of mClickedID; playback starts in onLoadFinished.
			restartLoader(LOAD_SONG_LIST);
			break;
		case 1: // rename: the dialog updates the row, and the loader reloads by itself
			showDialog(EditTextDlg.newRenameInstance(mClickedID, cursor.getString(1)), "edit");
			break;
		case 2: // delete, after a confirmation
			MsgDlg dlg = MsgDlg.newInstance(MsgDlg.TYPE_CONFIRM, getString(R.string.delete_playlist_desc, cursor.getString(1)));
			dlg.setTargetFragment(this, 0);
			showDialog(dlg, "del");
			break;
		}
	}

	// For MsgDlg.OnMsgListener: deletes the playlist row; its member rows go with it (trigger).
	@Override
	public void onClosedMsgDlg(boolean bOk) {
		// The menu never offers delete for the synthetic row, which has no stored row, and this
		// check keeps the same rule here.
		if (bOk && getActivity() != null && mClickedID != RECENTLY_ID) {
			getActivity().getContentResolver().delete(MediaStore.Playlists.EXTERNAL_CONTENT_URI, "_id=?",
					new String[] { String.valueOf(mClickedID) });
		}
	}

	public class PlaylistListAdapter extends AdapterBase {

		public PlaylistListAdapter(Activity activity) {
			// Reuses the genre row layout; setView hides everything but the title.
			super(activity, R.layout.genre_item, PlaylistList.this.getType());
		}

		@Override
		protected void dispPlayer() {
			if (isAdded()) {
				((MainActivity)getActivity()).dispPlayer(false);
			}
		}

		@Override
		protected void setView(Holder holder, Cursor cursor, int pos) {
			holder.title.setText(cursor.getString(1));
			holder.artist.setVisibility(View.GONE);
			holder.albumArt.setVisibility(View.GONE);
			holder.duration.setVisibility(View.GONE);
			holder.playIndicator.setVisibility(View.GONE);
		}

		@Override
		protected void onClickedMore(int pos) {
			Cursor cursor = getCursor();
			if (cursor != null && cursor.moveToPosition(pos)) {
				dispListDlg(cursor, pos);
			}
		}

		@Override
		protected void onItemClicked(int pos) {
			Cursor cursor = getCursor();
			if (getActivity() != null && cursor != null && cursor.moveToPosition(pos)) {
				mListTopPos = pos;
				long id = cursor.getLong(0);
				((MainActivity)getActivity()).dispPlaylist(id == RECENTLY_ID, id, cursor.getString(1));
			}
		}
	}
}
