/*
 * Writes the map that AudioCacheService.getCacheMap returns for the requested file name back to
 * that file, running as a foreground IntentService. It then broadcasts an action ending in SAVED
 * or ERROR that carries the file name.
 */
package com.nordeto.geazyalbumtop;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under a file name to that file.
 */
public class AudioCacheSaver extends IntentService {
	/**
	 * Shared with AudioCacheUpdater, which posts its foreground notification under the same id.
	 */
	static final int NOTIFICATION_ID = 2;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**
	 * startForeground is called on every start, before super queues the intent for the worker
	 * thread.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Started with startForegroundService
		startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_sys_download).build());
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
		// Stays ERROR when no map is registered for the name or the write throws; only a completed
		// write turns it into SAVED.
		String result = "ERROR";
		if (map != null) {
			try {
				map.write(this, fileName);
				result = "SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Intent answer = new Intent("com.nordeto.geazyalbumtop.AudioCacheSaver.broadcast." + result);
		answer.addCategory(Intent.CATEGORY_DEFAULT);
		answer.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
		LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
	}
}
