/*
 * Checked exception carrying only a message, thrown by the playlist code when a uri cannot be
 * parsed.
 */
package wseemann.media.jplaylistparser.exception;

/**
 * Thrown when a uri is not a playlist this library can read, e.g. an unknown extension.
 */
public class JPlaylistParserException extends Exception {

	private static final long serialVersionUID = 1L;

	public JPlaylistParserException(String message) {
		super(message);
	}
}
