/*
 * Tests playback end to end through MainActivity: the Songs list, the player controller, the
 * drawer row, the mini bar, the home-screen widgets, the sleep timer, deleting, both equalizer
 * screens and settings. setUp prepares preferences and inserts three 200-second silent songs, and
 * launch builds the activity and waits until the service is bound and the list shows three rows.
 * Helpers act as a user would. row lays out the list, click and drag fire listeners and then let a
 * frame run, and dialog waits for a tagged dialog fragment to show. controls flattens a screen
 * into text so a whole screen can be compared before and after a restart. close and restart take
 * the activity down, and restart also quits the service, so the tests can check what survives a
 * relaunch.
 */
package com.dalnorio.EqMediaPlayerLib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/** Issue 4's jobs: playback through MainActivity, its screens, the drawer, the mini bar and the widgets. */
@RunWith(RobolectricTestRunner.class)
public class PlayerJobsTest {
	private Host host;
	private SharedPreferences pref;
	/**
	 * Kept so that close can pause, stop and destroy the same activity that launch built.
	 */
	private ActivityController<MainActivity> launched;

	@Before
	public void setUp() throws Exception {
		// spinners report a selection once, on layout, as on a device
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
		host = new Host();
		pref = PreferenceManager.getDefaultSharedPreferences(host.app);
		PrefUtils.clearFirstScan(pref);
		// Every launch opens on the Songs screen, which launch, row and play depend on.
		PrefUtils.setMainFmtIndex(pref, MainActivity.TYPE_SONGS);
		for (String title : new String[] { "Alpha", "Bravo", "Charlie" }) {
			song(title);
		}
	}

	@After
	public void tearDown() {
		// The system property is cleared so it does not carry over into other test classes in the
		// same JVM.
		System.clearProperty("robolectric.useRealSpinnerSelection");
	}

	/** A 200 s silent WAV (8-bit mono, 1000 Hz) and its row. */
	private void song(String title) throws Exception {
		File file = TestMedia.silence(new File(host.app.getFilesDir(), title + ".wav"), 200);
		ContentValues v = new ContentValues();
		v.put("_data", file.getPath());
		v.put("title", title);
		// title_key is filled in by hand, lowercased, because the rows are inserted directly
		// rather than found by a scan.
		v.put("title_key", title.toLowerCase());
		v.put("artist", "Artist " + title);
		v.put("album", "Album " + title);
		// 200000 ms matches the 200 s file, which is why the controller shows 03:20 as the total.
		v.put("duration", 200000);
		v.put("_is_audio", 1);
		host.app.getContentResolver().insert(MediaStore.Media.EXTERNAL_CONTENT_URI, v);
	}

	/** Starts the app on its Songs screen and waits for the bound service and the rows. */
	private MainActivity launch() {
		launched = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = launched.get();
		// All three conditions are needed: the service for playback, the Songs fragment, and its
		// three rows so row() can find any of them.
		host.run(() -> activity.getService() != null && shown(activity) instanceof Songs
				&& ((Songs) shown(activity)).mAdapter.getItemCount() == 3);
		return activity;
	}

	private void close() {
		// The lifecycle is stepped down in order and queued work is run, so the next launch starts
		// from a destroyed activity.
		launched.pause().stop().destroy();
		host.run();
	}

	private static Fragment shown(MainActivity activity) {
		return activity.getSupportFragmentManager().findFragmentById(R.id.fragment1);
	}

	/** Row pos of the shown list. */
	private static View row(MainActivity activity, int pos) {
		RecyclerView rv = ((ListBase) shown(activity)).mRecyclerView;
		// Measuring and laying out on every call makes holders exist for any of the three rows.
		rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		rv.layout(0, 0, 480, 800);
		return rv.findViewHolderForAdapterPosition(pos).itemView;
	}

	/** Taps a song row: the player screen opens and plays the list from there. */
	private View play(MainActivity activity, int pos) {
		row(activity, pos).performClick();
		// The wait also requires the seek bar, so the controller view is in place before its
		// buttons are tapped.
		host.run(() -> shown(activity) instanceof MultiPlayerFmt && activity.findViewById(R.id.seekbar) != null);
		return activity.findViewById(R.id.ctrl);
	}

	private void click(View view) {
		view.performClick();
		frame();
	}

	private void click(View root, int id) {
		click(root.findViewById(id));
	}

	/** Lets a frame be drawn: spinners report a new selection on layout. */
	private void frame() {
		idle(20);
	}

	private void idle(long ms) {
		// Advances the main looper's clock by ms, running what falls due, then lets the host run
		// its pending work.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		host.run();
	}

	/** A drag of the bar to progress, as AbsSeekBar reports it. */
	private void drag(SeekBar bar, int progress) {
		// The listener is called in the order a touch produces, start, progress with fromUser
		// true, then stop, so any handling tied to tracking runs as in a real drag.
		SeekBar.OnSeekBarChangeListener l = shadowOf(bar).getOnSeekBarChangeListener();
		l.onStartTrackingTouch(bar);
		bar.setProgress(progress);
		l.onProgressChanged(bar, progress, true);
		l.onStopTrackingTouch(bar);
		frame();
	}

	private AlertDialog dialog(MainActivity activity, String tag) {
		// The dialog fragment may appear later, so the wait needs the fragment, its dialog, and
		// the dialog showing.
		host.run(() -> {
			DialogFragment f = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
			return f != null && f.getDialog() != null && f.getDialog().isShowing();
		});
		return (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
	}

	private static String texts(View v) {
		return Host.texts(v);
	}

	@Test
	public void eachStartBindsAfterInitAndTheDrawerRowOrTheMiniBarShowsTheCurrentItem() {
		PrefUtils.setPlaytitlePos(pref, 0);
		MainActivity first = launch();
		ListView menu = (ListView) first.findViewById(R.id.left_pane_list);
		// Nothing is playing yet, so the drawer's first row is not a play title.
		assertFalse(((MenuAdapter.Item) menu.getAdapter().getItem(0)).mbPlayTitle);
		// Row 2 is Charlie, the last of the three songs.
		play(first, 2);
		first.onBackPressed();
		host.run();
		View playRow = menu.getAdapter().getView(0, null, menu);
		assertTrue(texts(playRow), texts(playRow).startsWith("Charlie\nArtist Charlie\n"));
		// With play title position 0 the current item moves into the drawer row and the mini bar
		// stays hidden.
		assertEquals(View.GONE, first.findViewById(R.id.play_info).getVisibility());
		close();

		// the service plays on; the next start shows it in the mini bar
		PrefUtils.setPlaytitlePos(pref, 1);
		MainActivity next = launch();
		View bar = next.findViewById(R.id.play_info);
		assertEquals(View.VISIBLE, bar.getVisibility());
		assertEquals("Charlie\nArtist Charlie\n", texts(bar));
		// With position 1 the mini bar shows the item instead, and the drawer's first row is not a
		// play title.
		assertFalse(((MenuAdapter.Item) ((ListView) next.findViewById(R.id.left_pane_list)).getAdapter().getItem(0)).mbPlayTitle);
	}

	@Test
	public void theControllerPausesSkipsSeeksRepeatsAndShuffles() {
		MainActivity activity = launch();
		PlayerService.PlayerIF service = activity.getService();
		View ctrl = play(activity, 1);
		// 2/3 is the tapped row's place in the three-song list.
		assertTrue(texts(ctrl), texts(ctrl).startsWith("Bravo\nArtist Bravo\nAlbum Bravo\n2/3\n"));
		assertTrue(service.isPlaying());

		click(ctrl, R.id.pause);
		assertFalse(service.isPlaying());
		click(ctrl, R.id.pause);
		assertTrue(service.isPlaying());
		click(ctrl, R.id.next);
		assertTrue(texts(ctrl).startsWith("Charlie\nArtist Charlie\nAlbum Charlie\n3/3\n"));
		click(ctrl, R.id.prev);
		assertTrue(texts(ctrl).startsWith("Bravo\n"));

		// drag to the middle; once let go the time runs on from there
		drag((SeekBar) ctrl.findViewById(R.id.seekbar), 50);
		// Progress 50 lands on 100 s of the 200 s song; position() is in milliseconds, so it is
		// divided by 1000 first.
		assertEquals(100, service.position() / 1000);
		assertTrue(service.isPlaying());
		idle(3000);
		// Three seconds after 100 s, the elapsed time should read 01:41 to 01:43 beside the 03:20
		// total; the range allows for timing slack.
		assertTrue(texts(ctrl), texts(ctrl).matches("(?s).*\n01:4[123]\n03:20\n.*"));

		click(ctrl, R.id.repeat);
		assertEquals("Repeat one", ShadowToast.getTextOfLatestToast());
		click(ctrl, R.id.repeat);
		// Two taps move the repeat mode from off, through "Repeat one", to mode 2.
		assertEquals(2, service.getRepeatMode());
		click(ctrl, R.id.shuffle);
		assertEquals("Shuffle on", ShadowToast.getTextOfLatestToast());
		assertEquals(1, service.getShuffleMode());
		// Turning shuffle on makes the current song the first entry, so the counter changes from
		// 2/3 to 1/3.
		assertTrue(texts(ctrl).startsWith("Bravo\nArtist Bravo\nAlbum Bravo\n1/3\n"));
	}

	@Test
	public void theMiniBarAndTheDrawerRowPauseAndSkip() {
		PrefUtils.setPlaytitlePos(pref, 1);
		MainActivity activity = launch();
		PlayerService.PlayerIF service = activity.getService();
		// Row 0 is Alpha, so next and prev in the mini bar step to Bravo and back.
		play(activity, 0);
		activity.onBackPressed();
		host.run();
		View bar = activity.findViewById(R.id.play_info);
		click(bar, R.id.pause);
		assertFalse(service.isPlaying());
		click(bar, R.id.pause);
		assertTrue(service.isPlaying());
		click(bar, R.id.next);
		assertEquals("Bravo\nArtist Bravo\n", texts(bar));
		click(bar, R.id.prev);
		assertEquals("Alpha\nArtist Alpha\n", texts(bar));

		// the play title moved to the drawer, as Settings does it
		activity.setPlaytitlePos(0);
		// Moving the title into the drawer hides the mini bar at once.
		assertEquals(View.GONE, bar.getVisibility());
		ListView menu = (ListView) activity.findViewById(R.id.left_pane_list);
		// The drawer row is built anew before each tap, and its next, pause and prev buttons must
		// act on the service.
		click(menu.getAdapter().getView(0, null, menu), R.id.next);
		assertEquals("Bravo", service.getTrackName());
		click(menu.getAdapter().getView(0, null, menu), R.id.pause);
		assertFalse(service.isPlaying());
		View playRow = menu.getAdapter().getView(0, null, menu);
		assertTrue(texts(playRow).startsWith("Bravo\nArtist Bravo\n"));
		click(playRow, R.id.prev);
		assertEquals("Alpha", service.getTrackName());
	}

	/** The launcher's part that Robolectric leaves out: an update by provider reaches that provider's widgets. */
	@Implements(AppWidgetManager.class)
	public static class WidgetHost extends ShadowAppWidgetManager {
		@Implementation
		protected void updateAppWidget(ComponentName provider, RemoteViews views) {
			// Robolectric keeps placed widgets in its private widgetInfos map; each id whose
			// provider class matches the ComponentName gets the views, as a launcher would route
			// an update.
			Map<Integer, ?> widgets = ReflectionHelpers.getField(this, "widgetInfos");
			for (int id : widgets.keySet()) {
				if (getAppWidgetProviderFor(id).getClass().getName().equals(provider.getClassName())) {
					updateAppWidget(id, views);
				}
			}
		}
	}

	@Test
	@Config(shadows = WidgetHost.class)
	public void theWidgetsShowTheItemAndTheirButtonsActOnTheService() throws Exception {
		MainActivity activity = launch();
		PlayerService.PlayerIF service = activity.getService();
		play(activity, 0);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AppWidgetManager manager = AppWidgetManager.getInstance(host.app);
		// as a launcher places them: each asks the service for the state
		int small = shadowOf(manager).createWidget(MediaAppWidgetProvider.class, R.layout.album_appwidget);
		int big = shadowOf(manager).createWidget(MediaAppWidgetProvider_4x4.class, R.layout.album_appwidget_4x4);
		int wide = shadowOf(manager).createWidget(MediaAppWidgetProvider_4x2.class, R.layout.album_appwidget_4x2);
		// Each widget layout shows the same item with its fields in its own order; the wait ends
		// once all three have been filled in.
		host.run(() -> texts(shadowOf(manager).getViewFor(small)).equals("Alpha\nArtist Alpha\n1/3\n")
				&& texts(shadowOf(manager).getViewFor(big)).equals("1/3\nAlpha\nArtist Alpha\nAlbum Alpha\n")
				&& texts(shadowOf(manager).getViewFor(wide)).contains("Album Alpha"));

		// Each tap comes with its own condition because the service acts on the intent later, not
		// during send().
		widgetClick(manager, small, R.id.control_play, () -> !service.isPlaying());
		widgetClick(manager, small, R.id.control_play, () -> service.isPlaying());
		// next on the small widget must also update the big widget, so all widgets are refreshed
		// together.
		widgetClick(manager, small, R.id.control_next, () -> texts(shadowOf(manager).getViewFor(big)).contains("Album Bravo"));
		widgetClick(manager, big, R.id.control_prev, () -> "Alpha".equals(service.getTrackName()));
		widgetClick(manager, big, R.id.shuffle, () -> service.getShuffleMode() == 1);
		// The repeat button of the wide widget moves repeat mode from off to 1.
		widgetClick(manager, wide, R.id.repeat_icon, () -> service.getRepeatMode() == 1);
		assertTrue(texts(shadowOf(manager).getViewFor(wide)).contains("Alpha"));
	}

	/** A tap on a widget button: the launcher sends the PendingIntent the provider set on it. */
	private void widgetClick(AppWidgetManager manager, int widget, int id, BooleanSupplier done) throws Exception {
		// the widgets are drawn, with their latest PendingIntents, before the tap
		drawWidgets();
		// Widgets are drawn before and after the pending work runs, so the tapped view carries the
		// PendingIntent from the most recent update.
		host.run();
		drawWidgets();
		View button = shadowOf(manager).getViewFor(widget).findViewById(id);
		((PendingIntent) button.getTag(com.android.internal.R.id.pending_intent_tag)).send();
		host.run(done);
	}

	private static void drawWidgets() throws InterruptedException {
		// The latch is counted down by a task posted to AsyncHandler, so await blocks until that
		// handler reaches the task after the work queued before it.
		CountDownLatch drawn = new CountDownLatch(1);
		AsyncHandler.post(drawn::countDown);
		drawn.await();
	}

	private AlertDialog sleepDialog(MainActivity activity) {
		Host.menu(activity, MainActivity.TYPE_SLEEP);
		return dialog(activity, "sleep");
	}

	@Test
	public void theSleepTimerIsSetShownCancelledAndStopsPlaybackWhenItRunsOut() {
		MainActivity activity = launch();
		PlayerService.PlayerIF service = activity.getService();
		play(activity, 0);
		activity.onBackPressed();
		host.run();
		View icon = shown(activity).getView().findViewById(R.id.sleep_icon);
		// No timer is set yet, so the sleep icon is hidden.
		assertEquals(View.GONE, icon.getVisibility());

		AlertDialog dlg = sleepDialog(activity);
		// Two taps of next move the choice to 2min, the value the dialog text then shows.
		click(dlg.findViewById(R.id.next));
		click(dlg.findViewById(R.id.next));
		assertTrue(texts(dlg.getWindow().getDecorView()).contains("2min\n"));
		click(dlg.getButton(AlertDialog.BUTTON_POSITIVE));
		assertEquals(View.VISIBLE, icon.getVisibility());

		dlg = sleepDialog(activity);
		// the time left, rounded down
		assertTrue(texts(dlg.getWindow().getDecorView()).matches("(?s).*\nStops in [12]min\n.*\nStop timer\n"));
		// With a timer running, the positive button is Stop timer, so this tap cancels it and
		// hides the icon.
		click(dlg.getButton(AlertDialog.BUTTON_POSITIVE));
		assertEquals(View.GONE, icon.getVisibility());
		// 121 s runs past the cancelled 2-minute timer to show that it does not fire.
		idle(121000);
		assertTrue(service.isPlaying());

		dlg = sleepDialog(activity);
		// One tap of next chooses a timer that runs out between 59 s and 61 s, so playback stops
		// only after the second idle.
		click(dlg.findViewById(R.id.next));
		click(dlg.getButton(AlertDialog.BUTTON_POSITIVE));
		idle(59000);
		assertTrue(service.isPlaying());
		idle(2000);
		assertFalse(service.isPlaying());
		assertEquals(View.GONE, icon.getVisibility());
	}

	/** Picks entry which of a song row's menu. */
	private void rowMenu(MainActivity activity, int pos, int which) {
		row(activity, pos).findViewById(R.id.moreBtn).performClick();
		// The position which picks an entry in the row's menu dialog: 1 adds to a playlist and 2
		// deletes, as the calls below note.
		dialog(activity, "list").getListView().performItemClick(null, which, which);
		host.run();
	}

	@Test
	public void aSongAddedToTheQueueLeavesItWhenItIsDeleted() {
		MainActivity activity = launch();
		PlayerService.PlayerIF service = activity.getService();
		play(activity, 0);
		activity.onBackPressed();
		host.run();
		// The queue as the Songs list opened it from row 0, in list order, so queue[2] is Charlie.
		long[] queue = service.getQueue();

		rowMenu(activity, 2, 1); // add to playlist
		ListView targets = (ListView) dialog(activity, "pl").findViewById(R.id.list);
		// Two targets are expected, with the play queue listed first.
		host.run(() -> targets.getAdapter().getCount() == 2);
		assertEquals("Play queue", texts(targets.getAdapter().getView(0, null, targets)).trim());
		targets.performItemClick(null, 0, targets.getAdapter().getItemId(0));
		host.run();
		// Picking the play queue appends Charlie's id, so the queue grows from 3 to 4 and its last
		// entry equals queue[2].
		assertEquals(4, service.getQueueSize());
		assertEquals(queue[2], service.getQueue()[3]);

		rowMenu(activity, 2, 2); // delete
		click(dialog(activity, "del").getButton(AlertDialog.BUTTON_POSITIVE));
		// Deleting Charlie must remove both of its queue entries, leaving 2, and its row in the
		// list.
		host.run(() -> service.getQueueSize() == 2 && ((Songs) shown(activity)).mAdapter.getItemCount() == 2);
		assertEquals(queue[0], service.getQueue()[0]);
		assertEquals(queue[1], service.getQueue()[1]);
		assertEquals("Alpha", service.getTrackName());
		assertTrue(service.isPlaying());
		// The delete also removes the song's file from storage, not only its row.
		assertFalse(new File(host.app.getFilesDir(), "Charlie.wav").exists());
	}

	/** Opens the EQ screen of the chosen type and waits for its values. */
	private View equalizer(MainActivity activity) {
		activity.dispEQ();
		// Which screen opens depends on the EQ type in the preferences, so either the graphic or
		// the parametric screen is accepted.
		host.run(() -> (shown(activity) instanceof EqualizerFmt || shown(activity) instanceof ParametricEqFmt)
				&& shown(activity).getView().getVisibility() == View.VISIBLE);
		// One more frame lets the spinners report their selection before values are read.
		frame();
		return shown(activity).getView();
	}

	/** Quits from the drawer, which stops the service, and starts the app again. */
	private MainActivity restart(MainActivity activity) {
		activity.onBackPressed();
		host.run();
		// TYPE_QUIT stops the service, so the next launch starts a new one that must restore every
		// setting from storage.
		Host.menu(activity, MainActivity.TYPE_QUIT);
		close();
		return launch();
	}

	private void select(View root, int spinner, int pos) {
		((Spinner) root.findViewById(spinner)).setSelection(pos);
		frame();
	}

	private void tab(View root, int index) {
		((TabLayout) root.findViewById(R.id.tab_layout)).getTabAt(index).select();
		host.run();
	}

	/** What the screen shows on all its tabs: each switch, spinner, bar and text in layout order. */
	private static String controls(View v) {
		if (v instanceof CompoundButton) {
			// A CompoundButton is also a TextView, so it is tested first to report on or off
			// rather than its label.
			return ((CompoundButton) v).isChecked() ? "on " : "off ";
		} else if (v instanceof Spinner) {
			return ((Spinner) v).getSelectedItem() + " ";
		} else if (v instanceof SeekBar) {
			return ((SeekBar) v).getProgress() + " ";
		} else if (v instanceof TextView) {
			return ((TextView) v).getText().toString().trim() + " ";
		}
		// Any other view is walked as a ViewGroup in child order; a plain View adds nothing.
		StringBuilder out = new StringBuilder();
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			out.append(controls(((ViewGroup) v).getChildAt(i)));
		}
		return out.toString();
	}

	private static List<SeekBar> bands(View root) {
		List<SeekBar> bars = new ArrayList<>();
		// Bands are the SeekBars one level inside each row of R.id.bands, so the list index is the
		// band index.
		ViewGroup rows = (ViewGroup) root.findViewById(R.id.bands);
		for (int i = 0; i < rows.getChildCount(); i++) {
			ViewGroup row = (ViewGroup) rows.getChildAt(i);
			for (int k = 0; k < row.getChildCount(); k++) {
				if (row.getChildAt(k) instanceof SeekBar) {
					bars.add((SeekBar) row.getChildAt(k));
				}
			}
		}
		return bars;
	}

	@Test
	public void graphicEqEffectsVolumeAndBalanceSurviveAServiceRestart() {
		MainActivity activity = launch();
		View eq = equalizer(activity);
		click(eq, R.id.toggleBtn);
		select(eq, R.id.preset, 10); // Rock
		// The bar's zero point is 15, so 15 + 6 sets 6 dB, which shows as "21 6dB" in the expected
		// text below.
		drag(bands(eq).get(1), 15 + 6);
		drag((SeekBar) eq.findViewById(R.id.preanmp), 15 + 5);
		click(eq, R.id.limmiterBtn);
		click(eq, R.id.save);
		dialog(activity, "u_preset").getListView().performItemClick(null, 10, 10); // User 1
		host.run();
		// User 2 is named Rock, as a built-in preset is, then Two, and User 1 Mine: each keeps its place
		int[] users = { 11, 11, 10 };
		String[] names = { "Rock", "Two", "Mine" };
		for (int i = 0; i < users.length; i++) {
			click(eq, R.id.edit);
			dialog(activity, "u_preset").getListView().performItemClick(null, users[i], users[i]);
			host.run();
			AlertDialog name = dialog(activity, "e_u_preset");
			((EditText) name.findViewById(R.id.edit)).setText(names[i]);
			click(name.getButton(AlertDialog.BUTTON_POSITIVE));
		}
		Spinner presets = (Spinner) eq.findViewById(R.id.preset);
		// The spinner keeps the built-in Rock at 10 and the user presets after it, Mine then Two,
		// whatever names they were given.
		assertEquals("Rock Mine Two", presets.getItemAtPosition(10) + " " + presets.getItemAtPosition(11) + " " + presets.getItemAtPosition(12));

		tab(eq, 1);
		click(eq, R.id.reverbToggle);
		select(eq, R.id.presetReverb, 3);
		for (int toggle : new int[] { R.id.boostToggle, R.id.trebleToggle, R.id.virtualizerToggle, R.id.compToggle, R.id.bitToggle, R.id.ditherToggle }) {
			click(eq, toggle);
		}
		// Effect bars keep raw values, which come back unchanged in the screen text, for example
		// boost 700.
		drag((SeekBar) eq.findViewById(R.id.boostSeekBar), 700);
		drag((SeekBar) eq.findViewById(R.id.trebleSeekBar), 300);
		drag((SeekBar) eq.findViewById(R.id.virtualizerSeekBar), 500);
		select(eq, R.id.compSpinner, 2);
		select(eq, R.id.bitSpinner, 0);
		select(eq, R.id.ditherSpinner, 1);
		drag((SeekBar) eq.findViewById(R.id.ditherScaleSeekBar), 39);

		tab(eq, 2);
		// Volume 40 of 100 and balance 150 are read back below as "40/100" and as the balance
		// bar's value.
		drag((SeekBar) eq.findViewById(R.id.playerVolume), 40);
		drag((SeekBar) eq.findViewById(R.id.balance), 150);
		String shown = controls(eq);
		// The expected text pins each control's value together with its label, and the same string
		// must come back after the restart.
		assertTrue(shown, shown.contains("Equalizer on Limiter off Preset Mine Preamp 20 5dB 60Hz 20 5dB 230Hz 21 6dB 910Hz 14 -1dB "));
		assertTrue(shown, shown.contains("Reverb on Large  Room Booster Bass on 700 Treble on 300 Virtualizer on 500 "
				+ "Compressor on Strong Bit depth on 16 bit Dither on Triangular Dither scale x40 39 "));
		assertTrue(shown, shown.contains("Player volume 40 40/100 Balance 50 Reset L 150 R "));

		activity = restart(activity);
		// After quitting and relaunching, the whole screen text must equal the text from before,
		// so every value was restored from storage.
		assertEquals(shown, controls(equalizer(activity)));
		// and the engine has them
		assertEquals(5f, ShadowPlayerService.getEffect(PlayerService.FX_EQ)[0], 0);
		assertTrue(ShadowPlayerService.isEffectOn(PlayerService.FX_DITHER));
		// Player volume 40 reaches the engine as 0.4.
		assertEquals(0.4f, ShadowPlayerService.getEffect(PlayerService.FX_VOLUME)[0], 0);
	}

	@Test
	public void parametricEqBandsAndEffectsSurviveAServiceRestart() {
		// Type 2 brings up the parametric screen, with its band buttons and gain, Q and frequency
		// bars.
		PrefUtils.setEqType(pref, 2);
		MainActivity activity = launch();
		View eq = equalizer(activity);
		click(eq, R.id.toggleBtn);
		// Edits go to the high-mid band; lo_btn later switches bands, so the saved high-mid values
		// can be checked after the restart.
		click(eq, R.id.hi_mid_btn);
		drag((SeekBar) eq.findViewById(R.id.gainSeek), 180);
		drag((SeekBar) eq.findViewById(R.id.qSeek), 19);
		drag((SeekBar) eq.findViewById(R.id.freqSeek), 800);
		drag((SeekBar) eq.findViewById(R.id.preanmp), 125);
		tab(eq, 1);
		click(eq, R.id.reverbToggle);
		select(eq, R.id.presetReverb, 5);
		click(eq, R.id.virtualizerToggle);
		drag((SeekBar) eq.findViewById(R.id.virtualizerSeekBar), 250);
		click(eq, R.id.compToggle);
		select(eq, R.id.compSpinner, 1);
		click(eq, R.id.ditherToggle);
		select(eq, R.id.ditherSpinner, 0);
		drag((SeekBar) eq.findViewById(R.id.ditherScaleSeekBar), 9);
		String high = controls(eq);
		assertTrue(high, high.contains("Equalizer on on Preset Manual Preamp 125 -2.5dB "));
		assertTrue(high, high.contains("Freq 800 2.0kHz Q 19 2.0 Gain 180 3.0dB "));
		assertTrue(high, high.contains("Reverb on Large  Hall "));
		assertTrue(high, high.contains("Virtualizer on 250 Compressor on Medium "));
		assertTrue(high, high.contains("Dither on Rectangular Dither scale x10 9 "));
		click(eq, R.id.lo_btn);
		click(eq, R.id.paraEQToggle);
		// Switching to the low band and turning its band switch changes the screen, captured here
		// as low.
		String low = controls(eq);

		activity = restart(activity);
		eq = equalizer(activity);
		// The relaunched screen opens on the low band; selecting high-mid again must show exactly
		// the earlier values.
		assertEquals(low, controls(eq));
		click(eq, R.id.hi_mid_btn);
		assertEquals(high, controls(eq));
	}

	@Test
	public void aParametricPresetStaysChosenWhenTheScreenOpensAgain() {
		PrefUtils.setEqType(pref, 2);
		MainActivity activity = launch();
		View eq = equalizer(activity);
		click(eq, R.id.toggleBtn);
		select(eq, R.id.preset, 3);
		String chosen = controls(eq);
		// A chosen preset shows its own name, not Manual.
		assertFalse(chosen, chosen.contains("Preset Manual "));
		activity.onBackPressed();
		host.run();
		assertEquals(chosen, controls(equalizer(activity)));
		// Leaving and reopening must show the same screen and keep index 3 as the stored
		// parametric preset.
		assertEquals(3, PrefUtils.getParametricEqPreset(pref));
	}

	@Test
	public void graphicManualBandsOutliveAnotherPresetAndTheScreenOpensOnItsLastTab() {
		PrefUtils.setEqPreset(pref, true, (short) 0);
		MainActivity activity = launch();
		View eq = equalizer(activity);
		click(eq, R.id.toggleBtn);
		drag(bands(eq).get(1), 15 + 6);
		select(eq, R.id.preset, 10); // Rock
		select(eq, R.id.preset, 0); // Manual again
		// Manual must bring back the band value dragged before Rock was chosen.
		assertEquals(15 + 6, bands(eq).get(1).getProgress());

		tab(eq, 2);
		activity.onBackPressed();
		host.run();
		eq = equalizer(activity);
		// Reopening must restore tab 2 in both the tab bar and the flipper.
		assertEquals(2, ((TabLayout) eq.findViewById(R.id.tab_layout)).getSelectedTabPosition());
		assertEquals(2, ((ViewFlipper) eq.findViewById(R.id.view_flipper)).getDisplayedChild());
	}

	@Test
	public void theEqualizerIsWholeAgainWhenAPlayerOpenedOverItIsLeft() {
		MainActivity activity = launch();
		equalizer(activity);
		// another app opens a song while the equalizer shows
		launched.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("content://media/external/audio/media/1")));
		// A VIEW intent for a media Uri, delivered while the equalizer shows, switches the screen
		// to the player.
		host.run(() -> shown(activity) instanceof MultiPlayerFmt);
		activity.onBackPressed();
		host.run(() -> shown(activity) instanceof EqualizerFmt && shown(activity).getView().getVisibility() == View.VISIBLE);
		frame();
		View eq = shown(activity).getView();
		// Back on the equalizer, its five bands must be rebuilt and its volume bar must still
		// reach the service.
		assertEquals(5, bands(eq).size());
		tab(eq, 2);
		drag((SeekBar) eq.findViewById(R.id.playerVolume), 40);
		assertEquals(0.4f, activity.getService().getVolume(), 0.001f);
	}

	@Test
	public void aParametricPresetWithABandOffStaysChosenAndManualEditsOutliveIt() {
		PrefUtils.setEqType(pref, 2);
		PrefUtils.ParametricEqData[] third = PrefUtils.getParametricPreset(pref, 3);
		// Band 0 of parametric preset 3 is switched off and stored before launch.
		third[0].bOn = false;
		PrefUtils.setParametricPreset(pref, 3, third);
		MainActivity activity = launch();
		View eq = equalizer(activity);
		click(eq, R.id.toggleBtn);
		// Gain is dragged first so that a manual value exists before the preset is picked.
		drag((SeekBar) eq.findViewById(R.id.gainSeek), 180);
		select(eq, R.id.preset, 3);
		assertEquals(3, ((Spinner) eq.findViewById(R.id.preset)).getSelectedItemPosition());
		assertEquals(3, PrefUtils.getParametricEqPreset(pref));
		// The band switch reflects preset 3's band 0 being off.
		assertFalse(((CompoundButton) eq.findViewById(R.id.paraEQToggle)).isChecked());
		select(eq, R.id.preset, 0);
		// Returning to Manual restores the dragged gain of 180.
		assertEquals(180, ((SeekBar) eq.findViewById(R.id.gainSeek)).getProgress());
	}

	/** Taps the settings row titled title, laid out as on a tall screen, and picks its popup entry itemId (0: none). */
	private void setting(MainActivity activity, int title, int itemId) {
		RecyclerView rv = (RecyclerView) shown(activity).getView().findViewById(R.id.recycler_view);
		// A 5000-pixel height lays out every settings row, so the wanted title is among the
		// children.
		rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
		rv.layout(0, 0, 480, 5000);
		for (int i = 0; i < rv.getChildCount(); i++) {
			TextView t = (TextView) rv.getChildAt(i).findViewById(R.id.title);
			if (t.isShown() && activity.getString(title).equals(t.getText().toString())) click(rv.getChildAt(i));
		}
		// With 0 no popup entry is picked, so the row tap alone must make the change, as it does
		// for the toggle rows below.
		if (itemId == 0) return;
		View popup = shadowOf(host.app).getLatestPopupWindow().getContentView();
		// The popup content is either the list itself or a container that holds android.R.id.list.
		ListView list = (ListView) (popup instanceof ListView ? popup : popup.findViewById(android.R.id.list));
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Entries are matched by menu item id rather than position, so their order in the
			// popup does not matter.
			if (((MenuItem) list.getAdapter().getItem(i)).getItemId() == itemId) list.performItemClick(null, i, i);
		}
		host.run();
	}

	private MainActivity settings(MainActivity activity) {
		Host.menu(activity, MainActivity.TYPE_SETTINGS);
		host.run(() -> shown(activity) instanceof Settings);
		return activity;
	}

	@Test
	public void theEqTypeAndReverbQualityChosenInSettingsReachTheEngineAndTheEqScreen() {
		MainActivity activity = launch();
		PlayerService.PlayerIF service = activity.getService();
		click(equalizer(activity), R.id.toggleBtn);
		settings(activity);
		setting(activity, R.string.reverb_type, R.id.reverb_type_mid);
		// Mid reverb quality reaches the engine as 1 in the reverb effect's second value.
		assertEquals(1f, ShadowPlayerService.getEffect(PlayerService.FX_REVERB)[1], 0);
		setting(activity, R.string.eq_type, R.id.eq_type_para);
		assertTrue(ShadowPlayerService.isEffectOn(PlayerService.FX_PARAMETRIC));
		// Choosing the parametric type turns the parametric effect on and the graphic EQ off.
		assertFalse(ShadowPlayerService.isEffectOn(PlayerService.FX_EQ));
		setting(activity, R.string.eq_type, R.id.eq_type_10);
		assertEquals(10, service.getBandLevels().length);
		// The EQ effect array carries two values beside the ten band levels.
		assertEquals(2 + 10, ShadowPlayerService.getEffect(PlayerService.FX_EQ).length);
		assertFalse(ShadowPlayerService.isEffectOn(PlayerService.FX_PARAMETRIC));
		assertEquals(10, bands(equalizer(activity)).size());
	}

	@Test
	public void stopVideoOnScreenOffAndStreamTitlesSetInSettingsActOnPlayback() throws Exception {
		MainActivity activity = settings(launch());
		PlayerService.PlayerIF service = activity.getService();
		// a video row; the engine stand-in decodes WAV only
		ContentValues v = new ContentValues();
		v.put("_data", TestMedia.silence(new File(host.app.getFilesDir(), "clip.wav"), 200).getPath());
		v.put("title", "Clip");
		v.put("_is_audio", 0);
		service.open(new long[] { ContentUris.parseId(host.app.getContentResolver().insert(MediaStore.Media.EXTERNAL_CONTENT_URI, v)) }, 0);
		host.run();
		host.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		host.run();
		// Without the stop-video setting, turning the screen off leaves the video playing.
		assertTrue(service.isPlaying());
		// The stop-video row toggles without a popup, and the next screen-off must then stop
		// playback.
		setting(activity, R.string.stop_video, 0);
		host.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		host.run();
		assertFalse(service.isPlaying());

		// an ICY station sending its title
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Each request to /live is answered by StreamJobsTest.station with the given station name
		// and stream title.
		server.createContext("/live", x -> StreamJobsTest.station(x, "Test FM", "Morning Show"));
		server.start();
		try {
			service.open("http://127.0.0.1:" + server.getAddress().getPort() + "/live");
			// Polling in 500 ms idle steps gives the stream time to connect and deliver its title.
			host.run(() -> {
				idle(500);
				return "Morning Show".equals(service.getStreamtitle());
			});
			// Turning title retrieval off keeps the stream playing but clears the title it had.
			setting(activity, R.string.retrieve_title, 0);
			idle(2000);
			assertTrue(service.isPlaying());
			assertNull(service.getStreamtitle());
		} finally {
			// The server is stopped in finally so a failed assertion does not leave its port
			// bound.
			server.stop(0);
		}
	}

	@Test
	public void quitStopsTheServiceAndPlaybackAndClosesTheApp() {
		MainActivity activity = launch();
		PlayerService.PlayerIF service = activity.getService();
		play(activity, 0);
		activity.onBackPressed();
		host.run();
		// A positive FFT result shows the engine is producing output while it plays.
		assertTrue(PlayerService.getFft(new byte[64]) > 0);
		Host.menu(activity, MainActivity.TYPE_QUIT);
		host.run();
		// Quitting finishes the activity as well as stopping playback.
		assertTrue(activity.isFinishing());
		assertFalse(service.isPlaying());
		// the engine plays no more and the destroyed service listens for nothing
		assertEquals(0, PlayerService.getFft(new byte[64]));
		assertTrue(shadowOf(host.app).getReceiversForIntent(new Intent(Intent.ACTION_SCREEN_OFF)).isEmpty());
	}
}
