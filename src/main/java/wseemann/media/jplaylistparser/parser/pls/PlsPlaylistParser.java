/*
 * Scans a PLS stream line by line. Every non-empty value whose key starts with file is resolved
 * against the playlist uri and passed to parseEntry.
 */
package wseemann.media.jplaylistparser.parser.pls;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

import wseemann.media.jplaylistparser.parser.AbstractParser;
import wseemann.media.jplaylistparser.parser.AutoDetectParser;
import wseemann.media.jplaylistparser.playlist.Playlist;
import wseemann.media.jplaylistparser.playlist.PlaylistEntry;

/**
 * .pls: every "FileN=uri" line is an entry, in file order; Title, Length and the [playlist]
 * header are ignored.
 */
public class PlsPlaylistParser extends AbstractParser {

	@Override
	public void parse(String uri, InputStream stream, Playlist playlist) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
		String line;
		while ((line = reader.readLine()) != null) {
			int eq = line.indexOf('=');
			// eq > 0 requires a non-empty key. The key is matched case-insensitively after a BOM
			// is dropped, so File1, file12 and FILE all count.
			if (eq > 0 && line.substring(0, eq).replace("\uFEFF", "").trim().toLowerCase(Locale.US).startsWith("file")) {
				String value = line.substring(eq + 1).trim();
				// A line such as File2= with nothing after the sign adds no entry.
				if (value.length() > 0) {
					PlaylistEntry entry = new PlaylistEntry();
					entry.set(PlaylistEntry.URI, AutoDetectParser.resolve(uri, value));
					parseEntry(entry, playlist);
				}
			}
		}
	}
}
