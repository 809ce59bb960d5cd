/*
 * Hands one audio item's data fetcher result to the activity's showTrackInfo, and keeps the
 * message of some errors on the activity.
 */
package com.nordeto.geazyalbumtop;

final class Audio472452DataListener implements DataFetcher.DataListener {
	final Audio472452 activity;
	final AudioItem item;

	Audio472452DataListener(Audio472452 audio, AudioItem audioItem) {
		this.activity = audio;
		this.item = audioItem;
	}

	@Override
	public final void onResult(DataResult dataResult) {
		Audio472452.showTrackInfo(this.activity, this.item, dataResult);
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
