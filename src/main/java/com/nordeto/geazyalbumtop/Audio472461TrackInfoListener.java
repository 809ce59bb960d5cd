/*
 * Fills the activity's track fields from received track info and shows dialog 2, after closing
 * dialog 3 and cancelling the timeout. A null TrackInfo leaves artist, album and title empty; the
 * comment is always emptied, and path and cover come from the item.
 */
package com.nordeto.geazyalbumtop;

final class Audio472461TrackInfoListener implements TrackInfoListener {
    final Audio472461 activity;
    final AudioItem item;

    Audio472461TrackInfoListener(Audio472461 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfoReceived(TrackInfo trackInfo) {
        activity.removeDialog(3);
        Audio472461.cancelTrackInfoTimeout(activity);
        activity.trackPath = item.path;
        if(trackInfo != null) {
            activity.trackArtist = trackInfo.artist;
            activity.trackAlbum = trackInfo.album;
            activity.trackTitle = trackInfo.title;
        } else {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackTitle = "";
        }

        activity.trackComment = "";
        activity.trackCoverPath = item.coverPath;
        Audio472461.discardTrackInfoDialog(activity);
        activity.trackInfoReady = true;
        Audio472461.forgetDataFetcher(activity);
        activity.showDialog(2);
    }
}
