/*
 * Receives the DataFetcher reply for one AudioItem: a result goes to Audio472457.showTrackInfo,
 * and an error only records its message on the owning activity.
 */
package com.nordeto.geazyalbumtop;

final class Audio472457DataListener implements DataFetcher.DataListener {
	final Audio472457 owner;
	final AudioItem item;
	
	Audio472457DataListener(Audio472457 activity, AudioItem audioItem) {
		owner = activity;
		item = audioItem;
	}

	@Override public final void onResult(final DataResult response) {
		Audio472457.showTrackInfo(owner, item, response);
	}
	
	@Override
	public final void onError(String message, int code) {
		// Only the error codes -3 and -1 keep the message.
		if ((code == -3 || code == -1)) {
			// Any other code leaves lastErrorMessage as it was.
			owner.lastErrorMessage = message;
		}
	}
	
}
