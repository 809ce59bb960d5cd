package com.nordeto.geazyalbumtop;

/**
 * A track of a {@link Playlist}.
 */
public class AudioItem {
	public String title;
	public String description;
	/** The file or URL of the track. */
	public String path;
	public String coverPath;
	public String trackType;

	public AudioItem(String title, String description, String path, String trackType) {
		this.title = title;
		this.description = description;
		this.path = path;
		this.trackType = trackType;
	}

	/**
	 * The title, as the rows of the track list show it.
	 */
	@Override
	public String toString() {
		return title;
	}
}
