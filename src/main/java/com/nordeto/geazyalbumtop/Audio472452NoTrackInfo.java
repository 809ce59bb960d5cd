/*
 * Runnable that fills the activity's track fields from the audio item alone, with artist, album,
 * genre and comment blank, then shows dialog 2.
 */
package com.nordeto.geazyalbumtop;

final class Audio472452NoTrackInfo implements Runnable {
	final Audio472452 activity;
	final AudioItem item;

	Audio472452NoTrackInfo(Audio472452 audio, AudioItem audioItem) {
		this.activity = audio;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed and the timeout and fetcher cleanup run before any field is written.
		this.activity.removeDialog(3);
		Audio472452.cancelTrackInfoTimeout(this.activity);
		Audio472452.forgetDataFetcher(this.activity);
		this.activity.trackTitle = this.item.title;
		this.activity.trackArtist = "";
		this.activity.trackAlbum = "";
		this.activity.trackGenre = "";
		this.activity.trackComment = "";
		this.activity.trackDescription = this.item.description;
		Audio472452.discardTrackInfoDialog(this.activity);
		this.activity.trackInfoShown = true;
		this.activity.showDialog(2);
	}
}
