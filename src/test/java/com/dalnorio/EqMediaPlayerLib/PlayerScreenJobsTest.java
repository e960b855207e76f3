/*
 * Robolectric tests that drive MainActivity through its player screen for a song and for a video,
 * and through the play queue and the Lyrics screen reached from it. Each test inserts rows of
 * silent WAV files into the media store, or copies a real MP4 and scans it. It then starts on a
 * list screen, taps a row, and acts on the player with clicks, synthesized touches and popup-menu
 * picks. Results are read back from view texts, window flags, preferences, the file's tags and the
 * started intent. The helpers share the activity field set by play, so shown, player and
 * fullScreen work only after play or an explicit build.
 */
package com.dalnorio.EqMediaPlayerLib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dalnorio.EqMediaPlayerLib.visualizer.BackgroundSurfaceView;
import com.dalnorio.EqMediaPlayerLib.visualizer.VisualizerSettings;
import com.dalnorio.EqMediaPlayerLib.visualizer.VisualizerView;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.time.Duration;

/** Issue 7: the player screen on a song and on a video, the play queue from it, and Lyrics from it. */
@RunWith(RobolectricTestRunner.class)
public class PlayerScreenJobsTest {
	private Host host;
	private SharedPreferences pref;
	private MainActivity activity;

	@Before
	public void setUp() {
		// A new Host per test, with the preferences taken from its app, so each test starts from
		// the state set up here.
		host = new Host();
		pref = PreferenceManager.getDefaultSharedPreferences(host.app);
		PrefUtils.clearFirstScan(pref);
	}

	/** A row for a silent WAV of the given length (8 kHz mono). */
	private File media(String title, int isAudio, int seconds) throws Exception {
		// The file holds 8 kHz mono silence of the given seconds, kept in the app's files
		// directory under the title.
		File file = TestMedia.silence(new File(host.app.getFilesDir(), title + ".wav"), seconds);
		ContentValues values = new ContentValues();
		values.put("_data", file.getPath());
		values.put("title", title);
		values.put("title_key", title.toLowerCase());
		values.put("artist", "The Band");
		values.put("album", "The Album");
		// Stored in milliseconds, so 10 seconds gives 10000, which the player shows as 00:10.
		values.put("duration", seconds * 1000);
		// 1 makes the row a song and 0 a video, as the tests pass for TYPE_SONGS and TYPE_VIDEO.
		values.put("_is_audio", isAudio);
		host.app.getContentResolver().insert(MediaStore.Media.EXTERNAL_CONTENT_URI, values);
		return file;
	}

	/** Starts on a list screen and taps its first row: the player opens on it. */
	private View play(int screen) {
		// The screen index is written before the activity is built, so the activity opens on that
		// list.
		PrefUtils.setMainFmtIndex(pref, screen);
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// host.run is handed a condition that holds only once a list fragment has a cursor with at
		// least one row, so the click below has a row to hit.
		host.run(() -> shown() instanceof ListBase && ((ListBase) shown()).mAdapter != null
				&& ((ListBase) shown()).mAdapter.getCursor() != null && ((ListBase) shown()).mAdapter.getCursor().getCount() > 0);
		row(((ListBase) shown()).mRecyclerView, 0).performClick();
		return player();
	}

	/** The player screen's view once it plays. */
	private View player() {
		// The condition needs the player fragment shown, the service playing and its view made.
		// The view is then laid out at 480x800, so widths, heights and positions in later asserts
		// have fixed values.
		host.run(() -> shown() instanceof MultiPlayerFmt && activity.getService().isPlaying() && shown().getView() != null);
		View v = shown().getView();
		v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		v.layout(0, 0, 480, 800);
		return v;
	}

	private Fragment shown() {
		return activity.getSupportFragmentManager().findFragmentById(R.id.fragment1);
	}

	/**
	 * Lays the list out 2000 high so rows as far down as position 10 get view holders. A position
	 * outside the laid-out rows yields no holder and fails here with a NullPointerException.
	 */
	private static View row(RecyclerView rv, int position) {
		rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		rv.layout(0, 0, 480, 2000);
		return rv.findViewHolderForAdapterPosition(position).itemView;
	}

	/** The popup menu just shown. */
	private ListView popup() {
		host.run();
		// Runs pending work first, so the popup from the click before this call is the latest one.
		return find(shadowOf(host.app).getLatestPopupWindow().getContentView(), ListView.class);
	}

	/** The entries the popup menu just shown offers, one per line. */
	private String entries() {
		StringBuilder out = new StringBuilder();
		ListView list = popup();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			out.append(((MenuItem) list.getAdapter().getItem(i)).getTitle()).append('\n');
		}
		return out.toString();
	}

	/** Picks an entry of the popup menu just shown. */
	private void pick(int id) {
		ListView list = popup();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (((MenuItem) list.getAdapter().getItem(i)).getItemId() == id) {
				// A null view with position and id both i is enough to fire the list's item
				// listener. Pending work then runs so the choice has taken effect before the
				// caller checks it.
				list.performItemClick(null, i, i);
				host.run();
				return;
			}
		}
		// Fails the test when the menu lacks the id, rather than going on silently.
		throw new AssertionError("no such entry shown");
	}

	/**
	 * Depth-first search that checks v itself before its children. It returns the first match in
	 * that order, or null when the subtree has none.
	 */
	private static <T extends View> T find(View v, Class<T> cls) {
		if (cls.isInstance(v)) return cls.cast(v);
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T found = find(((ViewGroup) v).getChildAt(i), cls);
				if (found != null) return found;
			}
		}
		return null;
	}

	private static void tap(View v) {
		long t = SystemClock.uptimeMillis();
		// Down and up 50 ms apart at the same point (100, 100) in v's own coordinates, short
		// enough to count as a tap.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 100, 0));
	}

	/**
	 * Five moves split the path evenly. From 10 to 110 they land at 30, 50, 70, 90 and 110, 10 ms
	 * apart, with the up at t+60.
	 */
	private static void drag(View v, float fromX, float toX, float y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
		for (int i = 1; i <= 5; i++) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 5, y, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, toX, y, 0));
	}

	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private boolean fullScreen() {
		// Checks only the FLAG_FULLSCREEN bit of the window flags, ignoring all other flags.
		return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
	}

	@Test
	public void aSongShowsItsControllerTimeAndTheVisualizerOnAndOff() throws Exception {
		media("First Song", 1, 10);
		View screen = play(MainActivity.TYPE_SONGS);
		String texts = Host.texts(screen);
		for (String s : new String[] { "First Song", "The Band", "The Album", "1/1", "00:00", "00:10" }) {
			assertTrue(texts, texts.contains(s + "\n"));
		}

		// drag the bar to the middle: the time follows the seek, then playback
		SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
		int left = bar.getPaddingLeft(), width = bar.getWidth() - left - bar.getPaddingRight();
		// Starts one pixel inside the track and ends halfway along it, so on a 10 s song the seek
		// lands at 5 s.
		drag(bar, left + 1, left + width / 2f, bar.getHeight() / 2f);
		host.run();
		TextView time = (TextView) screen.findViewById(R.id.player_current_pos);
		assertEquals("00:05", time.getText().toString());
		// Running the clock 2.1 s moves playback from 5 s to 7.1 s, shown as 00:07.
		idle(2100);
		assertEquals("00:07", time.getText().toString());
		assertEquals(View.GONE, screen.findViewById(R.id.progressbar).getVisibility());

		CustomVideoView video = (CustomVideoView) screen.findViewById(R.id.videoView);
		screen.findViewById(R.id.menu).performClick();
		pick(R.id.visualizer);
		assertNotNull(find(video, VisualizerView.class));
		assertTrue(PrefUtils.dispVisualizer(pref));

		// the settings screen from the controller: a background, applied when the player is back
		assertNull(find(video, BackgroundSurfaceView.class));
		screen.findViewById(R.id.visualizer_settings).performClick();
		host.run(() -> shown() instanceof VisualizerSettings);
		// Row 10 of the visualizer settings list opens the menu that offers background_2.
		row(find(shown().getView(), RecyclerView.class), 10).performClick();
		pick(R.id.background_2);
		activity.onBackPressed();
		// The player's view is fetched and laid out again after going back, and the video view is
		// taken from it anew, rather than reusing the views from before the settings screen.
		screen = player();
		video = (CustomVideoView) screen.findViewById(R.id.videoView);
		assertNotNull(find(video, VisualizerView.class));
		assertNotNull(find(video, BackgroundSurfaceView.class));

		screen.findViewById(R.id.menu).performClick();
		pick(R.id.visualizer);
		assertNull(find(video, VisualizerView.class));
		assertFalse(PrefUtils.dispVisualizer(pref));
	}

	/** Where v lies on the screen. */
	private static Rect place(View screen, View v) {
		// Starts from v's own bounds and shifts them into screen's coordinates. v must lie under
		// screen.
		Rect r = new Rect(0, 0, v.getWidth(), v.getHeight());
		((ViewGroup) screen).offsetDescendantRectToMyCoords(v, r);
		return r;
	}

	@Test
	public void theControllerLeavesTheTitleFreeAndTheMenuTakesItsTap() throws Exception {
		media("First Song", 1, 10);
		View screen = play(MainActivity.TYPE_SONGS);
		Rect bar = place(screen, screen.findViewById(R.id.ctrl_layout));
		assertFalse(Rect.intersects(bar, place(screen, screen.findViewById(R.id.title_text))));
		// The controller reaches the very bottom of the 800-high layout.
		assertEquals(800, bar.bottom);
		assertEquals(bar.height(), screen.findViewById(R.id.back).getHeight());

		Rect menu = place(screen, screen.findViewById(R.id.menu));
		long t = SystemClock.uptimeMillis();
		// The touch goes to the whole screen at the menu button's center, so hit-testing through
		// the overlapping views decides who gets it. The asserts then check that the menu opened
		// and the player stayed shown.
		screen.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, menu.centerX(), menu.centerY(), 0));
		screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, menu.centerX(), menu.centerY(), 0));
		assertTrue(entries().contains("Visualizer\n"));
		assertTrue(shown() instanceof MultiPlayerFmt);
	}

	@Test
	public void aVideoZoomsLocksAndGoesFullScreen() throws Exception {
		media("A Video", 0, 10);
		View screen = play(MainActivity.TYPE_VIDEO);

		screen.findViewById(R.id.menu).performClick();
		// Zoom is picked first and the menu is reopened after it, so its entry reads "Exit zoom".
		pick(R.id.zoom);
		assertTrue(PrefUtils.isZoom(pref));
		screen.findViewById(R.id.menu).performClick();
		assertTrue(entries().contains("Exit zoom\n"));
		pick(R.id.fullscreen);
		assertTrue(fullScreen());
		assertTrue(PrefUtils.isFullScreen(pref));

		// locked: back or a tap only toggles the unlock button
		ViewGroup bar = (ViewGroup) screen.findViewById(R.id.player_toolbar);
		for (int i = 0; i < bar.getChildCount(); i++) {
			if (bar.getChildAt(i) instanceof ImageButton) bar.getChildAt(i).performClick(); // the lock icon
		}
		View unlock = screen.findViewById(R.id.locking);
		assertEquals(View.VISIBLE, unlock.getVisibility());
		// While locked, back leaves the player shown and hides the unlock button instead.
		activity.onBackPressed();
		host.run();
		assertTrue(shown() instanceof MultiPlayerFmt);
		assertEquals(View.GONE, unlock.getVisibility());
		// A tap on the video brings the unlock button back while still locked.
		tap(screen.findViewById(R.id.videoView));
		assertEquals(View.VISIBLE, unlock.getVisibility());
		unlock.performClick();
		assertEquals(View.GONE, unlock.getVisibility());

		screen.findViewById(R.id.menu).performClick();
		assertTrue(entries().contains("Exit full screen\n"));
		pick(R.id.fullscreen);
		assertFalse(fullScreen());
		assertFalse(PrefUtils.isFullScreen(pref));

		// leaving the player leaves full screen
		screen.findViewById(R.id.menu).performClick();
		// Full screen is turned on again before leaving, so the check below shows that going back
		// clears the window flag.
		pick(R.id.fullscreen);
		activity.onBackPressed();
		host.run();
		assertFalse(shown() instanceof MultiPlayerFmt);
		assertFalse(fullScreen());
	}

	@Test
	public void aScannedMp4ListsItsDurationPlaysOnTheSurfaceAndZooms() throws Exception {
		File movies = new File(ScanFolerListAdapter.getStorageDirectories(host.app).get(0), "Movies");
		movies.mkdirs();
		Files.copy(getClass().getResourceAsStream("/clip.mp4"), new File(movies, "clip.mp4").toPath()); // AVC 320x180 + AAC, 12 s
		PrefUtils.setMainFmtIndex(pref, MainActivity.TYPE_VIDEO);
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Scanning needs the service, so the test waits for it first.
		host.run(() -> activity.getService() != null);
		activity.scan();
		// Waits until the list shows the clip's name, MIME type and duration on consecutive lines.
		host.run(() -> Host.texts(activity.findViewById(R.id.fragment1)).contains("clip\nvideo/mp4\n00:12\n"));
		row(((ListBase) shown()).mRecyclerView, 0).performClick();
		View screen = player();
		TextView time = (TextView) screen.findViewById(R.id.player_current_pos);
		idle(2100);
		// Two seconds into the 12 s clip after 2.1 s of clock.
		assertEquals("00:02", time.getText().toString());
		assertEquals("00:12", ((TextView) screen.findViewById(R.id.player_duration)).getText().toString());

		// the window creates the surface: the engine gets it
		CustomVideoView video = (CustomVideoView) screen.findViewById(R.id.videoView);
		SurfaceView view = find(video, SurfaceView.class);
		Surface surface = new Surface(new SurfaceTexture(0));
		// Every method called on this holder returns the same surface, so a callback's getSurface
		// call yields it.
		SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(),
				new Class<?>[] { SurfaceHolder.class }, (proxy, method, args) -> surface);
		// Fires surfaceCreated on each callback registered with the shadow's holder, standing in
		// for the window creating the surface.
		for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		// The surface recorded by ShadowPlayerService must be this very object.
		assertSame(surface, ShadowPlayerService.getSurface());

		// Without zoom the 320x180 frame is scaled to fit inside the video view. For a 480x800
		// view, fit is min(1.5, 4.44) = 1.5, giving 480x270.
		float fit = Math.min(video.getWidth() / 320f, video.getHeight() / 180f);
		assertEquals(Math.round(320 * fit), view.getWidth());
		assertEquals(Math.round(180 * fit), view.getHeight());
		screen.findViewById(R.id.menu).performClick();
		pick(R.id.zoom);
		screen = player();
		// With zoom it fills the view instead: max(1.5, 4.44) = 4.44, giving 1422x800 for the same
		// view.
		float fill = Math.max(video.getWidth() / 320f, video.getHeight() / 180f);
		assertEquals(Math.round(320 * fill), view.getWidth());
		assertEquals(Math.round(180 * fill), view.getHeight());
	}

	@Test
	public void theQueueFromThePlayerPlaysThePickedEntryThere() throws Exception {
		media("First Song", 1, 10);
		media("Second Song", 1, 10);
		media("Third Song", 1, 10);
		View screen = play(MainActivity.TYPE_SONGS);
		screen.findViewById(R.id.list).performClick();
		host.run(() -> shown() instanceof NowPlayingList && ((NowPlayingList) shown()).mAdapter.getCursor() != null);
		RecyclerView list = ((NowPlayingList) shown()).mRecyclerView;
		// Called only to lay the queue out, so its rows have views whose texts can be read.
		row(list, 0);
		String texts = Host.texts(list);
		int first = texts.indexOf("First Song\n"), second = texts.indexOf("Second Song\n");
		// The queue keeps the inserted order: first before second before third.
		assertTrue(texts, first >= 0 && first < second && second < texts.indexOf("Third Song\n"));

		// Pausing first means player() below waits until the picked entry actually plays, not for
		// playback still running.
		activity.getService().pause();
		row(list, 2).performClick();
		screen = player();
		assertTrue(Host.texts(screen).contains("Third Song\n"));
		// The picked third entry is shown as number 3 of 3.
		assertTrue(Host.texts(screen).contains("3/3\n"));
	}

	@Test
	public void lyricsFollowTheTrackAreEditedSavedZoomedAndSearched() throws Exception {
		File first = media("First Song", 1, 10);
		media("Second Song", 1, 10);
		View screen = play(MainActivity.TYPE_SONGS);
		screen.findViewById(R.id.menu).performClick();
		pick(R.id.lyrics);
		host.run(() -> shown() instanceof Lyrics);
		Lyrics lyrics = (Lyrics) shown();
		View view = lyrics.getView();
		assertEquals("First Song", lyrics.mToolbar.getTitle().toString());

		lyrics.mToolbar.getMenu().performIdentifierAction(R.id.edit, 0);
		EditText text = (EditText) view.findViewById(R.id.lyrics);
		text.setText("la la la");
		view.findViewById(R.id.ok).performClick();
		// The nav view going GONE marks the end of editing, after which the file's tag is read.
		host.run(() -> view.findViewById(R.id.nav).getVisibility() == View.GONE);
		// The lyrics were written into the WAV's own tag, read back here from the file.
		assertEquals("la la la", AudioFileIO.read(first).getTag().getFirst(FieldKey.LYRICS));

		float size = text.getTextSize();
		ViewGroup zoom = (ViewGroup) view.findViewById(R.id.zoomcontrols);
		zoom.getChildAt(1).performClick(); // zoom in
		// One zoom-in step adds one unit to the text size and stores the new size in preferences.
		assertEquals(size + 1, text.getTextSize(), 0.01f);
		assertEquals(size + 1, PrefUtils.getLyricsTextSize(pref), 0.01f);

		view.findViewById(R.id.player_ctrl).findViewById(R.id.next).performClick();
		host.run(() -> "Second Song".equals(lyrics.mToolbar.getTitle().toString()));
		// The next track has no lyrics, so the text empties once the title follows it.
		host.run(() -> text.getText().length() == 0);

		lyrics.mToolbar.getMenu().performIdentifierAction(R.id.search, 0);
		host.run(() -> activity.getSupportFragmentManager().findFragmentByTag("search") != null);
		DialogFragment dlg = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("search");
		assertEquals("Second Song", ((EditText) dlg.getDialog().findViewById(R.id.titleText)).getText().toString());
		((EditText) dlg.getDialog().findViewById(R.id.keywordText)).setText("lyrics");
		((AlertDialog) dlg.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Intent search = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_WEB_SEARCH, search.getAction());
		// The query is the keyword followed by the quoted title and the quoted artist, and the
		// keyword is kept in preferences for next time.
		assertEquals("lyrics \"Second Song\" \"The Band\"", search.getStringExtra("query"));
		assertEquals("lyrics", PrefUtils.getLyricsKeyword(pref));
	}
}
