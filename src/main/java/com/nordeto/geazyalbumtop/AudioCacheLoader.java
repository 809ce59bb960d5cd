/*
 * Loads a cache file on the IntentService worker thread, hands the resulting map to
 * AudioCacheService.putCacheMap, and reports the outcome as a local broadcast whose action ends in
 * LOADED, FILE_NOT_FOUND or ERROR, carrying the file name.
 */
package com.nordeto.geazyalbumtop;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file into a cache map and registers the map under the file's name.
 */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		String result;
		try {
			AudioCacheService.putCacheMap(fileName, AudioCacheMap.read(this, fileName));
			result = "LOADED";
		} catch (FileNotFoundException e) {
			// Caught ahead of IOException, its superclass, so a missing file gets its own result
			// and no stack trace.
			result = "FILE_NOT_FOUND";
		} catch (IOException e) {
			e.printStackTrace();
			result = "ERROR";
		}
		Intent answer = new Intent("com.nordeto.geazyalbumtop.AudioCacheLoader.broadcast." + result);
		answer.addCategory(Intent.CATEGORY_DEFAULT);
		answer.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
		// Passed back unchanged, false when the request lacked it, so the receiver still knows
		// what the request asked for once loading ends.
		answer.putExtra("com.nordeto.geazyalbumtop.extra.MERGE_AND_DELETE",
				intent.getBooleanExtra("com.nordeto.geazyalbumtop.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
	}
}
