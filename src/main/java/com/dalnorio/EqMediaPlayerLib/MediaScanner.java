/*
 * Turns each start intent into a ScanTask queued on one static single-thread executor, so scans
 * run strictly one after another while mScanCount counts the unfinished ones. A scan first deletes
 * the rows of missing or deselected files in one transaction, then collects media files, then
 * writes each file's meta row and genre link through scanFile, publishing progress to the
 * listeners registered on the binder. It finishes by pruning album art and notifying NOTIFY_URI.
 * Tags and covers come from the native methods, and all writes go straight to MediaProvider's
 * shared database.
 */
package com.dalnorio.EqMediaPlayerLib;

import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteFullException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Fills the own media database (table meta and its genre map) from the files on storage.
 * Start extras: "pref"=true scans the folders saved in the preferences (ScanFolerListAdapter),
 * "path" scans the files of one folder, "ids" re-reads the tags of those rows. Each scan also
 * drops the rows of files that are gone, and with "pref" the rows of folders the user deselected.
 * The end is broadcast as END_SCAN, a full disk as FAILED_SCAN.
 */
public class MediaScanner extends Service {
	public static final String END_SCAN = Authority.CONTENT_AUTHORITY + ".endscan";
	public static final String FAILED_SCAN = Authority.CONTENT_AUTHORITY + ".failedscan";
	/**
	 * Untagged files all get this text, and so the same key, which groups them under one artist_id
	 * and one album_id.
	 */
	private static final String UNKNOWN = "<unknown>";
	// scans run one after another, apart from the AsyncTasks of the screens
	private static final Executor sExecutor = Executors.newSingleThreadExecutor();

	/** Progress of the running scan, called on the main thread. */
	public interface ScanChangeListener {
		/**
		 * Called once at the start of a scan with the number of files, before any changePos.
		 */
		void setTotalNum(int max);
		/**
		 * Receives 1 for the first file written, up to the total.
		 */
		void changePos(int currentPos);
	}

	/**
	 * Returned from onBind. Its methods read the service's fields, so one binder serves every
	 * bound client.
	 */
	public class MediaScannerIF extends Binder {
		public void setListener(ScanChangeListener listener) {
			// Adding a listener twice is ignored, so it is never called twice for one update.
			if (!mListeners.contains(listener)) {
				mListeners.add(listener);
			}
		}
		public void removeListener(ScanChangeListener listener) {
			mListeners.remove(listener);
		}
		public boolean isScan() {
			// True from onStartCommand until the last queued task has reached onPostExecute.
			return mScanCount > 0;
		}
		public int getTotalNum() {
			return mTotalNum;
		}
		public int getCurrentNum() {
			return mCurrentNum;
		}
	}

	private final MediaScannerIF mBinder = new MediaScannerIF();
	private final ArrayList<ScanChangeListener> mListeners = new ArrayList<ScanChangeListener>();
	private int mScanCount = 0;	// started scans not finished yet (main thread)
	/**
	 * Volatile because it is written on the executor thread and read through the binder from other
	 * threads.
	 */
	private volatile int mTotalNum = 0;
	private volatile int mCurrentNum = 0;

	/**
	 * Tag reader of the MetaData library: reports each tag of the file through
	 * client.handleStringTag(name, value) with the names title, artist, album, genre, track, year
	 * and duration (ms). Returns false when the file can't be read.
	 */
	private static native boolean processFile(String path, MediaScannerClient client);
	/** The embedded cover image of the file (the encoded image bytes), or null. */
	private static native byte[] getAlbumArt(String path);

	@Override
	public void onCreate() {
		super.onCreate();
		Utils.load();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent starts no scan; the service stops for that start id.
		if (intent == null) {
			stopSelf(startId);
		} else {
			// Counted before the task is queued, so isScan is already true while the task waits
			// behind earlier scans.
			++mScanCount;
			new ScanTask(intent, startId).executeOnExecutor(sExecutor);
		}
		// A killed service is not restarted, so scans still queued at that time are lost.
		return START_NOT_STICKY;
	}

	private class ScanTask extends AsyncTask<Void, Integer, Boolean> {
		private final boolean mbPref;
		private final String mPath;
		private final long[] mIds;
		private final int mStartId;

		ScanTask(Intent intent, int startId) {
			mbPref = intent.getBooleanExtra("pref", false);
			mPath = intent.getStringExtra("path");
			mIds = intent.getLongArrayExtra("ids");
			mStartId = startId;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// Only a full disk or a disk I/O error ends as FAILED_SCAN; any other exception
			// propagates out of the task.
			try {
				scan();
				return true;
			} catch (SQLiteFullException e) {
				return false;
			} catch (SQLiteDiskIOException e) {
				return false;
			}
		}

		// values: total, position (0 = start)
		@Override
		protected void onProgressUpdate(Integer... values) {
			// Iterates a copy, so a listener can remove itself inside its callback.
			for (ScanChangeListener listener : new ArrayList<ScanChangeListener>(mListeners)) {
				// A scan of 3 files publishes (3,0), (3,1), (3,2), (3,3): the first calls
				// setTotalNum(3), the rest call changePos.
				if (values[1] == 0) {
					listener.setTotalNum(values[0]);
				} else {
					listener.changePos(values[1]);
				}
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			--mScanCount;
			sendBroadcast(new Intent(result ? END_SCAN : FAILED_SCAN));
			// stopSelf with a start id stops the service only if no later start has come in, so an
			// earlier scan finishing does not stop a later queued one.
			stopSelf(mStartId);
		}

		private void scan() {
			// The provider's database, written directly, so none of these writes notify observers
			// until the end.
			SQLiteDatabase db = MediaProvider.getDatabase(MediaScanner.this);
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplication());
			ArrayList<String> dirs = new ArrayList<String>();
			ArrayList<String> delDirs = new ArrayList<String>();
			// With neither "pref" nor "path", dirs stays empty and only the "ids" rows, or
			// nothing, are handled.
			if (mbPref) {
				getPrefDirs(pref, dirs, delDirs);
			} else if (mPath != null) {
				// getPath drops a trailing slash, so the folder compares equal to File.getParent
				// of the rows below.
				dirs.add(new File(mPath).getPath());
			}
			HashSet<Long> ids = new HashSet<Long>();
			if (mIds != null) {
				for (long id : mIds) {
					ids.add(id);
				}
			}
			// rows to drop, and with "ids" the files to re-read
			LinkedHashSet<File> files = new LinkedHashSet<File>();
			ArrayList<Long> dels = new ArrayList<Long>();
			// Rows with _is_audio 2 (streams) are never dropped or re-read here.
			Cursor c = db.rawQuery("SELECT _id, _data FROM meta WHERE _is_audio!=2", null);
			try {
				while (c.moveToNext()) {
					File file = new File(c.getString(1));
					String path = file.getPath();
					// With "ids" only the listed rows count, with "pref" every row counts, and
					// with "path" only files directly in that folder count: for /sdcard/Music,
					// /sdcard/Music/a.mp3 is checked but /sdcard/Music/x/b.mp3 is not.
					if (mIds != null ? !ids.contains(c.getLong(0)) : !mbPref && !dirs.contains(file.getParent())) {
						continue;
					}
					// A file inside a deselected folder is kept when it also lies inside a scanned
					// one. Outside "pref" mode delDirs is empty, so only missing files are
					// dropped.
					if (!file.exists() || (isInside(path, delDirs) && !isInside(path, dirs))) {
						dels.add(c.getLong(0));
					} else if (mIds != null) {
						// In "ids" mode an existing file goes to the front of the list, to be
						// re-read with bForce.
						files.add(file);
					}
				}
			} finally {
				c.close();
			}
			// The meta_cleanup trigger removes the genre and playlist links of each deleted row
			// inside the same transaction.
			db.beginTransaction();
			try {
				for (long id : dels) {
					db.delete("meta", "_id=?", new String[]{String.valueOf(id)});
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			// Only "pref" scans recurse. The LinkedHashSet keeps the first position of a file
			// reached through overlapping folders and drops the repeats.
			for (String dir : dirs) {
				collect(new File(dir), files, mbPref);
			}
			mTotalNum = files.size();
			mCurrentNum = 0;
			publishProgress(mTotalNum, 0);
			for (File file : files) {
				// Files are re-read regardless of their date only in "ids" mode; otherwise an
				// unchanged date_modified skips the file.
				scanFile(db, file, mIds != null);
				publishProgress(mTotalNum, ++mCurrentNum);
			}
			ContentResolver resolver = getContentResolver();
			// Runs after all rows are written, so the art of albums that lost their last song is
			// deleted.
			cleanUpAlbumArt(MediaScanner.this, resolver);
			PrefUtils.clearFirstScan(pref);
			// The single notification for the whole scan, since the direct database writes above
			// sent none.
			resolver.notifyChange(MediaProvider.NOTIFY_URI, null);
		}
	}

	/**
	 * The folders to scan and the deselected ones, as ScanFolerListAdapter saves them: root 0 under
	 * the plain keys, the other roots under keys with their path; a null scan_dir means the whole
	 * root, "" none. Custom paths are always scanned.
	 */
	private void getPrefDirs(SharedPreferences pref, ArrayList<String> dirs, ArrayList<String> delDirs) {
		// Root 0 uses the plain preference keys, while every other root uses the keys that carry
		// its path.
		ArrayList<String> roots = ScanFolerListAdapter.getStorageDirectories(this);
		for (int i = 0; i < roots.size(); i++) {
			String root = roots.get(i);
			boolean bEnabled = i == 0 ? PrefUtils.isEnableScanDir(pref) : PrefUtils.isEnableScanDir(pref, root);
			String scanDir = i == 0 ? PrefUtils.getScanDir(pref) : PrefUtils.getScanDir(pref, root);
			ArrayList<String> names = i == 0 ? PrefUtils.getScanList(pref) : PrefUtils.getScanList(pref, root);
			ArrayList<String> delNames = i == 0 ? PrefUtils.getDelScanList(pref) : PrefUtils.getDelScanList(pref, root);
			// An enabled root with a null scan dir is scanned whole. Otherwise only its listed
			// subfolders are scanned. A disabled root adds nothing to scan, but its deselected
			// folders still count.
			if (bEnabled && scanDir == null) {
				dirs.add(new File(root).getPath());
			} else if (bEnabled && names != null) {
				for (String name : names) {
					dirs.add(new File(root, name).getPath());
				}
			}
			if (delNames != null) {
				for (String name : delNames) {
					delDirs.add(new File(root, name).getPath());
				}
			}
		}
		for (String dir : ScanFolerListAdapter.getCustomStorageDirectories(pref)) {
			dirs.add(new File(dir).getPath());
		}
		String delCustom = PrefUtils.getDelCustomScanDir(pref);
		if (!TextUtils.isEmpty(delCustom)) {
			// The deselected custom folders are stored as one colon-separated string.
			for (String dir : delCustom.split(":")) {
				delDirs.add(new File(dir).getPath());
			}
		}
	}

	/**
	 * The trailing "/" keeps /sdcard/Music2/a.mp3 out of /sdcard/Music, and it means the folder
	 * path itself is never inside.
	 */
	private static boolean isInside(String path, ArrayList<String> dirs) {
		for (String dir : dirs) {
			if (path.startsWith(dir + "/")) {
				return true;
			}
		}
		return false;
	}

	// the media files of dir; with bRecursive also those of its subfolders (hidden ones skipped)
	private static void collect(File dir, LinkedHashSet<File> files, boolean bRecursive) {
		// listFiles gives null for a folder that cannot be read or is not a directory, and that
		// folder is skipped.
		File[] list = dir.listFiles();
		if (list == null) {
			return;
		}
		// Sorting by path gives a stable scan and progress order.
		Arrays.sort(list);
		for (File file : list) {
			if (file.isDirectory()) {
				// Only folders starting with "." are skipped; files starting with "." are still
				// collected.
				if (bRecursive && !file.getName().startsWith(".")) {
					collect(file, files, true);
				}
			} else if (MediaFile.getType(file) != MediaFile.TYPE_NONE) {
				files.add(file);
			}
		}
	}

	private static String key(String name) {
		// "The Band " and "the band" give the same key and so share an artist or album id.
		return name.trim().toLowerCase(Locale.ROOT);
	}

	// the leading number of a tag ("3/12" -> 3, "2004-05-01" -> 2004), or null
	private static Long number(String value) {
		// At most 18 digits are read, so Long.valueOf never overflows: "12345678901234567890"
		// gives 123456789012345678. " 7 " gives 7, and "abc" or null gives null.
		int end = 0;
		value = value == null ? "" : value.trim();
		while (end < value.length() && end < 18 && Character.isDigit(value.charAt(end))) {
			++end;
		}
		return end == 0 ? null : Long.valueOf(value.substring(0, end));
	}

	// the artist_id / album_id of rows with this key, else a new one
	private static long nameId(SQLiteDatabase db, String column, String key) {
		// Returns the id of any row with the same key, else the largest id plus one (1 on an empty
		// table): with album ids 1 to 4 a new album key gets 5. It is called inside scanFile's
		// transaction, so the lookup and the insert that uses the id happen together.
		return DatabaseUtils.longForQuery(db, "SELECT ifnull((SELECT " + column + "_id FROM meta WHERE " + column
				+ "_key=? LIMIT 1), (SELECT ifnull(max(" + column + "_id), 0) + 1 FROM meta))", new String[]{key});
	}

	/** Writes the meta row of file (new or changed, or every time with bForce) and its genre. */
	private void scanFile(SQLiteDatabase db, File file, boolean bForce) {
		String path = file.getPath();
		// In seconds, the unit stored in date_modified and compared below.
		long modified = file.lastModified() / 1000;
		long id = -1;
		Cursor c = db.rawQuery("SELECT _id, date_modified FROM meta WHERE _data=?", new String[]{path});
		try {
			if (c.moveToFirst()) {
				// A file whose stored date matches is left as it is unless forced.
				if (!bForce && c.getLong(1) == modified) {
					return;
				}
				id = c.getLong(0);
			}
		} finally {
			c.close();
		}
		final HashMap<String, String> tags = new HashMap<String, String>();
		// The result is not checked, so a file it cannot read still gets a row built from its
		// name, with unknown artist and album.
		processFile(path, new MediaScannerClient() {
			@Override
			public void handleStringTag(String name, String value) {
				// Blank tags are dropped, so the defaults below apply to them.
				if (value != null && value.trim().length() > 0) {
					tags.put(name, value.trim());
				}
			}
		});
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		// "01 Song.flac" gives "01 Song". With dot > 0 a name like ".mp3" keeps its whole name.
		String title = tags.containsKey("title") ? tags.get("title") : (dot > 0 ? name.substring(0, dot) : name);
		String artist = tags.containsKey("artist") ? tags.get("artist") : UNKNOWN;
		String album = tags.containsKey("album") ? tags.get("album") : UNKNOWN;
		String genre = tags.get("genre");
		int type = MediaFile.getType(file);
		ContentValues values = new ContentValues();
		values.put("_data", path);
		values.put("title", title);
		values.put("title_key", key(title));
		values.put("artist", artist);
		values.put("artist_key", key(artist));
		values.put("album", album);
		values.put("album_key", key(album));
		values.put("genre", genre);
		values.put("track", number(tags.get("track")));
		values.put("year", number(tags.get("year")));
		Long duration = number(tags.get("duration"));
		// A missing duration is stored as 0 rather than null.
		values.put("duration", duration == null ? 0 : duration);
		values.put("mime_type", MediaFile.getMimeType(path));
		values.put("_is_audio", type);
		values.put("date_modified", modified);
		long albumId;
		// The id lookups, the meta write and the genre link commit together or not at all.
		db.beginTransaction();
		try {
			values.put("artist_id", nameId(db, "artist", key(artist)));
			albumId = nameId(db, "album", key(album));
			values.put("album_id", albumId);
			if (id < 0) {
				// Set only on insert; an update keeps the first date_added.
				values.put("date_added", System.currentTimeMillis() / 1000);
				id = db.insertOrThrow("meta", null, values);
			} else {
				db.update("meta", values, "_id=?", new String[]{String.valueOf(id)});
			}
			// The old link is removed first, so a changed or removed genre tag replaces it. Each
			// file has at most one genre.
			db.delete("audio_genres_map", "audio_id=?", new String[]{String.valueOf(id)});
			if (genre != null) {
				// -1 stands for no row; inserted ids are positive.
				long genreId = DatabaseUtils.longForQuery(db, "SELECT ifnull((SELECT _id FROM genres WHERE name=?), -1)",
						new String[]{genre});
				ContentValues map = new ContentValues();
				if (genreId < 0) {
					map.put("name", genre);
					genreId = db.insertOrThrow("genres", null, map);
					// Cleared so that the genre name is not written into the map table.
					map.clear();
				}
				map.put("audio_id", id);
				map.put("genre_id", genreId);
				db.insertOrThrow("audio_genres_map", null, map);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		// Only audio files supply album art; this runs after the meta transaction has committed.
		if (type == MediaFile.TYPE_AUDIO) {
			saveAlbumArt(db, albumId, path);
		}
	}

	// an album without art gets the cover embedded in this file, as a file under album_art
	private void saveAlbumArt(SQLiteDatabase db, long albumId, String path) {
		// An album that already has art keeps it, so the first audio file of the album scanned
		// with a decodable cover provides the image.
		if (DatabaseUtils.longForQuery(db, "SELECT count(*) FROM album_art WHERE album_id=?",
				new String[]{String.valueOf(albumId)}) > 0) {
			return;
		}
		byte[] art = getAlbumArt(path);
		// Bytes that do not decode to a bitmap are ignored.
		Bitmap bmp = art == null ? null : BitmapFactory.decodeByteArray(art, 0, art.length);
		if (bmp == null) {
			return;
		}
		String file = Utils.saveBitmap(this, bmp, false);
		bmp.recycle();
		// When saving fails no row is written, so a later file of the album can supply the cover.
		if (file != null) {
			ContentValues values = new ContentValues();
			values.put("album_id", albumId);
			values.put("_data", file);
			db.insertOrThrow("album_art", null, values);
		}
	}

	/** Deletes the thumbnail files no video row refers to any more. */
	public static void cleanUpThumb(Context context, ContentResolver resolver) {
		// Thumbnail files are matched against the v_thumb column of meta.
		cleanUpDir(context, resolver, "thumb", MediaStore.Media.EXTERNAL_CONTENT_URI, "v_thumb");
	}

	/** Deletes the album art of albums without songs, and the art files no album refers to. */
	public static void cleanUpAlbumArt(Context context, ContentResolver resolver) {
		// Deleted through the resolver, so unlike the scanner's direct writes this notifies
		// NOTIFY_URI.
		resolver.delete(MediaStore.ALBUMART_URI, "album_id NOT IN (SELECT album_id FROM meta WHERE _is_audio=1)", null);
		cleanUpDir(context, resolver, "album_art", MediaStore.ALBUMART_URI, "_data");
	}

	// deletes the files of <external files>/dirName (written by Utils.saveBitmap) that no row names
	private static void cleanUpDir(Context context, ContentResolver resolver, String dirName, Uri uri, String column) {
		// getExternalFilesDir returns null when the storage is not available, and then nothing is
		// deleted.
		File ext = context.getExternalFilesDir(null);
		File[] files = ext == null ? null : new File(ext, dirName).listFiles();
		if (files == null) {
			return;
		}
		HashSet<String> used = new HashSet<String>();
		// Paths are compared as whole strings, so a stored path must equal the File.getPath of the
		// listed file to keep it.
		Cursor c = resolver.query(uri, new String[]{column}, column + " IS NOT NULL", null, null);
		if (c == null) {
			return;
		}
		while (c.moveToNext()) {
			used.add(c.getString(0));
		}
		c.close();
		// Every file in the folder that is not referenced by a row is deleted.
		for (File file : files) {
			if (!used.contains(file.getPath())) {
				file.delete();
			}
		}
	}
}
