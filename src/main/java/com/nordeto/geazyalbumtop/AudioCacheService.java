/*
 * Keeps an in-memory map of cached audio items, keyed by source URI, for a named cache file. It
 * delegates downloading, loading, saving and cross-file updates to the FileDownloader,
 * AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater services by intent. Four inner
 * receivers, registered in onCreate on the local broadcaster, turn their result broadcasts into
 * map updates and app-level broadcasts. Downloads it starts are counted in activeDownloadCount and
 * pendingDownloads while a foreground notification shows progress. When the count drops to zero,
 * it saves the map if anything changed since the last save and leaves the foreground. Maps pass to
 * the saver and loader through the static registry, because their intents carry only a file name.
 */
package com.nordeto.geazyalbumtop;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {
	
	/**
	 * Static map from cache file name to its map, outliving any single service instance. It is
	 * created on the first putCacheMap, so getCacheMap returns null until something has been put.
	 * A ConcurrentHashMap lets code on other threads read it while this service writes.
	 */
	private static Map<String, AudioCacheMap> cacheRegistry;
	
	/**
	 * Name of the file whose data cacheMap holds; empty until switchToFile assigns one. Download
	 * intents are stamped with it, and FileDownloader broadcasts are checked against it.
	 */
	private String currentFileName = "";
	/**
	 * If a save result arrives while this holds a name, the saver receiver loads that file;
	 * loadFile and the loader receiver clear it when they handle the same name.
	 */
	private String nextFileName = "";
	/**
	 * Wall-clock milliseconds; hasPendingChanges compares them. Both start at 0, so nothing counts
	 * as changed until a status change, load or merge stamps lastChangeTime.
	 */
	private long lastSaveTime, lastChangeTime;
	/**
	 * File currently being saved, or empty. startSaver refuses a second save of the same name, and
	 * saver results for any other name are ignored.
	 */
	private String savingFileName;
	/**
	 * File currently being loaded through loadFile, or empty. It blocks duplicate loads and
	 * matches loader CANCELLED, FILE_NOT_FOUND and ERROR results; merge loads never set it.
	 */
	private String loadingFileName;
	/**
	 * URIs of downloads this instance is tracking. Every removal resets it to null once it is
	 * empty, so read it through isPendingDownload rather than directly.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Incremented once per download started in downloadFile and decremented on each DOWNLOADED,
	 * CANCELLED or ERROR that belongs here. On reaching zero it is clamped, the map is saved if
	 * changed, and the foreground notification is removed.
	 */
	private int activeDownloadCount;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	
	public class FileDownloaderReceiver extends BroadcastReceiver {
		/**
		 * Handles FileDownloader broadcasts. An event is applied only when it was stamped with the
		 * current file name or its URI already has an entry in cacheMap; all others are dropped,
		 * apart from the forwarding step in DOWNLOADED.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String intentFileName = intent.getStringExtra("com.nordeto.geazyalbumtop.extra.AUDIO_CACHE_FILENAME");
			// Example: a download started while the current file was "a" reports "a". If the user
			// has since switched to "b", isCurrentFile is false, and the event is applied only if
			// b's map also contains the URI.
			boolean isCurrentFile = intentFileName != null && intentFileName.equals(currentFileName);
			if ("com.nordeto.geazyalbumtop.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrentFile || cacheMap.contains(fromUri)) {
						String toPath = intent.getStringExtra(EXTRA_TO_PATH);
						cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
						// The set ignores duplicates, so a URI that downloadFile already added
						// stays once. The counter is not touched here; it only moves in
						// downloadFile and the completion branches.
						addPendingDownload(fromUri);
						broadcastDownloading(fromUri, toPath);
					}
				}
			}
			if ("com.nordeto.geazyalbumtop.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0) {
					// Decided before the URI is removed from pendingDownloads below, because after
					// removal isPendingDownload would report false and the counter would never
					// drop.
					boolean shouldDecrement = false;
					if (isCurrentFile || cacheMap.contains(fromUri)) {
						String toPath = intent.getStringExtra(EXTRA_TO_PATH);
						cacheMap.setCached(fromUri, true);
						cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
						boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
						// The caller's PendingIntent is fired once the file is in place. If its
						// owner cancelled it, the CanceledException is swallowed and the download
						// still counts as done.
						if (true == autoplay) {
							PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException e) {}
							}
						}
						if (isCurrentFile || isPendingDownload(fromUri)) {
							shouldDecrement = true;
						}
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) pendingDownloads = null;
						}
						broadcastDownloaded(fromUri, toPath);
						if (shouldDecrement) {
							--activeDownloadCount;
							// The clamp keeps extra completion events, for example for a URI added
							// by a DOWNLOADING broadcast without a matching increment, from
							// driving the count below zero.
							if (activeDownloadCount <= 0) {
								activeDownloadCount = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// Runs even when the block above already updated this map, as long as the
					// event was stamped with a different file. Both the original file name and a
					// target path are required.
					if (!isCurrentFile) {
						// The download belongs to another cache file, let the updater record it there
						String toPath = intent.getStringExtra(EXTRA_TO_PATH);
						if (intentFileName != null && intentFileName.length() > 0 &&
								toPath != null && toPath.length() > 0) {
							Intent notifyIntent = new Intent("com.nordeto.geazyalbumtop.AudioCacheUpdater.action.SET_DOWNLOADED",
									null, getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null)
								notifyIntent.putExtras(intent.getExtras());
							notifyIntent.putExtra("com.nordeto.geazyalbumtop.extra.AUDIO_CACHE_FILENAME", intentFileName);
							notifyIntent.putExtra("com.nordeto.geazyalbumtop.extra.KEY", fromUri);
							notifyIntent.putExtra("com.nordeto.geazyalbumtop.extra.PATH", toPath);
							ContextCompat.startForegroundService(AudioCacheService.this, notifyIntent);
						}
					}
				}
			}
			if ("com.nordeto.geazyalbumtop.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrentFile || cacheMap.contains(fromUri)) {
						// Both default to 0 when absent; with total 0 the notification gets a zero
						// maximum.
						long progress = intent.getLongExtra("com.nordeto.geazyalbumtop.extra.PROGRESS_BYTES", 0);
						long total = intent.getLongExtra("com.nordeto.geazyalbumtop.extra.TOTAL_BYTES", 0);
						String path = intent.getStringExtra(EXTRA_TO_PATH);
						String fileName = "";
						// The label is the part after the last '/', or after the last '\\' when
						// there is no '/'. Example: "/data/cache/song.mp3" becomes "song.mp3", and
						// a path without either separator is shown whole.
						if (path != null) {
							fileName = path;
							int separator = fileName.lastIndexOf('/');
							if (separator < 0) {
								separator = fileName.lastIndexOf('\\');
							}
							if (separator >= 0) {
								fileName = fileName.substring(separator + 1);
							}
						}
						Notification notification = getNotificationBuilder()
								.setContentText(fileName)
								.setProgress((int) total, (int) progress, false)
								.build();
						// Posted under the same id as the foreground notification from
						// downloadFile, so it updates that notification instead of adding a second
						// one.
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			}
			if ("com.nordeto.geazyalbumtop.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrentFile || cacheMap.contains(fromUri)) {
						cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
						// Status is recorded for any matching entry, but the counter drops only
						// for downloads this instance tracks, or that were stamped with the
						// current file.
						if (isCurrentFile || isPendingDownload(fromUri)) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(fromUri);
								if (pendingDownloads.isEmpty()) pendingDownloads = null;
							}
							--activeDownloadCount;
							if (activeDownloadCount <= 0) {
								activeDownloadCount = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
			if ("com.nordeto.geazyalbumtop.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrentFile || cacheMap.contains(fromUri)) {
						cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);
						String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
						// With a message, the error is re-broadcast carrying only
						// EXTRA_ERROR_MESSAGE and no EXTRA_FILE; without one, the generic error is
						// sent.
						if (errorMessage != null && errorMessage.length() > 0) {
							Intent errorIntent = new Intent();
							errorIntent.setAction(BROADCAST_ERROR);
							errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
							errorIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
							broadcaster.sendBroadcast(errorIntent);
						} else {
							broadcastGenericError();
						}
						if (isCurrentFile || isPendingDownload(fromUri)) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(fromUri);
								if (pendingDownloads.isEmpty()) pendingDownloads = null;
							}
							--activeDownloadCount;
							if (activeDownloadCount <= 0) {
								activeDownloadCount = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		/**
		 * Handles AudioCacheSaver results, but only for the file named in savingFileName. Every
		 * outcome clears savingFileName so the next save can start, then loads nextFileName if one
		 * is set.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.nordeto.geazyalbumtop.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				if (fileName != null && fileName.equals(savingFileName)) {
					// After this, hasPendingChanges stays false until lastChangeTime moves past
					// this moment.
					lastSaveTime = System.currentTimeMillis();
					broadcastSaved(fileName);
					savingFileName = "";
					if (nextFileName != null && nextFileName.length() > 0) {
						// loadFile clears nextFileName itself when the names match; the following
						// line clears it in every case.
						loadFile(nextFileName);
						nextFileName = "";
					}
				}
			}
			if ("com.nordeto.geazyalbumtop.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				if (fileName != null && fileName.equals(savingFileName)) {
					broadcastCancelled(fileName);
					savingFileName = "";
					if (nextFileName != null && nextFileName.length() > 0) {
						loadFile(nextFileName);
						nextFileName = "";
					}
				}
			}
			if ("com.nordeto.geazyalbumtop.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				if (fileName != null && fileName.equals(savingFileName)) {
					// A failed save sends the generic error; lastSaveTime is untouched, so the
					// data still counts as changed and saveIfChanged will retry.
					broadcastGenericError();
					savingFileName = "";
					if (nextFileName != null && nextFileName.length() > 0) {
						loadFile(nextFileName);
						nextFileName = "";
					}
				}
			}
		}
	}
	
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		/**
		 * Handles AudioCacheUpdater results for downloads that were forwarded because they
		 * belonged to another cache file. The URI arrives under KEY rather than EXTRA_FROM_URI.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.nordeto.geazyalbumtop.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String fromUri = intent.getStringExtra("com.nordeto.geazyalbumtop.extra.KEY");
				if (fromUri != null && fromUri.length() > 0) {
					String toPath = intent.getStringExtra("com.nordeto.geazyalbumtop.extra.PATH");
					boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
					if (true == autoplay) {
						PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException e) {}
						}
					}
					// isPendingDownload returning true guarantees pendingDownloads is non-null, so
					// no null check is needed on the next line. An untracked URI is still
					// announced as downloaded, without touching the counter.
					if (isPendingDownload(fromUri)) {
						pendingDownloads.remove(fromUri);
						if (pendingDownloads.isEmpty()) pendingDownloads = null;
						broadcastDownloaded(fromUri, toPath);
						--activeDownloadCount;
						if (activeDownloadCount <= 0) {
							activeDownloadCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(fromUri, toPath);
					}
				}
			}
			// Cancel and error results from the updater only release tracking and the counter; no
			// status or broadcast is produced for them.
			if ("com.nordeto.geazyalbumtop.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.nordeto.geazyalbumtop.extra.KEY");
				if (fromUri != null && fromUri.length() > 0) {
					if (isPendingDownload(fromUri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) pendingDownloads = null;
						}
						--activeDownloadCount;
						if (activeDownloadCount <= 0) {
							activeDownloadCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			if ("com.nordeto.geazyalbumtop.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.nordeto.geazyalbumtop.extra.KEY");
				if (fromUri != null && fromUri.length() > 0) {
					if (isPendingDownload(fromUri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) pendingDownloads = null;
						}
						--activeDownloadCount;
						if (activeDownloadCount <= 0) {
							activeDownloadCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}
	
	/**
	 * A null map removes the entry for the name; a null or empty name is ignored. startSaver and
	 * setCurrentFile call this before a save so the saver can find the map under that name.
	 */
	public static void putCacheMap(String fileName, AudioCacheMap map) {
		if (fileName == null || fileName.length() <= 0) return;
		if (cacheRegistry == null) cacheRegistry = new ConcurrentHashMap<>();
		if (cacheRegistry == null) return;
		if (map != null) {
			cacheRegistry.put(fileName, map);
		} else {
			cacheRegistry.remove(fileName);
		}
	}
	
	/**
	 * Returns null for a null or empty name, before any put, or when nothing is registered under
	 * the name.
	 */
	public static AudioCacheMap getCacheMap(String fileName) {
		if (fileName == null || fileName.length() <= 0 ||
				null == cacheRegistry)
			return null;
		return cacheRegistry.get(fileName);
	}
	
	/**
	 * Assigned in onCreate. Every broadcast helper and receiver registration goes through it, so
	 * none of them may run before onCreate.
	 */
	LocalBroadcastManager broadcaster;
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		/**
		 * Handles AudioCacheLoader results. With the MERGE_AND_DELETE flag, a loaded file other
		 * than the current one is folded into the current data and then deleted from storage.
		 * Without it, the result applies only if the file is still current.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.nordeto.geazyalbumtop.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				if (fileName != null && fileName.length() > 0) {
					boolean mergeAndDelete = intent.getBooleanExtra("com.nordeto.geazyalbumtop.extra.MERGE_AND_DELETE", false);
					if (true == mergeAndDelete) {
						// Merge the loaded cache file into the current one and delete it
						boolean isReady = false;
						if (!fileName.equals(currentFileName)) {
							// The loader is expected to have registered the loaded map under its
							// file name. If nothing is registered, isReady stays false and nothing
							// is broadcast.
							AudioCacheMap targetMap = getCacheMap(fileName);
							if (null != targetMap) {
								targetMap.deleteListener = cacheMapListener;
								targetMap.statusListener = itemStatusListener;
								// The current map is passed to merge on the loaded map, which then
								// becomes cacheMap. It gets both listeners first, so later status
								// changes and deletions are reported.
								if (targetMap != cacheMap && cacheMap != null)
									targetMap.merge(cacheMap);
								cacheMap = targetMap;
								// Registered under the current file name, so the next save of the
								// current file writes the merged data.
								putCacheMap(currentFileName, cacheMap);
								File file = getFileStreamPath(fileName);
								final String filePath = file.getAbsolutePath();
								if (file.exists()) {
									new FileDeleteTask(new FileDeleteTask.Listener() {
										@Override
										public void onFinished(boolean result) {
											if (!result) {
												broadcastErrorMessage(filePath, getString(R.string.unable_to_delete_file, filePath));
											}
										}
									}).execute(filePath);
								}
								// Recorded even when the file was already gone, so loadAndMerge
								// will not start another merge for it. The registry entry for the
								// old name is dropped as well.
								markFileNotFound(AudioCacheService.this, fileName);
								if (cacheRegistry != null) {
									cacheRegistry.remove(fileName);
								}
								isReady = true;
							}
						}
						if (isReady) {
							// Stamping a change makes the next saveIfChanged persist the merged
							// result.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(fileName);
						}
					} else {
						// A load result for a file that is no longer current is ignored.
						if (fileName.equals(currentFileName)) {
							// switchToFile picks up the map the loader registered, reattaches
							// listeners and merges the previous map into it. If the registry has
							// no map, switchToFile makes an empty one and calls loadFile. That
							// call is skipped as a duplicate while loadingFileName still names
							// this file, which is why loadingFileName is cleared only afterwards.
							switchToFile(fileName, true);
							if (fileName.equals(nextFileName)) nextFileName = "";
							// Mark the cache data as changed
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(fileName);
							loadingFileName = "";
						}
					}
				}
			}
			if ("com.nordeto.geazyalbumtop.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				if (fileName != null && fileName.equals(loadingFileName)) {
					broadcastCancelled(fileName);
					loadingFileName = "";
				}
			}
			if ("com.nordeto.geazyalbumtop.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				boolean mergeAndDelete = intent.getBooleanExtra("com.nordeto.geazyalbumtop.extra.MERGE_AND_DELETE", false);
				// Merge loads are never recorded in loadingFileName, so their outcome cannot be
				// matched against it. A missing merge source is remembered instead, and other
				// merge failures are ignored.
				if (mergeAndDelete) {
					// Try to remember that this file doesn't need loading anymore
					markFileNotFound(AudioCacheService.this, fileName);
				} else {
					if (fileName != null && fileName.equals(loadingFileName)) {
						broadcastGenericError();
						loadingFileName = "";
					}
				}
			}
			if ("com.nordeto.geazyalbumtop.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				boolean mergeAndDelete = intent.getBooleanExtra("com.nordeto.geazyalbumtop.extra.MERGE_AND_DELETE", false);
				if (!mergeAndDelete) {
					if (fileName != null && fileName.equals(loadingFileName)) {
						broadcastGenericError();
						loadingFileName = "";
					}
				}
			}
		}
	}
	
	private AudioCacheUpdaterReceiver updaterReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheApi.StatusListener statusListener;
	
	/**
	 * Starts a save of the current map only when something changed after the last successful save.
	 */
	private void saveIfChanged() {
		if (hasPendingChanges()) {
			startSaver(currentFileName, cacheMap);
		}
	}
	
	/**
	 * Intent actions dispatched by onStartCommand.
	 */
	static public final String ACTION_START = "com.nordeto.geazyalbumtop.AudioCache.action.START";
	static public final String ACTION_SAVE_CACHE = "com.nordeto.geazyalbumtop.AudioCache.action.SAVE_CACHE";
	static public final String ACTION_LOAD_CACHE = "com.nordeto.geazyalbumtop.AudioCache.action.LOAD_CACHE";
	static public final String ACTION_DOWNLOAD = "com.nordeto.geazyalbumtop.AudioCache.action.DOWNLOAD";
	static public final String ACTION_DELETE = "com.nordeto.geazyalbumtop.AudioCache.action.DELETE";
	static public final String ACTION_SET_ITEM = "com.nordeto.geazyalbumtop.AudioCache.action.SET_ITEM";
	/**
	 * Outgoing broadcasts, sent only through the local broadcaster.
	 */
	static public final String BROADCAST_DOWNLOADING = "com.nordeto.geazyalbumtop.AudioCache.broadcast.DOWNLOADING";
	static public final String BROADCAST_DOWNLOADED = "com.nordeto.geazyalbumtop.AudioCache.broadcast.DOWNLOADED";
	static public final String BROADCAST_ALREADY_IN_CACHE = "com.nordeto.geazyalbumtop.AudioCache.broadcast.ALREADY_IN_CACHE";
	static public final String BROADCAST_DELETED = "com.nordeto.geazyalbumtop.AudioCache.broadcast.DELETED";
	static public final String BROADCAST_SAVED = "com.nordeto.geazyalbumtop.AudioCache.broadcast.SAVED";
	static public final String BROADCAST_LOADED = "com.nordeto.geazyalbumtop.AudioCache.broadcast.LOADED";
	static public final String BROADCAST_ERROR = "com.nordeto.geazyalbumtop.AudioCache.broadcast.ERROR";
	static public final String BROADCAST_CANCELLED = "com.nordeto.geazyalbumtop.AudioCache.broadcast.CANCELLED";
	static public final String BROADCAST_STATUS_CHANGE = "com.nordeto.geazyalbumtop.AudioCache.broadcast.STATUS_CHANGE";
	/**
	 * Extra keys shared with the callers and with the helper services.
	 */
	static public final String EXTRA_FILENAME = "com.nordeto.geazyalbumtop.extra.FILENAME";
	static public final String EXTRA_FROM_URI = "com.nordeto.geazyalbumtop.extra.FROM_URI";
	static public final String EXTRA_TO_PATH = "com.nordeto.geazyalbumtop.extra.TO_PATH";
	static public final String EXTRA_ONLY_IF_CHANGED = "com.nordeto.geazyalbumtop.extra.ONLY_IF_CHANGED";
	static public final String EXTRA_AUTOPLAY = "com.nordeto.geazyalbumtop.extra.AUTOPLAY";
	static public final String EXTRA_AUTOPLAY_INTENT = "com.nordeto.geazyalbumtop.extra.AUTOPLAY_INTENT";
	static public final String EXTRA_OVERWRITE = "com.nordeto.geazyalbumtop.extra.OVERWRITE";
	static public final String EXTRA_ACCEPT_HEADER = "com.nordeto.geazyalbumtop.extra.ACCEPT_HEADER";
	static public final String EXTRA_TIMESTAMP = "com.nordeto.geazyalbumtop.extra.TIMESTAMP";
	static public final String EXTRA_STATUS = "com.nordeto.geazyalbumtop.extra.STATUS";
	static public final String EXTRA_ERROR_MESSAGE = "com.nordeto.geazyalbumtop.extra.ERROR_MESSAGE";
	static public final String EXTRA_FILE = "com.nordeto.geazyalbumtop.extra.FILE";
	
	/**
	 * Hands bound clients a LocalBinder wrapping this instance, so they call the public methods
	 * directly. A new binder is created on each bind.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return new LocalBinder<AudioCacheService>(this);
	}
	
	private void broadcastSaved(String fileName) {
		// Every outgoing intent carries CATEGORY_DEFAULT. Filter matching requires each intent
		// category to appear in the filter, so receivers must declare it too.
		Intent intent = new Intent();
		intent.setAction(BROADCAST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcaster.sendBroadcast(intent);
	}
	
	final void broadcastLoaded(String fileName) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcaster.sendBroadcast(intent);
	}
	
	private void broadcastDownloading(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADING);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		broadcaster.sendBroadcast(intent);
	}
	
	final void broadcastDownloaded(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		broadcaster.sendBroadcast(intent);
	}
	
	final void broadcastDeleted(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DELETED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		broadcaster.sendBroadcast(intent);
	}
	
	final void broadcastCancelled(String fileName) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcaster.sendBroadcast(intent);
	}
	
	/**
	 * Callers pass a URI key or a file path as fileName; it is sent under EXTRA_FILE beside the
	 * message.
	 */
	final void broadcastErrorMessage(String fileName, String errorMessage) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		intent.putExtra(EXTRA_FILE, fileName);
		broadcaster.sendBroadcast(intent);
	}
	
	/**
	 * No message extra, and an empty EXTRA_FILE, tell receivers that no details are available.
	 */
	final void broadcastGenericError() {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILE, "");
		broadcaster.sendBroadcast(intent);
	}
	
	private boolean hasPendingChanges() {
		// Strictly greater: equal stamps, including the initial 0 and 0, mean nothing to save.
		return lastChangeTime > lastSaveTime;
	}
	
	/**
	 * Writes "notfound_" plus the file name into the private "AudioCacheService" preferences, the
	 * same key loadAndMerge reads. apply() writes asynchronously. A null or empty name is ignored.
	 */
	private static void markFileNotFound(Context context, String fileName) {
		if (fileName != null && fileName.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (null != prefs) {
				SharedPreferences.Editor editor = prefs.edit();
				if (null != editor) {
					editor.putBoolean("notfound_" + fileName, true);
					editor.apply();
				}
			}
		}
	}
	
	/*==== Implementation ====*/
	
	private NotificationCompat.Builder getNotificationBuilder() {
		// Built once and then reused. Values set by one caller, such as the last progress bar from
		// a PROGRESS broadcast, stay on the builder for later builds unless overwritten. The
		// "audio_cache" channel id matches the channel created in onCreate.
		if (null == notificationBuilder) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		
		return notificationBuilder;
	}
	
	private void startSaver(String fileName, AudioCacheMap map) {
		// Skips a null or empty name, a null map, or a name that is already being saved. The map
		// is published in the registry before the saver starts, because the intent carries only
		// the name. ContextCompat starts it as a foreground service on API 26+ and with
		// startService below that.
		if (fileName != null && fileName.length() > 0) {
			if (map != null &&
					!fileName.equals(savingFileName)) {
				Intent intent = new Intent(this, AudioCacheSaver.class);
				putCacheMap(fileName, map);
				intent.putExtra(EXTRA_FILENAME, fileName);
				savingFileName = fileName;
				ContextCompat.startForegroundService(this, intent);
			}
		}
	}
	
	private void switchToFile(String fileName, boolean keepExisting) {
		// Without a registered map, a fresh empty map is made current and registered, and its
		// contents arrive later through the loader's LOADED broadcast. With one, listeners are
		// reattached, and the old map is merged in only when keepExisting is true and the maps
		// differ. currentFileName is updated last in both cases.
		AudioCacheMap targetCacheMap = getCacheMap(fileName);
		if (null == targetCacheMap) {
			cacheMap = new AudioCacheMap(cacheMapListener);
			cacheMap.statusListener = itemStatusListener;
			putCacheMap(fileName, cacheMap);
			loadFile(fileName);
		} else {
			targetCacheMap.deleteListener = cacheMapListener;
			targetCacheMap.statusListener = itemStatusListener;
			if ((keepExisting) && (null != cacheMap) && (targetCacheMap != cacheMap)) {
				targetCacheMap.merge(cacheMap);
			}
			cacheMap = targetCacheMap;
		}
		currentFileName = fileName;
	}
	
	/**
	 * Turns the map's per-item deletion results into DELETED or error broadcasts.
	 */
	private AudioCacheMap.DeleteListener cacheMapListener = new AudioCacheMap.DeleteListener() {
		@Override
		public final void onDeleted(String key, String path, boolean result) {
			if (result) {
				broadcastDeleted(key, path);
			} else {
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
			}
		}
	};
	
	/**
	 * Field initializers run in declaration order, so cacheMapListener above is already set here.
	 * itemStatusListener below is not, which is why onCreate attaches the status listener.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(cacheMapListener);
	
	/**
	 * Every status change on the current map stamps lastChangeTime, so saveIfChanged will persist
	 * it. The change is then broadcast and passed on to statusListener if one is set.
	 */
	private AudioCacheApi.StatusListener itemStatusListener = new AudioCacheApi.StatusListener() {
		@Override
		public final void onStatusChanged(String key, CacheItem.Status newStatus) {
			lastChangeTime = System.currentTimeMillis();
			broadcastStatusChange(key, newStatus);
			if (statusListener != null) statusListener.onStatusChanged(key, newStatus);
		}
	};
	
	/**
	 * The item key goes under EXTRA_FILE, and the status as its enum name, which receivers can
	 * turn back with Status.valueOf.
	 */
	private void broadcastStatusChange(String fileName, CacheItem.Status newStatus) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_STATUS_CHANGE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, newStatus.name());
		intent.putExtra(EXTRA_FILE, fileName);
		broadcaster.sendBroadcast(intent);
	}
	
	/**
	 * Prepares the notification channel and a usable map, then registers the four result
	 * receivers. Each registration is guarded by a null check, so a receiver is registered once
	 * per instance.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		// Notification channels exist only from API 26. Older versions ignore the channel id given
		// to the builder.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(
					"audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			// Channel must be registered
			notificationManager.createNotificationChannel(channel);
		}
		
		// The EMPTY sentinel is replaced so that later writes never land in a shared placeholder
		// map.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
			cacheMap = new AudioCacheMap(cacheMapListener);
		cacheMap.statusListener = itemStatusListener;
		
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.nordeto.geazyalbumtop.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.nordeto.geazyalbumtop.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.nordeto.geazyalbumtop.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.nordeto.geazyalbumtop.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.nordeto.geazyalbumtop.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcaster.registerReceiver(downloaderReceiver, filter);
			}
		}
	
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.nordeto.geazyalbumtop.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.nordeto.geazyalbumtop.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.nordeto.geazyalbumtop.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcaster.registerReceiver(saverReceiver, filter);
				savingFileName = "";
			}
		}
	
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.nordeto.geazyalbumtop.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.nordeto.geazyalbumtop.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.nordeto.geazyalbumtop.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.nordeto.geazyalbumtop.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcaster.registerReceiver(loaderReceiver, filter);
				loadingFileName = "";
			}
		}
		
		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.nordeto.geazyalbumtop.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.nordeto.geazyalbumtop.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.nordeto.geazyalbumtop.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcaster.registerReceiver(updaterReceiver, filter);
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (action.equals(ACTION_START)) {
			// Starting the service is all that is needed
		}
		if (action.equals(ACTION_SAVE_CACHE)) {
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// With no name given, the current file is used. If both are empty, startSaver does
			// nothing.
			if (fileName == null || fileName.length() == 0) {
				if (currentFileName != null && currentFileName.length() > 0)
					fileName = currentFileName;
			}
			boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
			if (onlyIfChanged) {
				if (hasPendingChanges())
					saveFile(fileName);
			} else {
				saveFile(fileName);
			}
		}
		if (action.equals(ACTION_LOAD_CACHE)) {
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			if (fileName == null || fileName.length() == 0) {
				if (currentFileName != null && currentFileName.length() > 0)
					fileName = currentFileName;
			}
			loadFile(fileName);
		}
		if (action.equals(ACTION_SET_ITEM)) {
			// Setting a single item is not handled here
		}
		
		if (action.equals(ACTION_DOWNLOAD)) {
			String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
			// Here overwrite only decides whether an existing cached copy is reused; the
			// downloader itself always gets overwrite false.
			boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
			boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
			PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
			downloadFile(fromUri, overwrite, autoplay, autoplayIntent);
		}
		
		if (action.equals(ACTION_DELETE)) {
			String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
			deleteCachedFile(fromUri);
		}
		
		return Service.START_NOT_STICKY;
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}
	
	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}
	
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			broadcaster.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null) {
			broadcaster.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}

		if (loaderReceiver != null) {
			broadcaster.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		
		if (updaterReceiver != null) {
			broadcaster.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		
		saveIfChanged();
		if (cacheMap != null) {
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}
		cacheMap = null;
		
		super.onDestroy();
	}
	
	private void saveFile(String fileName) {
		// Always saves the current map, whatever the name. For example, saveFile("other")
		// registers and writes the current data under "other".
		startSaver(fileName, cacheMap);
	}
	
	final void loadFile(String fileName) {
		// A request for the file already being loaded is ignored. The loader is started as an
		// ordinary service, not a foreground one.
		if (fileName != null && fileName.length() > 0) {
			if (!fileName.equals(loadingFileName)) {
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra(EXTRA_FILENAME, fileName);
				loadingFileName = fileName;
				startService(intent);
				if (fileName.equals(nextFileName)) nextFileName = "";
			}
		}
	}
	
	/** Exposed methods **/
	
	public final void setCurrentFile(String fileName) {
		// fileName must be non-null. When no file was current yet, entries gathered before are
		// kept by merging them into the new file's map. Otherwise the current map is registered
		// and saved under its old name, and the switch does not merge, so the two files stay
		// separate.
		if (fileName.length() > 0) {
			if (cacheMap != null) {
				// Do nothing if it's the same as the current file
				if (fileName.equals(currentFileName)) return;
				if (currentFileName == null || currentFileName.length() <= 0) {
					switchToFile(fileName, true);
					return;
				}
				// Save the current cache before switching
				putCacheMap(currentFileName, cacheMap);
				saveFile(currentFileName);
			}
			switchToFile(fileName, false);
		}
	}
	
	/**
	 * Each delegate below is a no-op or returns a neutral value when cacheMap is null, which is
	 * the case after onDestroy.
	 */
	public final void setItemStatus(String key, CacheItem.Status newStatus) {
		if (cacheMap != null) {
			cacheMap.setStatus(key, newStatus);
		}
	}
	
	public final void setProgress(String key, int progress) {
		if (cacheMap != null) {
			cacheMap.setProgress(key, progress);
		}
	}
	
	public final void setCached(String key, boolean downloaded) {
		if (cacheMap != null) {
			cacheMap.setCached(key, downloaded);
		}
	}
	
	public final CacheItem getItem(String key) {
		if (cacheMap != null)
			return cacheMap.getItem(key);
		else
			return CacheItem.empty();
	}
	
	public final boolean isInCache(String key) {
		if (cacheMap != null)
			return cacheMap.isCached(key);
		else
			return false;
	}

	public final String getFilePath(String key) {
		if (cacheMap != null)
			return cacheMap.getPath(key);
		else
			return "";
	}
	
	/**
	 * True for any key that has an entry in the map, whatever its status.
	 */
	public final boolean isDownloading(String key) {
		if (cacheMap != null)
			return cacheMap.contains(key);
		else
			return false;
	}
	
	final boolean isPendingDownload(String key) {
		return
				pendingDownloads != null &&
						key != null &&
						pendingDownloads.contains(key);
	}
	
	/**
	 * ArraySet keeps a small set compact and is allocated only when the first URI arrives.
	 */
	private void addPendingDownload(String key) {
		if (pendingDownloads == null)
			pendingDownloads = new ArraySet<String>();
		pendingDownloads.add(key);
	}
	
	/**
	 * Returns true without a new request if the URI is already tracked. A cached item whose file
	 * still exists is reported as ALREADY_IN_CACHE; if the file is gone, the item is downloaded
	 * again. Returns false for a null or empty URI, a null map, or unavailable storage.
	 */
	public final boolean downloadFile(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		if (isPendingDownload(fromUri)) {
			return true;
		}
		if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
			if (!overwrite && cacheMap.isCached(fromUri)) {
				// Only report it as cached if the file is still there
				String path = cacheMap.getPath(fromUri);
				File file = new File(path);
				if (file.exists()) {
					cacheMap.setStatus(fromUri, CacheItem.Status.READY);
					Intent intent = new Intent();
					intent.setAction(BROADCAST_ALREADY_IN_CACHE);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FROM_URI, fromUri);
					intent.putExtra(EXTRA_TO_PATH, path);
					broadcaster.sendBroadcast(intent);
					return true;
				}
			}
			if (StorageHelper.isStorageAvailable()) {
				cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);
				// The cache directory is created before a path inside it is generated and stored
				// for the item.
				new File(cacheMap.getDirectory()).mkdirs();
				String path = cacheMap.generatePath(fromUri);
				cacheMap.setPath(fromUri, path);
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra(EXTRA_FROM_URI, fromUri);
				intent.putExtra(EXTRA_TO_PATH, cacheMap.getPath(fromUri));
				intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
				intent.putExtra(EXTRA_AUTOPLAY, autoplay);
				intent.putExtra("com.nordeto.geazyalbumtop.extra.AUDIO_CACHE_FILENAME", currentFileName);
				intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
				if (autoplayIntent != null)
					intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
				intent.putExtra(EXTRA_OVERWRITE, false);
				ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
				unacceptableMimeTypes.add("text/html");
				intent.putStringArrayListExtra("com.nordeto.geazyalbumtop.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
				Notification notification = getNotificationBuilder()
						.setContentText("")
						.build();
				// The counter rises before startForeground and startService, so any completion
				// broadcast for this download finds a matching increment to undo.
				++activeDownloadCount;
				startForeground(R.id.audio_download_notification, notification);
				startService(intent);
				addPendingDownload(fromUri);
				return true;
			}
		}
		return false;
	}
	
	public final boolean downloadFileNoOverwrite(String fromUri) {
		return downloadFile(fromUri, false, false, null);
	}
	
	public final void cancelDownload(String fromUri) {
		// Only QUEUED or DOWNLOADING items get a cancel request. Status and counters change later,
		// when the downloader's CANCELLED broadcast comes back.
		if (cacheMap != null &&
				fromUri != null && fromUri.length() > 0) {
			CacheItem.Status downloadState = cacheMap.getStatus(fromUri);
			if (downloadState == CacheItem.Status.QUEUED ||
					downloadState == CacheItem.Status.DOWNLOADING) {
				Intent intent = new Intent("com.nordeto.geazyalbumtop.FileDownloader.action.CANCEL", null,
						getApplicationContext(), FileDownloader.class);
				intent.putExtra(EXTRA_FROM_URI, fromUri);
				intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
				intent.putExtra("com.nordeto.geazyalbumtop.extra.AUDIO_CACHE_FILENAME", currentFileName);
				startService(intent);
			}
		}
	}
	
	public final boolean deleteCachedFile(final String fromUri) {
		// Returns true for any cached item, even one with an empty path. When the file exists,
		// deletion runs asynchronously and the callback updates whichever map is current at that
		// time. A file already missing is reset at once, without a DELETED broadcast.
		if (cacheMap != null &&
				fromUri != null && fromUri.length() > 0 &&
				StorageHelper.isStorageAvailable()) {
			if (cacheMap.isCached(fromUri)) {
				final String path = cacheMap.getPath(fromUri);
				if (path != null && path.length() > 0) {
					File file = new File(path);
					if (file.exists()) {
						FileDeleteTask.Listener listener = new FileDeleteTask.Listener() {
							@Override
							public final void onFinished(boolean result) {
								if (result) {
									cacheMap.setCached(fromUri, false);
									cacheMap.setStatus(fromUri, CacheItem.Status.READY);
									broadcastDeleted(fromUri, path);
								} else {
									broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
								}
							}
						};
						final FileDeleteTask deleter = new FileDeleteTask(listener);
						deleter.execute(path);
						return true;
					} else {
						cacheMap.setCached(fromUri, false);
						cacheMap.setStatus(fromUri, CacheItem.Status.READY);
					}
				}
				return true;
			}
		}
		return false;
	}
	
	public final void loadAndMerge(String fileName) {
		// fileName must be non-null. Files marked not found by markFileNotFound, and the current
		// file, are skipped. The loader is started with MERGE_AND_DELETE, and its result is
		// handled by the merge branches of the loader receiver.
		if (fileName.length() > 0) {
			boolean fileNotFound = false;
			if (fileName.length() > 0) {
				SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
				if (null != prefs) {
					fileNotFound = prefs.getBoolean("notfound_" + fileName, false);
				}
			}
			if (!fileNotFound) {
				if (!fileName.equals(currentFileName)) {
					Intent intent = new Intent(this, AudioCacheLoader.class);
					intent.putExtra(EXTRA_FILENAME, fileName);
					intent.putExtra("com.nordeto.geazyalbumtop.extra.MERGE_AND_DELETE", true);
					startService(intent);
				}
			}
		}
	}
}
