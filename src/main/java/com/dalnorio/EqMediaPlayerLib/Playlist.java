/*
 * Supplies the songs for one playlist or for the recently-added view, reusing the whole Songs
 * screen and changing only the query behind it. onCreate reads the arguments into fields before
 * the loader is created. createSongList is static, so PlaylistList also calls it to play a
 * playlist without opening this screen.
 */
package com.dalnorio.EqMediaPlayerLib;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

/**
 * One playlist's songs in play order (args "id", "name"), or, with "recently"=true, the audio
 * added in the last PrefUtils.getRecentlyWeek weeks, newest first. Rows, taps and the row menu
 * are those of Songs.
 */
public class Playlist extends Songs {
	// the Songs.COLS layout, read from the members of a playlist
	private static final String [] MEMBER_COLS = {
		"media_id AS _id", "title", "artist", "duration", "album_id", "_data", "is_audio", "album"
	};
	private boolean mbRecently;
	private long mPlaylistID;

	public Playlist() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (args != null) {
			mbRecently = args.getBoolean("recently");
			mPlaylistID = args.getLong("id");
			mTitle = args.getString("name");
		}
	}

	@Override
	protected boolean isBackNavigation() {
		return true;
	}

	@Override
	protected int getEmptyStringID() {
		return R.string.emptyplaylist;
	}

	@Override
	protected Loader<Cursor> createListLoader(Context context) {
		return createSongList(context, mbRecently, mPlaylistID);
	}

	/**
	 * The songs of a playlist or of "recently added", in the Songs.COLS layout (column 0 is the
	 * media id, as playAll expects).
	 */
	public static Loader<Cursor> createSongList(Context context, boolean bRecently, long playlistID) {
		if (bRecently) {
			int weeks = PrefUtils.getRecentlyWeek(PreferenceManager.getDefaultSharedPreferences(context));
			// The cutoff is in seconds: milliseconds / 1000, minus whole weeks. For example, 2
			// weeks subtracts 2 * 7 * 86400 = 1,209,600. The 7L makes the product long, so a large
			// week count cannot overflow int.
			long since = System.currentTimeMillis() / 1000 - weeks * 7L * 86400;
			return new CursorLoader(context, MediaStore.Media.EXTERNAL_CONTENT_URI, COLS,
					"_is_audio=1 AND date_added>?", new String[] { String.valueOf(since) }, "date_added DESC, title_key");
		}
		// MEMBER_COLS aliases media_id as _id, so column 0 holds the song's media id, matching
		// Songs.COLS. Rows come in play_order.
		return new CursorLoader(context, MediaStore.Playlists.Members.getContentUri("external", playlistID), MEMBER_COLS,
				null, null, "play_order");
	}
}
