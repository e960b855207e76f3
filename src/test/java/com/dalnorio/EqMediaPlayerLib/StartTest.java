/*
 * Checks a first launch end to end. A tagged WAV and a silent clip are written under the first
 * storage root, and the test expects the scan overlay and folder picker. It starts the scan, then
 * walks the video, folder and genre views through the menu, opening the root and Music folders by
 * clicking their rows. Finally it destroys the activity and builds a new one, which must show the
 * genres again with no scan overlay.
 */
package com.dalnorio.EqMediaPlayerLib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	/** The list row that shows the text, or null. */
	private static View row(View v, String text) {
		// contentEquals compares characters whatever CharSequence getText returns, such as a
		// Spannable, where equals would fail.
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
			while (!(v.getParent() instanceof RecyclerView)) v = (View) v.getParent();
			// The returned view is the RecyclerView's direct child that holds the matching text,
			// so a click lands on the whole row.
			return v;
		}
		// Depth-first search in child order: with duplicate texts, the earlier row wins.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = row(((ViewGroup) v).getChildAt(i), text);
			if (found != null) return found;
		}
		return null;
	}

	@Test
	public void firstLaunchScansTheChosenFoldersAndTheNextLaunchReopensTheLastScreen() throws Exception {
		Host host = new Host();
		File root = new File(ScanFolerListAdapter.getStorageDirectories(host.app).get(0));
		// The tags are what the scan reads, so the lists below can show artist "The Band" and
		// genre "Jazz".
		TestMedia.wav(new File(root, "Music"), "a.wav", "First Song", "The Band", "The Album", "Jazz", 1);
		// An untagged WAV saved under an .mp4 name, expected in the video view as "clip".
		TestMedia.silence(new File(root, "Movies/clip.mp4"), 1);

		ActivityController<MainActivity> launch = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = launch.get();
		host.run();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.scanningRoot).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.init_scan_layout).getVisibility());

		activity.findViewById(R.id.startScan).performClick();
		host.run(() -> activity.findViewById(R.id.scanningRoot).getVisibility() == View.GONE);
		View screen = activity.findViewById(R.id.fragment1);
		// The overlay is GONE once scanning ends, but the list fills later, hence this second wait
		// on its texts.
		host.run(() -> Host.texts(screen).contains("The Band"));

		Host.menu(activity, MainActivity.TYPE_VIDEO);
		host.run(() -> Host.texts(screen).contains("clip"));
		Host.menu(activity, MainActivity.TYPE_FOLDER);
		host.run(() -> Host.texts(screen).contains(root.getPath()));
		// The first folder level is the storage root, shown by its full path; Music is one level
		// below it.
		row(screen, root.getPath()).performClick();
		host.run(() -> row(screen, "Music") != null);
		row(screen, "Music").performClick();
		// a scanned file's row is an audio row, with its menu
		host.run(() -> row(screen, "a.wav") != null && row(screen, "a.wav").findViewById(R.id.moreBtn).isShown());

		Host.menu(activity, MainActivity.TYPE_GENRES);
		host.run(() -> Host.texts(screen).contains("Jazz"));

		// The first activity is fully torn down, so the next launch must bring back the genres
		// view from what was saved, not from this instance.
		launch.pause().stop().destroy();
		MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
		host.run(() -> Host.texts(next.findViewById(R.id.fragment1)).contains("Jazz"));
		assertTrue(next.findViewById(R.id.scanningRoot).getVisibility() != View.VISIBLE);
	}
}
