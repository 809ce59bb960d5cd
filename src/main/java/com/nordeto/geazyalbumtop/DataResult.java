package com.nordeto.geazyalbumtop;

/**
 * What a {@link DataFetcher} read from a track.
 */
public class DataResult {
	/** The track's tags, or {@code null} when the track has none. */
	public final TrackInfo trackInfo;

	public DataResult(TrackInfo trackInfo) {
		this.trackInfo = trackInfo;
	}
}
