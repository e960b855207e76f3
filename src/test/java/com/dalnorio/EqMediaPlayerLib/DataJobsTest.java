/*
 * Robolectric tests that drive MainActivity through scanning, scan-folder choice, custom paths,
 * tag, album and charset editing, lyrics saving and deletion. Each test then checks the media
 * table and the files on disk. The fields fix a Music folder under the first storage directory,
 * where TestMedia writes WAV files. start launches the activity and waits for a scan. The helpers
 * find rows by their text lines, wait for dialogs by tag, press positive buttons and read columns
 * or tags back. Most waits go through host.run with a condition, so each step continues only once
 * the UI shows its result.
 */
package com.dalnorio.EqMediaPlayerLib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.Spinner;

import com.dalnorio.EqMediaPlayerLib.dialog.CustomPathDlg;
import com.dalnorio.EqMediaPlayerLib.dialog.DeleteDlg;
import com.dalnorio.EqMediaPlayerLib.dialog.TagSongEditDlg;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The data jobs of issue 3 from the program: scans, scan folders, tag editing, lyrics, delete. */
@RunWith(RobolectricTestRunner.class)
public class DataJobsTest {
	private final Host host = new Host();
	private final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(host.app);
	/**
	 * The first storage directory that ScanFolerListAdapter reports; folder names used in the
	 * tests are relative to it.
	 */
	private final File root = new File(ScanFolerListAdapter.getStorageDirectories(host.app).get(0));
	private final File music = new File(root, "Music");
	private MainActivity activity;

	private File wav(File dir, String name, String title) throws Exception {
		// Every file made by this helper shares its artist, album and genre, so such files group
		// into one album.
		return TestMedia.wav(dir, name, title, "Artist", "Album", "Rock", 1);
	}

	/** Launches past the first-run picker on the given list screen with the storage scanned. */
	private void start(int screen) {
		PrefUtils.clearFirstScan(pref);
		// Preferences are set before the activity is built, so it opens on the chosen screen.
		PrefUtils.setMainFmtIndex(pref, screen);
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		host.run(() -> activity.getService() != null);
		// Scans explicitly and waits until the scanning overlay is gone before any test step.
		activity.scan();
		scanned();
	}

	private void scanned() {
		host.run(() -> activity.findViewById(R.id.scanningRoot).getVisibility() == View.GONE);
	}

	private void waitShown(String text) {
		host.run(() -> Host.texts(activity.findViewById(R.id.fragment1)).contains(text));
	}

	private Fragment screen() {
		return activity.getSupportFragmentManager().findFragmentById(R.id.fragment1);
	}

	private View view(int id) {
		return screen().getView().findViewById(id);
	}

	/** The row of the shown screen's list with a line text, or null. */
	private View row(String text) {
		RecyclerView list = (RecyclerView) view(R.id.recycler_view);
		for (int i = 0; i < list.getChildCount(); i++) {
			// Matches a whole line of the row's text, not a substring. Only rows the RecyclerView
			// currently holds as children are searched, which is why some tests scroll first.
			if (Arrays.asList(Host.texts(list.getChildAt(i)).split("\n")).contains(text)) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	private void clickRow(String text) {
		// Waits until the row exists, so clicks made right after a screen change do not hit null.
		host.run(() -> row(text) != null);
		row(text).performClick();
	}

	private <T extends DialogFragment> T dialog(String tag) {
		host.run(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
		// The cast is unchecked, so a fragment of another type fails with ClassCastException where
		// the result is assigned.
		@SuppressWarnings("unchecked")
		T dlg = (T) activity.getSupportFragmentManager().findFragmentByTag(tag);
		return dlg;
	}

	private void ok(DialogFragment dlg) {
		((AlertDialog) dlg.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.run();
	}

	/** Settings -> Folders: the ScanDir folder list. */
	private ExpandableListView scanDir() {
		Host.menu(activity, MainActivity.TYPE_SETTINGS);
		host.run(() -> screen() instanceof Settings);
		clickRow(activity.getString(R.string.folders));
		host.run(() -> screen() instanceof ScanDir);
		return (ExpandableListView) view(R.id.folder_list);
	}

	/** Taps the group (child < 0) or child of the folder list that shows name. */
	private static void tap(ExpandableListView list, String name) {
		ExpandableListAdapter a = list.getExpandableListAdapter();
		for (int g = 0; g < a.getGroupCount(); g++) {
			// Each group is expanded first, because getFlatListPosition maps children only in
			// expanded groups.
			list.expandGroup(g);
			// c = -1 stands for the group row itself, followed by each of its children.
			for (int c = -1; c < a.getChildrenCount(g); c++) {
				View v = c < 0 ? a.getGroupView(g, true, null, list) : a.getChildView(g, c, false, null, list);
				// The name must be the row's whole first line, so Old does not match a row whose
				// first line is Older.
				if (Host.texts(v).startsWith(name + "\n")) {
					long pos = c < 0 ? ExpandableListView.getPackedPositionForGroup(g)
							: ExpandableListView.getPackedPositionForChild(g, c);
					list.performItemClick(v, list.getFlatListPosition(pos), 0);
					return;
				}
			}
		}
		throw new AssertionError("no folder " + name);
	}

	private List<String> column(String column) {
		List<String> list = new ArrayList<>();
		// Values come sorted by the column itself, so list assertions do not depend on insert
		// order.
		Cursor c = host.app.getContentResolver().query(MediaStore.Media.EXTERNAL_CONTENT_URI, new String[]{column},
				null, null, column);
		while (c.moveToNext()) {
			list.add(c.getString(0));
		}
		c.close();
		return list;
	}

	private long id(String column, File file) {
		return first(MediaStore.Media.EXTERNAL_CONTENT_URI, column, "_data=?", file.getPath());
	}

	private long first(Uri uri, String column, String where, String arg) {
		Cursor c = host.app.getContentResolver().query(uri, new String[]{column}, where, new String[]{arg}, null);
		// Fails the test when no row matches, instead of reading from an empty cursor.
		assertTrue(c.moveToFirst());
		long id = c.getLong(0);
		c.close();
		return id;
	}

	private static String tag(File file, FieldKey key) throws Exception {
		return AudioFileIO.read(file).getTag().getFirst(key);
	}

	private static void type(View edit, String text) {
		((EditText) edit).setText(text);
	}

	@Test
	public void rescanFromSettingsListsANewFile() throws Exception {
		wav(music, "a.wav", "Old Song");
		start(MainActivity.TYPE_SONGS);
		waitShown("Old Song");
		// Written after the first scan, so only the rescan from Settings can list it.
		wav(music, "b.wav", "New Song");

		Host.menu(activity, MainActivity.TYPE_SETTINGS);
		host.run(() -> screen() instanceof Settings);
		clickRow(activity.getString(R.string.rescan));
		scanned();

		Host.menu(activity, MainActivity.TYPE_SONGS);
		waitShown("New Song");
	}

	@Test
	public void foldersChosenLaterDropAndAddTheirRows() throws Exception {
		wav(new File(root, "Old"), "o.wav", "Old Folder Song");
		wav(new File(root, "New"), "n.wav", "New Folder Song");
		// Only Old is chosen at first, so New's song is not listed before the change.
		PrefUtils.setScanDir(pref, "Old");
		start(MainActivity.TYPE_SONGS);
		waitShown("Old Folder Song");

		ExpandableListView folders = scanDir();
		tap(folders, "Old");
		// The later check that only New Folder Song remains shows that these taps leave New chosen
		// and Old not.
		tap(folders, "New");
		view(R.id.startScan).performClick();
		scanned();

		Host.menu(activity, MainActivity.TYPE_SONGS);
		waitShown("New Folder Song");
		assertEquals(List.of("New Folder Song"), column("title"));
	}

	@Test
	public void aCustomPathMustBeAFolderIsScannedAndItsRowsGoWithIt() throws Exception {
		File custom = new File(host.app.getFilesDir(), "custom");
		File song = wav(custom, "c.wav", "Custom Song");
		start(MainActivity.TYPE_SONGS);

		tap(scanDir(), activity.getString(R.string.add_custom_path));
		CustomPathDlg dlg = dialog("path");
		type(dlg.getDialog().findViewById(R.id.edit), song.getPath());
		// The file path is refused with the not_folder toast, and the dialog stays open for
		// another try.
		ok(dlg);
		assertEquals(activity.getString(R.string.not_folder), ShadowToast.getTextOfLatestToast());
		assertTrue(dlg.getDialog().isShowing());
		type(dlg.getDialog().findViewById(R.id.edit), custom.getPath());
		ok(dlg);
		view(R.id.startScan).performClick();
		scanned();
		assertEquals(List.of("Custom Song"), column("title"));

		// Tapping the custom path again brings up the msg dialog. Confirming it and rescanning
		// removes the path's rows.
		tap(scanDir(), custom.getPath());
		ok(dialog("msg"));
		view(R.id.startScan).performClick();
		scanned();
		assertEquals(List.of(), column("title"));
	}

	@Test
	public void anUnscannedFileInTheFolderBrowserIsScannedAndPlays() throws Exception {
		wav(music, "a.wav", "Scanned Song");
		start(MainActivity.TYPE_FOLDER);
		// Created after the scan, so b.wav is absent from the table until the folder browser
		// offers its scan dialog.
		File later = wav(music, "b.wav", "Later Song");

		clickRow(root.getPath());
		clickRow("Music");
		ok(dialog("scan"));
		scanned();
		// Waits for the more button to show before the row is clicked.
		host.run(() -> row("b.wav") != null && row("b.wav").findViewById(R.id.moreBtn).getVisibility() == View.VISIBLE);
		row("b.wav").performClick();
		host.run(() -> later.getPath().equals(activity.getService().getPath()));
		assertEquals("Later Song", activity.getService().getTrackName());
	}

	@Test
	public void editingASongsTagsRewritesTheFileAndTheList() throws Exception {
		File song = wav(music, "a.wav", "Old Title");
		start(MainActivity.TYPE_SONGS);
		waitShown("Old Title");

		// a file gone meanwhile cannot be read, and Close on that message leaves the editor
		File away = new File(song.getPath() + ".away");
		// Moving the file away makes the editor fail to read it. It is moved back before the real
		// edit.
		assertTrue(song.renameTo(away));
		activity.dispTagEditor(id("_id", song), song.getPath(), false, false);
		DialogFragment error = dialog("list");
		((AlertDialog) error.getDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		host.run(() -> screen() instanceof Songs);
		assertTrue(away.renameTo(song));

		activity.dispTagEditor(id("_id", song), song.getPath(), false, false);
		host.run(() -> screen() instanceof TagSongEditor && ((EditText) view(R.id.title)).getText().toString().equals("Old Title"));
		type(view(R.id.title), "New Title");
		view(R.id.ok).performClick();

		host.run(() -> screen() instanceof Songs);
		waitShown("New Title");
		assertEquals("New Title", tag(song, FieldKey.TITLE));
	}

	@Test
	public void editingAnAlbumRewritesEveryFileAndOneSongsTitle() throws Exception {
		File one = wav(music, "a.wav", "One");
		File two = TestMedia.wav(music, "b.wav", "Two", "Guest", "Album", "Jazz", 2);
		start(MainActivity.TYPE_ALBUMS);
		waitShown("Album");

		activity.dispTagEditor(new long[]{id("_id", one), id("_id", two)}, "Artist", "Album", false);
		host.run(() -> screen() instanceof TagAlbumEditor);
		RecyclerView list = (RecyclerView) view(R.id.recycler_view);
		// The adapter holds three items for the two songs. Position 2 is scrolled into view so row
		// can find Two among the attached children.
		host.run(() -> list.getAdapter().getItemCount() == 3);
		list.scrollToPosition(2);
		clickRow("Two");
		TagSongEditDlg dlg = dialog("dlg");
		EditText title = (EditText) dlg.getDialog().findViewById(R.id.title);
		host.run(() -> title.getText().toString().equals("Two"));
		type(title, "Second");
		ok(dlg);
		host.run(() -> row("Second") != null);
		// Back to the top so the album field is attached and view can find it.
		list.scrollToPosition(0);
		host.run(() -> view(R.id.album) != null);
		type(view(R.id.album), "New Album");
		view(R.id.ok).performClick();

		host.run(() -> screen() instanceof Albums);
		waitShown("New Album");
		assertEquals("New Album", tag(one, FieldKey.ALBUM));
		assertEquals("New Album", tag(two, FieldKey.ALBUM));
		assertEquals("Second", tag(two, FieldKey.TITLE));
		// only the album was edited: the other song keeps its own artist and genre
		assertEquals("Guest", tag(two, FieldKey.ARTIST));
		assertEquals("Jazz", tag(two, FieldKey.GENRE));
	}

	@Test
	public void aTitleInTheWrongEncodingIsReadInTheChosenCharsetAndSaved() throws Exception {
		String text = "\u30c6\u30b9\u30c8";
		// The Shift_JIS bytes of the text are decoded as ISO-8859-1, so the stored title reads
		// wrongly until it is decoded in the right charset.
		File song = wav(music, "a.wav", new String(text.getBytes("Shift_JIS"), StandardCharsets.ISO_8859_1));
		start(MainActivity.TYPE_SONGS);

		activity.dispTagEditor(id("_id", song), song.getPath(), false, true);
		host.run(() -> screen() instanceof TagEncoder && ((Spinner) view(R.id.encodeBtn)).getAdapter() != null);
		((CompoundButton) view(R.id.encodeChk)).setChecked(true);
		// After encodeChk is checked, choosing the item that names Shift_JIS should make the title
		// field show the text decoded back.
		Spinner charsets = (Spinner) view(R.id.encodeBtn);
		for (int i = 0; i < charsets.getCount(); i++) {
			if (((TagEditor.Item) charsets.getItemAtPosition(i)).text.toString().contains("Shift_JIS")) {
				charsets.setSelection(i);
			}
		}
		host.run(() -> ((EditText) view(R.id.title)).getText().toString().equals(text));
		view(R.id.ok).performClick();

		host.run(() -> screen() instanceof Songs);
		waitShown(text);
		assertEquals(text, tag(song, FieldKey.TITLE));
	}

	@Test
	public void savedLyricsAreWrittenToTheFile() throws Exception {
		File song = wav(music, "a.wav", "Song");
		start(MainActivity.TYPE_SONGS);

		activity.dispLyrics("Song", "Artist", song.getPath(), false, false);
		host.run(() -> screen() instanceof Lyrics && view(R.id.progressbar).getVisibility() == View.GONE);
		((Lyrics) screen()).mToolbar.getMenu().performIdentifierAction(R.id.edit, 0);
		assertEquals(View.VISIBLE, view(R.id.nav).getVisibility());
		type(view(R.id.lyrics), "la la la");
		// a file gone meanwhile is not written: edit mode stays, with its text, and says so
		File away = new File(song.getPath() + ".away");
		assertTrue(song.renameTo(away));
		// Toasts are counted first, so the wait below notices a new one even when earlier toasts
		// exist.
		int toasts = ShadowToast.shownToastCount();
		view(R.id.ok).performClick();
		host.run(() -> ShadowToast.shownToastCount() > toasts);
		assertEquals("Could not update 1 song.", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, view(R.id.nav).getVisibility());
		assertTrue(away.renameTo(song));
		view(R.id.ok).performClick();

		host.run(() -> view(R.id.nav).getVisibility() == View.GONE);
		assertEquals("la la la", tag(song, FieldKey.LYRICS));
	}

	@Test
	public void deletingASongAlbumArtistGenreOrVideoRemovesRowsAndFiles() throws Exception {
		File keep = TestMedia.wav(music, "keep.wav", "Keep", "Keeper", "Kept", "Folk", 1);
		File song = TestMedia.wav(music, "song.wav", "Song", "Solo", "Single", "Folk", 1);
		File album = TestMedia.wav(music, "album.wav", "Track", "Band", "Gone Album", "Folk", 1);
		File artist = TestMedia.wav(music, "artist.wav", "Hit", "Gone Artist", "Hits", "Folk", 1);
		File genre = TestMedia.wav(music, "genre.wav", "Tune", "Keeper", "Kept", "Gone Genre", 2);
		File video = new File(music, "clip.mp4");
		Files.write(video.toPath(), new byte[16]);
		start(MainActivity.TYPE_SONGS);

		File[] files = {song, album, artist, genre, video};
		long[] ids = {id("_id", song), id("album_id", album), id("artist_id", artist),
				first(MediaStore.Genres.EXTERNAL_CONTENT_URI, "_id", "name=?", "Gone Genre"), id("_id", video)};
		// files and ids are indexed by type, so TYPE_SONG through TYPE_VIDEO must be 0 to 4, in
		// the order song, album, artist, genre, video.
		for (int type = DeleteDlg.TYPE_SONG; type <= DeleteDlg.TYPE_VIDEO; type++) {
			MainActivity.showDialog(activity.getSupportFragmentManager(), DeleteDlg.newInstance(type, ids[type], "x"), "del");
			ok(dialog("del"));
			File file = files[type];
			// Each round waits until the file is gone and the del dialog has been dismissed, so
			// the next lookup under the same tag finds the new dialog.
			host.run(() -> !file.exists() && activity.getSupportFragmentManager().findFragmentByTag("del") == null);
		}
		// keep.wav shares its artist and album with genre.wav and its Folk genre with the others,
		// yet it survives every delete.
		assertEquals(List.of(keep.getPath()), column("_data"));
		assertEquals(List.of("keep.wav"), Arrays.asList(music.list()));
	}
}
