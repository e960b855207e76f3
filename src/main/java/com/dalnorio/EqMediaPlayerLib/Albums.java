/*
 * Lists albums from the media store through a CursorLoader and shows them with AlbumAdapter, whose
 * layout follows the saved view type. Two loaders share the callbacks. LOAD_LIST fills the
 * adapter, while LOAD_SONG_LIST fetches one album's songs on demand; its result is acted on once
 * and then discarded. The row menu records the album in mClickedID and, for song-list actions, in
 * mSongListAction, mClickedAlbum and mClickedArtist; onLoadFinished and onActivityResult read
 * these later, so they must be set before the loader restarts or the picker returns. Sort, reverse
 * and view type are read from preferences on creation and written back on every change.
 */
package com.dalnorio.EqMediaPlayerLib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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

import com.dalnorio.EqMediaPlayerLib.dialog.AlbumArtSetDlg;
import com.dalnorio.EqMediaPlayerLib.dialog.DeleteDlg;
import com.dalnorio.EqMediaPlayerLib.dialog.ListDlg;
import com.dalnorio.EqMediaPlayerLib.dialog.PlaylistDlg;

/**
 * Albums screen: all albums (drawer), an artist's albums (args "artistID") or the albums with
 * songs of a genre (args "genre"=true, "genreID"), as list, grid or cards ("album_view"), sorted
 * by name, artist or number of songs (plus reverse). A tap opens the album's songs; the row menu
 * plays them, adds them to a playlist, deletes them, edits their tags or starts a media search.
 */
public class Albums extends ListBase
	implements LoaderManager.LoaderCallbacks<Cursor>, DeleteDlg.DeleteTracksListener, ListDlg.SelectListener,
	AlbumArtSetDlg.OnSavedAlbumArtListener
{
	/**
	 * Read by index: 0 _id (album id), 1 album, 2 artist, 3 numsongs.
	 */
	private String [] mCols = { "_id", "album", "artist", "numsongs" };
	/**
	 * The two loader ids differ so the shared callbacks can tell the album list from a one-off
	 * song list.
	 */
	private final int LOAD_LIST = 0;
	private final int LOAD_SONG_LIST = 1;
	/**
	 * Request code of the image picker started from the row menu; onActivityResult ignores any
	 * other code.
	 */
	private static final int PICK_ALBUM_ART = 1;

	private SharedPreferences mPref;
	/**
	 * 0 list, 1 grid, 2 cards, as getType maps them; any other value means a list.
	 */
	private int mViewType;
	/**
	 * 0 album name, 1 artist, 2 number of songs.
	 */
	private int mSort;
	private boolean mbRevers;
	private boolean mbGenre;
	/**
	 * -1 means the screen is not restricted to an artist; it stays -1 on a genre screen.
	 */
	private long mArtistID = -1;
	private long mGenreID;
	private String mTitle;
	/**
	 * Set by onChangedPlay; -1 while nothing from an album plays.
	 */
	private long mPlayingAlbumID = -1;
	/**
	 * Column of mCols used for the fast-scroll bubble, derived from mSort by setBubbleCursorIndex.
	 */
	private int mBubbleCursorIndex = -1;

	// What the clicked album's song list is loaded for: 0 play, 1 tag editor, 2 tag encoding.
	private int mSongListAction;
	private String mClickedAlbum;
	private String mClickedArtist;

	public Albums() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		if (args != null) {
			// Genre takes precedence: with "genre" true, any "artistID" is ignored.
			mbGenre = args.getBoolean("genre");
			if (mbGenre) {
				mGenreID = args.getLong("genreID");
			} else {
				mArtistID = args.getLong("artistID", -1);
			}
			mTitle = args.getString("title");
		}
		mPref = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplication());
		mViewType = PrefUtils.getAlbumViewType(mPref);
		mSort = PrefUtils.getAlbumSort(mPref);
		mbRevers = PrefUtils.getReverseOrder(mPref, PrefUtils.REVERS_ORDER_ALBUM);
		// The bubble column must follow the restored sort before the first load.
		setBubbleCursorIndex();
	}

	@Override
	protected void setTitle(Toolbar toolbar) {
		if (mTitle != null) {
			toolbar.setTitle(mTitle);
		} else {
			toolbar.setTitle(R.string.albums);
		}
	}

	@Override
	protected boolean isBackNavigation() {
		// Any arguments mean an artist or genre sub-screen, which gets a back arrow; the drawer's
		// screen has none.
		return getArguments() != null;
	}

	@Override
	protected int getType() {
		switch (mViewType) {
		case 1: return TYPE_GRID;
		case 2: return TYPE_CARD;
		default: return TYPE_LIST;
		}
	}

	@Override
	protected AdapterBase createAdapter(boolean bHasAds) {
		int id;
		// The layout follows getType; AdapterBase decides the ad rows itself from the host
		// activity.
		switch (getType()) {
		case TYPE_GRID: id = R.layout.grid_item; break;
		case TYPE_CARD: id = R.layout.card_item; break;
		default: id = R.layout.song_item; break;
		}
		return new AlbumAdapter(getActivity(), id);
	}

	@Override
	protected int getEmptyStringID() {
		return R.string.no_albums_title;
	}

	@Override
	public void onStartLoader() {
		// initLoader reuses a LOAD_LIST loader that already exists instead of querying again.
		getLoaderManager().initLoader(LOAD_LIST, null, this);
	}

	@Override
	protected void setMenu(Toolbar toolbar) {
		setToolbarMenu(R.menu.albums);
	}

	@Override
	protected void prepareOptionsMenu(Menu menu) {
		menu.findItem(R.id.albums_menu_sort).setIcon(Theme.isDarkToolbarIcon() ? R.drawable.sort_light : R.drawable.sort_dark);
		menu.findItem(R.id.albums_menu_view_type).setIcon(Theme.isDarkToolbarIcon() ? R.drawable.grid : R.drawable.grid_light);
		int id;
		// Checks the items of the current sort and view so the menu mirrors the saved state.
		switch (mSort) {
		case 1: id = R.id.albums_sort_artist; break;
		case 2: id = R.id.albums_sort_num_of_tracks; break;
		default: id = R.id.albums_sort_title; break;
		}
		menu.findItem(id).setChecked(true);
		menu.findItem(R.id.albums_sort_reverse_order).setChecked(mbRevers);
		switch (getType()) {
		case TYPE_GRID: id = R.id.albums_view_grid; break;
		case TYPE_CARD: id = R.id.albums_view_cards; break;
		default: id = R.id.albums_view_list; break;
		}
		menu.findItem(id).setChecked(true);
	}

	@Override
	protected boolean menuItemClick(MenuItem item) {
		int id = item.getItemId();
		// Sort items only pick a new value here; the shared block below saves and applies it.
		int sort = mSort;
		if (id == R.id.albums_view_list) {
			changeViewType(0);
			return true;
		} else if (id == R.id.albums_view_grid) {
			changeViewType(1);
			return true;
		} else if (id == R.id.albums_view_cards) {
			changeViewType(2);
			return true;
		} else if (id == R.id.albums_sort_title) {
			sort = 0;
		} else if (id == R.id.albums_sort_artist) {
			sort = 1;
		} else if (id == R.id.albums_sort_num_of_tracks) {
			sort = 2;
		} else if (id == R.id.albums_sort_reverse_order) {
			// The item's state before the click is inverted and saved before the reload reads
			// mbRevers.
			mbRevers = !item.isChecked();
			PrefUtils.setReverseOrder(mPref, PrefUtils.REVERS_ORDER_ALBUM, mbRevers);
			item.setChecked(mbRevers);
			restartLoader(LOAD_LIST);
			return true;
		} else {
			return false;
		}
		// Picking the sort already in effect does not reload.
		if (sort != mSort) {
			// For example, choosing "artist" under the name sort saves mSort 1, moves the bubble
			// to column 2 and reloads the list ordered by artist.
			mSort = sort;
			PrefUtils.setAlbumSort(mPref, mSort);
			item.setChecked(true);
			setBubbleCursorIndex();
			restartLoader(LOAD_LIST);
		}
		return true;
	}

	// A new adapter and layout manager for the new type, as in Videos.
	private void changeViewType(int viewType) {
		// Nothing happens before the fragment is attached, before the first adapter exists, or
		// when the type is already shown.
		if (!isAdded() || mAdapter == null || mViewType == viewType) {
			return;
		}
		// This is set first because getType, which the background choice and createAdapter read,
		// derives from it.
		mViewType = viewType;
		PrefUtils.setAlbumViewType(mPref, viewType);
		if (getView() != null) {
			if (getType() == TYPE_CARD) {
				Theme.setCardRootViewBgColor(getView());
			} else {
				Theme.setRootViewBgColor(getView());
			}
		}
		setLayout();
		restartLoader(LOAD_LIST);
		if (mToolbar != null) {
			// The view item is checked again here, since the menu is not rebuilt.
			prepareOptionsMenu(mToolbar.getMenu());
		}
	}

	// The bubble shows the letter of the column sorted by; none for the number of songs.
	private void setBubbleCursorIndex() {
		switch (mSort) {
		// Column 1 is the album and column 2 the artist in mCols.
		case 0: mBubbleCursorIndex = 1; break;
		case 1: mBubbleCursorIndex = 2; break;
		default: mBubbleCursorIndex = -1; break;
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		mProgress.setVisibility(View.VISIBLE);
		Context context = getActivity().getApplication();
		if (id == LOAD_SONG_LIST) {
			if (mbGenre) {
				// A genre screen plays only the songs of the album that belong to that genre.
				return createGenreSongList(context, mClickedID, mGenreID);
			}
			return createSongList(context, mClickedID);
		}

		String where = null;
		String[] whereArgs = null;
		// Genre: albums with at least one audio item mapped to the genre. Artist: albums with
		// audio by that artist. Neither: every album.
		if (mbGenre) {
			where = "_id IN (SELECT album_id FROM meta WHERE _is_audio=1 AND _id IN"
					+ " (SELECT audio_id FROM audio_genres_map WHERE genre_id=?))";
			whereArgs = new String[] { String.valueOf(mGenreID) };
		} else if (mArtistID != -1) {
			where = "_id IN (SELECT album_id FROM meta WHERE _is_audio=1 AND artist_id=?)";
			whereArgs = new String[] { String.valueOf(mArtistID) };
		}
		String order;
		switch (mSort) {
		case 1: order = "artist"; break;
		case 2: order = "numsongs"; break;
		default: order = "album_key"; break;
		}
		// Reverse flips only the main key: sort 1 reversed gives "artist DESC, album_key", so the
		// albums of one artist stay in name order.
		if (mbRevers) {
			order += " DESC";
		}
		// The name sort needs no tie-breaker; the others end with ascending album_key.
		if (mSort != 0) {
			order += ", album_key";
		}
		return new CursorLoader(context, MediaStore.Albums.EXTERNAL_CONTENT_URI, mCols, where, whereArgs, order);
	}

	/**
	 * The audio of one album in track order. Column 0 is the _id, as playAll expects.
	 */
	public static Loader<Cursor> createSongList(Context context, long albumID) {
		// Tracks with the same number fall back to title_key order.
		return new CursorLoader(context, MediaStore.Media.EXTERNAL_CONTENT_URI, new String[] { "_id", "_data" },
				"album_id=? AND _is_audio=1", new String[] { String.valueOf(albumID) }, "track, title_key");
	}

	/**
	 * The audio of one album that belongs to the genre, in track order. Column 0 is the _id.
	 */
	public static Loader<Cursor> createGenreSongList(Context context, long albumID, long genreID) {
		// Queries the genre's member list instead of all media, so the album filter keeps only the
		// genre's songs.
		return new CursorLoader(context, MediaStore.Genres.Members.getContentUri("external", genreID),
				new String[] { "_id", "_data" }, "album_id=? AND _is_audio=1", new String[] { String.valueOf(albumID) },
				"track, title_key");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, final Cursor data) {
		if (loader.getId() == LOAD_SONG_LIST) {
			// Destroyed after one use, so a content change does not deliver the list again.
			if (mHandler != null) {
				// The action runs later through mHandler, outside the loader callback; isAdded
				// guards against the fragment having left in between.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (!isAdded()) {
							return;
						}
						mProgress.setVisibility(View.GONE);
						if (mSongListAction == 0) {
							playAll(data, 0);
						} else {
							// mSongListAction 1 opens the tag editor and 2 opens the same editor
							// in encoding mode; an album with no songs does nothing.
							long[] ids = Utils.getIdsList(data, 0);
							if (ids != null && ids.length > 0) {
								((MainActivity)getActivity()).dispTagEditor(ids, mClickedArtist, mClickedAlbum, mSongListAction == 2);
							}
						}
						getLoaderManager().destroyLoader(LOAD_SONG_LIST);
					}
				});
			}
			return;
		}
		// Scrolls to the playing album while no row has been opened yet.
		if (mListTopPos == -1 && mbPlaying && data != null && !data.isClosed() && data.moveToFirst()) {
			// index is the cursor position of the row being tested.
			int index = 0;
			do {
				if (data.getLong(0) == mPlayingAlbumID) {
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
		// Only the album list's cursor belongs to the adapter; a reset song list is not shown
		// anywhere.
		if (loader != null && loader.getId() == LOAD_LIST && mAdapter != null) {
			mAdapter.swapCursor(null);
		}
	}

	@Override
	protected void onChangedPlay(PlayerService.PlayerIF service) {
		if (service != null) {
			// Only service type 1, the type CustomVideoView shows album art for, marks an album; a
			// null service keeps the last value.
			mPlayingAlbumID = (service.getType() == 1) ? service.getAlbumId() : -1;
		}
		if (mAdapter != null) {
			// A full rebind moves the play indicator to the new album's rows.
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void endScan() {
		// A finished media scan may add or drop albums.
		restartLoader(LOAD_LIST);
	}

	@Override
	public void onDeleteTracks() {
		restartLoader(LOAD_LIST);
	}

	/**
	 * The order of the items gives the indexes of onSelectListDlg. Unknown albums have no search,
	 * which is last.
	 */
	private void dispListDlg(Cursor cursor, int position) {
		// mClickedID is read later by the song-list loader, the playlist and delete dialogs, and
		// the album-art picker result.
		mClickedID = cursor.getLong(0);
		String album = cursor.getString(1);
		int[] list;
		// Items 0 to 5 are the same in both lists, so which maps the same way in both; only known
		// albums add item 6.
		if (album == null || "<unknown>".equals(album)) {
			list = new int[] { R.string.play_selection, R.string.add_to_playlist, R.string.delete_item,
					R.string.edit_tag, R.string.tag_encoding, R.string.album_art };
		} else {
			list = new int[] { R.string.play_selection, R.string.add_to_playlist, R.string.delete_item,
					R.string.edit_tag, R.string.tag_encoding, R.string.album_art, R.string.search_title };
		}
		ListDlg dlg = ListDlg.newInstance(album, position, list);
		dlg.setTargetFragment(this, 0);
		showDialog(dlg, "list");
	}

	@Override
	public void onSelectListDlg(int which, int position) {
		if (getActivity() == null || mAdapter == null) {
			return;
		}
		Cursor cursor = mAdapter.getCursor();
		// position is a cursor position, as AlbumAdapter passes it; if the cursor no longer
		// reaches it, the action ends.
		if (cursor == null || !cursor.moveToPosition(position)) {
			return;
		}
		// Remembers the row so the list can return to it.
		mListTopPos = position;
		switch (which) {
		case 0: // play
		case 3: // tag editor
		case 4: // tag encoding
			// Maps the dialog item to the action code: 3 becomes 1 (tag editor), 4 becomes 2 (tag
			// encoding), and 0 stays play.
			mSongListAction = (which == 0) ? 0 : which - 2;
			mClickedAlbum = cursor.getString(1);
			mClickedArtist = cursor.getString(2);
			// Restarting rather than initializing makes an album clicked again load anew.
			restartLoader(LOAD_SONG_LIST);
			break;
		case 1: // add to playlist
			// On a genre screen, the playlist gets only the songs of the album that belong to that
			// genre.
			PlaylistDlg dlg = mbGenre ? PlaylistDlg.newInstance(PlaylistDlg.TYPE_ALBUM, mClickedID, mGenreID) : PlaylistDlg.newInstance(PlaylistDlg.TYPE_ALBUM, mClickedID);
			showDialog(dlg, "pl");
			break;
		case 2: // delete
			DeleteDlg delDlg = DeleteDlg.newInstance(DeleteDlg.TYPE_ALBUM, mClickedID, cursor.getString(1));
			delDlg.setTargetFragment(this, 0);
			showDialog(delDlg, "del");
			break;
		case 5: // album art: an image picked by the user, then AlbumArtSetDlg
			Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
			pick.setType("image/*");
			startActivityForResult(pick, PICK_ALBUM_ART);
			break;
		case 6: // search
			String album = cursor.getString(1);
			// The album, the artist and the album again go into the search intent; the chooser
			// title names the album.
			Intent intent = Songs.getSearchIntent(album, cursor.getString(2), true, album);
			startActivity(Intent.createChooser(intent, getString(R.string.mediasearch, album)));
			break;
		}
	}

	/**
	 * The picked image's file path: the path of a file URI, else its "_data" column. A null path
	 * makes AlbumArtSetDlg show that the file was not found.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Anything but a successful pick that carries a URI is ignored.
		if (requestCode != PICK_ALBUM_ART || resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
			return;
		}
		String path = null;
		// A file URI already carries the path; other URIs are queried for their _data column, and
		// the cursor is closed even if reading fails.
		if ("file".equals(data.getData().getScheme())) {
			path = data.getData().getPath();
		} else {
			Cursor c = null;
			try {
				c = Utils.query(getActivity().getContentResolver(), data.getData(), new String[] { "_data" }, null, null, null);
				if (c != null && c.moveToFirst()) {
					path = c.getString(0);
				}
			} finally {
				if (c != null) {
					c.close();
				}
			}
		}
		// mClickedID still holds the album picked in the row menu.
		AlbumArtSetDlg dlg = AlbumArtSetDlg.newInstance(mClickedID, path);
		dlg.setTargetFragment(this, 0);
		showDialog(dlg, "art");
	}

	@Override
	public void onSavedAlbumArt() {
		// The cache is cleared first so the rebind reads the new art instead of the cached image.
		Utils.clearArtCache();
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	public class AlbumAdapter extends AdapterBase {

		public AlbumAdapter(Activity activity, int layoutID) {
			// The layout type is fixed for each adapter, which is why changeViewType needs a new
			// one.
			super(activity, layoutID, Albums.this.getType());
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
			int num = cursor.getInt(3);
			// The third line shows the song count through the Nsongs plurals, with num as both the
			// quantity and the argument.
			holder.duration.setText(mRes.getQuantityString(R.plurals.Nsongs, num, num));
			Utils.setCacheAlbumArt(mContext, holder.albumArt, cursor.getLong(0));
			// The indicator shows only while playing and only on the playing album's row; it is
			// set to GONE otherwise because rows are recycled.
			if (mbPlaying && mPlayingAlbumID == cursor.getLong(0)) {
				holder.playIndicator.setVisibility(View.VISIBLE);
			} else {
				holder.playIndicator.setVisibility(View.GONE);
			}
		}

		@Override
		protected int getBubbleCursorIndex() {
			return mBubbleCursorIndex;
		}

		@Override
		protected void onClickedMore(int pos) {
			Cursor cursor = getCursor();
			// pos is already a cursor position; the move also positions the cursor that
			// dispListDlg reads.
			if (cursor != null && cursor.moveToPosition(pos)) {
				dispListDlg(cursor, pos);
			}
		}

		@Override
		protected void onItemClicked(int pos) {
			if (getActivity() == null) {
				return;
			}
			Cursor cursor = getCursor();
			if (cursor != null && cursor.moveToPosition(pos)) {
				// Remembers the row opened, which also stops onLoadFinished from later scrolling
				// to the playing album.
				mListTopPos = pos;
				// A genre screen opens only the album's songs in that genre.
				if (mbGenre) {
					((MainActivity)getActivity()).dispSongsFromGenre(cursor.getLong(0), cursor.getString(1), mGenreID);
				} else {
					((MainActivity)getActivity()).dispSongs(cursor.getLong(0), cursor.getString(1));
				}
			}
		}
	}
}
