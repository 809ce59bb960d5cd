/*
 * Callback for one AudioItem that, when track info arrives, closes dialog 3 and cancels the
 * timeout. It copies the artist, album and genre (blank strings when the TrackInfo is null)
 * together with the item's title and path into the outer Audio472459. It then marks the info
 * ready, drops the fetcher and opens dialog 2.
 */
package com.nordeto.geazyalbumtop;

final class Audio472459TrackInfoListener implements TrackInfoListener {
    final Audio472459 outer;
    final AudioItem item;

    Audio472459TrackInfoListener(final Audio472459 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfoReceived(final TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        Audio472459.cancelTrackInfoTimeout(this.outer);
        this.outer.infoTitle = this.item.title;
        if (trackInfo != null) {
            this.outer.infoArtist = trackInfo.artist;
            this.outer.infoAlbum = trackInfo.album;
            this.outer.infoGenre = trackInfo.genre;
        }
        else {
            this.outer.infoArtist = "";
            this.outer.infoAlbum = "";
            this.outer.infoGenre = "";
        }
        this.outer.infoComment = "";
        this.outer.infoPath = this.item.path;
        Audio472459.discardTrackInfoDialog(this.outer);
        this.outer.infoReady = true;
        Audio472459.forgetDataFetcher(this.outer);
        this.outer.showDialog(2);
    }
}
