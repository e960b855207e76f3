/*
 * Tests of list adapters and screens at a lower level than the UI flows. NameAdapter, a minimal
 * AdapterBase over a MatrixCursor, checks position mapping with and without ad rows. Songs, genres
 * and playlists are inserted straight into MediaProvider through the content resolver, and
 * MainActivity is started on a chosen screen through PrefUtils.setMainFmtIndex. Rows are read from
 * the adapter's cursor rather than from views, and ColorPicker is touched directly.
 */
package com.dalnorio.EqMediaPlayerLib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.CursorLoader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.dalnorio.EqMediaPlayerLib.dialog.ColorPicker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** AdapterBase, the fast scroller, ColorPicker and the Albums, Songs, PlaylistList and Playlist screens. */
@RunWith(RobolectricTestRunner.class)
public class ListScreensTest {
	private Application app;
	private SharedPreferences pref;
	private Host host;

	/** A host whose ads are on. */
	public static class AdsActivity extends MainActivity {
		@Override
		public boolean hasAds() {
			return true;
		}
	}

	/** Rows show column 1; the bubble reads column 1 too. */
	static class NameAdapter extends AdapterBase {
		int clicked = -1;

		NameAdapter(Activity activity) {
			super(activity, R.layout.song_item, ListBase.TYPE_LIST);
		}

		@Override
		protected void dispPlayer() {
		}

		@Override
		protected void setView(Holder holder, Cursor cursor, int pos) {
			holder.title.setText(cursor.getString(1));
		}

		@Override
		protected void onClickedMore(int pos) {
		}

		@Override
		protected void onItemClicked(int pos) {
			clicked = pos;
		}

		@Override
		protected int getBubbleCursorIndex() {
			return 1;
		}
	}

	@Before
	public void setUp() {
		Robolectric.setupContentProvider(MediaProvider.class, Authority.CONTENT_AUTHORITY);
		host = new Host();
		app = host.app;
		pref = PreferenceManager.getDefaultSharedPreferences(app);
		PrefUtils.clearFirstScan(pref);
	}

	/**
	 * Inserts a media row directly, with no file behind it. The key columns are lower-cased with
	 * Locale.ROOT, date_added is in seconds, and the new row id is returned.
	 */
	private long song(String title, String artist, long artistID, String album, long albumID, int track, long dateAdded) {
		ContentValues v = new ContentValues();
		v.put("_data", "/music/" + title + ".mp3");
		v.put("title", title);
		v.put("title_key", title.toLowerCase(Locale.ROOT));
		v.put("artist", artist);
		v.put("artist_id", artistID);
		v.put("artist_key", artist.toLowerCase(Locale.ROOT));
		v.put("album", album);
		v.put("album_id", albumID);
		v.put("album_key", album.toLowerCase(Locale.ROOT));
		v.put("track", track);
		v.put("duration", 1000);
		v.put("_is_audio", 1);
		v.put("date_added", dateAdded);
		return ContentUris.parseId(app.getContentResolver().insert(MediaStore.Media.EXTERNAL_CONTENT_URI, v));
	}

	private long insert(Uri uri, ContentValues v) {
		return ContentUris.parseId(app.getContentResolver().insert(uri, v));
	}

	/**
	 * The screen index is written to preferences before the activity is built, so the activity
	 * opens on that screen. The wait lasts until the service is bound and a ListBase is shown.
	 */
	private MainActivity start(int screen) {
		PrefUtils.setMainFmtIndex(pref, screen);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		host.run(() -> activity.getService() != null && shown(activity) instanceof ListBase);
		return activity;
	}

	private static Fragment shown(MainActivity activity) {
		return activity.getSupportFragmentManager().findFragmentById(R.id.fragment1);
	}

	/** Waits for the pushed screen of that class. */
	private <T extends ListBase> T pushed(MainActivity activity, Fragment previous, Class<T> cls) {
		// Waits for a fragment different from previous, so the screen that was just replaced
		// cannot satisfy the check.
		host.run(() -> shown(activity) != previous && cls.isInstance(shown(activity)));
		return cls.cast(shown(activity));
	}

	/**
	 * Reads the adapter cursor's column, so rows that are not laid out count too. The result is
	 * empty when there is no adapter, no cursor or a closed cursor. moveToPosition(-1) restarts
	 * the iteration, which moves the adapter cursor's position.
	 */
	private static List<String> rows(ListBase screen, int col) {
		List<String> list = new ArrayList<>();
		Cursor c = screen.mAdapter == null ? null : screen.mAdapter.getCursor();
		if (c != null && !c.isClosed()) {
			for (c.moveToPosition(-1); c.moveToNext(); ) {
				list.add(c.getString(col));
			}
		}
		return list;
	}

	/** Waits until column col of the screen's rows is expected. */
	private void assertRows(List<String> expected, ListBase screen, int col) {
		try {
			host.run(() -> expected.equals(rows(screen, col)));
		} catch (AssertionError e) {
			// not settled: show the difference
		}
		assertEquals(expected, rows(screen, col));
	}

	private static void layout(View view, int w, int h) {
		// Exact measure specs give the view a real size, so a RecyclerView lays out and binds its
		// children.
		view.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, w, h);
	}

	private static MatrixCursor names(int n) {
		MatrixCursor c = new MatrixCursor(new String[] { "_id", "name" });
		for (int i = 0; i < n; i++) {
			// Row i is named after the letter that is i places after 'a', followed by " name". For
			// example, row 7 is "h name".
			c.addRow(new Object[] { i, (char)('a' + i) + " name" });
		}
		return c;
	}

	private static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
		view.dispatchTouchEvent(e);
		e.recycle();
	}

	@Test
	public void withoutAdsAdapterPositionsAreCursorPositions() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		NameAdapter adapter = new NameAdapter(activity);
		Cursor c = names(25);
		adapter.swapCursor(c);

		assertFalse(adapter.hasAds());
		assertEquals(25, adapter.getItemCount());
		// Without ads, positions map one to one, and the bubble shows the upper-cased first
		// letter: "h name" gives "H".
		assertEquals(7, adapter.getSelectionPosition(7));
		assertEquals("H", adapter.getTextToShowInBubble(7));
		c.close();
	}

	@Test
	public void adRowsAreSkippedByPositionsClicksAndBubbles() {
		NameAdapter adapter = new NameAdapter(Robolectric.buildActivity(AdsActivity.class).create().get());
		Cursor c = names(25);
		adapter.swapCursor(c);

		// ads at 0, 11 and 22; none after the last block
		assertTrue(adapter.hasAds());
		// 25 cursor rows plus 3 ad rows make 28 adapter rows.
		assertEquals(28, adapter.getItemCount());
		assertEquals(adapter.getItemViewType(0), adapter.getItemViewType(11));
		assertEquals(adapter.getItemViewType(0), adapter.getItemViewType(22));
		assertTrue(adapter.getItemViewType(0) != adapter.getItemViewType(1));
		assertEquals(1, adapter.getSelectionPosition(0));
		// Cursor row 10 follows the ads at 0 and 11: positions 1 to 10 hold cursor rows 0 to 9, so
		// cursor row 10 is at 12. Likewise, 24 plus 3 ads gives 27.
		assertEquals(12, adapter.getSelectionPosition(10));
		assertEquals(27, adapter.getSelectionPosition(24));
		// an ad row shows the letter of the row below it
		assertEquals("A", adapter.getTextToShowInBubble(0));
		// Position 12 holds cursor row 10, "k name".
		assertEquals("K", adapter.getTextToShowInBubble(12));
		assertFalse(adapter.isGalleryAdsPosition(0)); // a list has no gallery ads

		RecyclerView rv = new RecyclerView(app);
		rv.setLayoutManager(new LinearLayoutManager(app));
		rv.setAdapter(adapter);
		// 2000 px is tall enough for adapter position 12 to be laid out and have a view holder.
		layout(rv, 480, 2000);
		rv.findViewHolderForAdapterPosition(12).itemView.performClick();
		// The click reports the cursor position, 10, not the adapter position, 12.
		assertEquals(10, adapter.clicked);
		assertEquals("k name", ((TextView)rv.findViewHolderForAdapterPosition(12).itemView.findViewById(R.id.title)).getText().toString());
		c.close();
	}

	@Test
	public void fastScrollerBubbleShowsTheLetterOfTheRowDraggedTo() {
		for (int i = 0; i < 26; i++) {
			song((char)('a' + i) + " song", "Artist", 1, "Album", 1, i, 0);
		}
		Songs songs = (Songs)shown(start(MainActivity.TYPE_SONGS));
		assertEquals(26, loadedRows(songs));
		layout(songs.getView(), 480, 800);
		// A small scroll comes before the handle is checked for visibility.
		songs.mRecyclerView.scrollBy(0, 10);

		RecyclerViewFastScroller scroller = songs.mFastScroller;
		View handle = scroller.findViewById(R.id.fastscroller_handle);
		TextView bubble = (TextView)scroller.findViewById(R.id.fastscroller_bubble);
		assertEquals(View.VISIBLE, handle.getVisibility());
		float x = handle.getX() + handle.getWidth() / 2f;

		// Touching the bottom of the scroller maps to the last row, z song, and the top maps to
		// the first, a song. Releasing hides the bubble.
		touch(scroller, MotionEvent.ACTION_DOWN, x, scroller.getHeight() - 1);
		assertEquals(View.VISIBLE, bubble.getVisibility());
		assertEquals("Z", bubble.getText().toString());
		touch(scroller, MotionEvent.ACTION_MOVE, x, 0);
		assertEquals("A", bubble.getText().toString());
		touch(scroller, MotionEvent.ACTION_UP, x, 0);
		assertEquals(View.INVISIBLE, bubble.getVisibility());
	}

	private int loadedRows(ListBase screen) {
		host.run(() -> rows(screen, 1).size() > 0);
		return rows(screen, 1).size();
	}

	@Test
	public void albumsAreFilteredByArtistOrGenreAndTheSortIsKept() {
		long abbey = 10, blue = 11, cold = 12;
		song("Come", "Moe", 2, "Abbey", abbey, 1, 0);
		long rockSong = song("Sky", "Zed", 3, "Blue", blue, 1, 0);
		song("Ice", "Abe", 1, "Cold", cold, 1, 0);
		song("Snow", "Abe", 1, "Cold", cold, 2, 0);
		ContentValues v = new ContentValues();
		v.put("name", "Rock");
		long rock = insert(MediaStore.Genres.EXTERNAL_CONTENT_URI, v);
		v = new ContentValues();
		v.put("audio_id", rockSong);
		insert(MediaStore.Genres.Members.getContentUri("external", rock), v);

		MainActivity activity = start(MainActivity.TYPE_ALBUMS);
		Albums albums = (Albums)shown(activity);
		assertRows(Arrays.asList("Abbey", "Blue", "Cold"), albums, 1);
		// Column 3 matches each album's song count here: Cold has two songs.
		assertEquals(Arrays.asList("1", "1", "2"), rows(albums, 3));

		albums.menuItemClick(albums.mToolbar.getMenu().findItem(R.id.albums_sort_artist));
		// By artist, Abe's Cold comes first, then Moe's Abbey, then Zed's Blue. The choice is
		// stored as sort 1.
		assertRows(Arrays.asList("Cold", "Abbey", "Blue"), albums, 1);
		assertEquals(1, PrefUtils.getAlbumSort(pref));

		// Artist id 1 is Abe. The pushed screen keeps the artist sort and uses the artist's name
		// as its title.
		activity.dispAlbums(1, "Abe");
		Albums ofArtist = pushed(activity, albums, Albums.class);
		assertRows(Arrays.asList("Cold"), ofArtist, 1);
		assertTrue(ofArtist.mToolbar.getMenu().findItem(R.id.albums_sort_artist).isChecked());
		assertEquals("Abe", ofArtist.mToolbar.getTitle().toString());

		activity.dispAlbumsFromGenre(rock, "Rock");
		Albums ofGenre = pushed(activity, ofArtist, Albums.class);
		// Rock's only member is Sky, so only its album Blue is shown.
		assertRows(Arrays.asList("Blue"), ofGenre, 1);
	}

	@Test
	public void songsAreSortedAtTheRootAndInTrackOrderForAnAlbum() {
		long second = song("Alpha", "Zed", 1, "Cold", 5, 2, 0);
		long first = song("Beta", "Abe", 2, "Cold", 5, 1, 0);
		song("Gamma", "Moe", 3, "Warm", 6, 1, 0);

		MainActivity activity = start(MainActivity.TYPE_SONGS);
		Songs songs = (Songs)shown(activity);
		assertRows(Arrays.asList("Alpha", "Beta", "Gamma"), songs, 1);
		songs.menuItemClick(songs.mToolbar.getMenu().findItem(R.id.songs_sort_artist));
		// By artist the order is Abe's Beta, Moe's Gamma, then Zed's Alpha, and reversing gives
		// Alpha, Gamma, Beta.
		assertRows(Arrays.asList("Beta", "Gamma", "Alpha"), songs, 1);
		assertEquals(1, PrefUtils.getSongSort(pref));
		songs.menuItemClick(songs.mToolbar.getMenu().findItem(R.id.songs_sort_reverse_order));
		assertRows(Arrays.asList("Alpha", "Gamma", "Beta"), songs, 1);
		assertTrue(PrefUtils.getReverseOrder(pref, PrefUtils.REVERS_ORDER_SONG));

		activity.dispSongs(5, "Cold");
		Songs ofAlbum = pushed(activity, songs, Songs.class);
		// Album 5 lists Beta (track 1) before Alpha (track 2) even though reverse order is still
		// set.
		assertRows(Arrays.asList("Beta", "Alpha"), ofAlbum, 1);
		assertEquals("Cold", ofAlbum.mToolbar.getTitle().toString());
		assertNull(ofAlbum.mAdapter.getTextToShowInBubble(0)); // track order: no letters

		// the album's play list of the Albums row menu has the same order
		Cursor c = ((CursorLoader)Albums.createSongList(app, 5)).loadInBackground();
		assertEquals(2, c.getCount());
		c.moveToFirst();
		assertEquals(first, c.getLong(0));
		c.moveToNext();
		assertEquals(second, c.getLong(0));
		c.close();
	}

	@Test
	public void aUserPlaylistShowsItsSongsInPlayOrder() {
		// date_added is in seconds. Two is 60 days old, so only One is recent.
		long now = System.currentTimeMillis() / 1000;
		long one = song("One", "A", 1, "X", 1, 1, now);
		long two = song("Two", "A", 1, "X", 1, 2, now - 60L * 86400); // older than the 2 weeks
		ContentValues v = new ContentValues();
		v.put("name", "Mix");
		long mix = insert(MediaStore.Playlists.EXTERNAL_CONTENT_URI, v);
		// play_order 0 goes to Two, so the playlist shows Two before One regardless of track
		// numbers.
		long[] order = { two, one };
		for (int i = 0; i < order.length; i++) {
			v = new ContentValues();
			v.put("play_order", i);
			v.put("media_id", order[i]);
			v.put("is_audio", 1);
			insert(MediaStore.Playlists.Members.getContentUri("external", mix), v);
		}

		MainActivity activity = start(MainActivity.TYPE_PLAYLIST);
		PlaylistList list = (PlaylistList)shown(activity);
		assertRows(Arrays.asList(app.getString(R.string.recently_added), "Mix"), list, 1);

		layout(list.mRecyclerView, 480, 800);
		// Position 0 is Recently added, and position 1 is Mix.
		list.mRecyclerView.findViewHolderForAdapterPosition(1).itemView.performClick();
		Playlist playlist = pushed(activity, list, Playlist.class);
		assertRows(Arrays.asList("Two", "One"), playlist, 1);
		assertEquals("Mix", playlist.mToolbar.getTitle().toString());
		// Column 0 holds the song ids in play order.
		assertEquals(Arrays.asList(String.valueOf(two), String.valueOf(one)), rows(playlist, 0));

		activity.dispPlaylist(true, -1, app.getString(R.string.recently_added));
		Playlist recently = pushed(activity, playlist, Playlist.class);
		// The Recently added list, opened with id -1, drops Two because it is 60 days old.
		assertRows(Arrays.asList("One"), recently, 1);
	}

	@Test
	public void colorPickerKeepsTheSetColourAndPicksTheHueTouched() {
		ColorPicker picker = new ColorPicker(app);
		picker.setColor(0xFF123456);
		assertEquals(0xFF123456, picker.getColor());

		layout(picker, 400, 400);
		// In a 400x400 picker, the centre (200, 200) lies in the middle disc and leaves the colour
		// unchanged.
		touch(picker, MotionEvent.ACTION_DOWN, 200, 200); // the centre disc picks nothing
		assertEquals(0xFF123456, picker.getColor());
		// Points near the ring's edge choose a fully saturated, full-value hue by angle: the right
		// edge gives 0, and moving to the bottom gives 90.
		touch(picker, MotionEvent.ACTION_DOWN, 395, 200); // right: hue 0
		assertEquals(Color.HSVToColor(new float[] { 0f, 1f, 1f }), picker.getColor());
		touch(picker, MotionEvent.ACTION_MOVE, 200, 395); // bottom: hue 90
		assertEquals(Color.HSVToColor(new float[] { 90f, 1f, 1f }), picker.getColor());
	}
}
