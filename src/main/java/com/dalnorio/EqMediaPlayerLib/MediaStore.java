/*
 * Builds the content URIs of MediaProvider as constants, grouped by the data they return, each
 * matching one path of the provider. Members URIs are built for each id and take the volume as a
 * path segment.
 */
package com.dalnorio.EqMediaPlayerLib;

import android.net.Uri;

/**
 * URIs of the app's own media database, served by MediaProvider. Columns are used as string
 * literals by the callers (see MediaProvider for the tables).
 */
public final class MediaStore {
	/**
	 * Ends with "/", so each constant only appends a name from MediaProvider's PATHS.
	 */
	private static final String BASE = "content://" + Authority.CONTENT_AUTHORITY + "/external/audio/";

	/** ALBUMART_URI/#albumId opens the album's image file. */
	public static final Uri ALBUMART_URI = Uri.parse(BASE + "albumart");

	private static Uri membersUri(String volume, String table, long id) {
		return Uri.parse("content://" + Authority.CONTENT_AUTHORITY + "/" + volume + "/audio/" + table + "/" + id + "/members");
	}

	public static final class Media {
		/**
		 * Reads and writes meta; writes notify every open cursor.
		 */
		public static final Uri EXTERNAL_CONTENT_URI = Uri.parse(BASE + "media");
		/** Updates of v_thumb through this URI do not notify observers. */
		public static final Uri EXTERNAL_THUMB_CONTENT_URI = Uri.parse(BASE + "media_thumb");
	}

	public static final class Albums {
		/**
		 * Backed by a view, so only queries work; writes throw.
		 */
		public static final Uri EXTERNAL_CONTENT_URI = Uri.parse(BASE + "albums");
	}

	public static final class Artists {
		/**
		 * Backed by a view, so only queries work; writes throw.
		 */
		public static final Uri EXTERNAL_CONTENT_URI = Uri.parse(BASE + "artists");
	}

	public static final class Genres {
		public static final Uri EXTERNAL_CONTENT_URI = Uri.parse(BASE + "genres");

		public static final class Members {
			public static Uri getContentUri(String volume, long genreId) {
				return membersUri(volume, "genres", genreId);
			}
		}
	}

	public static final class Playlists {
		public static final Uri EXTERNAL_CONTENT_URI = Uri.parse(BASE + "playlists");

		public static final class Members {
			public static Uri getContentUri(String volume, long playlistId) {
				return membersUri(volume, "playlists", playlistId);
			}
		}
	}
}
