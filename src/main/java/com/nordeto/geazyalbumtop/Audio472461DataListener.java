/*
 * Callback for one data fetch about an audio item: a result is handed to Audio472461.showTrackInfo
 * with the stored activity and item, while an error only records its message, and only for codes
 * -3 and -1.
 */
package com.nordeto.geazyalbumtop;

import com.nordeto.geazyalbumtop.DataFetcher.DataListener;

final class Audio472461DataListener implements DataListener {
    final Audio472461 activity;
    final AudioItem item;

    Audio472461DataListener(Audio472461 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onError(String message, int code) {
        if(code == -3 || code == -1) {
            activity.lastErrorMessage = message;
        }

    }

    @Override
    public final void onResult(DataResult result) {
        Audio472461.showTrackInfo(activity, item, result);
    }
}
