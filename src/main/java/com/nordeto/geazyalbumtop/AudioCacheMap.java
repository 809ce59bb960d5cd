package com.nordeto.geazyalbumtop;

import android.content.Context;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache: each source URI (the key) with its {@link CacheItem}.
 * Cache files hold it as JSON in the app's files dir.
 */
public class AudioCacheMap {
	public interface DeleteListener {
		void onDeleted(String key, String path, boolean result);
	}

	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	public DeleteListener deleteListener;
	/** Told when an item's status changes. */
	public AudioCacheApi.StatusListener statusListener;
	private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

	public AudioCacheMap(DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	public boolean contains(String key) {
		return key != null && items.containsKey(key);
	}

	/**
	 * Returns the key's item, or an empty one when the key is not in the cache.
	 */
	public CacheItem getItem(String key) {
		CacheItem item = key == null ? null : items.get(key);
		return item != null ? item : CacheItem.empty();
	}

	private CacheItem obtain(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = CacheItem.empty();
			items.put(key, item);
		}
		return item;
	}

	public CacheItem.Status getStatus(String key) {
		return getItem(key).status;
	}

	public void setStatus(String key, CacheItem.Status status) {
		CacheItem item = obtain(key);
		if (item.status != status) {
			item.status = status;
			if (statusListener != null) {
				statusListener.onStatusChanged(key, status);
			}
		}
	}

	public void setCached(String key, boolean cached) {
		obtain(key).cached = cached;
	}

	public boolean isCached(String key) {
		return getItem(key).cached;
	}

	public void setProgress(String key, int progress) {
		obtain(key).progress = progress;
	}

	public String getPath(String key) {
		return getItem(key).path;
	}

	public void setPath(String key, String path) {
		obtain(key).path = path;
	}

	/**
	 * The folder on external storage that holds the cached files.
	 */
	public String getDirectory() {
		return new File(Environment.getExternalStorageDirectory(), "com.nordeto.geazyalbumtop/audio_cache").getPath();
	}

	/**
	 * A file in the cache folder, the same for a key each time and unique to it.
	 */
	public String generatePath(String key) {
		return new File(getDirectory(), UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).toString()).getPath();
	}

	/**
	 * Takes the other map's items that this map lacks. Where both hold a cached
	 * file for a key at different paths, the other's file is deleted and
	 * reported to the {@link #deleteListener}.
	 */
	public void merge(AudioCacheMap other) {
		for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
			String key = entry.getKey();
			CacheItem theirs = entry.getValue();
			CacheItem mine = items.get(key);
			if (mine == null) {
				items.put(key, theirs);
			} else if (mine.cached && theirs.cached && !mine.path.equals(theirs.path)) {
				boolean deleted = new File(theirs.path).delete();
				if (deleteListener != null) {
					deleteListener.onDeleted(key, theirs.path, deleted);
				}
			}
		}
	}

	/**
	 * Reads a cache file.
	 *
	 * @throws java.io.FileNotFoundException when there is no such file.
	 * @throws IOException when the file can't be read or isn't a cache file.
	 */
	public static AudioCacheMap read(Context context, String fileName) throws IOException {
		AudioCacheMap map = new AudioCacheMap(null);
		try {
			JSONObject json = new JSONObject(StorageHelper.readText(context.openFileInput(fileName)));
			for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
				String key = keys.next();
				JSONObject entry = json.getJSONObject(key);
				CacheItem item = CacheItem.empty();
				item.path = entry.getString("path");
				item.cached = entry.getBoolean("cached");
				item.status = CacheItem.Status.valueOf(entry.getString("status"));
				item.progress = entry.getInt("progress");
				map.items.put(key, item);
			}
		} catch (JSONException | IllegalArgumentException e) {
			throw new IOException(e);
		}
		return map;
	}

	/**
	 * Writes the map to a cache file.
	 */
	public void write(Context context, String fileName) throws IOException {
		JSONObject json = new JSONObject();
		try {
			for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
				CacheItem item = entry.getValue();
				json.put(entry.getKey(), new JSONObject()
						.put("path", item.path)
						.put("cached", item.cached)
						.put("status", item.status.name())
						.put("progress", item.progress));
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		StorageHelper.writeText(context.openFileOutput(fileName, Context.MODE_PRIVATE), json.toString());
	}
}
