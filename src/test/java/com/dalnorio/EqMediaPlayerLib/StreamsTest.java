/*
 * Tests the Streams list against the real MediaProvider, registered in setUp. Rows are inserted
 * straight through the content resolver, then MainActivity opens on the streams view set in
 * preferences. urls() reads the adapter's cursor rather than views, so order is checked without
 * layout. One test covers sorting and the saved sort settings. The other checks that a Streams
 * screen opened again from the activity has back navigation and no sliding menu.
 */
package com.dalnorio.EqMediaPlayerLib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The Streams screen, opened through MainActivity with the real PlayerService behind it. */
@RunWith(RobolectricTestRunner.class)
public class StreamsTest {
	private Application app;
	private SharedPreferences pref;
	private Host host;

	@Before
	public void setUp() {
		// Registers MediaProvider under Authority.CONTENT_AUTHORITY, so the resolver inserts in
		// row() reach it.
		Robolectric.setupContentProvider(MediaProvider.class, Authority.CONTENT_AUTHORITY);
		host = new Host();
		app = host.app;
		pref = PreferenceManager.getDefaultSharedPreferences(app);
		PrefUtils.clearFirstScan(pref);
	}

	private void row(String data, String title, int isAudio, long dateAdded) {
		ContentValues values = new ContentValues();
		values.put("_data", data);
		values.put("title", title);
		values.put("_is_audio", isAudio);
		values.put("date_added", dateAdded);
		app.getContentResolver().insert(MediaStore.Media.EXTERNAL_CONTENT_URI, values);
	}

	private MainActivity startOnStreams() {
		PrefUtils.setMainFmtIndex(pref, MainActivity.TYPE_STREAMS);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The fragment and the bound service appear asynchronously after setup.
		host.run(() -> activity.getService() != null && shown(activity) instanceof Streams);
		return activity;
	}

	private static Fragment shown(MainActivity activity) {
		return activity.getSupportFragmentManager().findFragmentById(R.id.fragment1);
	}

	/** The URLs the list shows, in order, once count rows are loaded. */
	private List<String> urls(Streams streams, int count) {
		host.run(() -> streams.mAdapter != null && streams.mAdapter.getCursor() != null
				&& streams.mAdapter.getCursor().getCount() == count);
		Cursor c = streams.mAdapter.getCursor();
		List<String> urls = new ArrayList<>();
		// moveToPosition(-1) rewinds before the first row, because the list may already have moved
		// the cursor; column 1 is read as the URL.
		for (c.moveToPosition(-1); c.moveToNext(); ) {
			urls.add(c.getString(1));
		}
		return urls;
	}

	@Test
	public void listsOnlyStreamsSortedByNameOrByTheChosenSort() {
		row("http://b.example/live", "Beta", 2, 20);
		row("http://a.example/z", "", 2, 30); // no title yet: named by its URL
		row("http://c.example/x", "alpha", 2, 10);
		// A row with _is_audio 1, which the stream list must leave out, so three rows are
		// expected, not four.
		row("/sdcard/Music/song.mp3", "Song", 1, 5);

		Streams streams = (Streams) shown(startOnStreams());
		// The name sort ignores case: "alpha" comes before "Beta", and the untitled row is named
		// by its http URL, so it sorts last. A case-sensitive sort would put Beta first.
		assertEquals(Arrays.asList("http://c.example/x", "http://b.example/live", "http://a.example/z"), urls(streams, 3));

		streams.menuItemClick(streams.mToolbar.getMenu().findItem(R.id.streams_sort_date_added));
		// Lets the date sort apply before the reverse toggle is sent.
		host.run();
		streams.menuItemClick(streams.mToolbar.getMenu().findItem(R.id.streams_sort_reverse_order));
		// Reversed date-added order puts the newest first: a (30), b (20), c (10).
		host.run(() -> "http://a.example/z".equals(urls(streams, 3).get(0)));
		assertEquals(Arrays.asList("http://a.example/z", "http://b.example/live", "http://c.example/x"), urls(streams, 3));
		// Sort index 2 is the one date_added chose; it is kept along with the streams' reverse
		// flag.
		assertEquals(2, PrefUtils.getStreamSort(pref));
		assertTrue(PrefUtils.getReverseOrder(pref, PrefUtils.REVERS_ORDER_STREAM));
	}

	@Test
	public void openedFromThePlayerItIsLocked() {
		MainActivity activity = startOnStreams();
		Streams root = (Streams) shown(activity);
		assertFalse(root.isBackNavigation());
		assertTrue(root.isEnabledSlidingMenu());

		// Opening Streams again from the activity pushes a second instance; the wait requires it
		// to differ from root.
		activity.dispStreams();
		host.run(() -> shown(activity) != root && shown(activity) instanceof Streams);
		Streams locked = (Streams) shown(activity);
		assertTrue(locked.isBackNavigation());
		assertFalse(locked.isEnabledSlidingMenu());
		assertFalse(locked.showPlayInfo());
	}
}
