/*
 * Receives the outcome of a DataFetcher request for one AudioItem: a result goes to
 * Audio472459.showTrackInfo, and an error may be stored as the outer Audio472459's lastError.
 */
package com.nordeto.geazyalbumtop;

final class Audio472459DataListener implements DataFetcher.DataListener {
    final Audio472459 outer;
    final AudioItem item;

    Audio472459DataListener(final Audio472459 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onError(final String message, final int errorCode) {
        // only error codes -1 and -3 keep their message
        if (errorCode != -3 && errorCode != -1) {
            return;
        }
        this.outer.lastError = message;
    }

    @Override
    public final void onResult(final DataResult dataResult) {
        Audio472459.showTrackInfo(this.outer, this.item, dataResult);
    }
}
