/*
 * Runnable that closes dialog 3, stops the track-info timeout and fetcher, fills the outer
 * Audio472459's info fields from the item's title and path with the other fields blank, marks the
 * info ready and shows dialog 2.
 */
package com.nordeto.geazyalbumtop;

final class Audio472459NoTrackInfo implements Runnable {
    final Audio472459 outer;
    final AudioItem item;

    Audio472459NoTrackInfo(final Audio472459 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Audio472459.cancelTrackInfoTimeout(this.outer);
        Audio472459.forgetDataFetcher(this.outer);
        this.outer.infoTitle = this.item.title;
        this.outer.infoArtist = "";
        this.outer.infoAlbum = "";
        this.outer.infoGenre = "";
        this.outer.infoComment = "";
        this.outer.infoPath = this.item.path;
        Audio472459.discardTrackInfoDialog(this.outer);
        this.outer.infoReady = true;
        this.outer.showDialog(2);
    }
}
