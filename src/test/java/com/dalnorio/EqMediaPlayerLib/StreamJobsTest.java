/*
 * Drives internet radio playback end to end against a local HttpServer on a free port. The server
 * offers endless ICY streams, PLS and M3U playlists, a request that hangs until teardown, and one
 * that refuses until a flag flips. Each test opens MainActivity on the streams view and supplies a
 * URL through the UI, an intent or dispPlayer. It then waits through Host until MultiPlayerFmt
 * plays. A tap on the video view shows the stream info whose texts are checked. Saved streams are
 * inserted straight into the provider as rows with _is_audio 2.
 */
package com.dalnorio.EqMediaPlayerLib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** Issue 5: streams served with ICY headers and metadata by a local HTTP server, played through the app. */
@RunWith(RobolectricTestRunner.class)
public class StreamJobsTest {
	/**
	 * A cached pool gives each endless station response its own thread, so a running stream never
	 * blocks other requests.
	 */
	private final ExecutorService pool = Executors.newCachedThreadPool();
	/**
	 * Holds /slow open until tearDown counts it down, or until 20 s pass.
	 */
	private final CountDownLatch slow = new CountDownLatch(1);
	/**
	 * Written by the test and read on server threads, hence volatile; it starts out refusing.
	 */
	private volatile boolean refuse = true;
	private HttpServer server;
	private String base;
	private Host host;
	private SharedPreferences pref;
	private MainActivity activity;

	@Before
	public void setUp() throws Exception {
		// Port 0 asks for any free port; the port actually bound is read back into base, which
		// every URL uses.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setExecutor(pool);
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		server.createContext("/live", x -> station(x, "Test FM", "Morning Show"));
		server.createContext("/one", x -> station(x, "One FM", "first"));
		server.createContext("/two", x -> station(x, "Two FM", "second"));
		// PLS lists /one first and M3U lists /two first, so the playlist test can tell which entry
		// played.
		server.createContext("/list.pls", x -> text(x, "[playlist]\nFile1=" + base + "/one\nFile2=" + base + "/two\nNumberOfEntries=2\n"));
		server.createContext("/list.m3u", x -> text(x, "#EXTM3U\n" + base + "/two\n" + base + "/one\n"));
		server.createContext("/slow", x -> {
			await(slow);
			x.close();
		});
		server.createContext("/flaky", x -> {
			if (refuse) {
				// A length of -1 sends no body; the 503 is what the player must show as a
				// connection error.
				x.sendResponseHeaders(503, -1);
				x.close();
			} else {
				station(x, "Back FM", "again");
			}
		});
		server.start();

		host = new Host();
		pref = PreferenceManager.getDefaultSharedPreferences(host.app);
		// The main view is saved as TYPE_STREAMS so start() finds a Streams fragment in fragment1.
		PrefUtils.clearFirstScan(pref);
		PrefUtils.setMainFmtIndex(pref, MainActivity.TYPE_STREAMS);
	}

	@After
	public void tearDown() {
		// Releases any waiting /slow handler first, so stopping the server and the pool is not
		// held up by it.
		slow.countDown();
		server.stop(0);
		pool.shutdownNow();
	}

	private static void await(CountDownLatch latch) {
		try {
			// The timed await's result and any interrupt are ignored; in either case the handler
			// goes on and closes the exchange, after at most 20 s.
			latch.await(20, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
		}
	}

	/** An endless ICY stream: 16 audio bytes, then a metadata block with the title. */
	static void station(HttpExchange x, String name, String title) throws IOException {
		x.getResponseHeaders().add("icy-name", name);
		x.getResponseHeaders().add("icy-genre", "Jazz");
		x.getResponseHeaders().add("icy-url", "http://" + name.replace(' ', '-').toLowerCase() + ".example");
		// With metaint 16, the client reads 16 audio bytes, then one length byte and that many
		// 16-byte metadata units, over and over.
		x.getResponseHeaders().add("icy-metaint", "16");
		// A length of 0 means chunked transfer with no set length, so the body can go on forever.
		x.sendResponseHeaders(200, 0);
		byte[] meta = ("StreamTitle='" + title + "';").getBytes(StandardCharsets.UTF_8);
		// Worked example: "StreamTitle='Morning Show';" is 27 bytes, rounded up to 32. The length
		// byte is 2 (2 × 16). The block is 16 zero audio bytes + 1 + 32 = 49 bytes.
		byte[] block = new byte[16 + 1 + (meta.length + 15) / 16 * 16];
		block[16] = (byte) ((meta.length + 15) / 16);
		System.arraycopy(meta, 0, block, 17, meta.length);
		try (OutputStream out = x.getResponseBody()) {
			while (true) {
				out.write(block);
				out.flush();
				// The loop ends only when a write fails because the player disconnected, or when
				// shutdownNow interrupts the sleep.
				Thread.sleep(20);
			}
		} catch (IOException | InterruptedException e) {
			// the player let go
		}
	}

	private static void text(HttpExchange x, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		// A fixed length, unlike station, so the playlist body ends and the client reads it to the
		// end.
		x.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = x.getResponseBody()) {
			out.write(bytes);
		}
	}

	private MainActivity start(Intent intent) {
		activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		// Every test step needs both the bound service and a fragment in fragment1.
		host.run(() -> activity.getService() != null && shown() != null);
		return activity;
	}

	private Fragment shown() {
		return activity.getSupportFragmentManager().findFragmentById(R.id.fragment1);
	}

	private void saved(String url, String title, long dateAdded) {
		ContentValues values = new ContentValues();
		values.put("_data", url);
		values.put("title", title);
		values.put("_is_audio", 2);
		// date_added is what the date sort orders by; the tests pass small increasing numbers to
		// set that order.
		values.put("date_added", dateAdded);
		host.app.getContentResolver().insert(MediaStore.Media.EXTERNAL_CONTENT_URI, values);
	}

	/** Waits until the player screen shows the stream playing, then taps it for the stream info. */
	private String playing() {
		// Waits for both the player screen and actual playback, so the stream's ICY headers have
		// been taken.
		host.run(() -> shown() instanceof MultiPlayerFmt && activity.getService().isPlaying());
		View view = shown().getView().findViewById(R.id.videoView);
		long t = SystemClock.uptimeMillis();
		// A down and an up 50 ms apart at (100, 100) make a tap, which brings up the stream info.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 100, 0));
		host.run();
		return Host.texts(shown().getView());
	}

	private <T extends DialogFragment> T dialog(String tag) {
		// Fragments are added asynchronously, so this waits for the tag; the unchecked cast relies
		// on the caller naming the right type.
		host.run(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
		@SuppressWarnings("unchecked")
		T dlg = (T) activity.getSupportFragmentManager().findFragmentByTag(tag);
		return dlg;
	}

	private static void ok(DialogFragment dlg) {
		((AlertDialog) dlg.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	private static View item(RecyclerView rv, int position) {
		// Measuring and laying out at an exact 480x800 makes the RecyclerView bind its rows;
		// before that, findViewHolderForAdapterPosition returns null.
		rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		rv.layout(0, 0, 480, 800);
		return rv.findViewHolderForAdapterPosition(position).itemView;
	}

	@Test
	public void anAddedUrlPlaysAndTheStationShows() {
		start(null);
		((Streams) shown()).mToolbar.getMenu().performIdentifierAction(R.id.streams_menu_add, 0);
		DialogFragment dlg = dialog("stream");
		((EditText) dlg.getDialog().findViewById(R.id.edit)).setText(base + "/live");
		ok(dlg);

		String texts = playing();
		assertTrue(texts, texts.contains("Test FM"));
		assertTrue(texts, texts.contains(base + "/live"));
		assertTrue(texts, texts.contains("Jazz"));
		// Each try moves the main looper clock 500 ms ahead, so the player's timed refresh runs
		// and shows the title parsed from the metadata.
		host.run(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			return Host.texts(shown().getView()).contains("Morning Show");
		});
	}

	@Test
	public void cancelWhileLoadingLeavesThePlayer() {
		// /slow never answers, so the player stays on its connecting overlay.
		saved(base + "/slow", "Slow", 1);
		start(null);
		rows(1);
		item(((Streams) shown()).mRecyclerView, 0).performClick();
		host.run(() -> shown() instanceof MultiPlayerFmt);
		assertEquals(base + "/slow", activity.getService().getPath());
		View overlay = shown().getView().findViewById(R.id.streamProgressView);
		assertEquals(View.VISIBLE, overlay.getVisibility());
		assertTrue(Host.texts(overlay).contains("Connecting..."));

		// This button cancels while connecting; after an error it becomes Retry, as the next test
		// uses.
		overlay.findViewById(R.id.streamProgressbarCancel).performClick();
		host.run(() -> shown() instanceof Streams);
		assertEquals(0, activity.getService().getStreamLoadingStatus());
		assertFalse(activity.getService().isPlaying());
	}

	@Test
	public void aRefusedUrlShowsTheErrorAndRetryReloads() {
		// dispPlayer opens the URL directly, without going through the list.
		start(null).dispPlayer(base + "/flaky");
		// the refusal may come before the player screen listens: it still shows
		host.run(() -> shown() instanceof MultiPlayerFmt && Host.texts(shown().getView()).contains("Cannot connect to the stream."));
		View overlay = shown().getView().findViewById(R.id.streamProgressView);
		assertTrue(Host.texts(overlay).contains("Retry"));

		// Flipped before Retry, so the reload gets the Back FM stream.
		refuse = false;
		overlay.findViewById(R.id.streamProgressbarCancel).performClick();
		assertTrue(playing().contains("Back FM"));
		assertEquals(View.GONE, overlay.getVisibility());
	}

	@Test
	public void aPlsAndAnM3uPlayTheirFirstEntry() {
		start(null).dispPlayer(base + "/list.pls");
		assertTrue(playing().contains("One FM"));
		activity.dispPlayer(base + "/list.m3u");
		// Waits until the service has switched to the M3U URL, so playing() cannot pass on the PLS
		// stream still running.
		host.run(() -> activity.getService().getPath().endsWith(".m3u"));
		// M3U lists /two first, so Two FM shows its first entry played.
		assertTrue(playing().contains("Two FM"));
	}

	@Test
	public void aSharedUrlAndAViewedUrlPlay() {
		Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, base + "/one");
		start(send);
		assertTrue(playing().contains("One FM"));

		// A second activity; the activity field now points to it, so shown() and playing() read
		// the new one.
		start(new Intent(Intent.ACTION_VIEW, Uri.parse(base + "/two")));
		assertTrue(playing().contains("Two FM"));
	}

	@Test
	public void theListShowsTheSavedStreamsInTheSavedSortAndEditsOne() {
		saved(base + "/two", "Alpha", 1);
		saved(base + "/flaky", "Zulu", 2);
		saved(base + "/list.m3u", "", 3); // no title yet: named by its URL
		PrefUtils.setStreamSort(pref, 1); // by URL
		start(null);
		// Each row shows its title and then its URL, and the untitled row shows its URL only once.
		// By URL the order is /flaky, /list.m3u, /two.
		assertEquals("Zulu\n" + base + "/flaky\n" + base + "/list.m3u\nAlpha\n" + base + "/two\n", rows(3));

		// Row 1 is the /list.m3u entry; its more button opens the "list" dialog.
		item(((Streams) shown()).mRecyclerView, 1).findViewById(R.id.moreBtn).performClick();
		((AlertDialog) dialog("list").getDialog()).getListView().performItemClick(null, 1, 1); // edit URL
		DialogFragment edit = dialog("stream");
		EditText url = (EditText) edit.getDialog().findViewById(R.id.edit);
		assertEquals(base + "/list.m3u", url.getText().toString());
		url.setText(base + "/live");
		ok(edit);
		// Saving the edited URL also starts playing it.
		assertTrue(playing().contains("Test FM"));

		// Back on the list, the edited row now reads Test FM and Jazz from the stream's ICY
		// headers. By URL, /live still sorts between /flaky and /two.
		activity.getSupportFragmentManager().popBackStackImmediate();
		assertEquals("Zulu\n" + base + "/flaky\nTest FM\n" + base + "/live\nJazz\nAlpha\n" + base + "/two\n", rows(3));
	}

	/** The texts of the stream list once it shows count rows. */
	private String rows(int count) {
		// The list loads asynchronously, so this waits until the adapter's cursor holds exactly
		// count rows.
		host.run(() -> shown() instanceof Streams && ((Streams) shown()).mAdapter.getCursor() != null
				&& ((Streams) shown()).mAdapter.getCursor().getCount() == count);
		RecyclerView list = ((Streams) shown()).mRecyclerView;
		// Laying out from position 0 binds the rows, so their texts can be read.
		item(list, 0);
		return Host.texts(list);
	}
}
