/*
 * Runs the MediaScanner service over folders of generated WAV files and checks what it stores
 * through MediaProvider. scan starts the service with an intent and keeps draining the main looper
 * while reading the app's sent broadcasts. It returns on END_SCAN and fails on FAILED_SCAN or
 * after 20 seconds. scanPath builds that intent for one folder, and paths lists the stored _data
 * values in sorted order. The tests check the columns taken from tags and that a second scan drops
 * rows whose files are gone.
 */
package com.dalnorio.EqMediaPlayerLib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MediaScannerTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final ContentResolver resolver = app.getContentResolver();

	@Before
	public void setUp() {
		Robolectric.setupContentProvider(MediaProvider.class, Authority.CONTENT_AUTHORITY);
	}

	private static File wav(File dir, String name, String title) throws Exception {
		// Only the title varies between files; the artist, album, genre and the number read back
		// later as the track are the same for every file, and a null title gives a file with no
		// title tag.
		return TestMedia.wav(dir, name, title, "Artist", "Album", "Rock", 3);
	}

	private void scan(Intent intent) throws InterruptedException {
		// Earlier broadcasts are cleared first so that an END_SCAN left over from a previous scan
		// cannot end this wait.
		shadowOf(app).clearBroadcastIntents();
		Robolectric.buildService(MediaScanner.class, intent).create().startCommand(0, 1);
		long end = System.currentTimeMillis() + 20000;
		for (;;) {
			// Idling runs queued main-thread work; the loop then checks the broadcasts so far and
			// sleeps 20 ms before polling again.
			shadowOf(Looper.getMainLooper()).idle();
			for (Intent sent : shadowOf(app).getBroadcastIntents()) {
				if (MediaScanner.END_SCAN.equals(sent.getAction())) {
					return;
				}
				assertFalse(MediaScanner.FAILED_SCAN.equals(sent.getAction()));
			}
			// Each pass checks the deadline, so a scan that never broadcasts its end fails after
			// 20 s instead of hanging.
			assertTrue("scan timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	private void scanPath(File dir) throws InterruptedException {
		scan(new Intent(app, MediaScanner.class).putExtra("path", dir.getPath()).putExtra("pref", false));
	}

	private List<String> paths() {
		List<String> list = new ArrayList<String>();
		Cursor c = resolver.query(MediaStore.Media.EXTERNAL_CONTENT_URI, new String[]{"_data"}, null, null, "_data");
		while (c.moveToNext()) {
			list.add(c.getString(0));
		}
		c.close();
		return list;
	}

	@Test
	public void scanOfAFolderFillsMetaFromTheTags() throws Exception {
		File dir = new File(app.getFilesDir(), "music");
		File song = wav(dir, "song.wav", "Song");
		// plain.wav has no title, so the scanner must fall back to the file name without its
		// extension and to "<unknown>" for the artist.
		wav(dir, "plain.wav", null);

		scanPath(dir);

		// Sorting by title_key puts "plain" before "Song" because the key is lowercased, as the
		// "song" value in column 8 shows.
		Cursor c = resolver.query(MediaStore.Media.EXTERNAL_CONTENT_URI, new String[]{"title", "artist", "album", "genre",
				"track", "duration", "_is_audio", "mime_type", "title_key", "_data"}, null, null, "title_key");
		assertEquals(2, c.getCount());
		c.moveToFirst();
		assertEquals("plain", c.getString(0));
		assertEquals("<unknown>", c.getString(1));
		c.moveToNext();
		assertEquals("Song", c.getString(0));
		assertEquals("Artist", c.getString(1));
		assertEquals("Album", c.getString(2));
		assertEquals("Rock", c.getString(3));
		assertEquals(3, c.getInt(4));
		// Duration is stored in milliseconds, 1000 for this file.
		assertEquals(1000, c.getLong(5));
		assertEquals(1, c.getInt(6));
		assertEquals("song", c.getString(8));
		assertEquals(song.getPath(), c.getString(9));
		c.close();
		// The genre tag must also create a genre that has the song as a member, so the genre
		// filter lists Rock.
		c = resolver.query(MediaStore.Genres.EXTERNAL_CONTENT_URI, new String[]{"name"}, Genres.getGenreWhereQuery(), null, null);
		assertTrue(c.moveToFirst());
		assertEquals("Rock", c.getString(0));
		c.close();
	}

	@Test
	public void removedFileIsPurged() throws Exception {
		File dir = new File(app.getFilesDir(), "music");
		File gone = wav(dir, "gone.wav", null);
		File kept = wav(dir, "kept.wav", null);
		scanPath(dir);
		// The file is deleted only after the first scan, so the second scan meets a stored row
		// whose file no longer exists.
		assertTrue(gone.delete());

		scanPath(dir);

		// Only the kept file's path remains after the second scan.
		assertEquals(List.of(kept.getPath()), paths());
	}
}
