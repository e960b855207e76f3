/*
 * Contract for one playlist format: a parser receives the stream together with the uri it came
 * from and adds entries to the given Playlist.
 */
package wseemann.media.jplaylistparser.parser;

import java.io.IOException;
import java.io.InputStream;

import org.xml.sax.SAXException;

import wseemann.media.jplaylistparser.exception.JPlaylistParserException;
import wseemann.media.jplaylistparser.playlist.Playlist;

public interface Parser {

	/**
	 * Reads the playlist in stream, which was fetched from uri (relative entries resolve against
	 * it), and adds its entries to playlist.
	 */
	void parse(String uri, InputStream stream, Playlist playlist)
			throws IOException, SAXException, JPlaylistParserException;
}
