/*
 * Handles only the SET_DOWNLOADED action, running as a foreground IntentService: it marks KEY as
 * cached at PATH in the cache map for AUDIO_CACHE_FILENAME and writes that map to the file. The
 * map comes from AudioCacheService.getCacheMap when one is registered, else from the file, else a
 * new empty map when the file does not exist. The outcome goes out as a local broadcast ending in
 * SAVED or ERROR that carries all of the request's extras.
 */
package com.nordeto.geazyalbumtop;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one.
 */
public class AudioCacheUpdater extends IntentService {
	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	/**
	 * Uses the same notification id as AudioCacheSaver.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Started with startForegroundService
		startForeground(AudioCacheSaver.NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_sys_download).build());
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent or any other action is dropped with no broadcast at all.
		if (intent == null || !"com.nordeto.geazyalbumtop.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) return;
		String fileName = intent.getStringExtra("com.nordeto.geazyalbumtop.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.nordeto.geazyalbumtop.extra.KEY");
		String path = intent.getStringExtra("com.nordeto.geazyalbumtop.extra.PATH");
		String result = "ERROR";
		try {
			// The registered map is the newest; else the file's, or a new one
			AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
			if (map == null) {
				// Only a missing file falls back to an empty map; any other read failure skips the
				// write and reports ERROR.
				try {
					map = AudioCacheMap.read(this, fileName);
				} catch (FileNotFoundException e) {
					map = new AudioCacheMap(null);
				}
			}
			// Only path and cached change; status and progress keep what the map held, READY and 0
			// for a key new to it.
			map.setPath(key, path);
			map.setCached(key, true);
			map.write(this, fileName);
			result = "SAVED";
		} catch (IOException e) {
			e.printStackTrace();
		}
		Intent answer = new Intent("com.nordeto.geazyalbumtop.AudioCacheUpdater.broadcast." + result);
		answer.addCategory(Intent.CATEGORY_DEFAULT);
		// Passes KEY, PATH and the autoplay extras on
		answer.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
	}
}
