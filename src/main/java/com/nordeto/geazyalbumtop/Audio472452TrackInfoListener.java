/*
 * Callback that copies received track info for one audio item into the activity's fields, then
 * shows dialog 2; title and description always come from the item, not from the track info.
 */
package com.nordeto.geazyalbumtop;

final class Audio472452TrackInfoListener implements TrackInfoListener {
	final Audio472452 activity;
	final AudioItem item;

	Audio472452TrackInfoListener(Audio472452 audio, AudioItem audioItem) {
		this.activity = audio;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfoReceived(TrackInfo trackInfo) {
		this.activity.removeDialog(3);
		Audio472452.cancelTrackInfoTimeout(this.activity);
		this.activity.trackTitle = this.item.title;
		// A null trackInfo blanks artist, album and genre instead of failing.
		if (trackInfo != null) {
			this.activity.trackArtist = trackInfo.artist;
			this.activity.trackAlbum = trackInfo.album;
			this.activity.trackGenre = trackInfo.genre;
		} else {
			this.activity.trackArtist = "";
			this.activity.trackAlbum = "";
			this.activity.trackGenre = "";
		}
		this.activity.trackComment = "";
		this.activity.trackDescription = this.item.description;
		Audio472452.discardTrackInfoDialog(this.activity);
		this.activity.trackInfoShown = true;
		Audio472452.forgetDataFetcher(this.activity);
		this.activity.showDialog(2);
	}
}
