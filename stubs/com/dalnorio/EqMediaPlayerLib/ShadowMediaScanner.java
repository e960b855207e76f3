/*
 * Stand-in for the MetaData native library's tag reader (MediaScanner's native methods): reads
 * the tags with jaudiotagger (by extension: mp3, m4a, flac, ogg, wav ...) and reports them to the
 * MediaScannerClient as title, artist, album, genre, track, year and duration (ms). Files
 * jaudiotagger refuses are read as MP4 videos with metadata-extractor, which reports their
 * duration; other files report nothing.
 */
package com.dalnorio.EqMediaPlayerLib;

import com.drew.imaging.mp4.Mp4MetadataReader;
import com.drew.lang.Rational;
import com.drew.metadata.Metadata;
import com.drew.metadata.mp4.Mp4Directory;
import com.drew.metadata.mp4.media.Mp4VideoDirectory;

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

	/** Duration (ms), frame width and height of an MP4 file with a video track, else null. */
	static long[] video(String path) {
		try {
			Metadata metadata = Mp4MetadataReader.readMetadata(new File(path));
			Mp4Directory movie = metadata.getFirstDirectoryOfType(Mp4Directory.class);
			Mp4VideoDirectory video = metadata.getFirstDirectoryOfType(Mp4VideoDirectory.class);
			Rational seconds = movie == null ? null : movie.getRational(Mp4Directory.TAG_DURATION_SECONDS);
			if (video == null || seconds == null) {
				return null;
			}
			return new long[] {Math.round(seconds.doubleValue() * 1000),
					video.getInt(Mp4VideoDirectory.TAG_WIDTH), video.getInt(Mp4VideoDirectory.TAG_HEIGHT)};
		} catch (Exception e) {
			return null;
		}
	}

	@Implementation
	protected static boolean processFile(String path, MediaScannerClient client) {
		AudioFile file = read(path);
		if (file == null) {
			long[] video = video(path);
			if (video != null) {
				client.handleStringTag("duration", String.valueOf(video[0]));
			}
			return video != null;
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
