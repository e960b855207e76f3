/*
 * Drives PlayerService through the PlayerIF binder returned by onBind and through onStartCommand,
 * under Robolectric. The media are real silent WAV files, and their meta rows are inserted through
 * MediaProvider. setUp registers the provider before the service is created so the service's
 * queries reach it, and tearDown closes the service after each test. Playback time passes only
 * when idle advances the main looper's clock. Broadcast checks read every intent the shadow
 * application recorded. The stream test runs a local HTTP server and polls, because the connection
 * is made on a worker thread.
 */
package com.dalnorio.EqMediaPlayerLib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.internal.DoNotInstrument;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

// (the instrumented prefix "...PlayerService" would take this class in too)
@DoNotInstrument
@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {

	private Application mApp;
	private PlayerService mService;
	/**
	 * Every test talks to the service through this binder, cast to PlayerIF.
	 */
	private PlayerService.PlayerIF mPlayer;

	@Before
	public void setUp() {
		mApp = RuntimeEnvironment.getApplication();
		// Registered first so that the service's queries on MediaStore.Media.EXTERNAL_CONTENT_URI
		// reach MediaProvider from its very first call.
		Robolectric.setupContentProvider(MediaProvider.class, Authority.CONTENT_AUTHORITY);
		startService();
	}

	@After
	public void tearDown() {
		// Ends the service's lifecycle after every test, matching the create() in startService.
		mService.onDestroy();
	}

	private void startService() {
		// The service is only created here, never started; tests deliver start commands themselves
		// through command.
		mService = Robolectric.buildService(PlayerService.class).create().get();
		mPlayer = (PlayerService.PlayerIF) mService.onBind(new Intent(mApp, PlayerService.class));
	}

	/** A silent WAV of the given length and its meta row. */
	private long addTrack(String title, int seconds) throws Exception {
		// TestMedia.silence builds the file in the app's files dir. For example, title "t0" and
		// seconds 2 give t0.wav, two seconds long, and its path is stored as _data.
		final String path = TestMedia.silence(new File(mApp.getFilesDir(), title + ".wav"), seconds).getPath();
		final ContentValues v = new ContentValues();
		v.put("_data", path);
		v.put("title", title);
		v.put("artist", "Artist " + title);
		v.put("artist_id", 7);
		v.put("album", "Album " + title);
		v.put("album_id", 3);
		// Stored in milliseconds, so 5 seconds becomes 5000, the value duration() is expected to
		// report.
		v.put("duration", seconds * 1000);
		// 1 marks an audio row; the video row in the first test uses 0.
		v.put("_is_audio", 1);
		// The returned row URI ends in the new _id, which parseId extracts and the tests pass to
		// open.
		return ContentUris.parseId(mApp.getContentResolver().insert(MediaStore.Media.EXTERNAL_CONTENT_URI, v));
	}

	private long[] addTracks(int count, int seconds) throws Exception {
		final long[] ids = new long[count];
		// Titles run t0, t1, ..., so artists and albums read "Artist t0", "Album t0"; every row
		// shares artist_id 7 and album_id 3.
		for (int i = 0; i < count; i++) ids[i] = addTrack("t" + i, seconds);
		return ids;
	}

	private void idle(int ms) {
		// Advances the paused main looper's clock by ms and runs everything due by then. This is
		// how a track reaches its end without real time passing; idle(0) runs only what is already
		// due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private int count(String action) {
		int n = 0;
		// Counts every matching broadcast since the test began, not only new ones.
		for (Intent i : shadowOf(mApp).getBroadcastIntents()) {
			if (action.equals(i.getAction())) n++;
		}
		return n;
	}

	private Intent lastWidgetUpdate(Class<?> provider) {
		final List<Intent> sent = shadowOf(mApp).getBroadcastIntents();
		// Walks backwards so the newest UPDATE_WIDGET for that provider class wins; returns null
		// if none was sent.
		for (int i = sent.size() - 1; i >= 0; i--) {
			final Intent intent = sent.get(i);
			if (PlayerService.UPDATE_WIDGET.equals(intent.getAction())
					&& provider.getName().equals(intent.getComponent().getClassName())) {
				return intent;
			}
		}
		return null;
	}

	private void command(Intent intent) {
		// Calls onStartCommand directly with flags 0 and startId 1, as if a widget or the app had
		// started the service with this intent.
		mService.onStartCommand(intent, 0, 1);
	}

	@Test
	public void openPlaysAndTakesTheDetailsFromTheDatabase() throws Exception {
		// The third slot is filled once the video row has been inserted.
		final long[] ids = {addTrack("one", 10), addTrack("two", 5), 0};
		final ContentValues v = new ContentValues();
		// This path does not exist, so the video entry cannot start playing.
		v.put("_data", "/nowhere/clip.mp4");
		v.put("title", "clip");
		v.put("_is_audio", 0);
		v.put("v_thumb", "/nowhere/clip.png");
		ids[2] = ContentUris.parseId(mApp.getContentResolver().insert(MediaStore.Media.EXTERNAL_CONTENT_URI, v));

		// Opens at index 1, so "two" (5 s) is current while the queue holds all three ids.
		mPlayer.open(ids, 1);
		assertTrue(mPlayer.isPlaying());
		assertEquals(ids[1], mPlayer.getMediaId());
		// Type 1 for this audio row; the video entry below reports 0.
		assertEquals(1, mPlayer.getType());
		assertEquals("two", mPlayer.getTrackName());
		assertEquals("Artist two", mPlayer.getArtistName());
		assertEquals("Album two", mPlayer.getAlbumName());
		assertEquals(3, mPlayer.getAlbumId());
		assertEquals(7, mPlayer.getArtistId());
		assertTrue(mPlayer.getPath().endsWith("/two.wav"));
		assertEquals(5000, mPlayer.duration());
		assertEquals(3, mPlayer.getQueueSize());
		assertEquals(1, mPlayer.getQueuePosition());
		assertTrue(PlayerService.isSeekable());
		// While playing, getFft is expected to fill the whole 128-byte buffer and return its
		// length; after startSeek it returns 0.
		assertEquals(128, PlayerService.getFft(new byte[128]));
		assertTrue(count(PlayerService.PLAYSTATE_CHANGED) > 0);

		mPlayer.setQueuePosition(2);
		assertEquals(0, mPlayer.getType());
		assertEquals("clip", mPlayer.getTrackName());
		assertEquals("/nowhere/clip.png", mPlayer.getVideoThumb());
		assertFalse(mPlayer.isPlaying()); // the file is missing

		// An empty queue leaves nothing current, so getMediaId reports -1.
		mPlayer.open(new long[0], 0);
		assertEquals(0, mPlayer.getQueueSize());
		assertEquals(-1, mPlayer.getMediaId());
	}

	@Test
	public void repeatOffStopsAtTheEndOfTheQueue() throws Exception {
		final long[] ids = addTracks(3, 2);
		mPlayer.open(ids, 0);
		mPlayer.next();
		assertEquals(ids[1], mPlayer.getMediaId());
		// From index 1 the first prev reaches index 0, and with repeat off the second one stays
		// there.
		mPlayer.prev();
		mPlayer.prev();
		assertEquals(ids[0], mPlayer.getMediaId());
		idle(2500); // the first track ends, the second follows
		assertEquals(ids[1], mPlayer.getMediaId());
		assertTrue(mPlayer.isPlaying());
		// From index 1 the first next reaches index 2 and the second has nowhere to go, so
		// playback stops with the last track still current.
		mPlayer.next();
		mPlayer.next();
		assertEquals(ids[2], mPlayer.getMediaId());
		assertFalse(mPlayer.isPlaying());
		// The last 2-second track plays past its end (2.5 s idled); with repeat off, position
		// stays 2 and playback stops.
		mPlayer.play();
		idle(2500);
		assertEquals(2, mPlayer.getQueuePosition());
		assertFalse(mPlayer.isPlaying());
	}

	@Test
	public void repeatAllWrapsAround() throws Exception {
		final long[] ids = addTracks(3, 2);
		// In mode 2, next from the last index wraps to 0 and prev from 0 wraps back to 2.
		mPlayer.setRepeatMode(2);
		mPlayer.open(ids, 2);
		mPlayer.next();
		assertEquals(ids[0], mPlayer.getMediaId());
		mPlayer.prev();
		assertEquals(ids[2], mPlayer.getMediaId());
		// The 2-second track at index 2 completes and playback wraps on to index 0.
		idle(2500);
		assertEquals(ids[0], mPlayer.getMediaId());
		assertTrue(mPlayer.isPlaying());
	}

	@Test
	public void repeatOneRepeatsTheTrack() throws Exception {
		final long[] ids = addTracks(3, 2);
		// Mode 1 replays the current track: after its 2 s end the same id plays again from near
		// the start, so position is under 2000 ms.
		mPlayer.setRepeatMode(1);
		mPlayer.open(ids, 1);
		idle(2500);
		assertEquals(ids[1], mPlayer.getMediaId());
		assertTrue(mPlayer.isPlaying());
		assertTrue(mPlayer.position() < 2000);
		// An explicit next still advances in repeat-one.
		mPlayer.next();
		assertEquals(ids[2], mPlayer.getMediaId());
	}

	@Test
	public void shufflePlaysEveryEntryOnceAndRestoresTheOrder() throws Exception {
		final long[] ids = addTracks(5, 2);
		mPlayer.open(ids, 2);
		// Turning shuffle on moves the current entry to the head of a shuffled queue, so position
		// becomes 0 while ids[2] keeps playing.
		mPlayer.setShuffleMode(1);
		assertEquals(ids[2], mPlayer.getMediaId());
		assertEquals(0, mPlayer.getQueuePosition());
		final long[] queue = mPlayer.getQueue();
		// The shuffled queue must be a permutation of ids; comparing a sorted copy with ids
		// assumes the inserted ids come back in ascending order.
		final long[] sorted = queue.clone();
		Arrays.sort(sorted);
		assertArrayEquals(ids, sorted);
		final HashSet<Long> played = new HashSet<Long>();
		// Five next calls walk the shuffled queue in its order, and each id turns up exactly once.
		for (int i = 0; i < ids.length; i++) {
			assertEquals(queue[i], mPlayer.getMediaId());
			played.add(mPlayer.getMediaId());
			mPlayer.next();
		}
		assertEquals(ids.length, played.size());

		mPlayer.setQueuePosition(3);
		final long current = mPlayer.getMediaId();
		// Turning shuffle off restores the original order and keeps the same entry current, now at
		// its index in ids.
		mPlayer.setShuffleMode(0);
		assertArrayEquals(ids, mPlayer.getQueue());
		assertEquals(current, ids[mPlayer.getQueuePosition()]);
	}

	@Test
	public void seekInPercentAndMs() throws Exception {
		mPlayer.open(new long[]{addTrack("long", 10)}, 0);
		// seekTo takes a percentage: 50 of a 10000 ms track gives 5000 ms.
		mPlayer.seekTo(50);
		// positions are milliseconds, as the controller and the seek gesture take them
		assertEquals(5000, mPlayer.position());
		mPlayer.seekToMs(7250);
		assertEquals(7250, mPlayer.position());
		// One second of playback from 7250 ms reaches 8250 ms, which is second 8.
		idle(1000);
		assertEquals(8, mPlayer.position() / 1000);
		// startSeek pauses playback, so three more seconds of looper time leave the position at
		// second 8.
		mPlayer.startSeek();
		assertFalse(mPlayer.isPlaying());
		assertEquals(0, PlayerService.getFft(new byte[128]));
		idle(3000);
		assertEquals(8, mPlayer.position() / 1000);
	}

	@Test
	public void widgetButtonsToggleAndUpdateTheWidgets() throws Exception {
		// 100-second tracks, so nothing ends by itself during the test.
		final long[] ids = addTracks(2, 100);
		mPlayer.open(ids, 0);
		mPlayer.pause();
		// Each TOGGLEPAUSE_ACTION flips between paused and playing.
		command(new Intent(PlayerService.TOGGLEPAUSE_ACTION));
		assertTrue(mPlayer.isPlaying());
		command(new Intent(PlayerService.TOGGLEPAUSE_ACTION));
		assertFalse(mPlayer.isPlaying());
		command(new Intent(PlayerService.NEXT_ACTION));
		assertEquals(1, mPlayer.getQueuePosition());
		command(new Intent(PlayerService.SHUFFLE_ACTION));
		assertEquals(1, mPlayer.getShuffleMode());
		// Each REPEAT_ACTION steps the mode; two steps from 0 reach 2.
		command(new Intent(PlayerService.REPEAT_ACTION));
		command(new Intent(PlayerService.REPEAT_ACTION));
		assertEquals(2, mPlayer.getRepeatMode());
		// A second SHUFFLE_ACTION turns shuffle off again, so PREVIOUS_ACTION moves to index 0 of
		// the original order.
		command(new Intent(PlayerService.SHUFFLE_ACTION));
		command(new Intent(PlayerService.PREVIOUS_ACTION));
		assertEquals(0, mPlayer.getQueuePosition());
		// Arms a sleep timer so the widgets' sleep extra can be compared with getSleepTime.
		mPlayer.setSleep(10);
		// An explicit-component intent carrying the command extra asks the service to send its
		// state to the widgets.
		command(new Intent(mApp, PlayerService.class).putExtra("command", MediaAppWidgetProvider.CMDAPPWIDGETUPDATE));

		// Each of the three widget sizes must have received its own UPDATE_WIDGET, addressed by
		// component class name and carrying the same state.
		for (Class<?> provider : new Class<?>[]{MediaAppWidgetProvider.class, MediaAppWidgetProvider_4x2.class, MediaAppWidgetProvider_4x4.class}) {
			final Intent update = lastWidgetUpdate(provider);
			assertNotNull(update);
			assertEquals("t0", update.getStringExtra("track"));
			assertEquals("Artist t0", update.getStringExtra("artist"));
			assertEquals("Album t0", update.getStringExtra("album"));
			assertEquals(1, update.getIntExtra("type", -1));
			assertEquals(2, update.getIntExtra("size", -1));
			assertEquals(0, update.getIntExtra("pos", -1));
			assertTrue(update.getBooleanExtra("playing", false));
			assertEquals(0, update.getIntExtra("loading", -1));
			assertEquals(2, update.getIntExtra("repeat", -1));
			assertEquals(0, update.getIntExtra("shuffle", -1));
			assertEquals(mPlayer.getSleepTime(), update.getLongExtra("sleep", 0));
			assertEquals(0, update.getIntExtra("theme", -1));
		}
	}

	@Test
	public void removedTracksLeaveTheQueue() throws Exception {
		final long[] ids = addTracks(3, 100);
		mPlayer.open(ids, 1);
		// The removals are bracketed by start/endRemoveTracks, and the queue is checked only after
		// idle(0) has run the pending main-looper work.
		mPlayer.startRemoveTracks();
		// Removes the playing entry and the one before it; the survivor ids[2] becomes current and
		// keeps playing.
		mPlayer.removeTrack(ids[1]);
		mPlayer.removeTrack(ids[0]);
		mPlayer.endRemoveTracks();
		idle(0);
		assertArrayEquals(new long[]{ids[2]}, mPlayer.getQueue());
		assertEquals(ids[2], mPlayer.getMediaId());
		assertTrue(mPlayer.isPlaying());
	}

	/** Waits for the stream connection, which runs on a worker thread. */
	private void waitLoading() throws InterruptedException {
		// Polls up to 500 times, 10 ms apart (about 5 s), running due looper tasks each round so
		// that work queued from the worker thread gets its turn.
		for (int i = 0; i < 500 && mPlayer.getStreamLoadingStatus() != 0; i++) {
			Thread.sleep(10);
			idle(0);
		}
		assertEquals(0, mPlayer.getStreamLoadingStatus());
	}

	@Test
	public void streamReadsIcyInfoAndReportsFailures() throws Exception {
		// Port 0 lets the system choose a free port, which is read back for base.
		final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/radio", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				ex.getResponseHeaders().add("icy-name", "Test FM");
				ex.getResponseHeaders().add("icy-genre", "Jazz");
				ex.getResponseHeaders().add("icy-url", "http://example.org");
				// With icy-metaint 16, every 16 audio bytes are followed, under the ICY protocol,
				// by a length byte counting 16-byte blocks and then that much metadata.
				ex.getResponseHeaders().add("icy-metaint", "16");
				ex.sendResponseHeaders(200, 0);
				// Zero-padded to 32 bytes, the size that the length byte 2 (2 x 16) announces.
				final byte[] meta = Arrays.copyOf("StreamTitle='Song A';".getBytes(), 32);
				final OutputStream out = ex.getResponseBody();
				// 100 rounds, each of 16 silent bytes, the length byte and the metadata block.
				for (int i = 0; i < 100; i++) {
					out.write(new byte[16]);
					out.write(2);
					out.write(meta);
				}
				out.close();
			}
		});
		server.start();
		final String base = "http://127.0.0.1:" + server.getAddress().getPort();
		try {
			mPlayer.open(base + "/radio");
			// Loading reads non-zero right after open, before the worker has connected.
			assertTrue(mPlayer.getStreamLoadingStatus() != 0);
			waitLoading();
			assertTrue(mPlayer.isPlaying());
			// Type 2 marks a stream, and a stream is not seekable.
			assertEquals(2, mPlayer.getType());
			assertFalse(PlayerService.isSeekable());
			assertEquals("Test FM", mPlayer.getStationName());
			assertEquals("Jazz", mPlayer.getStreamInfo());
			assertEquals("http://example.org", mPlayer.getStationURL());
			// The station headers are also written to the media database, keyed by the URL as
			// _data, with _is_audio 2.
			final Cursor c = mApp.getContentResolver().query(MediaStore.Media.EXTERNAL_CONTENT_URI,
					new String[]{"title", "s_genre", "s_url", "_is_audio"}, "_data=?", new String[]{base + "/radio"}, null);
			assertTrue(c.moveToFirst());
			assertEquals("Test FM", c.getString(0));
			assertEquals("Jazz", c.getString(1));
			assertEquals("http://example.org", c.getString(2));
			assertEquals(2, c.getInt(3));
			c.close();
			// The title comes from the metadata blocks after playback starts; each of up to 100
			// rounds advances the looper half a second.
			for (int i = 0; i < 100 && mPlayer.getStreamtitle() == null; i++) {
				Thread.sleep(10);
				idle(500);
			}
			assertEquals("Song A", mPlayer.getStreamtitle());

			final String[] error = new String[1];
			mPlayer.setErrorListener(new PlayerService.ErrorListener() {
				@Override
				public void dispError(String errorMsg) {
					error[0] = errorMsg;
				}
			});
			// No context serves this path, so the server answers with 404 and the listener is
			// expected to get a message.
			mPlayer.open(base + "/missing");
			waitLoading();
			assertNotNull(error[0]);
			assertFalse(mPlayer.isPlaying());
			error[0] = null;
			// play on a failed stream tries the connection again; it fails again and leaves no
			// station name.
			mPlayer.play(); // retry
			assertTrue(mPlayer.getStreamLoadingStatus() != 0);
			waitLoading();
			assertNotNull(error[0]);
			assertNull(mPlayer.getStationName());
		} finally {
			// Stops immediately, even when an assertion failed, freeing the port.
			server.stop(0);
		}
	}
}
