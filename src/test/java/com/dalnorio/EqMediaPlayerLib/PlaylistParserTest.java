/*
 * Feeds AutoDetectParser playlists of several formats, from an embedded com.sun HTTP server and
 * from a temporary file, and checks the ordered list of "uri" values it collects. setUp registers
 * one context per path before start, so every test sees the same four playlists on a fresh random
 * port. Paths without a context, such as list.txt, get the server's 404.
 */
package com.dalnorio.EqMediaPlayerLib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import wseemann.media.jplaylistparser.exception.JPlaylistParserException;
import wseemann.media.jplaylistparser.parser.AutoDetectParser;
import wseemann.media.jplaylistparser.playlist.Playlist;
import wseemann.media.jplaylistparser.playlist.PlaylistEntry;

/** The vendored playlist parser against playlists served by a local HTTP server. */
public class PlaylistParserTest {
	private HttpServer server;
	private String base;

	@Before
	public void setUp() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The EXTINF line and the blank line yield no entries; the padded relative line is trimmed
		// and resolved against the playlist's folder, /radio/.
		serve("/radio/list.m3u", "#EXTM3U\n#EXTINF:-1,One\nhttp://example.com/one.mp3\n\n  sub/two.mp3  \n");
		// Only File keys count, in either case; Title, Length, NumberOfEntries and Version add
		// nothing, and ../three.aac climbs from /radio/ to the root.
		serve("/radio/list.pls", "[playlist]\nNumberOfEntries=2\nFile1=http://example.com:8000/\nTitle1=Live\n"
				+ "Length1=-1\nfile2=../three.aac\nVersion=2\n");
		// Its first entry is the PLS above, expected to be expanded where it stands, ahead of
		// four.ogg.
		serve("/radio/nested.m3u8", "#EXTM3U\nlist.pls\nhttp://example.com/four.ogg\n");
		// Carries an HLS tag, so the playlist URL itself is expected as the only entry, not its
		// segment.
		serve("/live/index.m3u8", "#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXTINF:10,\nseg1.ts\n");
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private void serve(String path, String body) {
		final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		// The body length is known up front, so sendResponseHeaders gets it as the exact
		// Content-Length.
		server.createContext(path, exchange -> {
			exchange.sendResponseHeaders(200, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
	}

	/**
	 * Collects each entry's "uri" field in the parser's order.
	 */
	private static List<String> parse(String uri) throws Exception {
		Playlist playlist = new Playlist();
		new AutoDetectParser().parse(uri, playlist);
		List<String> uris = new ArrayList<>();
		for (PlaylistEntry entry : playlist.getPlaylistEntries()) {
			uris.add(entry.get("uri"));
		}
		return uris;
	}

	@Test
	public void m3uEntriesInOrderWithRelativeOnesResolved() throws Exception {
		assertEquals(Arrays.asList("http://example.com/one.mp3", base + "/radio/sub/two.mp3"), parse(base + "/radio/list.m3u"));
	}

	@Test
	public void plsFileEntriesOnly() throws Exception {
		assertEquals(Arrays.asList("http://example.com:8000/", base + "/three.aac"), parse(base + "/radio/list.pls"));
	}

	@Test
	public void nestedPlaylistExpandsInPlace() throws Exception {
		assertEquals(Arrays.asList("http://example.com:8000/", base + "/three.aac", "http://example.com/four.ogg"),
				parse(base + "/radio/nested.m3u8"));
	}

	@Test
	public void hlsPlaylistIsTheStreamItself() throws Exception {
		assertEquals(Arrays.asList(base + "/live/index.m3u8"), parse(base + "/live/index.m3u8"));
	}

	@Test
	public void unknownExtensionThrows() throws Exception {
		try {
			// The test expects a parser exception both here and for a URL with no extension at
			// all.
			parse(base + "/radio/list.txt");
			fail("no exception");
		} catch (JPlaylistParserException expected) {
		}
		try {
			parse("http://example.com/stream");
			fail("no exception");
		} catch (JPlaylistParserException expected) {
		}
	}

	@Test
	public void localFileByPathAndByUri() throws Exception {
		File dir = Files.createTempDirectory("pl").toFile();
		File file = new File(dir, "local.m3u");
		Files.write(file.toPath(), "song.mp3\n/abs/other.mp3\nhttp://example.com/x.mp3\n".getBytes(StandardCharsets.UTF_8));

		// Given a plain path, a relative entry resolves to a path in the file's folder, while
		// absolute paths stay as written.
		assertEquals(Arrays.asList(new File(dir, "song.mp3").getPath(), "/abs/other.mp3", "http://example.com/x.mp3"),
				parse(file.getPath()));
		// Given a file: URI, the same entries come back as file: URIs; the http entry is left
		// unchanged in both cases.
		assertEquals(Arrays.asList(new File(dir, "song.mp3").toURI().toString(), "file:/abs/other.mp3", "http://example.com/x.mp3"),
				parse(file.toURI().toString()));
	}
}
