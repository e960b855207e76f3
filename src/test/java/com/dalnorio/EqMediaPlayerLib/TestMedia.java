/*
 * Writes small WAV files for the tests. wav() builds on silence() and then tags the file with
 * jaudiotagger, so a scan can find its title, artist, album, genre and track.
 */
package com.dalnorio.EqMediaPlayerLib;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Small media files for the tests. */
public class TestMedia {
	/** A silent WAV of the given length (1 kHz, 8-bit mono). */
	public static File silence(File file, int seconds) throws Exception {
		file.getParentFile().mkdirs();
		// At 1000 one-byte samples per second, a second is 1000 bytes; for example, 2 s gives 2000
		// data bytes and a 2044-byte file.
		int bytes = 1000 * seconds;
		ByteBuffer b = ByteBuffer.allocate(44 + bytes).order(ByteOrder.LITTLE_ENDIAN);
		// The RIFF size is the file length minus 8 (36 + data). The fmt chunk holds size 16, PCM
		// format 1, 1 channel, rate 1000, byte rate 1000, block align 1 and 8 bits. The data chunk
		// follows with its length.
		b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + bytes).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
				.putInt(16).putShort((short) 1).putShort((short) 1).putInt(1000).putInt(1000).putShort((short) 1)
				.putShort((short) 8).put("data".getBytes(StandardCharsets.US_ASCII)).putInt(bytes);
		Files.write(file.toPath(), b.array());
		return file;
	}

	/** A 1 s WAV, tagged when title != null. */
	public static File wav(File dir, String name, String title, String artist, String album, String genre, int track) throws Exception {
		File file = silence(new File(dir, name), 1);
		if (title != null) {
			AudioFile audio = AudioFileIO.read(file);
			Tag tag = audio.getTagOrCreateAndSetDefault();
			tag.setField(FieldKey.TITLE, title);
			tag.setField(FieldKey.ARTIST, artist);
			tag.setField(FieldKey.ALBUM, album);
			tag.setField(FieldKey.GENRE, genre);
			tag.setField(FieldKey.TRACK, String.valueOf(track));
			// commit writes the tag back into the same file on disk.
			audio.commit();
		}
		return file;
	}
}
