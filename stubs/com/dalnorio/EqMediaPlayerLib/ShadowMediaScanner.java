/*
 * Stand-in for the MetaData native library's tag reader (MediaScanner's native methods): reads
 * the tags with jaudiotagger (by extension: mp3, m4a, flac, ogg, wav ...) and reports them to the
 * MediaScannerClient as title, artist, album, genre, track, year and duration (ms). Files
 * jaudiotagger can't read (videos) report nothing.
 */
package com.dalnorio.EqMediaPlayerLib;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.images.Artwork;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowService;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

@Implements(className = "com.dalnorio.EqMediaPlayerLib.MediaScanner")
public class ShadowMediaScanner extends ShadowService {
	private static final Logger LOG = Logger.getLogger("org.jaudiotagger");
	static {
		LOG.setLevel(Level.OFF);
	}
	private static final String[] NAMES = {"title", "artist", "album", "genre", "track", "year"};
	private static final FieldKey[] KEYS = {FieldKey.TITLE, FieldKey.ARTIST, FieldKey.ALBUM, FieldKey.GENRE,
			FieldKey.TRACK, FieldKey.YEAR};

	private static AudioFile read(String path) {
		try {
			return AudioFileIO.read(new File(path));
		} catch (Exception e) {
			return null;
		}
	}

	@Implementation
	protected static boolean processFile(String path, MediaScannerClient client) {
		AudioFile file = read(path);
		if (file == null) {
			return false;
		}
		Tag tag = file.getTag();
		for (int i = 0; tag != null && i < KEYS.length; i++) {
			try {
				client.handleStringTag(NAMES[i], tag.getFirst(KEYS[i]));
			} catch (RuntimeException e) {
				// a field the format lacks
			}
		}
		client.handleStringTag("duration", String.valueOf(Math.round(file.getAudioHeader().getPreciseTrackLength() * 1000)));
		return true;
	}

	@Implementation
	protected static byte[] getAlbumArt(String path) {
		AudioFile file = read(path);
		Artwork art = file == null || file.getTag() == null ? null : file.getTag().getFirstArtwork();
		return art == null ? null : art.getBinaryData();
	}
}
