/*
 * Loads audio rows from the media store and turns taps and the row menu into playback, playlist,
 * delete, search, tag and lyrics actions. onCreate reads the arguments and the saved sort before
 * the loader starts. createListLoader chooses between the album query and the sorted root query,
 * and Playlist overrides it to show its own rows here. Cursor columns are read by index
 * throughout, so every loader feeding this class must keep the COLS order. mClickedID is set when
 * the row menu opens and carries that row's media id into the dialogs.
 */
package com.dalnorio.EqMediaPlayerLib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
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

/**
 * Songs screen: all audio (drawer; sorted by title, artist or album, plus reverse), or the songs
 * of an album (args "bAlbum", "albumID", "album"), or of an album within a genre ("bGenre",
 * "genreID"), in track order. A tap plays the list from that row. The row menu plays, adds to a
 * playlist, deletes, searches, edits the tags, re-reads them with another encoding or shows the
 * lyrics. Playlist shows its rows through this class.
 */
public class Songs extends ListBase
	implements LoaderManager.LoaderCallbacks<Cursor>, DeleteDlg.DeleteTracksListener, ListDlg.SelectListener
{
	/**
	 * Read by index: 0 _id (media id), 1 title, 2 artist, 3 duration, 4 album_id, 5 _data,
	 * 6 audio (1) or video (0), 7 album. Playlist loads the same layout.
	 */
	static final String [] COLS = { "_id", "title", "artist", "duration", "album_id", "_data", "_is_audio", "album" };
	/**
	 * Also used by Playlist, whose rows load through the same id.
	 */
	protected final int LOAD_LIST = 0;

	protected SharedPreferences mPref;
	/**
	 * Toolbar title; null falls back to the Songs label.
	 */
	protected String mTitle;
	private boolean mbAlbum;
	private boolean mbGenre;
	private long mAlbumID;
	private long mGenreID;
	/**
	 * 0 title, 1 artist, 2 album.
	 */
	private int mSort;
	/**
	 * Reverses only the first sort key. Stored in preferences under REVERS_ORDER_SONG.
	 */
	private boolean mbRevers;
	/**
	 * The COLS index whose text the fast-scroll bubble shows; -1 for none.
	 */
	private int mBubbleCursorIndex = -1;

	public Songs() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		if (args != null) {
			mbAlbum = args.getBoolean("bAlbum");
			mbGenre = args.getBoolean("bGenre");
			mAlbumID = args.getLong("albumID");
			mGenreID = args.getLong("genreID");
			mTitle = args.getString("album");
		}
		// Sort and reverse are read from shared preferences, which menuItemClick writes, so the
		// choice is kept between visits.
		mPref = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplication());
		mSort = PrefUtils.getSongSort(mPref);
		mbRevers = PrefUtils.getReverseOrder(mPref, PrefUtils.REVERS_ORDER_SONG);
		// Must follow the argument reads, because isBackNavigation depends on mbAlbum.
		setBubbleCursorIndex();
	}

	@Override
	protected void setTitle(Toolbar toolbar) {
		if (mTitle != null) {
			toolbar.setTitle(mTitle);
		} else {
			toolbar.setTitle(R.string.songs);
		}
	}

	@Override
	protected boolean isBackNavigation() {
		// Album lists are pushed screens with a back arrow; the root list uses the drawer.
		// Playlist always returns true.
		return mbAlbum;
	}

	@Override
	protected AdapterBase createAdapter(boolean bHasAds) {
		return new SongAdapter(getActivity());
	}

	@Override
	protected int getEmptyStringID() {
		return R.string.no_db_audio;
	}

	@Override
	public void onStartLoader() {
		getLoaderManager().initLoader(LOAD_LIST, null, this);
	}

	// Only the sorted root list has the sort menu; pushed lists keep track or playlist order.
	@Override
	protected void setMenu(Toolbar toolbar) {
		if (!isBackNavigation()) {
			setToolbarMenu(R.menu.songs);
		}
	}

	@Override
	protected void prepareOptionsMenu(Menu menu) {
		menu.findItem(R.id.songs_menu_sort).setIcon(Theme.isDarkToolbarIcon() ? R.drawable.sort_light : R.drawable.sort_dark);
		int id;
		switch (mSort) {
		case 1: id = R.id.songs_sort_artist; break;
		case 2: id = R.id.songs_sort_album; break;
		default: id = R.id.songs_sort_title; break;
		}
		menu.findItem(id).setChecked(true);
		menu.findItem(R.id.songs_sort_reverse_order).setChecked(mbRevers);
	}

	@Override
	protected boolean menuItemClick(MenuItem item) {
		int id = item.getItemId();
		int sort = mSort;
		if (id == R.id.songs_sort_title) {
			sort = 0;
		} else if (id == R.id.songs_sort_artist) {
			sort = 1;
		} else if (id == R.id.songs_sort_album) {
			sort = 2;
		} else if (id == R.id.songs_sort_reverse_order) {
			// The menu does not toggle the check by itself, so the new state is the opposite of
			// the current one. It applies on top of whichever sort is active.
			mbRevers = !item.isChecked();
			PrefUtils.setReverseOrder(mPref, PrefUtils.REVERS_ORDER_SONG, mbRevers);
			item.setChecked(mbRevers);
			restartLoader(LOAD_LIST);
			return true;
		} else {
			return false;
		}
		// Picking the sort already in effect does not reload.
		if (sort != mSort) {
			mSort = sort;
			PrefUtils.setSongSort(mPref, mSort);
			// The menu does not move the radio check by itself, so the chosen item is checked
			// here.
			item.setChecked(true);
			// Done before the reload, so the bubble reads the column of the new sort.
			setBubbleCursorIndex();
			restartLoader(LOAD_LIST);
		}
		return true;
	}

	// The bubble shows the letter of the column sorted by, in the sorted root list only.
	private void setBubbleCursorIndex() {
		if (isBackNavigation()) {
			mBubbleCursorIndex = -1;
			return;
		}
		switch (mSort) {
		// Artist sort shows the artist (index 2), album sort the album (index 7), and otherwise
		// the title (index 1).
		case 1: mBubbleCursorIndex = 2; break;
		case 2: mBubbleCursorIndex = 7; break;
		default: mBubbleCursorIndex = 1; break;
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		mProgress.setVisibility(View.VISIBLE);
		// This is the overridable step, so Playlist's rows come in through the same callback.
		return createListLoader(getActivity().getApplication());
	}

	/**
	 * The rows of the list, in the COLS layout.
	 */
	protected Loader<Cursor> createListLoader(Context context) {
		if (mbAlbum) {
			// Within a genre, the genre's member rows are queried, so only that genre's tracks of
			// the album show. Both kinds list the album in track order.
			Uri uri = mbGenre ? MediaStore.Genres.Members.getContentUri("external", mGenreID) : MediaStore.Media.EXTERNAL_CONTENT_URI;
			return new CursorLoader(context, uri, COLS, "album_id=? AND _is_audio=1",
					new String[] { String.valueOf(mAlbumID) }, "track, title_key");
		}
		String desc = mbRevers ? " DESC" : "";
		String order;
		switch (mSort) {
		// DESC applies only to the first key. For example, reversed artist sort is "artist_key
		// DESC, album_key, track", so albums and tracks stay ascending within each artist.
		case 1: order = "artist_key" + desc + ", album_key, track"; break;
		case 2: order = "album_key" + desc + ", track"; break;
		default: order = "title_key" + desc; break;
		}
		return new CursorLoader(context, MediaStore.Media.EXTERNAL_CONTENT_URI, COLS, "_is_audio=1", null, order);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// Scrolls to the playing song while no row has been opened yet.
		if (mListTopPos == -1 && mbPlaying && data != null && !data.isClosed() && data.moveToFirst()) {
			int index = 0;
			do {
				// Column 0 is the media id. The first match wins, so a song listed twice scrolls
				// to its first place.
				if (data.getLong(0) == mMediaID) {
					setSelection(index);
					break;
				}
				++index;
			} while (data.moveToNext());
		}
		super.onLoadFinished(loader, data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		mProgress.setVisibility(View.GONE);
		if (mAdapter != null) {
			mAdapter.swapCursor(null);
		}
	}

	@Override
	protected void onChangedPlay(PlayerService.PlayerIF service) {
		if (mAdapter != null) {
			// Redraws the rows so the play indicator moves to the new song.
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void endScan() {
		restartLoader(LOAD_LIST);
	}

	@Override
	public void onDeleteTracks() {
		// Reloads once the delete dialog reports removed tracks.
		restartLoader(LOAD_LIST);
	}

	/**
	 * A media search for a song (title, artist, and the album when bAlbum). An "<unknown>" artist
	 * is left out of the query.
	 */
	public static Intent getSearchIntent(String title, String artist, boolean bAlbum, String album) {
		Intent i = new Intent();
		i.setAction(android.provider.MediaStore.INTENT_ACTION_MEDIA_SEARCH);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		String query;
		if (artist == null || "<unknown>".equals(artist)) {
			query = title;
		} else {
			// For example, artist A and title T give the query "A T" plus an artist extra; an
			// unknown artist gives just "T" and no artist extra.
			query = artist + " " + title;
			i.putExtra(android.provider.MediaStore.EXTRA_MEDIA_ARTIST, artist);
		}
		if (bAlbum) {
			i.putExtra(android.provider.MediaStore.EXTRA_MEDIA_ALBUM, album);
		}
		i.putExtra(android.provider.MediaStore.EXTRA_MEDIA_TITLE, title);
		i.putExtra(android.provider.MediaStore.EXTRA_MEDIA_FOCUS, "audio/*");
		i.putExtra("query", query);
		return i;
	}

	/**
	 * The order of the items gives the indexes of onSelectListDlg; video rows (in playlists) only
	 * have the first three.
	 */
	private void dispListDlg(Cursor cursor, int position) {
		mClickedID = cursor.getLong(0);
		int[] list;
		// Index 6 is 1 for audio. Other rows get only play, add and delete, so choices 3 to 6 can
		// only come from audio rows.
		if (cursor.getInt(6) == 1) {
			list = new int[] { R.string.play_selection, R.string.add_to_playlist, R.string.delete_item,
					R.string.search_title, R.string.edit_tag, R.string.tag_encoding, R.string.lyrics };
		} else {
			list = new int[] { R.string.play_selection, R.string.add_to_playlist, R.string.delete_item };
		}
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
		MainActivity activity = (MainActivity)getActivity();
		// Chooses the song or the video variant of the playlist and delete dialogs.
		boolean bAudio = cursor.getInt(6) == 1;
		String title = cursor.getString(1);
		switch (which) {
		case 0: // play
			// Plays the whole list from this row, as a tap does.
			playAll(cursor, position, 0);
			break;
		case 1: // add to playlist
			showDialog(PlaylistDlg.newInstance(bAudio ? PlaylistDlg.TYPE_SONG : PlaylistDlg.TYPE_VIDEO, mClickedID), "pl");
			break;
		case 2: // delete
			DeleteDlg delDlg = DeleteDlg.newInstance(bAudio ? DeleteDlg.TYPE_SONG : DeleteDlg.TYPE_VIDEO, mClickedID, title);
			delDlg.setTargetFragment(this, 0);
			showDialog(delDlg, "del");
			break;
		case 3: // search
			startActivity(Intent.createChooser(getSearchIntent(title, cursor.getString(2), false, null),
					getString(R.string.mediasearch, title)));
			break;
		case 4: // tag editor
		case 5: // tag encoding
			// Both open the tag editor on the file path in column 5; the last argument is true
			// only for the encoding choice.
			activity.dispTagEditor(mClickedID, cursor.getString(5), false, which == 5);
			break;
		case 6: // lyrics
			activity.dispLyrics(title, cursor.getString(2), cursor.getString(5), false, false);
			break;
		}
	}

	public class SongAdapter extends AdapterBase {

		public SongAdapter(Activity activity) {
			super(activity, R.layout.song_item, Songs.this.getType());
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
			holder.artist.setText(cursor.getString(2));
			holder.duration.setText(Utils.getTimeStr(cursor.getLong(3)));
			// Audio rows show cached album art by album id; other rows get a thumbnail built from
			// the media id and the file path.
			if (cursor.getInt(6) == 1) {
				Utils.setCacheAlbumArt(mContext, holder.albumArt, cursor.getLong(4));
			} else {
				Utils.setThumbnail(mContext, holder.albumArt, cursor.getLong(0), cursor.getString(5), null);
			}
			if (mbPlaying && mMediaID == cursor.getLong(0)) {
				holder.playIndicator.setVisibility(View.VISIBLE);
			} else {
				holder.playIndicator.setVisibility(View.GONE);
			}
		}

		@Override
		protected int getBubbleCursorIndex() {
			// Read by the adapter for the bubble text; -1 in pushed lists.
			return mBubbleCursorIndex;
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
			if (getActivity() != null && cursor != null) {
				// Setting this also stops onLoadFinished from jumping to the playing song on later
				// loads.
				mListTopPos = pos;
				playAll(cursor, pos, 0);
			}
		}
	}
}
