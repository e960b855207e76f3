/*
 * End-to-end tests that drive MainActivity the way a user would. Before each test, three WAV files
 * are scanned through the real scanner, and setup waits until the scan view is gone. Each test
 * then picks screens from the side menu, taps rows, opens row menus and dialogs, and checks the
 * shown list, playlists, player queue or preferences. Every interaction is followed by a Host.run
 * wait on a condition, because loaders, dialogs and services finish on later looper turns. The
 * helpers read the fragment in fragment1 and the laid-out rows of its RecyclerView.
 */
package com.dalnorio.EqMediaPlayerLib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalnorio.EqMediaPlayerLib.dialog.ColorPicker;
import com.dalnorio.EqMediaPlayerLib.dialog.DeleteDlg;
import com.dalnorio.EqMediaPlayerLib.dialog.MsgDlg;
import com.dalnorio.EqMediaPlayerLib.dialog.PlaylistDlg;
import com.dalnorio.EqMediaPlayerLib.visualizer.VisualizerSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The list screens' jobs (issue 6), from the side menu through MainActivity's own dispatch. */
@RunWith(RobolectricTestRunner.class)
public class ListJobsTest {
	private Host host;
	private MainActivity activity;

	/** Three scanned songs: Alpha and Beta (Abe, album Cold, Jazz, tracks 2 and 1), Gamma (Zed, Warm, Rock). */
	@Before
	public void scanSongs() throws Exception {
		// The Host must exist before the activity is built, so its services and provider are ready
		// when the activity binds.
		host = new Host();
		// The files go into a Music folder under the first storage directory, which the scan then
		// finds.
		File music = new File(ScanFolerListAdapter.getStorageDirectories(host.app).get(0), "Music");
		TestMedia.wav(music, "a.wav", "Alpha", "Abe", "Cold", "Jazz", 2);
		TestMedia.wav(music, "b.wav", "Beta", "Abe", "Cold", "Jazz", 1);
		TestMedia.wav(music, "c.wav", "Gamma", "Zed", "Warm", "Rock", 1);
		MainActivity a = activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Lets the activity finish binding and its first load before the scan button is clicked.
		host.run();
		a.findViewById(R.id.startScan).performClick();
		// Done when the scanning view is gone and the shown list has a row titled Abe.
		host.run(() -> a.findViewById(R.id.scanningRoot).getVisibility() == View.GONE && titles().contains("Abe"));
	}

	@Test
	public void aFinishMessageClosedWithItsCloseButtonFinishesTheActivity() {
		MsgDlg finish = MsgDlg.newInstance(MsgDlg.TYPE_MSG_FINISH, "bye");
		MainActivity.showDialog(activity.getSupportFragmentManager(), finish, "finish");
		// Waiting for the dialog to be showing makes getDialog non-null for the button lookup.
		dialog("finish");
		((AlertDialog) finish.getDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		assertTrue(activity.isFinishing());
	}

	private Fragment shown() {
		return activity.getSupportFragmentManager().findFragmentById(R.id.fragment1);
	}

	/** The row views of the shown list, in layout order. */
	private List<View> rows() {
		// Returns an empty list when there is no fragment, no view, no RecyclerView or a hidden
		// one, so titles() never throws while screens change. Only attached child views are read,
		// not every adapter item.
		List<View> rows = new ArrayList<>();
		View root = shown() == null ? null : shown().getView();
		RecyclerView list = root == null ? null : (RecyclerView)root.findViewById(R.id.recycler_view);
		for (int i = 0; list != null && list.isShown() && i < list.getChildCount(); i++) {
			rows.add(list.getChildAt(i));
		}
		return rows;
	}

	private List<String> titles() {
		List<String> titles = new ArrayList<>();
		for (View row : rows()) {
			titles.add(((TextView)row.findViewById(R.id.title)).getText().toString());
		}
		return titles;
	}

	private void assertTitles(String... expected) {
		try {
			// The wait runs to Host's deadline if the titles never match. The timeout is swallowed
			// so that assertEquals reports the expected and actual lists.
			host.run(() -> titles().equals(Arrays.asList(expected)));
		} catch (AssertionError e) {
			// not settled: show the difference
		}
		assertEquals(Arrays.asList(expected), titles());
	}

	private View row(String title) {
		host.run(() -> titles().contains(title));
		// If several rows share the title, the first one wins.
		return rows().get(titles().indexOf(title));
	}

	private void tap(String title) {
		row(title).performClick();
		host.run();
	}

	private DialogFragment dialog(String tag) {
		// There are two waits: first for the fragment to be added under the tag, then for its
		// Dialog to be created and showing.
		host.run(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
		DialogFragment dlg = (DialogFragment)activity.getSupportFragmentManager().findFragmentByTag(tag);
		host.run(() -> dlg.getDialog() != null && dlg.getDialog().isShowing());
		return dlg;
	}

	private static void button(DialogFragment dlg, int which) {
		((AlertDialog)dlg.getDialog()).getButton(which).performClick();
	}

	/** Opens the row's menu and picks the item at index which. */
	private void rowMenu(String title, int which) {
		// The row menu opens as a dialog tagged list. which is the zero-based index of the item
		// clicked.
		row(title).findViewById(R.id.moreBtn).performClick();
		ListView items = ((AlertDialog)dialog("list").getDialog()).getListView();
		items.performItemClick(null, which, which);
		host.run();
	}

	private void back(Class<? extends Fragment> to) {
		activity.onBackPressed();
		host.run(() -> to.isInstance(shown()));
	}

	@Test
	public void theSideMenuOpensEachScreen() {
		// Each entry gives the menu type, the expected fragment class and a text that must appear
		// somewhere on the screen. The video screen shows its empty text because no videos were
		// scanned, and the folder screen shows the storage path.
		Object[][] screens = {
			{ MainActivity.TYPE_ARTISTS, Artists.class, "Zed" },
			{ MainActivity.TYPE_ALBUMS, Albums.class, "Warm" },
			{ MainActivity.TYPE_SONGS, Songs.class, "Gamma" },
			{ MainActivity.TYPE_GENRES, Genres.class, "Rock" },
			{ MainActivity.TYPE_VIDEO, Videos.class, host.app.getString(R.string.no_videos_title) },
			{ MainActivity.TYPE_FOLDER, FileBrowser.class, ScanFolerListAdapter.getStorageDirectories(host.app).get(0) },
			{ MainActivity.TYPE_PLAYLIST, PlaylistList.class, host.app.getString(R.string.recently_added) },
		};
		for (Object[] screen : screens) {
			Host.menu(activity, (Integer)screen[0]);
			host.run(() -> ((Class<?>)screen[1]).isInstance(shown()) && Host.texts(shown().getView()).contains((String)screen[2]));
		}
	}

	@Test
	public void browseByArtistOrGenreSortSongsAndPlayFromATappedSong() {
		Host.menu(activity, MainActivity.TYPE_SONGS);
		// By artist, Abe's songs come first with Beta (track 1) before Alpha (track 2), then Zed's
		// Gamma. Reversing gives Gamma, Beta, Alpha.
		assertTitles("Alpha", "Beta", "Gamma");
		Songs songs = (Songs)shown();
		songs.mToolbar.getMenu().performIdentifierAction(R.id.songs_sort_artist, 0);
		assertTitles("Beta", "Alpha", "Gamma");
		songs.mToolbar.getMenu().performIdentifierAction(R.id.songs_sort_reverse_order, 0);
		assertTitles("Gamma", "Beta", "Alpha");

		Host.menu(activity, MainActivity.TYPE_GENRES);
		// Rock leads to its only album, Warm, and Warm leads to its only song, Gamma.
		tap("Rock");
		assertTitles("Warm");
		tap("Warm");
		assertTitles("Gamma");

		Host.menu(activity, MainActivity.TYPE_SONGS); // a new Songs screen keeps the sort
		// Waits for a new Songs instance, so the titles asserted below come from it and not from
		// the earlier screen.
		host.run(() -> shown() != songs && shown() instanceof Songs);
		assertTitles("Gamma", "Beta", "Alpha");

		Host.menu(activity, MainActivity.TYPE_ARTISTS);
		tap("Abe");
		assertTitles("Cold");
		tap("Cold");
		assertTitles("Beta", "Alpha");
		tap("Alpha");
		PlayerService.PlayerIF player = activity.getService();
		// Tapping Alpha in the list [Beta, Alpha] queues both shown songs and starts at index 1.
		host.run(() -> "Alpha".equals(player.getTrackName()));
		assertEquals(2, player.getQueueSize());
		assertEquals(1, player.getQueuePosition());
	}

	@Test
	public void addAnAlbumToANewPlaylistThenOpenRenameAndPlayIt() {
		Host.menu(activity, MainActivity.TYPE_PLAYLIST);
		tap(host.app.getString(R.string.recently_added));
		// The Recently added playlist lists all three freshly scanned songs.
		host.run(() -> shown() instanceof Playlist && titles().size() == 3);

		Host.menu(activity, MainActivity.TYPE_ALBUMS);
		rowMenu("Cold", 1); // add to playlist
		ListView playlists = (ListView)dialog("pl").getDialog().findViewById(R.id.list);
		// Before any user playlist exists, the add dialog has two rows: the queue and the
		// new-playlist row.
		host.run(() -> playlists.getAdapter() != null && playlists.getAdapter().getCount() == 2);
		playlists.performItemClick(null, 1, playlists.getAdapter().getItemId(1)); // new playlist
		// Accepting the name dialog unchanged creates the playlist that the test later opens as
		// Playlist 1.
		button(dialog("edit"), DialogInterface.BUTTON_POSITIVE);
		host.run(() -> activity.getSupportFragmentManager().findFragmentByTag("pl") == null);

		Host.menu(activity, MainActivity.TYPE_PLAYLIST);
		tap("Playlist 1");
		// Album Cold's songs are added in track order.
		assertTitles("Beta", "Alpha");

		back(PlaylistList.class);
		rowMenu("Playlist 1", 1); // rename
		DialogFragment rename = dialog("edit");
		((EditText)rename.getDialog().findViewById(R.id.edit)).setText("Road Mix");
		button(rename, DialogInterface.BUTTON_POSITIVE);
		// The playlist screen lists Recently added first, then the user playlists.
		assertTitles(host.app.getString(R.string.recently_added), "Road Mix");

		rowMenu("Road Mix", 0); // play
		PlayerService.PlayerIF player = activity.getService();
		// Playing the playlist queues its two songs and starts with the first one, Beta.
		host.run(() -> "Beta".equals(player.getTrackName()));
		assertEquals(2, player.getQueueSize());
	}

	@Test
	public void songsGoOntoAnExistingPlaylistAndOverwriteItUnderItsName() {
		// Creates the playlist Mix holding Gamma directly through the content resolver, without
		// the UI.
		ContentValues mix = new ContentValues();
		mix.put("name", "Mix");
		long id = ContentUris.parseId(host.app.getContentResolver().insert(MediaStore.Playlists.EXTERNAL_CONTENT_URI, mix));
		mix = new ContentValues();
		mix.put("playlist_id", id);
		mix.put("play_order", 0);
		mix.put("media_id", column("Gamma", "_id"));
		mix.put("is_audio", 1);
		host.app.getContentResolver().insert(MediaStore.Playlists.Members.getContentUri("external", id), mix);

		Host.menu(activity, MainActivity.TYPE_SONGS);
		rowMenu("Alpha", 1); // add to playlist
		// Index 2 is the first user playlist, and Mix is the only one.
		pickPlaylist(2); // Mix
		Host.menu(activity, MainActivity.TYPE_PLAYLIST);
		tap("Mix");
		// Alpha is appended after the existing member Gamma.
		assertTitles("Gamma", "Alpha");

		Host.menu(activity, MainActivity.TYPE_ALBUMS);
		rowMenu("Cold", 1);
		pickPlaylist(1); // new playlist
		DialogFragment name = dialog("edit");
		((EditText)name.getDialog().findViewById(R.id.edit)).setText("Mix");
		Button ok = ((AlertDialog)name.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE);
		// Typing a name that already exists relabels the positive button with the overwrite text.
		assertEquals(host.app.getString(R.string.create_playlist_overwrite_text), ok.getText().toString());
		ok.performClick();
		host.run(() -> activity.getSupportFragmentManager().findFragmentByTag("pl") == null);
		Host.menu(activity, MainActivity.TYPE_PLAYLIST);
		tap("Mix");
		// Overwriting replaces Mix's Gamma and Alpha with album Cold's songs.
		assertTitles("Beta", "Alpha");
	}

	/** Picks the row at index which of the open add-to-playlist dialog (0 queue, 1 new, then the playlists by name). */
	private void pickPlaylist(int which) {
		ListView playlists = (ListView)dialog("pl").getDialog().findViewById(R.id.list);
		host.run(() -> playlists.getAdapter() != null && playlists.getAdapter().getCount() > which);
		playlists.performItemClick(null, which, playlists.getAdapter().getItemId(which));
		// For the new-playlist row, the name dialog follows and pl stays open. Any other row is
		// expected to close pl.
		host.run(() -> which == 1 || activity.getSupportFragmentManager().findFragmentByTag("pl") == null);
	}

	private long column(String title, String column) {
		// A song with that title must exist: the value is read from the first matching row.
		Cursor c = host.app.getContentResolver().query(MediaStore.Media.EXTERNAL_CONTENT_URI,
				new String[] { column }, "title=?", new String[] { title }, null);
		c.moveToFirst();
		long id = c.getLong(0);
		c.close();
		return id;
	}

	@Test
	public void aSongsRowMenuReachesItsDialogsAndScreens() {
		Host.menu(activity, MainActivity.TYPE_SONGS);
		rowMenu("Alpha", 1);
		DialogFragment add = dialog("pl");
		assertTrue(add instanceof PlaylistDlg);
		button(add, DialogInterface.BUTTON_NEGATIVE);

		rowMenu("Alpha", 2);
		DialogFragment delete = dialog("del");
		assertTrue(delete instanceof DeleteDlg);
		button(delete, DialogInterface.BUTTON_NEGATIVE);

		rowMenu("Alpha", 3);
		// The chooser is started through the application, so Robolectric records it on the
		// application's shadow.
		Intent chooser = shadowOf(host.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent search = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("android.intent.action.MEDIA_SEARCH", search.getAction());
		// The query is the artist followed by the title.
		assertEquals("Abe Alpha", search.getStringExtra("query"));

		rowMenu("Alpha", 4);
		host.run(() -> shown() instanceof TagSongEditor);
		back(Songs.class);

		rowMenu("Alpha", 6);
		host.run(() -> shown() instanceof Lyrics);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // the legacy shadows keep no pixels through decode and scaling
	public void anImagePickedFromAnAlbumsRowMenuBecomesItsArt() throws Exception {
		// An 8x8 red PNG in the cache directory serves as the picked image.
		File image = new File(host.app.getCacheDir(), "cover.png");
		try (FileOutputStream out = new FileOutputStream(image)) {
			Bitmap red = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
			red.eraseColor(Color.RED);
			red.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Host.menu(activity, MainActivity.TYPE_ALBUMS);
		rowMenu("Cold", 5); // album art
		ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		// Answers the picker with a file Uri, as a gallery would.
		shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
		DialogFragment set = dialog("art");
		// The art view becomes visible only once the picked image has loaded.
		host.run(() -> set.getDialog().findViewById(R.id.art).getVisibility() == View.VISIBLE);
		button(set, DialogInterface.BUTTON_POSITIVE);
		host.run(() -> activity.getSupportFragmentManager().findFragmentByTag("art") == null);

		// openFileDescriptor throws FileNotFoundException if no art was stored for the album of
		// Alpha, so this line fails the test in that case.
		host.app.getContentResolver().openFileDescriptor(ContentUris.withAppendedId(MediaStore.ALBUMART_URI, column("Alpha", "album_id")), "r").close();
		ImageView art = (ImageView)row("Cold").findViewById(R.id.albumArt); // the list reloads it through ALBUMART_URI
		// The centre pixel (4, 4) of the 8x8 image stays red after scaling.
		host.run(() -> art.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable)art.getDrawable()).getBitmap().getPixel(4, 4) == Color.RED);
	}

	@Test
	public void aPickedItemWithoutAPathShowsNotFoundWithOkAlone() {
		Host.menu(activity, MainActivity.TYPE_ALBUMS);
		rowMenu("Cold", 5); // album art
		ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
		// A content Uri from which no file path is obtained.
		shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery.without.paths/images/1")));
		AlertDialog set = (AlertDialog)dialog("art").getDialog();
		assertEquals(host.app.getString(R.string.not_find_path), ((TextView)set.findViewById(R.id.msg)).getText().toString());
		// Only the OK button is shown, with no negative button.
		assertFalse(set.getButton(DialogInterface.BUTTON_NEGATIVE).isShown());
		button(dialog("art"), DialogInterface.BUTTON_POSITIVE);
		host.run(() -> activity.getSupportFragmentManager().findFragmentByTag("art") == null);
	}

	@Test
	public void anArtistsAlbumsListAnAlbumWhoseNameAnotherArtistShares() throws Exception {
		// Delta by Zed is in an album also named Cold, a name that Abe's album already uses.
		TestMedia.wav(new File(ScanFolerListAdapter.getStorageDirectories(host.app).get(0), "Music"), "d.wav", "Delta", "Zed", "Cold", "Rock", 2);
		activity.scan();
		Host.menu(activity, MainActivity.TYPE_ARTISTS);
		tap("Zed");
		// Zed lists both of his albums, while Abe still lists only his own Cold, so the shared
		// album name does not mix the two artists.
		assertTitles("Cold", "Warm");
		back(Artists.class);
		tap("Abe");
		assertTitles("Cold");
	}

	@Test
	public void aColourPickedInTheVisualizerSettingsIsSavedAndShown() {
		activity.dispVisualizerSettings();
		host.run(() -> shown() instanceof VisualizerSettings && rows().size() > 1);
		// Row 1 is the start colour.
		rows().get(1).performClick(); // start colour
		DialogFragment dlg = dialog("color");
		View picker = findPicker(dlg.getDialog().getWindow().getDecorView());
		long now = SystemClock.uptimeMillis();
		// x = width - 1 is the right edge of the ring at half height.
		MotionEvent touch = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, picker.getWidth() - 1, picker.getHeight() / 2f, 0);
		picker.dispatchTouchEvent(touch); // the right edge of the ring: red
		touch.recycle();
		button(dlg, DialogInterface.BUTTON_POSITIVE);
		host.run();

		// true reads the start colour, which is the one row 1 edits.
		assertEquals(0xFFFF0000, PrefUtils.getColor(PreferenceManager.getDefaultSharedPreferences(host.app), true));
		assertEquals(0xFFFF0000, ((ColorDrawable)rows().get(1).findViewById(R.id.bg_color).getBackground()).getColor());
	}

	private static View findPicker(View v) {
		// Depth-first: children are searched before v itself, and the first ColorPicker found is
		// returned.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup)v).getChildCount(); i++) {
			View found = findPicker(((ViewGroup)v).getChildAt(i));
			if (found != null) return found;
		}
		return v instanceof ColorPicker ? v : null;
	}
}
