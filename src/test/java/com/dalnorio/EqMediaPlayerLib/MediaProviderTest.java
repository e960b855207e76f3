/*
 * Exercises MediaProvider through a ContentResolver under Robolectric, registering the provider
 * before each test. Small helpers build the rows the tests need. values turns alternating key and
 * value arguments into ContentValues. insert returns the id parsed from the Uri the resolver gives
 * back. media and genre add a media row, or a genre with one member, and count runs a count( * )
 * projection. The tests cover the returned id, the genre filter query, bulk inserts of playlist
 * members, removal of map rows when media is deleted, and album art lookup by album id.
 */
package com.dalnorio.EqMediaPlayerLib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MediaProviderTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final ContentResolver resolver = context.getContentResolver();

	@Before
	public void setUp() {
		Robolectric.setupContentProvider(MediaProvider.class, Authority.CONTENT_AUTHORITY);
	}

	/**
	 * Keys sit at even indexes and their values at the next odd index, and each value is stored as
	 * its String.valueOf text, so ("_is_audio", 1) puts "1". An odd-length argument list throws
	 * ArrayIndexOutOfBoundsException when reading the value for the last key.
	 */
	private static ContentValues values(Object... keysAndValues) {
		ContentValues values = new ContentValues();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			values.put((String) keysAndValues[i], String.valueOf(keysAndValues[i + 1]));
		}
		return values;
	}

	private long insert(Uri uri, Object... keysAndValues) {
		// parseId reads the last path segment of the Uri that insert returns, which is the new
		// row's id.
		return ContentUris.parseId(resolver.insert(uri, values(keysAndValues)));
	}

	private long media(String path, int isAudio) {
		// The path also serves as the title; isAudio is 1 for an audio row and 0 for any other, as
		// the genre test uses it.
		return insert(MediaStore.Media.EXTERNAL_CONTENT_URI, "_data", path, "title", path, "_is_audio", isAudio);
	}

	private long genre(String name, long mediaId) {
		// The genre row is inserted first because its id is needed to build the members Uri that
		// links mediaId to it.
		long id = insert(MediaStore.Genres.EXTERNAL_CONTENT_URI, "name", name);
		insert(MediaStore.Genres.Members.getContentUri("external", id), "audio_id", mediaId);
		return id;
	}

	private int count(Uri uri, String selection) {
		// The projection is an aggregate, so the cursor has one row whose first column is the
		// count; a null selection counts every row.
		Cursor c = resolver.query(uri, new String[]{"count( * )"}, selection, null, null);
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		return n;
	}

	@Test
	public void insertReturnsTheNewIdAsLastSegment() {
		Uri uri = resolver.insert(MediaStore.Playlists.EXTERNAL_CONTENT_URI, values("name", "Mix"));
		Cursor c = resolver.query(MediaStore.Playlists.EXTERNAL_CONTENT_URI, new String[]{"_id"}, "name=?",
				new String[]{"Mix"}, "name");
		c.moveToFirst();
		// The id at the end of the returned Uri must equal the _id that a query by the same name
		// finds.
		assertEquals(c.getLong(0), Long.parseLong(uri.getLastPathSegment()));
		c.close();
	}

	@Test
	public void genreWhereQueryListsOnlyNamedGenresWithAudio() {
		// Four genres are set up: Rock with an audio member, Clips whose only member is not audio,
		// an empty name with audio, and Empty with no members, so only Rock may pass
		// getGenreWhereQuery.
		long rock = genre("Rock", media("/m/a.mp3", 1));
		genre("Clips", media("/m/b.mp4", 0));
		genre("", media("/m/c.mp3", 1));
		insert(MediaStore.Genres.EXTERNAL_CONTENT_URI, "name", "Empty");

		Cursor c = resolver.query(MediaStore.Genres.EXTERNAL_CONTENT_URI, new String[]{"_id", "name"},
				Genres.getGenreWhereQuery(), null, "name");
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals(rock, c.getLong(0));
		c.close();
	}

	@Test
	public void countOfPlaylistMembersFollowsBulkInsert() {
		long pl = insert(MediaStore.Playlists.EXTERNAL_CONTENT_URI, "name", "Mix");
		Uri members = MediaStore.Playlists.Members.getContentUri("external", pl);
		ContentValues[] rows = new ContentValues[3];
		for (int i = 0; i < rows.length; i++) {
			// Each row gets its own newly inserted media id and play_order 0, 1 and 2.
			rows[i] = values("playlist_id", pl, "play_order", i, "media_id", media("/m/" + i + ".mp3", 1), "is_audio", 1);
		}
		// bulkInsert returns the number of rows added, and the count over the same members Uri
		// must then see all three.
		assertEquals(3, resolver.bulkInsert(members, rows));
		assertEquals(3, count(members, null));
	}

	@Test
	public void deletingMediaDeletesItsGenreAndPlaylistRows() {
		long a = media("/m/a.mp3", 1);
		long b = media("/m/b.mp3", 1);
		genre("Rock", a);
		long pl = insert(MediaStore.Playlists.EXTERNAL_CONTENT_URI, "name", "Mix");
		Uri members = MediaStore.Playlists.Members.getContentUri("external", pl);
		insert(members, "media_id", a, "play_order", 0, "is_audio", 1);
		insert(members, "media_id", b, "play_order", 1, "is_audio", 1);

		// Only a is deleted, so its genre link and its playlist entry must go while b's playlist
		// row stays.
		resolver.delete(MediaStore.Media.EXTERNAL_CONTENT_URI, "_id IN ( " + a + " )", null);

		// The map tables are read straight from the provider's database, since no Uri was queried
		// for those rows.
		assertEquals(0, DatabaseUtils.longForQuery(MediaProvider.getDatabase(context),
				"SELECT count(*) FROM audio_genres_map", null));
		assertEquals(1, DatabaseUtils.longForQuery(MediaProvider.getDatabase(context),
				"SELECT count(*) FROM audio_playlists_map", null));
	}

	@Test
	public void albumArtOpensTheLastImageSetForTheAlbum() throws Exception {
		File first = new File(context.getFilesDir(), "first.jpg");
		File second = new File(context.getFilesDir(), "second.jpg");
		Files.write(first.toPath(), "first".getBytes(StandardCharsets.UTF_8));
		Files.write(second.toPath(), "second".getBytes(StandardCharsets.UTF_8));
		// Both rows name album 7, and opening album 7 must yield the contents of the second file,
		// so the later row wins.
		insert(MediaStore.ALBUMART_URI, "album_id", 7, "_data", first.getPath());
		insert(MediaStore.ALBUMART_URI, "album_id", 7, "_data", second.getPath());

		InputStream in = resolver.openInputStream(ContentUris.withAppendedId(MediaStore.ALBUMART_URI, 7));
		assertEquals("second", new String(in.readAllBytes(), StandardCharsets.UTF_8));
		in.close();
		try {
			// Album 8 has no art row, so opening it must throw FileNotFoundException; reaching
			// fail means no exception was thrown.
			resolver.openInputStream(ContentUris.withAppendedId(MediaStore.ALBUMART_URI, 8)).close();
			fail("album 8 has no art");
		} catch (FileNotFoundException expected) {
		}
	}
}
