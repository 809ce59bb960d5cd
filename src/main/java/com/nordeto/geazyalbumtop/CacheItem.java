package com.nordeto.geazyalbumtop;

/**
 * The cache entry of one audio file.
 */
public class CacheItem {
	public enum Status {
		READY,
		QUEUED,
		DOWNLOADING,
		DOWNLOADED,
		CANCELLED,
		ERROR
	}

	public String path = "";
	public boolean cached;
	public Status status = Status.READY;
	public int progress;

	public static CacheItem empty() {
		return new CacheItem();
	}
}
