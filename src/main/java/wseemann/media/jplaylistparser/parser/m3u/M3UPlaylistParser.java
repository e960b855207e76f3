/*
 * Reads an M3U stream as UTF-8 lines and keeps the non-comment ones. It then resolves each against
 * the playlist uri and hands it to parseEntry.
 */
package wseemann.media.jplaylistparser.parser.m3u;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import wseemann.media.jplaylistparser.parser.AbstractParser;
import wseemann.media.jplaylistparser.parser.AutoDetectParser;
import wseemann.media.jplaylistparser.playlist.Playlist;
import wseemann.media.jplaylistparser.playlist.PlaylistEntry;

/**
 * .m3u and .m3u8: one uri per line; blank lines and "#" lines (#EXTM3U, #EXTINF) are skipped.
 * An HLS playlist (#EXT-X- tags) is a stream by itself, so its own uri is the only entry.
 */
public class M3UPlaylistParser extends AbstractParser {

	@Override
	public void parse(String uri, InputStream stream, Playlist playlist) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
		List<String> entries = new ArrayList<String>();
		String line;
		while ((line = reader.readLine()) != null) {
			// Removes a byte order mark anywhere in the line, so a BOM before the first entry does
			// not end up in its uri.
			line = line.replace("\uFEFF", "").trim();
			if (line.startsWith("#EXT-X-")) {
				PlaylistEntry entry = new PlaylistEntry();
				entry.set(PlaylistEntry.URI, uri);
				playlist.add(entry);
				// Returns at the first HLS tag and discards the lines gathered so far. This is why
				// entries are only emitted after the whole stream has been read.
				return;
			}
			if (line.length() > 0 && !line.startsWith("#")) {
				entries.add(line);
			}
		}
		for (String s : entries) {
			PlaylistEntry entry = new PlaylistEntry();
			entry.set(PlaylistEntry.URI, AutoDetectParser.resolve(uri, s));
			parseEntry(entry, playlist);
		}
	}
}
