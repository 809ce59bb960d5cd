package com.nordeto.geazyalbumtop;

/**
 * Keeps the playlist that was last loaded by a playlist manager, and forgets
 * it once that playlist has been expanded into a new one.
 */
public class AudioService {
	/**
	 * volatile, so a write on one thread is seen by reads on any other.
	 */
	private static volatile Playlist loadedPlaylist;

	static void onPlaylistLoaded(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * Told by a playlist manager once it has expanded a playlist.
	 *
	 * @param playlist the playlist that was expanded, not the new one built from it.
	 */
	static void onPlaylistExpanded(Playlist playlist) {
		// Compared by identity: an equal copy does not clear the kept playlist. Only the very
		// instance that was loaded does.
		if (loadedPlaylist == playlist) {
			loadedPlaylist = null;
		}
	}
}
