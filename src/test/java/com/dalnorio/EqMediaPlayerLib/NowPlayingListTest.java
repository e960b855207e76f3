/*
 * Drives the play-queue screen, NowPlayingList, inside MainActivity with the player service
 * running. setUp registers the provider, sets the preferences for the first screen and inserts
 * three one-second songs. It then launches the activity, waits for the bound service and opens a
 * queue whose order differs from insertion order. queueScreen waits until the fragment is shown
 * and its adapter cursor holds all three rows. item lays out the RecyclerView on demand so that a
 * row view exists to be tapped.
 */
package com.dalnorio.EqMediaPlayerLib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The play queue screen, opened through MainActivity with the real PlayerService behind it. */
@RunWith(RobolectricTestRunner.class)
public class NowPlayingListTest {
	private Application app;
	private Host host;
	/**
	 * Set in setUp and used by every helper; a test must not run before the service is bound.
	 */
	private MainActivity activity;
	private long one, two, three;

	@Before
	public void setUp() throws Exception {
		Robolectric.setupContentProvider(MediaProvider.class, Authority.CONTENT_AUTHORITY);
		host = new Host();
		app = host.app;
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(app);
		PrefUtils.clearFirstScan(pref);
		PrefUtils.setMainFmtIndex(pref, MainActivity.TYPE_STREAMS);
		one = song("One");
		two = song("Two");
		three = song("Three");

		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The wait ends only once the activity has its service, because the next line calls open
		// on it.
		host.run(() -> activity.getService() != null);
		// queue order differs from the database order
		activity.getService().open(new long[] { three, one, two }, 0);
		host.run();
	}

	/** A row for a 1 s 8 kHz mono WAV file. */
	private long song(String title) throws Exception {
		File file = TestMedia.silence(new File(app.getFilesDir(), title + ".wav"), 1);
		ContentValues values = new ContentValues();
		values.put("_data", file.getPath());
		values.put("title", title);
		values.put("artist", "Artist " + title);
		values.put("duration", 1000);
		values.put("mime_type", "audio/x-wav");
		values.put("_is_audio", 1);
		return ContentUris.parseId(app.getContentResolver().insert(MediaStore.Media.EXTERNAL_CONTENT_URI, values));
	}

	private Fragment shown() {
		return activity.getSupportFragmentManager().findFragmentById(R.id.fragment1);
	}

	private NowPlayingList queueScreen() {
		host.run(() -> shown() instanceof NowPlayingList);
		NowPlayingList list = (NowPlayingList) shown();
		// Waiting for exactly three rows means titles reads a fully loaded queue, not an empty or
		// partial cursor.
		host.run(() -> list.mAdapter != null && list.mAdapter.getCursor() != null && list.mAdapter.getCursor().getCount() == 3);
		return list;
	}

	private static List<String> titles(NowPlayingList list) {
		Cursor c = list.mAdapter.getCursor();
		List<String> titles = new ArrayList<>();
		// moveToPosition(-1) rewinds the adapter's shared cursor, so the loop reads every row even
		// if the cursor was moved before; column 1 holds the title.
		for (c.moveToPosition(-1); c.moveToNext(); ) {
			titles.add(c.getString(1));
		}
		return titles;
	}

	private static View item(RecyclerView rv, int position) {
		// A view holder exists only after the list has been laid out, so it is measured at 480 by
		// 800, enough for all three rows, when the position has none yet.
		if (rv.findViewHolderForAdapterPosition(position) == null) {
			rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
			rv.layout(0, 0, 480, 800);
		}
		return rv.findViewHolderForAdapterPosition(position).itemView;
	}

	@Test
	public void showsTheQueueInPlayOrderAndATapOpensThePlayerOnThatEntry() {
		activity.dispNowPlay();
		NowPlayingList list = queueScreen();
		// Titles follow the queue order three, one, two, not the order the rows were inserted in.
		assertEquals(Arrays.asList("Three", "One", "Two"), titles(list));
		assertTrue(list.isBackNavigation());
		assertTrue(list.isEnabledSlidingMenu());

		// Position 2 is the queue entry "Two", so the player must open with queue position 2 and
		// that song's media id.
		item(list.mRecyclerView, 2).performClick();
		host.run(() -> shown() instanceof MultiPlayerFmt);
		// The queue position and media id are read from the service, so the tap must reach
		// playback and not just switch screens.
		assertEquals(2, activity.getService().getQueuePosition());
		assertEquals(two, activity.getService().getMediaId());
	}
}
