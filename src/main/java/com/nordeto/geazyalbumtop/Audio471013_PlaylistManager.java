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
 * An application service that asynchronously loads, expands and
 * saves a playlist.
 */
public class Audio471013_PlaylistManager extends IntentService {

	/**
	 * The broadcast manager used to broadcast status messages that
	 * can be received by the current activity.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * The current status of the playlist the {@link Audio471013_PlaylistManager}
	 * service is working on.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Indicates whether the current operation has been marked as cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * The loader used for the current load or save operation, kept so
	 * that the operation can be cancelled.
	 */
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * The expander used for the current expand operation, kept so that
	 * the operation can be cancelled.
	 */
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * A shared instance of the {@link Playlist} class.
	 */
	private static Playlist shared;

	/**
	 * Creates a new instance of the {@link Audio471013_PlaylistManager} class.
	 */
	public Audio471013_PlaylistManager() {
		// This names the worker thread. IntentService handles queued intents one at a time on that
		// thread.
		super("Audio471013_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running save is never cancelled here, so a file being written can finish. Loads and
		// expansions are stopped.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL must be handled here on the main thread. The worker thread handles intents in
		// order, so a queued cancel would only run after the current load or expansion had
		// finished.
		if (intent != null
				&& "com.nordeto.geazyalbumtop.Audio471013.PlaylistManager.action.CANCEL"
				.equals(intent.getAction())) {
			// Nothing in this class clears the flag, so it stays set for the lifetime of this
			// service instance.
			cancelled = true;

			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if (expander != null) {
				expander.cancel();
			}

			stopSelf();
		}

		// CANCEL is still passed to super and queued, where onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns whether the {@link Audio471013_PlaylistManager} class is currently
	 * expanding a playlist. This must be called from a {@link Context}
	 * instance so that it has access to the {@link SharedPreferences} storage.
	 * 
	 * @param context
	 *            The {@link Context} that has access to the {@link SharedPreferences}.
	 * @return Return {@code true} if the {@link Audio471013_PlaylistManager} class is
	 *         currently expanding a playlist, otherwise return {@code false}.
	 */
	static boolean isExpanding(ContextWrapper context) {
		// The status comes from SharedPreferences rather than from a running instance, so callers
		// can query it without binding to the service.
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns whether the {@link Audio471013_PlaylistManager} class is currently
	 * loading or expanding a playlist. This must be called from a {@link Context}
	 * instance so that it has access to the {@link SharedPreferences} storage.
	 * 
	 * @param context
	 *            The {@link Context} that has access to the {@link SharedPreferences}.
	 * @return Return {@code true} if the {@link Audio471013_PlaylistManager} class is
	 *         currently loading or expanding a playlist, otherwise return
	 *         {@code false}.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);

		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns whether the {@link Audio471013_PlaylistManager} class is currently
	 * saving or expanding a playlist. This must be called from a {@link Context}
	 * instance so that it has access to the {@link SharedPreferences} storage.
	 * 
	 * @param context
	 *            The {@link Context} that has access to the {@link SharedPreferences}.
	 * @return Return {@code true} if the {@link Audio471013_PlaylistManager} class is
	 *         currently saving or expanding a playlist, otherwise return {@code false}
	 *         .
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);

		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Constructs an {@link Intent} that loads the specified file containing
	 * the playlist.
	 * 
	 * @param context
	 *            The {@link Context} used to construct the {@link Intent}.
	 * @param filename
	 *            The name of the file that contains the playlist definition.
	 * @return An {@link Intent} that starts the {@link Audio471013_PlaylistManager}
	 *         service to load the specified file containing the playlist.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.nordeto.geazyalbumtop.Audio471013.PlaylistManager.action.LOAD", null,
				context, Audio471013_PlaylistManager.class);

		intent.putExtra("com.nordeto.geazyalbumtop.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 disables the staleness check. LOAD intents without this extra default to
		// one day instead.
		intent.putExtra("com.nordeto.geazyalbumtop.PlaylistManager.extra.MAX_AGE_MILLISECS",
				0L);

		return intent;
	}

	/**
	 * Sets the shared instance of the {@link Playlist} class.
	 * 
	 * @param playlist
	 *            The playlist that is to be shared.
	 */
	static void setSharedPlaylist(Playlist playlist) {
		Audio471013_PlaylistManager.shared = playlist;
	}

	/**
	 * Gets a shared instance of the {@link Playlist} class.
	 * 
	 * @return An instance of the {@link Playlist} class.
	 */
	static Playlist getSharedPlaylist() {
		return Audio471013_PlaylistManager.shared;
	}

	/**
	 * Gets the action name prefix that is used for every action performed on the
	 * {@link Audio471013_PlaylistManager} class.
	 * 
	 * @return The action name prefix that is used for every action performed on
	 *         the {@link Audio471013_PlaylistManager} class.
	 */
	public static String getActionPrefix() {
		return "com.nordeto.geazyalbumtop.Audio471013.PlaylistManager.";
	}

	/**
	 * Reads the status of the playlist the {@link Audio471013_PlaylistManager}
	 * service is currently working on.
	 * 
	 * @param context
	 *            The context whose {@link SharedPreferences} storage holds
	 *            the status.
	 * @return The status of the playlist the {@link Audio471013_PlaylistManager} service is
	 *         working on, or if no status has been stored, then the value will be
	 *         {@link PlaylistStatus#UNKNOWN}.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;

		SharedPreferences settings = context.getSharedPreferences(
				"com.nordeto.geazyalbumtop.Audio471013.PlaylistManager", Context.MODE_PRIVATE);

		if (settings != null && settings.contains("STATUS")) {
			// The stored string must be a PlaylistStatus constant name, because valueOf throws for
			// any other value. Renaming a constant therefore breaks reading a status that was
			// already stored.
			ret = PlaylistStatus.valueOf(settings.getString(
					"STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return ret;
	}

	/**
	 * Expands the playlist that has been previously set with the
	 * {@link #setSharedPlaylist} method.
	 * 
	 * @param intent
	 *            The intent used to invoke the expand method.
	 */
	private void expandPlaylist(Intent intent) {
		setStatus(PlaylistStatus.EXPANDING);

		Playlist source = Audio471013_PlaylistManager.shared;

		if (source == null) {
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, null);
		}
		else {
			Playlist target = null;
			// The id is captured here for the error broadcasts sent after expansion.
			String uuid = source.id;
			// All four ids must name string-array resources, because each one is passed to
			// getStringArray.
			int filesResId = intent.getIntExtra(
					"com.nordeto.geazyalbumtop.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesResId = intent.getIntExtra(
					"com.nordeto.geazyalbumtop.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsResId = intent.getIntExtra(
					"com.nordeto.geazyalbumtop.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int trackTypesResId = intent.getIntExtra(
					"com.nordeto.geazyalbumtop.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String filename = intent.getStringExtra("com.nordeto.geazyalbumtop.PlaylistManager.extra.FILENAME");
			// An empty filename disables saving even when SAVE_AFTER_EXPANDING is set. A null
			// filename still reaches savePlaylist, which reports ERROR_SAVING.
			boolean save = ("".equals(filename)
					? false
					: intent.getBooleanExtra("com.nordeto.geazyalbumtop.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

			// Cancellation is checked before any resources are read, so a cancelled expansion does
			// no work.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, source.id);
				return;
			}
			else if (source != null) {
				Resources resources = getResources();

				if (resources != null) {
					this.expander = new Playlist.PlaylistExpander(source.id, source.name);

					if (this.expander != null) {
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);

						this.expander.title = source.title;
						this.expander.description = source.description;
						this.expander.category = source.category;
						this.expander.language = source.language;

						target = this.expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}

			// Cancellation takes precedence over a built target, and that target is discarded.
			if (this.expander != null && this.expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, uuid);
			}
			else if (target != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// Listeners are notified with the source playlist, not the expanded target.
				AudioService.onPlaylistExpanded(source);

				if (target != null) {
					Intent expanded = new Intent();

					expanded.setAction("com.nordeto.geazyalbumtop.Audio471013.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					expanded.addCategory(Intent.CATEGORY_DEFAULT);
					// The shared playlist is replaced before the broadcast, so receivers calling
					// getSharedPlaylist get the expanded one.
					Audio471013_PlaylistManager.setSharedPlaylist(target);
					expanded.putExtra("com.nordeto.geazyalbumtop.PlaylistManager.extra.PLAYLIST_ID", target.id);
					this.broadcastManager.sendBroadcast(expanded);
				}

				if (save) {
					savePlaylist(target, filename);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, uuid);
			}
		}
	}

	/**
	 * Loads the specified playlist file. 
	 * 
	 * @param filename
	 *            The name of the file that contains the playlist definition.
	 * @param maxAgeMillis
	 *            The maximum age (in milliseconds) that the playlist file can be
	 *            before it is considered stale. A value of zero or less
	 *            disables the check.
	 * @return A {@link Playlist} instance that is built from loading the
	 *         specified playlist file. If the value is {@code null}, then the playlist
	 *         file was not successfully loaded or it is stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist ret = null;
		this.loader = new Playlist.PlaylistLoader();

		if (this.loader != null) {
			PlaylistStatus errorStatus = null;

			try {
				// The time is taken before opening, so the age is measured from the start of the
				// load.
				long now = System.currentTimeMillis();

				this.loader.open(this, filename);

				// A cancelled or failed loader returns null without changing the status, which
				// therefore stays LOADING.
				if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
					// A negative age, from a timestamp in the future, counts as stale unless the
					// check is disabled. With a one-day limit, a file 2 hours old has an age of
					// 7,200,000 ms and is fresh.
					long age = now - this.loader.timestamp;

					if (maxAgeMillis <= 0
							|| (age >= 0 && age <= maxAgeMillis)) {
						ret = this.loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(ret);
					}
					else {
						errorStatus = PlaylistStatus.STALE;
					}
				}
			}
			catch (@SuppressWarnings("unused") FileNotFoundException e) {
				errorStatus = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}

			if (errorStatus != null) {
				ret = null;
				setStatus(errorStatus);
			}
		}

		return ret;
	}

	/**
	 * Saves the specified playlist to the specified file.
	 * 
	 * @param playlist
	 *            The {@link Playlist} object that is to be saved to the specified
	 *            file.
	 * @param filename
	 *            The name of the file that the specified playlist is to be
	 *            saved to.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			// The save reuses the loader field so that a CANCEL received in onStartCommand can
			// reach it.
			this.loader = new Playlist.PlaylistLoader(playlist);

			if (this.loader != null) {
				try {
					this.loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					Intent intent = new Intent();

					intent.setAction("com.nordeto.geazyalbumtop.Audio471013.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.nordeto.geazyalbumtop.PlaylistManager.extra.FILENAME", filename);
					this.broadcastManager.sendBroadcast(intent);
				}
				catch(IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Sets the status of the operation the {@link Audio471013_PlaylistManager}
	 * class is performing.
	 * 
	 * @param status
	 *            The new status of the operation the {@link Audio471013_PlaylistManager}
	 *            class is performing.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences settings = getSharedPreferences(
				"com.nordeto.geazyalbumtop.Audio471013.PlaylistManager", Context.MODE_PRIVATE);

		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();

			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so readStatus sees the new status as soon as this
				// returns.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcast an error message with the current {@link #status} of
	 * the {@link Audio471013_PlaylistManager} class.
	 * 
	 * @param filename
	 *            The name of the file (if any) that has caused the error.
	 * @param playlistId
	 *            The unique identifier of the playlist (if any) that has caused
	 *            the error.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();

		intent.setAction("com.nordeto.geazyalbumtop.Audio471013.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status is sent with the error, so setStatus must be called before
		// broadcastError.
		intent.putExtra("com.nordeto.geazyalbumtop.PlaylistManager.extra.STATUS", this.status.name());

		if (filename != null) {
			intent.putExtra("com.nordeto.geazyalbumtop.PlaylistManager.extra.FILENAME", filename);
		}

		if (playlistId != null) {
			intent.putExtra("com.nordeto.geazyalbumtop.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		this.broadcastManager.sendBroadcast(intent);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			// LOADING is stored first, so isLoadingOrExpanding reports true for the whole load.
			if ("com.nordeto.geazyalbumtop.Audio471013.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra("com.nordeto.geazyalbumtop.PlaylistManager.extra.FILENAME");
				final long maxAgeMillis = intent.getLongExtra("com.nordeto.geazyalbumtop.PlaylistManager.extra.MAX_AGE_MILLISECS",
						DateUtils.DAY_IN_MILLIS);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);

					// Cancellation is checked after loading, and a cancelled load discards any
					// playlist it read.
					if (this.cancelled || (this.loader != null && this.loader.isCancelled()) ||
							(this.expander != null && this.expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						if (playlist != null) {
							Intent loaded = new Intent();

							loaded.setAction("com.nordeto.geazyalbumtop.Audio471013.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loaded.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is set before the broadcast, so receivers can
							// read it immediately.
							Audio471013_PlaylistManager.setSharedPlaylist(playlist);
							loaded.putExtra("com.nordeto.geazyalbumtop.PlaylistManager.extra.FILENAME", filename);
							loaded.putExtra("com.nordeto.geazyalbumtop.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							this.broadcastManager.sendBroadcast(loaded);
						}
					}
					else {
						Intent loaded = new Intent();

						loaded.setAction("com.nordeto.geazyalbumtop.Audio471013.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						loaded.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is the one loadPlaylist left: NOT_FOUND, STALE,
						// ERROR_LOADING, or LOADING when the loader failed.
						loaded.putExtra("com.nordeto.geazyalbumtop.PlaylistManager.extra.STATUS", status.name());
						loaded.putExtra("com.nordeto.geazyalbumtop.PlaylistManager.extra.FILENAME", filename);
						this.broadcastManager.sendBroadcast(loaded);
					}
				}
			}
			else if ("com.nordeto.geazyalbumtop.Audio471013.PlaylistManager.action.EXPAND".equals(action)) {
				expandPlaylist(intent);
			}
			else if ("com.nordeto.geazyalbumtop.Audio471013.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist overwrites this status with ERROR_SAVING when there is no shared
				// playlist or no filename.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(Audio471013_PlaylistManager.shared,
						intent.getStringExtra("com.nordeto.geazyalbumtop.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.nordeto.geazyalbumtop.Audio471013.PlaylistManager.action.CANCEL".equals(action)) {
				// This does nothing here as the cancellation is handled in the
				// onStartCommand method.
			}
		}
	}
}
