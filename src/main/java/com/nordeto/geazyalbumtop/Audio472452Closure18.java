package com.nordeto.geazyalbumtop;

final class Audio472452Closure18 implements Runnable {
	final Audio472452 this$0;
	final AudioItem val$item;

	Audio472452Closure18(Audio472452 audio, AudioItem audioItem) {
		this.this$0 = audio;
		this.val$item = audioItem;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Audio472452.cancelTrackInfoTimeout(this.this$0);
		Audio472452.forgetDataFetcher(this.this$0);
		this.this$0.trackTitle = this.val$item.title;
		this.this$0.trackArtist = "";
		this.this$0.trackAlbum = "";
		this.this$0.trackGenre = "";
		this.this$0.trackComment = "";
		this.this$0.trackDescription = this.val$item.description;
		Audio472452.discardTrackInfoDialog(this.this$0);
		this.this$0.trackInfoShown = true;
		this.this$0.showDialog(2);
	}
}
