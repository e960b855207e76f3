/*
 * Holds an entry's values in a map keyed by string. set on an existing key replaces its value, and
 * get on a missing key returns null.
 */
package wseemann.media.jplaylistparser.playlist;

import java.util.HashMap;
import java.util.Map;

/**
 * One playlist entry as key/value pairs. The parsers fill only URI.
 */
public class PlaylistEntry {

	public static final String URI = "uri";

	private final Map<String, String> mValues = new HashMap<String, String>();

	public String get(String key) {
		return mValues.get(key);
	}

	public void set(String key, String value) {
		mValues.put(key, value);
	}
}
