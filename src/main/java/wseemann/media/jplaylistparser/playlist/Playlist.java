/*
 * Keeps entries in an ArrayList in insertion order. getPlaylistEntries returns that list itself,
 * so changes made through it change the playlist.
 */
package wseemann.media.jplaylistparser.playlist;

import java.util.ArrayList;
import java.util.List;

public class Playlist { 
	
	private List<PlaylistEntry> mPlaylistEntries = null;
	
	public Playlist() {
		setPlaylistEntries(new ArrayList<PlaylistEntry>());
	}
	
	public void add(PlaylistEntry playlistEntry) {
		mPlaylistEntries.add(playlistEntry);
	}
	
	public List<PlaylistEntry> getPlaylistEntries() {
		return mPlaylistEntries;
	}
	
	protected void setPlaylistEntries(List<PlaylistEntry> playlistEntries) {
		mPlaylistEntries = playlistEntries;
	}
}
