/*
 * Runnable that shows dialog 2 for an item with no fetched details: it removes dialog 3, cancels
 * the timeout, forgets the fetcher, fills the info name and path from the item, blanks the other
 * info fields and sets trackInfoShown.
 */
package com.nordeto.geazyalbumtop;

final class Audio472455NoTrackInfo
    implements Runnable
{

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audio472455.cancelTrackInfoTimeout(outer);
        Audio472455.forgetDataFetcher(outer);
        outer.infoName = item.title;
        outer.infoTitle = "";
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoComment = "";
        outer.infoPath = item.path;
        Audio472455.discardTrackInfoDialog(outer);
        outer.trackInfoShown = true;
        outer.showDialog(2);
    }

    Audio472455NoTrackInfo(Audio472455 audio, AudioItem audioitem)
    {
        outer = audio;
        item = audioitem;
    }

    final Audio472455 outer;
    final AudioItem item;
}
