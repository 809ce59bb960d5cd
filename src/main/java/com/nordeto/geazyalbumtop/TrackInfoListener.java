package com.nordeto.geazyalbumtop;

/**
 * Told the track info of the track that was asked for.
 */
interface TrackInfoListener {
	void onTrackInfoReceived(TrackInfo trackInfo);
}
