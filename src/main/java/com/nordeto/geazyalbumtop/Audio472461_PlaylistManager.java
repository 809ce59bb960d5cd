/*
 * Runs playlist work on one background queue. A load intent reads a playlist file through a
 * loader. An expand intent builds a larger playlist from the current one plus four string-array
 * resources. A save intent writes the current playlist to a file. Each step records its status
 * both in a field and in private shared preferences, so other components can use the static
 * queries to see whether work is under way. Results go out as local broadcasts carrying the
 * filename, playlist id or status name, while the loaded or expanded playlist is kept in a static
 * field that expanding and saving read.
 */
package com.nordeto.geazyalbumtop;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;
import android.support.v4.content.LocalBroadcastManager;

import com.nordeto.geazyalbumtop.Playlist.PlaylistExpander;
import com.nordeto.geazyalbumtop.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio472461_PlaylistManager extends IntentService {
	
	public static final String ACTION_CANCEL = "com.nordeto.geazyalbumtop.Audio472461.PlaylistManager.action.CANCEL";
	public static final String ACTION_LOAD   = "com.nordeto.geazyalbumtop.Audio472461.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.nordeto.geazyalbumtop.Audio472461.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE   = "com.nordeto.geazyalbumtop.Audio472461.PlaylistManager.action.SAVE";

	public static final String BROADCAST_PLAYLIST_LOADED     = "com.nordeto.geazyalbumtop.Audio472461.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.nordeto.geazyalbumtop.Audio472461.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED   = "com.nordeto.geazyalbumtop.Audio472461.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED      = "com.nordeto.geazyalbumtop.Audio472461.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR               = "com.nordeto.geazyalbumtop.Audio472461.PlaylistManager.broadcast.ERROR";

	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.nordeto.geazyalbumtop.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_FILENAME            = "com.nordeto.geazyalbumtop.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS   = "com.nordeto.geazyalbumtop.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID        = "com.nordeto.geazyalbumtop.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID         = "com.nordeto.geazyalbumtop.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.nordeto.geazyalbumtop.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS              = "com.nordeto.geazyalbumtop.PlaylistManager.extra.STATUS";
	public static final String EXTRA_TITLES_RES_ID       = "com.nordeto.geazyalbumtop.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID  = "com.nordeto.geazyalbumtop.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * The preferences file name is the action prefix with its trailing dot removed by the regex,
	 * so "...PlaylistManager." becomes "...PlaylistManager".
	 */
	private static final String PREFERENCES_KEY = Audio472461_PlaylistManager.getActionPrefix().replaceAll("\\.$", "");
	private static final String PREFERENCES_STATUS_KEY = "STATUS";

	/**
	 * Static, so it outlives each service instance; it is set after a successful load or expansion
	 * and read by expansion and saving.
	 */
	private static Playlist currentPlaylist = null;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel these
	 * objects while onHandleIntent uses them on the worker thread.
	 */
	private volatile PlaylistExpander expander = null;
	private volatile PlaylistLoader   loader = null;
	/**
	 * Mirrors the persisted status; its name is what broadcasts put in EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled = false;
	
	//=================================================
	//
	// IntentService methods.
	//
	//=================================================

	public Audio472461_PlaylistManager() {
		super("Audio472461_PlaylistManager");
	}
	
	//=================================================
	//
	// static methods.
	//
	//=================================================

	static Intent buildLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio472461_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A zero maximum age turns off the staleness check in loadPlaylist, so the file is read
		// however old it is.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	static boolean isExpanding(ContextWrapper context) {
		return Audio472461_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = Audio472461_PlaylistManager.readStatus(context); 
		// Both LOADING and EXPANDING count as loading here.
		return status == PlaylistStatus.LOADING  
				|| status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context) {
		// Also true during EXPANDING, since an expansion may end in a save when
		// EXTRA_SAVE_AFTER_EXPANDING is set.
		PlaylistStatus status = Audio472461_PlaylistManager.readStatus(context);
		return status == PlaylistStatus.SAVING 
				|| status == PlaylistStatus.EXPANDING;
	}

	public static String getActionPrefix() {
		return "com.nordeto.geazyalbumtop.Audio472461.PlaylistManager.";
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		// Stays UNKNOWN when no status has ever been stored. valueOf throws
		// IllegalArgumentException for a string that is not a constant name, but setStatus only
		// ever stores constant names.
		PlaylistStatus val = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
		if (sp != null) {
			if (sp.contains(PREFERENCES_STATUS_KEY)) {
				String save_state = sp.getString(PREFERENCES_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
				val = PlaylistStatus.valueOf(save_state);
			}
		}
		return val;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio472461_PlaylistManager.currentPlaylist = playlist;
	}

	//=================================================
	//
	// overridden methods.
	//
	//=================================================

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// if we are destroyed while loading the playlist, cancel it
	 	// unless it has already finished loading and it is being saved
		if (status != PlaylistStatus.SAVING 
				&& (   (loader != null && (loader.isRunning() || loader.isPending())))
		) {
			// savePlaylist also stores its saving loader in this field, which is why a SAVING
			// status leaves the loader alone.
			loader.state = PlaylistLoader.LoaderState.CANCELLED;
		}
		// if we are destroyed while expanding the playlist, cancel it
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				
				// Persisted at once so isLoading() answers true for other components while the
				// file is being read.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra means a one-day maximum age; buildLoadIntent passes 0 to skip
				// the age check entirely.
				final long max_age_millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS); 
				Playlist playlist = null;
				
				// A null or empty filename is reported as ERROR_LOADING through the error
				// broadcast, without creating a loader.
				if  (   (filename == null) 
						|| ("".equals(filename))
				) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				else {
					playlist = loadPlaylist(filename, max_age_millisecs);
				}
				
				// don't forward the result if cancelled or if another loading/expanding tasks have been requested
				if (    cancelled
						|| (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())
				) {
					// The cancelled flag is set by onStartCommand, so a cancel that arrives while
					// the file is being read still suppresses the result here.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlist == null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(Audio472461_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			        // The status name tells the receiver why no playlist came back. It is STALE,
			        // NOT_FOUND or ERROR_LOADING as set in loadPlaylist, or still LOADING when the
			        // loader reported failure without throwing.
			        broadcastIntent.putExtra(Audio472461_PlaylistManager.EXTRA_STATUS, status.name());
			        broadcastIntent.putExtra(Audio472461_PlaylistManager.EXTRA_FILENAME, filename);
			        broadcastManager.sendBroadcast(broadcastIntent);
					return;
				}

				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(Audio472461_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
					// Stored before the broadcast is sent, so a receiver calling
					// getCurrentPlaylist() sees the new playlist.
					Audio472461_PlaylistManager.setCurrentPlaylist(playlist);
			        broadcastIntent.putExtra(Audio472461_PlaylistManager.EXTRA_FILENAME, filename);
			        broadcastIntent.putExtra(Audio472461_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
			        broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);
				
				final Playlist from_playlist = Audio472461_PlaylistManager.getCurrentPlaylist();
				if (from_playlist != null) {
					
					Playlist new_playlist = null;
					final String playlist_id = from_playlist.id;

					// Each of the four ids defaults to 0, which is never a valid resource id.
					// getStringArray below then throws Resources.NotFoundException unless the
					// sender supplied all four.
					final int songs_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0); 
					final int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0); 
					final int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0); 

					final String filename_to_save = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check; savePlaylist then rejects it and reports
					// ERROR_SAVING.
					boolean save_after_expanding = ! "".equals(filename_to_save)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, from_playlist.id);
						return;
					}
					else 
					if (from_playlist != null) {
						
						Resources resources = getResources();
						if (resources != null) {
							// Kept in the field so a cancel from onStartCommand or onDestroy can
							// reach the running expansion.
							expander = new PlaylistExpander(from_playlist.id, from_playlist.name);
							if (expander != null) {
								String[] songs = resources.getStringArray(songs_res_id); 
								String[] titles = resources.getStringArray(titles_res_id);
								String[] descriptions = resources.getStringArray(descriptions_res_id);
								String[] track_types = resources.getStringArray(track_types_res_id); 

								// Metadata is copied from the current playlist, while the four
								// arrays supply what is passed to expand.
								expander.title = from_playlist.title;
								expander.description = from_playlist.description;
								expander.category = from_playlist.category;
								expander.language = from_playlist.language;
								
								new_playlist = expander.expand(songs, titles, descriptions, track_types).build();
							}
						}
					}
					
					// don't forward the result if cancelled or if another tasks have been requested
					if (expander != null && expander.isCancelled()) {
						// A cancel() call made on the main thread while expand ran is detected
						// here, after expand returns.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist_id);
						return;
					}
					
					if (new_playlist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlist_id);
						return;
					}
					
					else {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told about the source playlist before the current
						// playlist is replaced by the expanded one below.
						AudioService.onPlaylistExpanded(from_playlist);
						
						if (new_playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(Audio472461_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
							Audio472461_PlaylistManager.setCurrentPlaylist(new_playlist);
					        broadcastIntent.putExtra(Audio472461_PlaylistManager.EXTRA_PLAYLIST_ID, new_playlist.id);
					        broadcastManager.sendBroadcast(broadcastIntent);
						}
						
						if (save_after_expanding) {
							// Runs on the same worker thread, so the status moves from EXPANDED to
							// SAVING and then to SAVED or ERROR_SAVING before the next queued
							// intent starts.
							savePlaylist(new_playlist, filename_to_save);
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever is current; with no playlist loaded, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(Audio472461_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, unlike onHandleIntent, which takes
		// queued intents one at a time. That is why cancelling takes effect here and its queued
		// copy does nothing.
		if   (   (intent != null)
			  && (Audio472461_PlaylistManager.ACTION_CANCEL.equals(intent.getAction()))
		) {
			cancelled = true;
		    if (loader != null) {
		    	loader.state = PlaylistLoader.LoaderState.CANCELLED;
		    }
			if (expander != null) {
				expander.cancel();
			}
			// Stopping the service leads to onDestroy, which again cancels any loader or expander
			// still running or pending.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	//=================================================
	//
	// Private Methods.
	//
	//=================================================

	private void broadcastError(String filename, String playlist_id) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Audio472461_PlaylistManager.BROADCAST_ERROR);
		broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        // The status name carries the reason for the error; the filename and playlist id are added
        // only when known.
        broadcastIntent.putExtra(Audio472461_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null) {
        	broadcastIntent.putExtra(Audio472461_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlist_id != null) {
        	broadcastIntent.putExtra(Audio472461_PlaylistManager.EXTRA_PLAYLIST_ID, playlist_id);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
	}

	private Playlist loadPlaylist(String filename, long max_age_millisecs) {
		Playlist playlist = null;
		loader = new PlaylistLoader();
		if (loader == null) {
			return playlist;
		}
		try {
			// The time is taken before open, so the age is measured from the moment the load
			// started.
			long now = System.currentTimeMillis();
			loader.open(this, filename);
			if (loader.isCancelled() || loader.hasFailed()) {
				return playlist;
			}
			long age_millisecs = now - loader.timestamp;
			// Example: with a one-day maximum of 86,400,000 ms and a file stamped 90,000,000 ms
			// before now, the age exceeds the limit and the load stops as STALE. A timestamp in
			// the future gives a negative age and is STALE too. A zero maximum skips the test.
			if  (   (max_age_millisecs > 0L)
					&& (   (age_millisecs < 0)
						|| (age_millisecs > max_age_millisecs)
					)
			) {
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}
			playlist = loader.readPlaylist(this);
			// FRESH is set only after readPlaylist returns; an IOException from it is reported as
			// ERROR_LOADING instead.
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			// A missing file gets its own status, separate from other I/O errors.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, skips the write and falls through to
		// ERROR_SAVING.
		if (    (playlist != null)
			 && (filename != null)
			 && ! "".equals(filename)
		) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader here means onDestroy and onStartCommand see this saving loader
			// from now on.
			loader = new PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(Audio472461_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		        broadcastIntent.putExtra(Audio472461_PlaylistManager.EXTRA_FILENAME, filename);
		        broadcastManager.sendBroadcast(broadcastIntent);
		        // Returning here skips the error report below, which is reached on bad input or on
		        // an IOException.
		        return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sp = getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor spe = sp.edit();
			if (spe != null) {
				spe.putString(PREFERENCES_STATUS_KEY, status.name());
				// commit writes the value to storage before returning, so the persisted status is
				// in place before the next step runs.
				spe.commit();
			}
		}
	}
	
}
