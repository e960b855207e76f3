/*
 * Serves a private SQLite database through content URIs under external/audio. Each URI is matched
 * to an index that picks, from TABLES, the table or view to read, the table to write and an id
 * filter taken from the URI. query, update and delete first resolve the match, then merge that
 * filter with the caller's selection through where and whereArgs; writes then notify NOTIFY_URI.
 * The helper is a static shared with MediaScanner, which writes to the same database directly.
 * openFile serves album image files whose paths are kept in album_art.
 */
package com.dalnorio.EqMediaPlayerLib;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * The own media database behind MediaStore. Selections and projections go to SQLite verbatim.
 * Every cursor watches NOTIFY_URI and every write (except media_thumb) notifies it, since a
 * change of meta also changes the album, artist, genre and playlist views.
 */
public class MediaProvider extends ContentProvider {
	/**
	 * Every query cursor is registered on this single URI, whatever path it came from, so one
	 * notification refreshes all open lists.
	 */
	static final Uri NOTIFY_URI = Uri.parse("content://" + Authority.CONTENT_AUTHORITY + "/external/audio");

	// the matches that need their own handling: their index in PATHS and TABLES
	private static final int MEDIA_THUMB = 2, GENRE_MEMBERS = 6, PLAYLIST_MEMBERS = 9, ALBUMART = 10, ALBUMART_ID = 11;
	/**
	 * A path's index is both its UriMatcher code and its row in TABLES, so the two arrays must
	 * keep the same length and order. "#" matches only a numeric segment.
	 */
	private static final String[] PATHS = {"media", "media/#", "media_thumb", "albums", "artists", "genres",
			"genres/#/members", "playlists", "playlists/#", "playlists/#/members", "albumart", "albumart/#"};
	// per path: table or view to query, table to write (null = read only), where taken from the uri
	private static final String[][] TABLES = {
		{"meta", "meta", null},
		{"meta", "meta", "_id=?"},
		{"meta", "meta", null},
		{"albums", null, null},
		{"artists", null, null},
		{"genres", "genres", null},
		{"audio_genres_members", "audio_genres_map", "genre_id=?"},
		{"playlists", "playlists", null},
		{"playlists", "playlists", "_id=?"},
		{"audio_playlists_members", "audio_playlists_map", "playlist_id=?"},
		{"album_art", "album_art", null},
		{"album_art", "album_art", "album_id=?"},
	};
	/**
	 * UriMatcher returns NO_MATCH (-1) for unknown URIs, which match() turns into an exception.
	 */
	private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		for (int i = 0; i < PATHS.length; i++) {
			sMatcher.addURI(Authority.CONTENT_AUTHORITY, "external/audio/" + PATHS[i], i);
		}
	}

	/**
	 * Run in array order by onCreate, so tables come before the views and triggers that refer to
	 * them. The albums and artists views group by the album_id and artist_id values that the
	 * scanner assigns. album_art is keyed by album_id, so an album has at most one image row.
	 */
	private static final String[] SCHEMA = {
		"CREATE TABLE meta (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE NOT NULL, title TEXT, title_key TEXT,"
				+ " artist TEXT, artist_id INTEGER, artist_key TEXT, album TEXT, album_id INTEGER, album_key TEXT, genre TEXT,"
				+ " track INTEGER, year INTEGER, duration INTEGER, mime_type TEXT, _is_audio INTEGER, bookmark INTEGER,"
				+ " v_thumb TEXT, s_genre TEXT, s_url TEXT, date_added INTEGER, date_modified INTEGER)",
		"CREATE TABLE genres (_id INTEGER PRIMARY KEY, name TEXT UNIQUE)",
		"CREATE TABLE audio_genres_map (_id INTEGER PRIMARY KEY, audio_id INTEGER NOT NULL, genre_id INTEGER NOT NULL,"
				+ " UNIQUE(audio_id, genre_id))",
		"CREATE TABLE playlists (_id INTEGER PRIMARY KEY, name TEXT)",
		"CREATE TABLE audio_playlists_map (_id INTEGER PRIMARY KEY, playlist_id INTEGER NOT NULL, play_order INTEGER,"
				+ " media_id INTEGER NOT NULL, is_audio INTEGER)",
		"CREATE TABLE album_art (album_id INTEGER PRIMARY KEY, _data TEXT)",
		"CREATE VIEW albums AS SELECT album_id AS _id, album, album_key, artist, artist_id, count(*) AS numsongs"
				+ " FROM meta WHERE _is_audio=1 GROUP BY album_id",
		"CREATE VIEW artists AS SELECT artist_id AS _id, artist, artist_key, count(DISTINCT album_id) AS number_of_albums,"
				+ " count(*) AS number_of_tracks FROM meta WHERE _is_audio=1 GROUP BY artist_id",
		"CREATE VIEW audio_genres_members AS SELECT meta.*, genre_id FROM meta JOIN audio_genres_map ON meta._id=audio_id",
		"CREATE VIEW audio_playlists_members AS SELECT m._id AS _id, playlist_id, play_order, media_id, is_audio, title,"
				+ " artist, album, album_id, duration, _data, mime_type FROM audio_playlists_map m JOIN meta ON meta._id=media_id",
		"CREATE TRIGGER meta_cleanup DELETE ON meta BEGIN DELETE FROM audio_genres_map WHERE audio_id=old._id;"
				+ " DELETE FROM audio_playlists_map WHERE media_id=old._id; END",
		"CREATE TRIGGER playlists_cleanup DELETE ON playlists BEGIN DELETE FROM audio_playlists_map WHERE playlist_id=old._id; END",
	};

	private static class DatabaseHelper extends SQLiteOpenHelper {
		final Context mContext;

		DatabaseHelper(Context context) {
			// onCreate runs only when media.db does not exist yet, so while the version stays 1
			// and onUpgrade does nothing, SCHEMA changes never reach a database that already
			// exists.
			super(context, "media.db", null, 1);
			mContext = context;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			for (String sql : SCHEMA) {
				db.execSQL(sql);
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
	}

	/**
	 * Read and replaced only inside the synchronized getDatabase.
	 */
	private static DatabaseHelper sHelper;

	/**
	 * The one database of the process, shared with MediaScanner. A new Application (as in tests)
	 * gets a new helper.
	 */
	static synchronized SQLiteDatabase getDatabase(Context context) {
		// The helper is compared by application context, so an activity and a service of the same
		// process get the same helper.
		Context app = context.getApplicationContext();
		if (sHelper == null || sHelper.mContext != app) {
			sHelper = new DatabaseHelper(app);
		}
		// The first call opens or creates the file and runs onCreate; later calls return the open
		// database.
		return sHelper.getWritableDatabase();
	}

	@Override
	public boolean onCreate() {
		// No setup here; the database is opened on the first request through getDatabase.
		return true;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	private static int match(Uri uri) {
		// Any URI outside PATHS is rejected here, before any table is touched.
		int match = sMatcher.match(uri);
		if (match < 0) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return match;
	}

	private static String writeTable(int match, Uri uri) {
		// The albums and artists views have no write table, so insert, update and delete on their
		// URIs throw UnsupportedOperationException.
		if (TABLES[match][1] == null) {
			throw new UnsupportedOperationException("Read only URI " + uri);
		}
		return TABLES[match][1];
	}

	// the id in the uri: the last segment, or the one before "members"
	private static String uriArg(int match, Uri uri) {
		// For .../external/audio/genres/7/members the segments are external, audio, genres, 7,
		// members, so index 3 gives "7". For .../playlists/5 or .../albumart/12 the last segment,
		// "5" or "12", is used.
		return (match == GENRE_MEMBERS || match == PLAYLIST_MEMBERS) ? uri.getPathSegments().get(3) : uri.getLastPathSegment();
	}

	/**
	 * The URI filter comes first so that its placeholder binds the first argument. The caller's
	 * selection is wrapped in parentheses so an OR inside it stays bound: playlists/5 with
	 * "name=?" gives "_id=? AND (name=?)".
	 */
	private static String where(int match, String selection) {
		String uriWhere = TABLES[match][2];
		if (TextUtils.isEmpty(selection)) {
			return uriWhere;
		}
		return uriWhere == null ? selection : uriWhere + " AND (" + selection + ")";
	}

	/**
	 * Without a URI filter the caller's array passes through unchanged, even when it is null.
	 * Otherwise the URI id is put in front: {"x"} on playlists/5 becomes {"5", "x"}, matching the
	 * order built by where.
	 */
	private static String[] whereArgs(int match, Uri uri, String[] selectionArgs) {
		if (TABLES[match][2] == null) {
			return selectionArgs;
		}
		int size = selectionArgs == null ? 0 : selectionArgs.length;
		String[] args = new String[size + 1];
		args[0] = uriArg(match, uri);
		if (size > 0) {
			System.arraycopy(selectionArgs, 0, args, 1, size);
		}
		return args;
	}

	private void notifyChange(int match) {
		// The thumb path still writes the meta table, so cursors on meta are not refreshed by
		// v_thumb changes made through it.
		if (match != MEDIA_THUMB) {
			getContext().getContentResolver().notifyChange(NOTIFY_URI, null);
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		int match = match(uri);
		// No grouping is applied; projection and sortOrder go to SQLite as given.
		Cursor c = getDatabase(getContext()).query(TABLES[match][0], projection, where(match, selection),
				whereArgs(match, uri, selectionArgs), null, null, sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), NOTIFY_URI);
		return c;
	}

	/**
	 * Shared by insert and bulkInsert, so that bulk rows share one transaction and the URI is
	 * notified only once.
	 */
	private static long insert(SQLiteDatabase db, int match, Uri uri, ContentValues values) {
		String table = writeTable(match, uri);
		// A copy, so that adding the URI's id does not change the caller's ContentValues.
		values = new ContentValues(values);
		// On a members URI the id from the path fills the foreign key, unless the caller already
		// supplied one.
		if (match == GENRE_MEMBERS && !values.containsKey("genre_id")) {
			values.put("genre_id", uriArg(match, uri));
		} else if (match == PLAYLIST_MEMBERS && !values.containsKey("playlist_id")) {
			values.put("playlist_id", uriArg(match, uri));
		}
		// an album has one image: a new one replaces the old row
		return db.insertWithOnConflict(table, null, values,
				match == ALBUMART ? SQLiteDatabase.CONFLICT_REPLACE : SQLiteDatabase.CONFLICT_ABORT);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		int match = match(uri);
		long id = insert(getDatabase(getContext()), match, uri, values);
		notifyChange(match);
		// The new row id is appended to the request URI, for example .../playlists becomes
		// .../playlists/3.
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		int match = match(uri);
		SQLiteDatabase db = getDatabase(getContext());
		// If any row throws, endTransaction runs without success, every row is rolled back and no
		// notification is sent.
		db.beginTransaction();
		try {
			for (ContentValues v : values) {
				insert(db, match, uri, v);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		notifyChange(match);
		// This is reached only when no insert threw, so the count equals the number of rows given.
		return values.length;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int match = match(uri);
		// where and whereArgs are built from the same match, so the URI id always binds to the
		// first placeholder.
		int count = getDatabase(getContext()).update(writeTable(match, uri), values, where(match, selection),
				whereArgs(match, uri, selectionArgs));
		notifyChange(match);
		return count;
	}

	/** Deleting meta rows also deletes their genre and playlist map rows (trigger meta_cleanup). */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int match = match(uri);
		// A write table is required here too, so deleting through the albums or artists view
		// throws.
		int count = getDatabase(getContext()).delete(writeTable(match, uri), where(match, selection),
				whereArgs(match, uri, selectionArgs));
		notifyChange(match);
		return count;
	}

	/** ALBUMART_URI/#albumId: the album's image, read only. */
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// Only albumart/<id> is served. The mode is not checked: the file is always opened read
		// only.
		if (sMatcher.match(uri) != ALBUMART_ID) {
			throw new FileNotFoundException(uri.toString());
		}
		String path = null;
		Cursor c = getDatabase(getContext()).query("album_art", new String[]{"_data"}, "album_id=?",
				new String[]{uri.getLastPathSegment()}, null, null, null);
		try {
			// album_id is the primary key, so there is at most one row.
			if (c.moveToFirst()) {
				path = c.getString(0);
			}
		} finally {
			c.close();
		}
		if (path == null) {
			throw new FileNotFoundException(uri.toString());
		}
		// Fails with FileNotFoundException when the stored file no longer exists.
		return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
	}
}
