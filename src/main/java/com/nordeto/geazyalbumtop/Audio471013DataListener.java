/*
 * Hands one audio item's data fetcher result to the activity's showTrackInfo, and keeps the
 * message of some errors on the activity.
 */
package com.nordeto.geazyalbumtop;

final class Audio471013DataListener implements DataFetcher.DataListener {
	final Audio471013 activity;
	final AudioItem item;

	Audio471013DataListener(Audio471013 audio, AudioItem audioItem) {
		this.activity = audio;
		this.item = audioItem;
	}

	@Override
	public final void onResult(DataResult dataResult) {
		Audio471013.showTrackInfo(this.activity, this.item, dataResult);
	}

	@Override
	public final void onError(String errorMessage, int errCode) {
		// Only codes -3 and -1 store the message in lastErrorMessage; -2 and any other code leave
		// it unchanged.
		switch (errCode) {
		case -3:
		case -1:
			this.activity.lastErrorMessage = errorMessage;
			break;
		case -2:
		default:
			// Do nothing.
			break;
		}
	}
}
