package com.nordeto.geazyalbumtop;

final class Audio472452Closure17 implements TrackInfoListener {
	final Audio472452 this$0;
	final AudioItem val$item;

	Audio472452Closure17(Audio472452 audio, AudioItem audioItem) {
		this.this$0 = audio;
		this.val$item = audioItem;
	}

	@Override
	public final void onTrackInfoReceived(TrackInfo trackInfo) {
		this.this$0.removeDialog(3);
		Audio472452.cancelTrackInfoTimeout(this.this$0);
		this.this$0.trackTitle = this.val$item.title;
		if (trackInfo != null) {
			this.this$0.trackArtist = trackInfo.artist;
			this.this$0.trackAlbum = trackInfo.album;
			this.this$0.trackGenre = trackInfo.genre;
		} else {
			this.this$0.trackArtist = "";
			this.this$0.trackAlbum = "";
			this.this$0.trackGenre = "";
		}
		this.this$0.trackComment = "";
		this.this$0.trackDescription = this.val$item.description;
		Audio472452.discardTrackInfoDialog(this.this$0);
		this.this$0.trackInfoShown = true;
		Audio472452.forgetDataFetcher(this.this$0);
		this.this$0.showDialog(2);
	}
}
