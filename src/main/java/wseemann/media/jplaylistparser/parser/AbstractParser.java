/*
 * Tries to expand an entry by auto-detecting and parsing its URI as another playlist, whose
 * entries go into the same playlist. On an I/O, SAX or parser error, the entry itself is added
 * instead.
 */
package wseemann.media.jplaylistparser.parser;

import java.io.IOException;

import org.xml.sax.SAXException;

import wseemann.media.jplaylistparser.exception.JPlaylistParserException;
import wseemann.media.jplaylistparser.playlist.Playlist;
import wseemann.media.jplaylistparser.playlist.PlaylistEntry;

public abstract class AbstractParser implements Parser {

	protected void parseEntry(PlaylistEntry playlistEntry, Playlist playlist) {

		try { 
			AutoDetectParser parser = new AutoDetectParser();
			parser.parse(playlistEntry.get(PlaylistEntry.URI), playlist);
		} catch (IOException | SAXException | JPlaylistParserException e) {
			playlist.add(playlistEntry);
		}
	}
}
