/*
 * Runs MainActivity under Robolectric starting from a first launch. scanned() puts three WAV files
 * into the first storage's Music folder, starts the app and presses the scan button, so every test
 * works on the resulting media database. start() keeps exactly one live activity in launch, and
 * the other helpers build on it: settings opens the Settings fragment, row lays out the list to
 * find a row by title, pick chooses a popup-menu entry, and view sends another app's ACTION_VIEW.
 * Waiting goes through host.run, given a condition wherever the test needs one.
 */
package com.dalnorio.EqMediaPlayerLib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.dalnorio.EqMediaPlayerLib.dialog.SelectThemeDlg;
import com.dalnorio.EqMediaPlayerLib.dialog.WebDlg;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The Settings screen and opening media from another app (ACTION_VIEW), from the start. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
	private Host host;
	private SharedPreferences pref;
	private File music;
	/**
	 * Controller of the live activity; start tears it down before the next launch, so two
	 * MainActivity instances never overlap.
	 */
	private ActivityController<MainActivity> launch;

	/** A first launch whose folder picker scans two albums of one band and a third of another. */
	private MainActivity scanned() throws Exception {
		host = new Host();
		pref = PreferenceManager.getDefaultSharedPreferences(host.app);
		music = new File(ScanFolerListAdapter.getStorageDirectories(host.app).get(0), "Music");
		// Two files share the artist The Band on different albums and the third has its own
		// artist, so album and artist views can be told apart.
		TestMedia.wav(music, "a.wav", "One", "The Band", "First Album", "Jazz", 1);
		TestMedia.wav(music, "b.wav", "Two", "The Band", "Second Album", "Jazz", 1);
		TestMedia.wav(music, "c.wav", "Three", "Others", "Third Album", "Rock", 1);
		MainActivity activity = start(null);
		activity.findViewById(R.id.startScan).performClick();
		// Waits until the scanning view is gone before the tests use the database.
		host.run(() -> activity.findViewById(R.id.scanningRoot).getVisibility() == View.GONE);
		return activity;
	}

	/** Closes the running activity (if any) and launches MainActivity with the intent. */
	private MainActivity start(Intent intent) {
		if (launch != null) launch.pause().stop().destroy();
		launch = Robolectric.buildActivity(MainActivity.class, intent).setup();
		MainActivity activity = launch.get();
		// Tests reach the player only through getService, so start waits for it to be non-null.
		host.run(() -> activity.getService() != null);
		return activity;
	}

	/** Follows the restart the activity asked for. */
	private MainActivity restarted(MainActivity old) {
		assertTrue(old.isFinishing());
		// The intent the old activity launched before finishing is used to start the new one.
		return start(shadowOf(old).getNextStartedActivity());
	}

	private static Fragment shown(MainActivity activity) {
		// R.id.fragment1 holds the main screen's current fragment.
		return activity.getSupportFragmentManager().findFragmentById(R.id.fragment1);
	}

	private void settings(MainActivity activity) {
		Host.menu(activity, MainActivity.TYPE_SETTINGS);
		host.run(() -> shown(activity) instanceof Settings);
	}

	/** The settings row titled title, laid out as on a tall screen. */
	private static View row(MainActivity activity, int title) {
		RecyclerView rv = (RecyclerView) activity.findViewById(R.id.fragment1).findViewById(R.id.recycler_view);
		// RecyclerView only creates views for the rows that fit, so measuring and laying out 5000
		// px tall (480 px wide) brings every row into getChildCount.
		rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
		rv.layout(0, 0, 480, 5000);
		for (int i = 0; i < rv.getChildCount(); i++) {
			View v = rv.getChildAt(i);
			// Rows whose item_layout is not VISIBLE are skipped; when no row has the title, null
			// is returned, which the tests use to show that a row is absent.
			if (v.findViewById(R.id.item_layout).getVisibility() == View.VISIBLE
					&& activity.getString(title).equals(((TextView) v.findViewById(R.id.title)).getText().toString()))
				return v;
		}
		return null;
	}

	/** Taps the row and picks the popup-menu entry itemId. */
	private void pick(MainActivity activity, int title, int itemId) {
		row(activity, title).performClick();
		host.run();
		// The menu appears in a popup window, whose content is searched for its ListView.
		ListView list = (ListView) find(shadowOf(host.app).getLatestPopupWindow().getContentView(), ListView.class);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (((MenuItem) list.getAdapter().getItem(i)).getItemId() == itemId) {
				// The index was found by the entry's item id, so the click does not depend on the
				// menu's order.
				list.performItemClick(null, i, i);
				host.run();
				return;
			}
		}
		throw new AssertionError("no menu entry " + itemId);
	}

	private static View find(View v, Class<?> cls) {
		// Depth-first search that returns the first view that is an instance of cls, or null.
		if (cls.isInstance(v)) return v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), cls);
				if (f != null) return f;
			}
		}
		return null;
	}

	private String summary(MainActivity activity, int title) {
		return ((TextView) row(activity, title).findViewById(R.id.summary)).getText().toString();
	}

	@Test
	public void popupMenuSettingsMoveThePlayTitleTurnTheScreenAndDropTheStatusBarColour() throws Exception {
		MainActivity activity = scanned();
		// Something must be playing so the mini bar has a title to show once the play title moves
		// to the bottom.
		activity.getService().open(new long[] { id("a.wav")[0] }, 0);
		host.run();
		settings(activity);
		// a phone has no 2-pane row
		assertFalse(activity.mb2Pane);
		assertNull(row(activity, R.string.enable_2pane));
		// side: the play row heads the drawer menu and the mini bar stays hidden
		assertTrue(((MenuAdapter.Item) ((ListView) activity.findViewById(R.id.left_pane_list)).getAdapter().getItem(0)).mbPlayTitle);
		assertEquals(View.GONE, activity.findViewById(R.id.play_info).getVisibility());

		// Bottom is stored as 1 and its label becomes the summary. The drawer's first item stops
		// being the play title, and the mini bar appears showing "One".
		pick(activity, R.string.playtitle_pos, R.id.playtitle_pos_bottom);
		assertEquals(1, PrefUtils.getPlaytitlePos(pref));
		assertEquals(activity.getString(R.string.playtitle_pos_bottom), summary(activity, R.string.playtitle_pos));
		assertFalse(((MenuAdapter.Item) ((ListView) activity.findViewById(R.id.left_pane_list)).getAdapter().getItem(0)).mbPlayTitle);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play_info).getVisibility());
		assertEquals("One", ((TextView) activity.findViewById(R.id.play_info).findViewById(R.id.title)).getText().toString());

		// Landscape is stored as 1 and applied to the running activity at once.
		pick(activity, R.string.rotate, R.id.rotate_landscape);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
		assertEquals(1, PrefUtils.getRotate(pref));

		// the colour is on from the first start; off leaves the bar to the system
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS) != 0);
		assertEquals(Theme.getStatusBarColor(), activity.getWindow().getStatusBarColor());
		pick(activity, R.string.status_bar_color, R.id.status_bar_color_disable);
		// Disabled is stored as 0 and the window loses FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS.
		assertEquals(0, PrefUtils.getStatusBarColor(pref));
		assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

		// the next start keeps the orientation, the plain status bar and the play-title place
		MainActivity next = start(null);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, next.getRequestedOrientation());
		assertEquals(0, next.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		// Waits until the new activity's mini bar is visible again.
		host.run(() -> next.findViewById(R.id.play_info).getVisibility() == View.VISIBLE);
	}

	@Test
	public void choosingAThemeRestartsInIt() throws Exception {
		MainActivity activity = scanned();
		// A first start uses customTheme.
		assertEquals(R.style.customTheme, (int) shadowOf(activity).callGetThemeResId());
		settings(activity);
		row(activity, R.string.theme).performClick();
		host.run();
		Dialog dlg = ((SelectThemeDlg) activity.getSupportFragmentManager().findFragmentByTag("theme")).getDialog();
		// The checkbox is clicked, then Theme.RED is chosen by its position in the list.
		dlg.findViewById(R.id.checkbox).performClick();
		((ListView) dlg.findViewById(R.id.list)).performItemClick(null, Theme.RED, Theme.RED);
		// Clears earlier service starts so that peekNextStartedService returns the one the OK
		// button causes.
		shadowOf(host.app).clearStartedServices();
		((AlertDialog) dlg).getButton(Dialog.BUTTON_POSITIVE).performClick();

		// The service gets the chg_theme command, and the activity finishes and restarts in the
		// light red theme.
		assertEquals("chg_theme", shadowOf(host.app).peekNextStartedService().getStringExtra("command"));
		MainActivity next = restarted(activity);
		assertEquals(R.style.customThemeLightRed, (int) shadowOf(next).callGetThemeResId());
		assertFalse(PrefUtils.isDarkTheme(pref));
		assertEquals(Theme.RED, PrefUtils.getThemeColor(pref));
	}

	@Test
	@Config(qualifiers = "sw600dp")
	public void togglesSaveTheGesturesTheLicencesShowAndTwoPanesTurnOff() throws Exception {
		// The sw600dp qualifier gives two panes and no drawer layout.
		MainActivity activity = scanned();
		assertTrue(activity.mb2Pane);
		assertNull(activity.findViewById(R.id.drawer_layout));
		settings(activity);
		for (int title : new int[] { R.string.enable_brightness, R.string.enable_seek, R.string.enable_volume }) {
			// One click on each gesture row leaves its box unchecked and its preference false.
			row(activity, title).performClick();
			assertFalse(((CheckBox) row(activity, title).findViewById(R.id.chkBox)).isChecked());
		}
		assertFalse(PrefUtils.isEnabledGestureBrightness(pref));
		assertFalse(PrefUtils.isEnabledGestureSeek(pref));
		assertFalse(PrefUtils.isEnabledGestureVolume(pref));

		row(activity, R.string.licenses).performClick();
		host.run();
		// The licences dialog loads the asset page, whose file is also checked to exist in the
		// assets.
		Dialog web = ((WebDlg) activity.getSupportFragmentManager().findFragmentByTag("web")).getDialog();
		assertEquals("file:///android_asset/licences.html",
				shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
		assertNotNull(host.app.getAssets().open("licences.html"));
		((AlertDialog) web).getButton(Dialog.BUTTON_NEUTRAL).performClick();
		host.run();

		// Turning two panes off restarts the activity, which then has the drawer layout.
		row(activity, R.string.enable_2pane).performClick();
		MainActivity next = restarted(activity);
		assertFalse(next.mb2Pane);
		assertNotNull(next.findViewById(R.id.drawer_layout));
	}

	/** _id, album_id, artist_id of the scanned file name. */
	private long[] id(String name) {
		// Matches the absolute path the scan stored as _data; fails if no row has it.
		try (Cursor c = host.app.getContentResolver().query(MediaStore.Media.EXTERNAL_CONTENT_URI,
				new String[] { "_id", "album_id", "artist_id" }, "_data=?", new String[] { new File(music, name).getPath() }, null)) {
			assertTrue(c.moveToFirst());
			return new long[] { c.getLong(0), c.getLong(1), c.getLong(2) };
		}
	}

	/** Another app's VIEW of uri, which the manifest sends to MainActivity. */
	private MainActivity view(String uri, String type) {
		Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(uri), type);
		// First checks that the manifest's intent filters send this URI and type to MainActivity.
		assertEquals(MainActivity.class.getName(), host.app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
		MainActivity activity = start(intent);
		// Waits until the activity's intent reads null, taken here as the sign that it has been
		// handled; the extra run lets the resulting screen settle.
		host.run(() -> activity.getIntent() == null);
		host.run();
		return activity;
	}

	private MainActivity playing(MainActivity activity, long id) {
		// player is the tag of the playback fragment.
		host.run(() -> activity.getSupportFragmentManager().findFragmentByTag("player") != null);
		assertEquals(id, activity.getService().getMediaId());
		return activity;
	}

	@Test
	public void mediaFromAnotherAppPlaysOrOpensItsAlbumOrArtist() throws Exception {
		scanned();
		long[] a = id("a.wav"), b = id("b.wav"), c = id("c.wav");

		// Three ways to name a file: a file: URI, another provider's content URI whose path is the
		// file's path, and a MediaStore audio URI by _id.
		playing(view(Uri.fromFile(new File(music, "a.wav")).toString(), "audio/x-wav"), a[0]);
		playing(view("content://com.example.files" + new File(music, "b.wav").getPath(), "audio/x-wav"), b[0]);
		playing(view("content://media/external/audio/media/" + c[0], "audio/x-wav"), c[0]);

		// a[1] is the first album's id, so only "One" is listed, not "Two" from the same band's
		// other album.
		MainActivity album = view("content://media/external/audio/albums/" + a[1], "vnd.android.cursor.item/album");
		host.run(() -> shown(album) instanceof Songs && Host.texts(shown(album).getView()).contains("One"));
		assertFalse(Host.texts(shown(album).getView()).contains("Two"));

		// a[2] is The Band's id: both of its albums are shown and the other artist's album is not.
		MainActivity artist = view("content://media/external/audio/artists/" + a[2], "vnd.android.cursor.item/artist");
		host.run(() -> shown(artist) instanceof Albums && Host.texts(shown(artist).getView()).contains("Second Album"));
		assertTrue(Host.texts(shown(artist).getView()).contains("First Album"));
		assertFalse(Host.texts(shown(artist).getView()).contains("Third Album"));

		// sent to the running app, the album opens once, and not again when the user comes back
		launch.newIntent(new Intent(Intent.ACTION_VIEW).setDataAndType(
				Uri.parse("content://media/external/audio/albums/" + a[1]), "vnd.android.cursor.item/album"));
		host.run(() -> shown(artist) instanceof Songs);
		// Counted after the album opened from the new intent; a full trip to the background and
		// back must not push it again.
		int screens = artist.getSupportFragmentManager().getBackStackEntryCount();
		launch.pause().stop().restart().start().resume();
		host.run(() -> artist.getService() != null);
		host.run();
		assertEquals(screens, artist.getSupportFragmentManager().getBackStackEntryCount());

		// a typed stream link, as a download or podcast app sends it, reaches the same activity
		Intent link = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("http://example.com/a.mp3"), "audio/mpeg");
		// Only resolved here, not started.
		assertEquals(MainActivity.class.getName(), host.app.getPackageManager().resolveActivity(link, 0).activityInfo.name);

		// A file missing from the database shows no_db_file; an unknown video content URI shows
		// no_db_video.
		view(Uri.fromFile(new File(music, "none.wav")).toString(), "audio/x-wav");
		assertEquals(host.app.getString(R.string.no_db_file), ShadowToast.getTextOfLatestToast());
		view("content://com.example.files/none.mp4", "video/mp4");
		assertEquals(host.app.getString(R.string.no_db_video), ShadowToast.getTextOfLatestToast());
	}
}
