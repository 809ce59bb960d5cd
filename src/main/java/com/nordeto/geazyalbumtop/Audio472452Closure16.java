package com.nordeto.geazyalbumtop;

final class Audio472452Closure16 implements DataFetcher.DataListener {
	final Audio472452 this$0;
	final AudioItem val$item;

	Audio472452Closure16(Audio472452 audio, AudioItem audioItem) {
		this.this$0 = audio;
		this.val$item = audioItem;
	}

	@Override
	public final void onResult(DataResult dataResult) {
		Audio472452.showTrackInfo(this.this$0, this.val$item, dataResult);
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
