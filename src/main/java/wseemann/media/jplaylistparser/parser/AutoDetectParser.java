/*
 * Chooses a playlist parser from the extension in a uri's path, opens the uri as an HTTP(S)
 * connection or a local file, and passes the stream and its location to that parser. A per-thread
 * counter limits how many parse calls can be active inside one another. The static resolve turns
 * each playlist entry into a uri or path relative to its playlist.
 */
package wseemann.media.jplaylistparser.parser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Locale;

import org.xml.sax.SAXException;

import wseemann.media.jplaylistparser.exception.JPlaylistParserException;
import wseemann.media.jplaylistparser.parser.m3u.M3UPlaylistParser;
import wseemann.media.jplaylistparser.parser.pls.PlsPlaylistParser;
import wseemann.media.jplaylistparser.playlist.Playlist;

/**
 * Picks the parser by the uri's extension (.m3u, .m3u8, .pls), fetches the uri (http(s), a file
 * path or a file: uri) and hands the stream to that parser.
 */
public class AutoDetectParser {

	private static final int TIMEOUT = 6000; // ms
	// A playlist that lists itself, directly or through others, stops expanding at this depth;
	// the entry is then kept as it is.
	private static final int MAX_DEPTH = 5;
	/**
	 * One counter per thread, held in an array so it can be changed in place. parse raises it on
	 * entry and lowers it again in its finally block.
	 */
	private static final ThreadLocal<int[]> sDepth = new ThreadLocal<int[]>() {
		@Override
		protected int[] initialValue() {
			return new int[1];
		}
	};

	public AutoDetectParser() {
	}

	public void parse(String uri, Playlist playlist)
			throws IOException, SAXException, JPlaylistParserException {
		Parser parser = uri == null ? null : getParser(getExtension(uri));
		if (parser == null) {
			throw new JPlaylistParserException("Unsupported format: " + uri);
		}
		int[] depth = sDepth.get();
		// The check runs before any I/O, so the sixth call nested on one thread fails without
		// opening anything.
		if (depth[0] >= MAX_DEPTH) {
			throw new JPlaylistParserException("Playlists nested too deep: " + uri);
		}
		depth[0]++;
		try {
			if (uri.regionMatches(true, 0, "http://", 0, 7) || uri.regionMatches(true, 0, "https://", 0, 8)) {
				HttpURLConnection conn = (HttpURLConnection) new URL(uri).openConnection();
				conn.setConnectTimeout(TIMEOUT);
				conn.setReadTimeout(TIMEOUT);
				try {
					int code = conn.getResponseCode();
					// Error statuses throw before the body is read; the outer finally still
					// disconnects.
					if (code >= 400) {
						throw new IOException("HTTP " + code + ": " + uri);
					}
					InputStream in = conn.getInputStream();
					try {
						// After a redirect, relative entries resolve against the final location.
						parser.parse(conn.getURL().toString(), in, playlist);
					} finally {
						in.close();
					}
				} finally {
					conn.disconnect();
				}
			} else {
				InputStream in = new FileInputStream(toFile(uri));
				try {
					parser.parse(uri, in, playlist);
				} finally {
					in.close();
				}
			}
		} finally {
			depth[0]--;
		}
	}

	/**
	 * Resolves a playlist entry against the uri (or file path) of its playlist: an entry with a
	 * scheme stays as it is, a relative one becomes a sibling of the playlist. For a playlist given
	 * as a plain path the result is a plain path too.
	 */
	public static String resolve(String base, String entry) {
		if (entry.matches("[A-Za-z][A-Za-z0-9+.-]*:.*")) {
			return entry;
		}
		if (!base.matches("[A-Za-z][A-Za-z0-9+.-]*:.*")) {
			return entry.startsWith("/") ? entry : new File(new File(base).getParentFile(), entry).getPath();
		}
		try {
			return new URI(base).resolve(new URI(null, null, entry.replace('\\', '/'), null)).toString();
		} catch (URISyntaxException | IllegalArgumentException e) {
			// An entry that still cannot form a uri is passed on unresolved.
			return entry;
		}
	}

	private static File toFile(String uri) throws IOException {
		if (!uri.regionMatches(true, 0, "file:", 0, 5)) {
			return new File(uri);
		}
		try {
			// File(URI) accepts only absolute, hierarchical file uris. Its
			// IllegalArgumentException is turned into an IOException, like other fetch failures.
			return new File(new URI(uri));
		} catch (URISyntaxException | IllegalArgumentException e) {
			throw new IOException("Bad file uri: " + uri);
		}
	}

	private static Parser getParser(String extension) {
		if ("m3u".equals(extension) || "m3u8".equals(extension)) {
			return new M3UPlaylistParser();
		}
		if ("pls".equals(extension)) {
			return new PlsPlaylistParser();
		}
		return null;
	}

	// "http://host/a/list.PLS?x=1" gives "pls"; the host part and the query never count.
	private static String getExtension(String uri) {
		String path = uri;
		int i = path.indexOf("://");
		if (i != -1) {
			int slash = path.indexOf('/', i + 3);
			path = slash == -1 ? "" : path.substring(slash).replaceFirst("[?#].*", "");
		}
		int dot = path.lastIndexOf('.');
		// The dot must come after the last slash, so /a.b/list gives an empty string and getParser
		// returns null.
		return dot > path.lastIndexOf('/') ? path.substring(dot + 1).toLowerCase(Locale.US) : "";
	}
}
