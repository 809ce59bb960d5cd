/*
 * Holds the four tags DataFetcher reads from a track; any of them is null when the track lacks
 * that tag.
 */
package com.nordeto.geazyalbumtop;

/**
 * The tags read from a track.
 */
public class TrackInfo {
	public final String title;
	public final String artist;
	public final String album;
	public final String genre;

	public TrackInfo(String title, String artist, String album, String genre) {
		this.title = title;
		this.artist = artist;
		this.album = album;
		this.genre = genre;
	}
}
