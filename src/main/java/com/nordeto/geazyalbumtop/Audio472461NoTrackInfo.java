/*
 * Fallback that opens the track info dialog with only the item's path and cover filled in, leaving
 * artist, album, title and comment empty. It first closes dialog 3, cancels the pending timeout
 * and drops the data fetcher, then marks the info ready before calling showDialog(2).
 */
package com.nordeto.geazyalbumtop;

final class Audio472461NoTrackInfo implements Runnable {
    final Audio472461 activity;
    final AudioItem item;

    Audio472461NoTrackInfo(Audio472461 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio472461.cancelTrackInfoTimeout(activity);
        Audio472461.forgetDataFetcher(activity);
        activity.trackPath = item.path;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackTitle = "";
        activity.trackComment = "";
        activity.trackCoverPath = item.coverPath;
        Audio472461.discardTrackInfoDialog(activity);
        activity.trackInfoReady = true;
        activity.showDialog(2);
    }
}
