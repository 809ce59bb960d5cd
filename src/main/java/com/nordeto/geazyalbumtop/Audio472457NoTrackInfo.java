/*
 * Runnable that shows dialog 2 for one AudioItem with no track info. It first closes dialog 3,
 * cancels the track-info timeout and drops the data fetcher, then fills in only the title and
 * path.
 */
package com.nordeto.geazyalbumtop;

final class Audio472457NoTrackInfo implements Runnable {
	final Audio472457 owner;
	final AudioItem item;
	
	Audio472457NoTrackInfo(Audio472457 activity, AudioItem audioItem) {
		owner = activity;
		item = audioItem;
	}

	@Override public final void run() {
		owner.removeDialog(3);
		Audio472457.cancelTrackInfoTimeout(owner);
		Audio472457.forgetDataFetcher(owner);
		// Show the item without any track info.
		owner.currentTitle = item.title;
		owner.currentArtist = "";
		owner.currentAlbum = "";
		owner.currentGenre = "";
		owner.currentDescription = "";
		owner.currentPath = item.path;
		Audio472457.discardTrackInfoDialog(owner);
		owner.trackInfoReady = true;
		owner.showDialog(2);
	}
	
}
