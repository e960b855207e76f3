/*
 * Lets the user add a single song or video, or every song of an artist, album (optionally limited
 * to a genre) or genre, to an existing playlist, the play queue or a new playlist. Once the
 * activity hands over the player service through getService, the LOAD_LIST loader queries the
 * named playlists, and onLoadFinished puts two fixed rows above them. A click either writes at
 * once or first runs the LOAD_SONGS loader, whose ids go to addPlayList or createPlayList
 * depending on mbAddPlayList. The new-playlist row opens EditTextDlg, whose onEditText callback
 * continues the same path. AddAsyncTask writes the member rows off the UI thread, then shows a
 * toast or an error dialog and dismisses.
 */
package com.dalnorio.EqMediaPlayerLib.dialog;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteFullException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalnorio.EqMediaPlayerLib.Albums;
import com.dalnorio.EqMediaPlayerLib.Artists;
import com.dalnorio.EqMediaPlayerLib.Genres;
import com.dalnorio.EqMediaPlayerLib.MainActivity;
import com.dalnorio.EqMediaPlayerLib.MediaStore;
import com.dalnorio.EqMediaPlayerLib.PlayerService;
import com.dalnorio.EqMediaPlayerLib.R;
import com.dalnorio.EqMediaPlayerLib.Theme;
import com.dalnorio.EqMediaPlayerLib.Utils;

import java.util.ArrayList;

public class PlaylistDlg extends DialogBase implements AdapterView.OnItemClickListener, EditTextDlg.EditTextDlgListener,
										LoaderManager.LoaderCallbacks<Cursor>, MainActivity.GetServiceListener {
	/**
	 * Values for mType: for SONG and VIDEO, mID is one media id, while the other types make mID
	 * the key of an artist, album or genre whose songs are loaded first; VIDEO also writes
	 * is_audio as 0.
	 */
	public static final int TYPE_SONG = 0;
	public static final int TYPE_ARTIST = 1;
	public static final int TYPE_ALBUM = 2;
	public static final int TYPE_GENRE = 3;
	public static final int TYPE_VIDEO = 4;

	/**
	 * Ids of the two fixed rows added ahead of the real playlists; onItemClick and
	 * getSuggestedName test row ids against them.
	 */
	private static final long NEW_PLAYLIST = -1;
	private static final long PLAY_QUEUE = -2;

	/**
	 * Most recent instance: newInstance dismisses it before creating another, and onDestroy clears
	 * it only while it still points at the instance being destroyed.
	 */
	private static PlaylistDlg sDlg = null;

	private boolean mbHasGenre;
	private int mType;
	private long mID;
	private long mGenreID;
	/**
	 * Id of the clicked row, saved across recreation; onEditText overwrites it with the id of the
	 * playlist to replace.
	 */
	private long mClickedID;
	private Handler mHandler = new Handler();
	private View mProgress;
	private ListView mListView;
	private PlayListDlgAdapter mAdapter;
	/**
	 * Chooses where the LOAD_SONGS result goes: true sends it to addPlayList (queue or existing
	 * playlist), false to createPlayList (request from the edit dialog).
	 */
	private boolean mbAddPlayList = false;
	private String mNewPlaylistName;
	private boolean mbOverwrite = false;
	/**
	 * Projection for LOAD_LIST, also used for the MatrixCursor so both halves of the MergeCursor
	 * share columns; column 0 is the id and column 1 the name read by the adapter.
	 */
	private String []mCols = {
			"_id",
			"name",
	};
	private PlayerService.PlayerIF mService;
	private final int LOAD_LIST = 0;
	private final int LOAD_SONGS = 1;

	public PlaylistDlg() {
		super();
	}

	public static PlaylistDlg newInstance(int type, long id) {
		return newInstance(type, id, false, 0);
	}

	public static PlaylistDlg newInstance(int type, long id, long genreID) {
		return newInstance(type, id, true, genreID);
	}

	/**
	 * hasGenre is true only through the three-argument overload, which makes an album load only
	 * the songs of genreID.
	 */
	public static PlaylistDlg newInstance(int type, long id, boolean hasGenre, long genreID) {
		if (sDlg != null) {
			try {
				sDlg.dismissAllowingStateLoss();
			}
			catch (Exception e) {
			}
		}
		sDlg = new PlaylistDlg();
		Bundle args = new Bundle();
		args.putBoolean("genre", hasGenre);
		args.putInt("type", type);
		args.putLong("id", id);
		args.putLong("genreID", genreID);
		sDlg.setArguments(args);
		return sDlg;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (sDlg == this)
			sDlg = null;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putLong("clickedID", mClickedID);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		mbHasGenre = args.getBoolean("genre");
		mType = args.getInt("type");
		mID = args.getLong("id");
		mGenreID = args.getLong("genreID");

		if (savedInstanceState != null) {
			mClickedID = savedInstanceState.getLong("clickedID");
		}
	}

	private void dispProgress() {
		mProgress.setVisibility(View.VISIBLE);
		mListView.setVisibility(View.GONE);
	}

	private void dismissProgress() {
		mProgress.setVisibility(View.GONE);
		mListView.setVisibility(View.VISIBLE);
	}

	@Override
	protected void setBuilder(AlertDialog.Builder builder) {
		// The list stays hidden behind the progress bar until the playlist cursor arrives, since
		// onActivityCreated calls dispProgress.
		View view = getActivity().getLayoutInflater().inflate(R.layout.list_dlg, null);
		mListView = (ListView)view.findViewById(R.id.list);
		mProgress = view.findViewById(R.id.progressbar);

		builder.setTitle(R.string.add_to_playlist)
				.setView(view);

		setNegativeButton(builder, android.R.string.cancel);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		dispProgress();

		mAdapter = new PlayListDlgAdapter(getActivity().getApplication());

		Theme.setListSelector(getResources(), mListView);
		mListView.setDividerHeight(0);
		mListView.setOnItemClickListener(this);
		mListView.setFastScrollEnabled(false);
		mListView.setScrollingCacheEnabled(false);
		mListView.setAdapter(mAdapter);
	}

	@Override
	public void onResume() {
		super.onResume();
		FragmentActivity act = getActivity();
		// While resumed the dialog listens for the service; the list loader is started only once
		// getService delivers one.
		if (act != null && act instanceof MainActivity) {
			((MainActivity)act).registGetServiceListener(this);
		}
	}

	@Override
	public void getService(PlayerService.PlayerIF executor) {
		// Without a service there is nothing to enqueue into, so the dialog closes.
		if (executor == null) {
			dismissAllowingStateLoss();
		}
		else {
			mService = executor;
			// Loaders need an attached fragment, so a service arriving after detach is only
			// stored.
			if (isAdded()) {
				getLoaderManager().initLoader(LOAD_LIST, null, this);
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		FragmentActivity act = getActivity();
		if (act != null && act instanceof MainActivity) {
			((MainActivity)act).unregistGetServiceListener(this);
		}
		// Clearing the service while paused means the queue branches below do nothing until
		// getService runs again.
		mService = null;
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		mClickedID = id;

		if (id == NEW_PLAYLIST) {
			EditTextDlg editTextDlg = EditTextDlg.newInstance(getSuggestedName());
			editTextDlg.setTargetFragment(this, 0);
			editTextDlg.show(getFragmentManager(), "edit");
		}
		else if (id == PLAY_QUEUE) {
			// A single item is enqueued directly, so the toast count is fixed at 1.
			if (mType == TYPE_SONG || mType == TYPE_VIDEO) {
				if (mService != null) {
					mService.enqueue(new long[]{mID});
					String msg = getResources().getQuantityString(R.plurals.NNNtrackstoplaylist, 1, 1);
					Toast.makeText(getActivity().getApplication(), msg, Toast.LENGTH_SHORT).show();
					dismissAllowingStateLoss();
				}
			}
			else {
				// Collection types must load their song ids first; mClickedID already holds
				// PLAY_QUEUE, which makes addPlayList enqueue them.
				mbAddPlayList = true;
				getLoaderManager().initLoader(LOAD_SONGS, null, this);
			}
		}
		else if (mType == TYPE_SONG || mType == TYPE_VIDEO) {
			// A single item is appended to the clicked playlist without clearing it.
			AddAsyncTask asyncTask = new AddAsyncTask(getActivity().getApplication(), id, new long[]{mID}, false);
			dispProgress();
			asyncTask.execute();
		}
		else {
			mbAddPlayList = true;
			getLoaderManager().initLoader(LOAD_SONGS, null, this);
		}
	}

	/**
	 * Returns false only when the dialog is no longer attached; with bOverwrite, id names an
	 * existing playlist whose members are replaced, otherwise name is used to create a new one.
	 */
	public boolean onEditText(boolean bOverwrite, long id, String name) {
		if (!isAdded()) {
			return false;
		}
		else if (mType == TYPE_SONG || mType == TYPE_VIDEO) {
			AddAsyncTask asyncTask;

			if (bOverwrite) {
				asyncTask = new AddAsyncTask(getActivity().getApplication(), id, new long[]{mID}, true);
			}
			else {
				asyncTask = new AddAsyncTask(getActivity().getApplication(), name, new long[]{mID});
			}
			dispProgress();
			asyncTask.execute();
		}
		else {
			// Kept in fields because the song ids arrive later in onLoadFinished, where
			// createPlayList reads them.
			mbAddPlayList = false;
			mbOverwrite = bOverwrite;
			mClickedID = id;
			mNewPlaylistName = name;
			getLoaderManager().initLoader(LOAD_SONGS, null, this);
		}
		return true;
	}

	/**
	 * Returns null when no list cursor is bound yet; otherwise formats the template with 1, 2, …
	 * until no real playlist name matches, ignoring case.
	 */
	private String getSuggestedName() {
		String suggested_name = null;

		if (mAdapter != null) {
			Cursor c = mAdapter.getCursor();
			if (c != null) {

				String template = getString(R.string.new_playlist_name_template);
				int num = 1;
				suggested_name = String.format(template, num++);
				boolean done = false;

				// A full pass is repeated after any match, because the new candidate may equal a
				// row already passed; e.g. if the names for 1 and 2 both exist, one pass can raise
				// num to 3 and the next pass finds no match, returning the name for 3.
				while (!done) {
					done = true;
					for (c.moveToFirst() ; ! c.isAfterLast(); c.moveToNext()) {
						// The fixed queue and new-playlist rows are not names to avoid.
						if (c.getLong(0) != NEW_PLAYLIST && c.getLong(0) != PLAY_QUEUE) {
							String playlistname = c.getString(1);
							if (playlistname.compareToIgnoreCase(suggested_name) == 0) {
								suggested_name = String.format(template, num++);
								done = false;
							}
						}
					}
				}
			}
		}
		return suggested_name;
	}

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Loader<Cursor> loader = null;
		// Both loaders hide the list while they run.
		dispProgress();
    	switch (id) {
    	case LOAD_LIST:
    		{
        		// Leaves out playlists with an empty name; results are sorted by name.
        		final StringBuilder where = new StringBuilder();
        		where.append("name");
        		where.append(" != ''");
    			loader = new CursorLoader(getActivity().getApplication(),
    					MediaStore.Playlists.EXTERNAL_CONTENT_URI,
    					mCols, where.toString(), null, "name");
    		}
    		break;
    	case LOAD_SONGS:
    		// Any type other than artist or album falls to the genre query.
    		if (mType == TYPE_ARTIST) {
    			loader = Artists.createSongList(getActivity().getApplication(), mID);
    		}
			else if (mType == TYPE_ALBUM) {
				if (mbHasGenre) {
					loader = Albums.createGenreSongList(getActivity().getApplication(), mID, mGenreID);
				}
				else {
					loader = Albums.createSongList(getActivity().getApplication(), mID);
				}
			}
			else {
	    		loader = Genres.createSongList(getActivity().getApplication(), mID);
			}
    		break;

    	}
        return loader;
    }

	@Override
	public void onLoadFinished(Loader<Cursor> loader, final Cursor data) {
		switch (loader.getId()) {
		case LOAD_LIST:
			{
				dismissProgress();

				// Fixed rows come first: the queue, then the new-playlist entry.
				final MatrixCursor myPlaylistCursor = new MatrixCursor(mCols);

				ArrayList<Object> row = new ArrayList<Object>(2);
				row.add(PLAY_QUEUE);
				row.add(getString(R.string.queue));
				myPlaylistCursor.addRow(row);

				row = new ArrayList<Object>(2);
				row.add(NEW_PLAYLIST);
				row.add(getString(R.string.new_playlist));
				myPlaylistCursor.addRow(row);

				Cursor cursor;

				// With no playlist cursor only the two fixed rows are shown.
				if (data == null) {
					cursor = myPlaylistCursor;
				}
				else {
					cursor = new MergeCursor(new Cursor[] { myPlaylistCursor, data });
				}

				mAdapter.swapCursor(cursor);
			}
			break;
		case LOAD_SONGS:
			// Posted rather than run here, because it dismisses or shows dialogs and fragment
			// transactions are not allowed inside onLoadFinished. Null ids close the dialog. The
			// loader is destroyed after one use, so the playlist writes do not deliver the list again.
			mHandler.post(new Runnable() {
				public void run() {
					long [] ids = Utils.getIdsList(data, 0);
					getLoaderManager().destroyLoader(LOAD_SONGS);
					if (ids == null) {
						dismissAllowingStateLoss();
					}
					else {
						if (mbAddPlayList) {
							addPlayList(ids);
						}
						else {
							createPlayList(ids);
						}
					}
				}
			});
			break;
		}
	}

	/**
	 * The queue gets the ids straight from the service with their count in the toast; any other
	 * row gets them appended in the background.
	 */
	private void addPlayList(long [] ids) {
		if (mClickedID == PLAY_QUEUE) {
			dismissProgress();
			if (mService != null) {
				mService.enqueue(ids);
				String msg = getResources().getQuantityString(R.plurals.NNNtrackstoplaylist, ids.length, ids.length);
				Toast.makeText(getActivity().getApplication(), msg, Toast.LENGTH_SHORT).show();
				dismissAllowingStateLoss();
			}
		}
		else {
			AddAsyncTask asyncTask = new AddAsyncTask(getActivity().getApplication(), mClickedID, ids, false);
			dispProgress();
			asyncTask.execute();
		}
	}

	private void createPlayList(long [] ids) {
		AddAsyncTask asyncTask;

		if (mbOverwrite) {
			asyncTask = new AddAsyncTask(getActivity().getApplication(), mClickedID, ids, true);
		}
		else {
			asyncTask = new AddAsyncTask(getActivity().getApplication(), mNewPlaylistName, ids);
		}
		dispProgress();
		asyncTask.execute();
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		if (loader != null && loader.getId() == LOAD_LIST) {
			// Only the list cursor is held by the adapter; the song cursor is read once and its
			// loader destroyed.
			mAdapter.swapCursor(null);
		}
	}

	/**
	 * Binds nothing through from/to mappings; getView sets the name text itself.
	 */
	public static class PlayListDlgAdapter extends SimpleCursorAdapter {
		public PlayListDlgAdapter(Context context) {
			super(context,
					R.layout.list_dlg_item,
					null,
					new String[] {},
					new int[] {},
					FLAG_REGISTER_CONTENT_OBSERVER);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			TextView textView;

			// A freshly inflated row has its TextView cached in the tag and themed once; recycled
			// rows reuse the tag.
			if (convertView == null) {
				textView = (TextView)view.findViewById(R.id.name);
				view.setTag(textView);
				Theme.setTextColor(textView, Theme.TYPE_NORMAL);
			}
			else {
				textView = (TextView)view.getTag();
			}

			// super.getView has moved the cursor to this position, so column 1 is this row's name.
			textView.setText(getCursor().getString(1));

			return view;
		}
	}

	/**
	 * Writes mIds as member rows of one playlist: an existing one (optionally emptied first) or
	 * one created from a name, then reports the count and dismisses the dialog.
	 */
	private class AddAsyncTask extends AsyncTask<Void, Void, Boolean> {
		private Context mContext;
		private ContentResolver mResolver;
		private long mPlaylistID;
		private long [] mIds;
		private boolean mbOverwrite;
		private Uri mUri;
		/**
		 * Reused between batches so each bulkInsert does not allocate new rows.
		 */
		private ContentValues []mContentValues = null;
		private boolean mbCreateNew = false;
		private String mPlaylistName;
		/**
		 * Sum of the bulkInsert results, shown in the success toast.
		 */
		private int mNmInserted;

		public AddAsyncTask(Context context, long playlist_id, long [] ids, boolean bOverwrite) {
			mContext = context;
			mResolver = context.getContentResolver();
			// The PLAY_QUEUE id is turned into playlist 0 for the members URI.
			mPlaylistID = playlist_id == PLAY_QUEUE ? 0: playlist_id;
			mUri = MediaStore.Playlists.Members.getContentUri("external", mPlaylistID);
			mIds = ids;
			mbOverwrite = bOverwrite;
			mNmInserted = 0;
		}

		/**
		 * mUri is unknown here; createNewPlaylist sets it in doInBackground.
		 */
		public AddAsyncTask(Context context, String playlist_name, long [] ids) {
			mbCreateNew = true;
			mPlaylistName = playlist_name;
			mContext = context;
			mResolver = context.getContentResolver();
			mIds = ids;
			mbOverwrite = false;
			mNmInserted = 0;
			// Runs on the calling UI thread, before the new playlist is inserted.
			disableList();
		}

		private void disableList() {
			// Detaches the list and ends its loader, so the playlist insert brings no further list
			// results into this dialog.
			mListView.setAdapter(null);
			getLoaderManager().destroyLoader(LOAD_LIST);
		}

		@Override
		protected final Boolean doInBackground(Void... arg0) {
			boolean bRet = false;

			if (mbCreateNew) {
				try {
					mUri = createNewPlaylist(mPlaylistName);
				}
				catch (SQLiteDiskIOException e) {
				}
				catch (SQLiteFullException e) {
				}
			}
			else if (mbOverwrite) {
				try {
					// Emptying the playlist first makes the member count read by addPlaylist 0, so
					// play_order starts over.
					mResolver.delete(mUri, null, null);
				}
				catch (SQLException e) {
				}
			}

			try {
				bRet = addPlaylist();
			}
			catch (SQLiteDiskIOException e) {
			}
			catch (SQLiteFullException e) {
			}

			return bRet;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			// Uses isAdded to skip showing the error when the dialog has no fragment manager.
			if (!success) {
				// A dialog left meanwhile has no fragment manager to show the error with, and one
				// whose screen was left (its state saved) shows it allowing state loss.
				if (isAdded()) {
					MsgDlg dlg = MsgDlg.newInstance(MsgDlg.TYPE_MSG_ERROR, mContext.getString(R.string.disk_full_error));
					MainActivity.showDialog(PlaylistDlg.this.getFragmentManager(), dlg, "msg");
				}
			}
			else {
				String format = mContext.getResources().getQuantityString(R.plurals.NNNtrackstoplaylist, mNmInserted, mNmInserted);
				Toast.makeText(mContext, format, Toast.LENGTH_SHORT).show();
			}
			PlaylistDlg.this.dismissAllowingStateLoss();
		}

		/**
		 * Inserts the playlist row, takes its id from the last segment of the returned URI, and
		 * returns that playlist's members URI.
		 */
		private Uri createNewPlaylist(String name) {
			ContentValues values = new ContentValues(1);
			values.put("name", name);
			Uri uri = mResolver.insert(MediaStore.Playlists.EXTERNAL_CONTENT_URI, values);
			mPlaylistID = Long.parseLong(uri.getLastPathSegment());
			return MediaStore.Playlists.Members.getContentUri("external", mPlaylistID);
		}

		/**
		 * Returns false when the member count cannot be read; the count becomes the starting
		 * play_order so new rows follow existing ones.
		 */
		private boolean addPlaylist() throws SQLException {
			final String [] cols = new String[] {
					"count( * )"
			};
			int size = mIds.length;
			Cursor cursor = Utils.query(mResolver,
					mUri,
					cols, null, null, null);
			if (cursor == null) {
				return false;
			}
			if (!cursor.moveToFirst()) {
				cursor.close();
				return false;
			}
			int base = cursor.getInt(0);
			cursor.close();

			// Inserts in batches of 1000: for 2500 ids, offsets 0, 1000 and 2000 with lengths
			// 1000, 1000 and 500.
			for (int i = 0; i < size; i += 1000) {
				try {
					makeInsertItems(mIds, i, 1000, base);
					mNmInserted += mResolver.bulkInsert(mUri, mContentValues);
				} catch (SQLiteDiskIOException e) {
					throw e;
				} catch (SQLiteFullException e) {
					throw e;
				}
			}

			return true;
		}

		private void makeInsertItems(long [] ids, int offset, int len, int base) {
			// adjust 'len' if would extend beyond the end of the source array
			if (offset + len > ids.length) {
				len = ids.length - offset;
			}

			// allocate the ContentValues array, or reallocate if it is the wrong size
			if (mContentValues == null || mContentValues.length != len) {
				// Only a batch of a different length, such as a shorter last one, reallocates the
				// array.
				mContentValues = new ContentValues[len];
			}

			// fill in the ContentValues array with the right values for this pass
			for (int i = 0; i < len; i++) {
				if (mContentValues[i] == null) {
					mContentValues[i] = new ContentValues();
				} else {
					mContentValues[i].clear();
				}
				mContentValues[i].put("playlist_id", mPlaylistID);
				// With base 10, the batch at offset 1000 gets play_order 1010 to 2009.
				mContentValues[i].put("play_order", base + offset + i);
				mContentValues[i].put("media_id", ids[offset + i]);
				mContentValues[i].put("is_audio", mType == TYPE_VIDEO ? 0 : 1);
			}
		}
	}
}
