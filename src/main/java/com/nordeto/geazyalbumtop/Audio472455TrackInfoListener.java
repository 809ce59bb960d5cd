/*
 * Receives fetched track info for one item, removes dialog 3, cancels the timeout and fills the
 * activity's info fields before showing dialog 2 and setting trackInfoShown.
 */
package com.nordeto.geazyalbumtop;

final class Audio472455TrackInfoListener implements TrackInfoListener
{

    @Override
    public final void onTrackInfoReceived(TrackInfo info) {
        outer.removeDialog(3);
        Audio472455.cancelTrackInfoTimeout(outer);
        outer.infoName = item.title;
        // A null info blanks title, artist and album; the name and path always come from the item,
        // and the comment is always blank.
        if(info != null) {
            outer.infoTitle = info.title;
            outer.infoArtist = info.artist;
            outer.infoAlbum = info.album;
        } else {
            outer.infoTitle = "";
            outer.infoArtist = "";
            outer.infoAlbum = "";
        }
        outer.infoComment = "";
        outer.infoPath = item.path;
        Audio472455.discardTrackInfoDialog(outer);
        outer.trackInfoShown = true;
        // The fetcher is forgotten only after the fields are filled.
        Audio472455.forgetDataFetcher(outer);
        outer.showDialog(2);
    }

    Audio472455TrackInfoListener(Audio472455 audio, AudioItem audioitem)
    {
        outer = audio;
        item = audioitem;
    }

    final Audio472455 outer;
    final AudioItem item;
}
