/*
 * Handles a track-info reply for one AudioItem. It closes dialog 3 and cancels the timeout, then
 * copies artist, album and genre onto the owning activity, or empty strings when the reply is
 * null, and shows dialog 2.
 */
package com.nordeto.geazyalbumtop;

final class Audio472457TrackInfoListener implements TrackInfoListener {
	final Audio472457 owner;
	final AudioItem item;
	
	Audio472457TrackInfoListener(Audio472457 activity, AudioItem audioItem) {
		owner = activity;
		item = audioItem;
	}

	@Override public final void onTrackInfoReceived(final TrackInfo trackInfo) {
		owner.removeDialog(3);
		Audio472457.cancelTrackInfoTimeout(owner);
		owner.currentTitle = item.title;
		if (trackInfo != null) {
			owner.currentArtist = trackInfo.artist;
			owner.currentAlbum = trackInfo.album;
			owner.currentGenre = trackInfo.genre;
		} else {
			// No track info was obtained.
			owner.currentArtist = "";
			owner.currentAlbum = "";
			owner.currentGenre = "";
		}
		// The description is cleared in both cases; only artist, album and genre come from the
		// reply.
		owner.currentDescription = "";
		owner.currentPath = item.path;
		Audio472457.discardTrackInfoDialog(owner);
		owner.trackInfoReady = true;
		Audio472457.forgetDataFetcher(owner);
		owner.showDialog(2);
	}
	
}
