package com.nordeto.geazyalbumtop;

final class Audio471013Closure16 implements DataFetcher.DataListener {
	final Audio471013 this$0;
	final AudioItem val$item;

	Audio471013Closure16(Audio471013 audio, AudioItem audioItem) {
		this.this$0 = audio;
		this.val$item = audioItem;
	}

	@Override
	public final void onResult(DataResult dataResult) {
		Audio471013.showTrackInfo(this.this$0, this.val$item, dataResult);
	}

	@Override
	public final void onError(String errMesssage, int errCode) {
		switch (errCode) {
		case -3:
		case -1:
			this.this$0.lastErrorMessage = errMesssage;
			break;
		case -2:
		default:
			// Do nothing.
			break;
		}
	}
}
