/*
 * Maps a file name's extension to a MIME type through a fixed table, and sorts a file into audio,
 * video or neither by the prefix of that type. getType builds on getMimeType. The scanner uses
 * getType to pick files and uses getMimeType to fill mime_type.
 */
package com.dalnorio.EqMediaPlayerLib;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;

/**
 * Media files by extension. The types match meta's _is_audio (0 video, 1 audio).
 */
public class MediaFile {
	/**
	 * These values are stored in meta._is_audio. The value 2 is also what the scan query skips
	 * with _is_audio!=2 and what the queue draws with the stream icon.
	 */
	public static final int TYPE_VIDEO = 0;
	public static final int TYPE_AUDIO = 1;
	public static final int TYPE_NONE = 2;

	private static final HashMap<String, String> sMimeTypes = new HashMap<String, String>();
	static {
		// A flat array of extension and MIME pairs, so its length must stay even or list[i + 1]
		// runs past the end. Keys are lower case because lookups lower-case the extension first.
		String[] list = {
			"mp3", "audio/mpeg", "m4a", "audio/mp4", "aac", "audio/aac", "flac", "audio/flac", "ogg", "audio/ogg",
			"oga", "audio/ogg", "opus", "audio/opus", "wav", "audio/x-wav", "wma", "audio/x-ms-wma", "ape", "audio/x-ape",
			"mka", "audio/x-matroska", "amr", "audio/amr", "mpc", "audio/x-musepack", "wv", "audio/x-wavpack",
			"aif", "audio/x-aiff", "aiff", "audio/x-aiff",
			"mp4", "video/mp4", "m4v", "video/mp4", "3gp", "video/3gpp", "3g2", "video/3gpp2", "mkv", "video/x-matroska",
			"webm", "video/webm", "avi", "video/avi", "flv", "video/x-flv", "wmv", "video/x-ms-wmv", "asf", "video/x-ms-asf",
			"mov", "video/quicktime", "mpg", "video/mpeg", "mpeg", "video/mpeg", "ts", "video/mp2ts", "m2ts", "video/mp2ts",
			"ogv", "video/ogg", "vob", "video/mpeg", "rm", "video/x-pn-realvideo", "rmvb", "video/x-pn-realvideo",
		};
		for (int i = 0; i < list.length; i += 2) {
			sMimeTypes.put(list[i], list[i + 1]);
		}
	}

	/** The mime type by the extension, or null for a file that is not media. */
	public static String getMimeType(String path) {
		// The last dot of the whole path is used: "Live.At.Home.MP3" gives "mp3" and so
		// "audio/mpeg". A name ending in a dot gives "", and a dot only in a folder name gives a
		// string containing "/", and neither is a key.
		int dot = path.lastIndexOf('.');
		return dot < 0 ? null : sMimeTypes.get(path.substring(dot + 1).toLowerCase(Locale.ROOT));
	}

	/** TYPE_AUDIO, TYPE_VIDEO or TYPE_NONE (directories and other files). */
	public static int getType(File file) {
		// A directory counts as TYPE_NONE even when its name ends in a media extension such as
		// "clips.mp4".
		String mime = file.isDirectory() ? null : getMimeType(file.getName());
		if (mime == null) {
			return TYPE_NONE;
		}
		// Only the "audio/" prefix is tested, so every other mapped type, all of them "video/...",
		// is video.
		return mime.startsWith("audio/") ? TYPE_AUDIO : TYPE_VIDEO;
	}
}
