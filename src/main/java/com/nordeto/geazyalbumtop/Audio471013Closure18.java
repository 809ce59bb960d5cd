package com.nordeto.geazyalbumtop;

final class Audio471013Closure18 implements Runnable {
	final Audio471013 this$0;
	final AudioItem val$item;

	Audio471013Closure18(Audio471013 audio, AudioItem audioItem) {
		this.this$0 = audio;
		this.val$item = audioItem;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Audio471013.cancelTrackInfoTimeout(this.this$0);
		Audio471013.forgetDataFetcher(this.this$0);
		this.this$0.trackTitle = this.val$item.title;
		this.this$0.trackArtist = "";
		this.this$0.trackAlbum = "";
		this.this$0.trackGenre = "";
		this.this$0.trackComment = "";
		this.this$0.trackDescription = this.val$item.description;
		Audio471013.discardTrackInfoDialog(this.this$0);
		this.this$0.trackInfoShown = true;
		this.this$0.showDialog(2);
	}
}
