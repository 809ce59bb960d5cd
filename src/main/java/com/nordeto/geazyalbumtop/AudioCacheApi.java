package com.nordeto.geazyalbumtop;

/**
 * The audio cache as its users see it.
 */
public interface AudioCacheApi {
	interface StatusListener {
		void onStatusChanged(String key, CacheItem.Status newStatus);
	}
}
