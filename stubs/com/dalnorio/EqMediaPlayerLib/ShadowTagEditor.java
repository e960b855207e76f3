/*
 * Stand-in for the MetaData native library's tag editor (TagEditor's native methods): one current
 * file at a time, read and written with jaudiotagger. Tag ids as in TagEditor: 0 title, 1 album,
 * 2 artist, 3 track, 4 year, 5 genre, 6 comment, 7 lyrics. save() returns 0 on success.
 */
package com.dalnorio.EqMediaPlayerLib;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

@Implements(className = "com.dalnorio.EqMediaPlayerLib.TagEditor")
public class ShadowTagEditor {
	private static final Logger LOG = Logger.getLogger("org.jaudiotagger");
	static {
		LOG.setLevel(Level.OFF);
	}
	private static final FieldKey[] KEYS = {FieldKey.TITLE, FieldKey.ALBUM, FieldKey.ARTIST, FieldKey.TRACK,
			FieldKey.YEAR, FieldKey.GENRE, FieldKey.COMMENT, FieldKey.LYRICS};
	private static AudioFile sFile;

	@Implementation
	protected static boolean open(String path) {
		sFile = null;
		try {
			sFile = AudioFileIO.read(new File(path));
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@Implementation
	protected static void release() {
		sFile = null;
	}

	@Implementation
	protected static boolean readOnly() {
		return sFile == null || !sFile.getFile().canWrite();
	}

	/** With an encoding, a text whose chars all fit in 8 bits is taken as legacy bytes in that charset. */
	@Implementation
	protected static String getTag(int id, String encoding) {
		if (sFile == null) {
			return null;
		}
		String value;
		try {
			Tag tag = sFile.getTag();
			value = tag == null ? "" : tag.getFirst(KEYS[id]);
		} catch (RuntimeException e) {
			value = "";
		}
		if (encoding != null && StandardCharsets.ISO_8859_1.newEncoder().canEncode(value)) {
			value = new String(value.getBytes(StandardCharsets.ISO_8859_1), Charset.forName(encoding));
		}
		return value;
	}

	/** An empty value deletes the field. */
	@Implementation
	protected static boolean setTag(int id, String val) {
		if (sFile == null) {
			return false;
		}
		boolean bEmpty = val == null || val.isEmpty();
		try {
			Tag tag = sFile.getTagOrCreateAndSetDefault();
			if (bEmpty) {
				tag.deleteField(KEYS[id]);
			} else {
				tag.setField(KEYS[id], val);
			}
			return true;
		} catch (Exception e) {
			return bEmpty;	// a field the format lacks is empty already
		}
	}

	@Implementation
	protected static int save() {
		try {
			sFile.commit();
			return 0;
		} catch (Exception e) {
			return 1;
		}
	}

	/** jaudiotagger writes lyrics in every format it opens. */
	@Implementation
	protected static boolean supportLyrics() {
		return sFile != null;
	}
}
