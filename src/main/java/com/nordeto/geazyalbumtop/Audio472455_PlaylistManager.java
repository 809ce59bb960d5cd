package com.nordeto.geazyalbumtop;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio472455_PlaylistManager extends IntentService {
	// The Intent actions that we can receive
	private static final String ACTION_LOAD = "com.nordeto.geazyalbumtop.Audio472455.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.nordeto.geazyalbumtop.Audio472455.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.nordeto.geazyalbumtop.Audio472455.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.nordeto.geazyalbumtop.Audio472455.PlaylistManager.action.CANCEL";

	// The Intent extra data ids
	private static final String EXTRA_FILENAME = "com.nordeto.geazyalbumtop.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.nordeto.geazyalbumtop.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.nordeto.geazyalbumtop.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.nordeto.geazyalbumtop.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.nordeto.geazyalbumtop.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.nordeto.geazyalbumtop.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.nordeto.geazyalbumtop.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.nordeto.geazyalbumtop.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.nordeto.geazyalbumtop.PlaylistManager.extra.PLAYLIST_ID";

	// The Intent actions that we can broadcast
	private static final String BROADCAST_PLAYLIST_LOADED = "com.nordeto.geazyalbumtop.Audio472455.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.nordeto.geazyalbumtop.Audio472455.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.nordeto.geazyalbumtop.Audio472455.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.nordeto.geazyalbumtop.Audio472455.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = "com.nordeto.geazyalbumtop.Audio472455.PlaylistManager.broadcast.ERROR";

	// Other variables for the playlist manager
	private static String PREFIX = "com.nordeto.geazyalbumtop.Audio472455.PlaylistManager.";
	private static final String PREFS_NAME = "com.nordeto.geazyalbumtop.Audio472455.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";
	private static Playlist currentPlaylist;
	/**
	 * These fields are volatile because the worker thread writes them while onStartCommand and
	 * onDestroy read or set them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	public Audio472455_PlaylistManager() {
		super("Audio472455_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename) {
		// Create an Intent to load the Playlist in a background thread.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio472455_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero turns off the age check in loadPlaylist, so a file of any age loads; an intent
		// without this extra gets the one-day default from onHandleIntent instead.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// Create a loader, and attempt to read the Playlist from the file
		// into a Playlist object.
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader == null) {
			return playlist;
		}

		try {
			// Load the Playlist from the file.
			long timeNow = System.currentTimeMillis();
			this.loader.open(this, filename);

			// Build the Playlist object unless loading was cancelled or failed.
			if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
				long fileSavedTime = this.loader.timestamp;
				long timeDiff = timeNow - fileSavedTime;

				// If a non-zero maximum age was specified, check that we have
				// not exceeded the max age limit.
				if (maxAgeMillis > 0L && (timeDiff < 0 || timeDiff > maxAgeMillis)) {
					this.setStatus(PlaylistStatus.STALE);
					playlist = null;
					// Nothing is broadcast here; onHandleIntent sees the null playlist and sends
					// PLAYLIST_NOT_LOADED carrying the STALE status.
					return playlist;
				}
				playlist = this.loader.readPlaylist(this);
				this.setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			}
		} catch (FileNotFoundException e1) {
			// Didn't exist, so flag it as not found.
			this.setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e1) {
			// Set the playlist status to "error loading" and
			// return null to flag the error.
			e1.printStackTrace();
			this.setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * This reads the persisted status rather than the field, so callers can query it without a
	 * running service.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = wrapper.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (preferences != null) {
			String status = null;
			if (preferences.contains(STATUS_KEY)) {
				status = preferences.getString(STATUS_KEY,
						PlaylistStatus.UNKNOWN.name());
				// The stored string must be a PlaylistStatus constant name, as written by
				// setStatus.
				playlistStatus = PlaylistStatus.valueOf(status);
			}
		}
		return playlistStatus;
	}

	public static String getPrefix() {
		return PREFIX;
	}

	static void setPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename skips the save and ends in the ERROR_SAVING
		// broadcast below.
		if (playlist != null && filename != null && !"".equals(filename)) {
			this.setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader == null) {
				return;
			}
			try {
				// Save the playlist to the file.
				this.loader.save(this, filename);
				this.setStatus(PlaylistStatus.SAVED);
				// Update the observers that the playlist has been saved.
				Intent i = new Intent();
				i.setAction(BROADCAST_PLAYLIST_SAVED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(EXTRA_FILENAME, filename);
				// LocalBroadcastManager delivers only to receivers in this process.
				this.broadcastManager.sendBroadcast(i);
				return;
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		// Set the playlist status to "error saving" and
		// broadcast the error.
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status) {
		// Save the playlist status.
		// Use an app setting in preferences to hold the last status.
		this.status = status;
		SharedPreferences preferences = this.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(STATUS_KEY, status.name());
				// commit() writes synchronously, so readStatus in any component sees the new
				// status as soon as this returns, even after this service instance is gone.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		// Broadcast the current status back to the observers.
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, this.status.name());
		// Null values are left out of the intent, so receivers must check whether each extra is
		// present.
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast(i);
	}

	static Playlist getPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		return readStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus playlistStatus = readStatus(wrapper);
		return (playlistStatus == PlaylistStatus.LOADING ||
				playlistStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus playlistStatus = readStatus(wrapper);
		return (playlistStatus == PlaylistStatus.SAVING ||
				playlistStatus == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast uses this manager, and onCreate always runs before the first
		// onHandleIntent.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Check to see if we are still loading, saving or expanding.
		if (this.status != PlaylistStatus.SAVING &&
				this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DateUtils.DAY_IN_MILLIS);
				if (!(filename != null && !"".equals(filename))) {
					// Set the playlist status to "error loading" and
					// broadcast this to anyone listening.
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
					return;
				}
				// Load the Playlist from the file.
				final Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
				// If a cancel arrived during the load, any loaded playlist is discarded and the
				// status becomes CANCELLED_LOADING.
				if (!this.cancelled &&	// If we haven't been cancelled...
						(this.loader == null || !this.loader.isCancelled()) &&	// ...and the loader wasn't cancelled...
						(this.expander == null || !this.expander.isCancelled())) {	// ...and the expander wasn't cancelled...
					if (playlist != null) {
						if (playlist != null) {
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// Set the static object for the loaded Playlist.
							currentPlaylist = playlist;
							i.putExtra(EXTRA_FILENAME, filename);
							i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							this.broadcastManager.sendBroadcast(i);
						}
						return;
					}
					// We had a problem loading the playlist so handle it here.
					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(EXTRA_STATUS, this.status.name());
					i.putExtra(EXTRA_FILENAME, filename);
					this.broadcastManager.sendBroadcast(i);
					return;
				}
				this.setStatus(PlaylistStatus.CANCELLED_LOADING);
				this.broadcastError(filename, null);
				return;
			} else if (ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				// The playlist is copied to a local so that a setPlaylist call made while
				// expanding does not change the playlist being worked on.
				final Playlist playlist = currentPlaylist;
				if (playlist == null) {
					// Set the playlist status to "error expanding" and
					// broadcast this to anyone listening.
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
					return;
				}
				final String playlistId = playlist.id;
				Playlist newPlaylist = null;
				// Get all of the parameters from the Intent.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns off saving; a null filename still passes this test, and
				// savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				// Check to see if we have been cancelled.
				if (this.cancelled) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					// Expand the Playlist from the resource files.
					final Resources resources = this.getResources();
					if (resources != null) {
						// Create a playlist expander, and attempt to expand
						// the Playlist from the static resource file lists.
						this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						if (this.expander != null) {
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);
							// Save the playlist details in the expander.
							this.expander.description = playlist.description;
							this.expander.language = playlist.language;
							this.expander.category = playlist.category;
							this.expander.title = playlist.title;
							// Expand the playlist.
							newPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// This check comes before the result is used, so a cancelled expansion never
				// replaces currentPlaylist.
				if (this.expander != null && this.expander.isCancelled()) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, playlistId);
					return;
				}
				if (newPlaylist != null) {
					// Pass the playlist to the service.
					this.setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					if (newPlaylist != null) {
						// Save the new expanded playlist in the static variable.
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_EXPANDED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is replaced before the save, so a later ACTION_SAVE also
						// writes the expanded playlist.
						currentPlaylist = newPlaylist;
						i.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						this.broadcastManager.sendBroadcast(i);
					}
					if (saveAfterExpanding) {
						// Save the expanded playlist to the file as requested.
						this.savePlaylist(newPlaylist, filename);
						return;
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, playlistId);
				}
				return;
			} else if (ACTION_SAVE.equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
				// Save the playlist to the file.
				this.savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
				return;
			} else if (ACTION_CANCEL.equals(action)) {
				return;
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so a cancel
			// takes effect while an earlier intent is still being handled on the worker thread.
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (this.loader != null) {
					// Cancel any current operation of the loader.
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expander != null) {
					// Cancel any current expander operation.
					this.expander.cancel();
				}
				// Stopping the service also runs onDestroy, which cancels the loader and expander
				// again.
				stopSelf();
			}
		}
		// The cancel intent is still passed on and queued; onHandleIntent simply returns for it.
		return super.onStartCommand(intent, flags, startId);
	}

}
