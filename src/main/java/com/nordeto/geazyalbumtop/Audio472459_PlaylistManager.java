/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast carrying the filename, playlist id or status name.
 * Every status change is also written to private shared preferences, so the static getStatus and
 * is* helpers can read it from other components without binding to the service. The static
 * currentPlaylist links the requests: a successful load or expand replaces it, and expand and save
 * read it. Cancel requests are intercepted in onStartCommand on the main thread, which sets
 * volatile flags that the worker checks after loading or expanding returns.
 */
package com.nordeto.geazyalbumtop;

import static com.nordeto.geazyalbumtop.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio472459_PlaylistManager extends IntentService {
    /**
     * Base for all action and broadcast names; with its trailing dot removed it also names the
     * shared preferences file used by getStatus and setStatus.
     */
    private static final String prefix = "com.nordeto.geazyalbumtop.Audio472459.PlaylistManager.";
    public static final String BROADCAST_ERROR = prefix + "broadcast.ERROR";
    private static final String ACTION_CANCEL = prefix + "action.CANCEL";
    private static final String ACTION_EXPAND = prefix + "action.EXPAND";
    private static final String ACTION_LOAD = prefix + "action.LOAD";
    public static final String BROADCAST_PLAYLIST_SAVED = prefix + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = prefix + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED = prefix + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_SAVE = prefix + "action.SAVE";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = prefix + "broadcast.PLAYLIST_NOT_LOADED";
    /**
     * One day in milliseconds: 1000 * 60 * 60 * 24 = 86,400,000, applied when a load intent
     * carries no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE = 1000 * 60 * 60 * 24;
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.nordeto.geazyalbumtop.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILENAME = "com.nordeto.geazyalbumtop.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.nordeto.geazyalbumtop.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.nordeto.geazyalbumtop.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.nordeto.geazyalbumtop.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.nordeto.geazyalbumtop.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.nordeto.geazyalbumtop.PlaylistManager.extra.STATUS";
    private static final String EXTRA_TITLES_RES_ID = "com.nordeto.geazyalbumtop.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.nordeto.geazyalbumtop.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Shared by every instance and thread of the service; written on a successful load or expand
     * and by setCurrentPlaylist, and read as the input to expand and save.
     */
    private static Playlist currentPlaylist;
    /**
     * Builds an explicit load request for this service, which onStartCommand queues for
     * onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio472459_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // a max age of "0" skips the staleness check when loading
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    /**
     * Reads the status last committed by setStatus, falling back to UNKNOWN when nothing has been
     * stored; Enum.valueOf throws IllegalArgumentException if the stored text is not a constant
     * name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = UNKNOWN;
        SharedPreferences settings = contextWrapper.getSharedPreferences(prefix.substring(0, prefix.length() - 1),
                Context.MODE_PRIVATE);
        if (settings != null && settings.contains(STATUS_SETTING_KEY)) {
            status = PlaylistStatus.valueOf(settings.getString(STATUS_SETTING_KEY, UNKNOWN.name()));
        }
        return status;
    }
    public static String getPrefix() {
        return prefix;
    }
    private static final String STATUS_SETTING_KEY = "STATUS";
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio472459_PlaylistManager.currentPlaylist = currentPlaylist;
    }
    private LocalBroadcastManager broadcastManager;
    /**
     * Set from the main thread in onStartCommand and read on the worker thread, hence volatile;
     * once true it stays true for the rest of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Held in fields so onStartCommand and onDestroy can reach the operation the worker is running
     * and cancel it.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * In-memory copy of the last status, read by broadcastError and onDestroy; the static helpers
     * read the persisted copy instead.
     */
    private volatile PlaylistStatus status = UNKNOWN;
    public Audio472459_PlaylistManager() {
        super("Audio472459_PlaylistManager");
    }
    /**
     * Opens the file, then reads it only if the loader neither failed nor was cancelled and its
     * stored timestamp is recent enough, setting FRESH, STALE, NOT_FOUND or ERROR_LOADING. Returns
     * null in every case except FRESH; on a failed or cancelled open no status is set here, so the
     * caller's LOADING remains.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before opening, so time spent opening the file does not count
                // toward the age.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // Age is now minus the stored timestamp: with the default 86,400,000 and a
                    // file saved two hours earlier, age is 7,200,000 and the file loads. A
                    // non-positive max age accepts any age, while a negative age, from a timestamp
                    // later than now, counts as stale.
                    if (maxAgeMilliseconds <= 0 || (age >= 0 && age <= maxAgeMilliseconds)) {
                        playlist = loader.readPlaylist(this);
                        setStatus(FRESH);
                        // AudioService is told about the playlist before onHandleIntent checks for
                        // cancellation and publishes it.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(STALE);
                        playlist = null;
                    }
                }
            } catch (FileNotFoundException fileNotFoundException) {
                setStatus(NOT_FOUND);
            } catch (IOException ioException) {
                ioException.printStackTrace();
                setStatus(ERROR_LOADING);
                playlist = null;
            }
        }
        return playlist;
    }
    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING; otherwise writes
     * through a new PlaylistLoader and sends either the saved broadcast or an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            boolean saved = false;
            setStatus(SAVING);
            // Storing the new loader in the field lets onStartCommand mark it cancelled, while
            // onDestroy leaves it alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                saved = true;
                setStatus(SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            // saved becomes true only after save returns, so an IOException falls through to this
            // error path.
            if (!saved) {
                setStatus(ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }
    /**
     * commit stores the value before returning, so a getStatus call made right afterwards sees the
     * new status.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences settings = getSharedPreferences(prefix.substring(0, prefix.length() - 1),
                Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(STATUS_SETTING_KEY, status.name());
                editor.commit();
            }
        }
    }
    /**
     * Sends the current status name, so callers set the status first; filename and playlist id are
     * added only when non-null.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcastManager.sendBroadcast(intent);
    }
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == EXPANDING;
    }
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        // EXPANDING counts as loading here and as saving in isSaving, so both report true during
        // an expand.
        return status == LOADING || status == EXPANDING;
    }
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == SAVING || status == EXPANDING;
    }
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    @Override
    public void onDestroy() {
        // A loader that is running or pending is marked cancelled unless a save is in progress;
        // the expander is cancelled whenever it is active.
        if (status != SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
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
                setStatus(LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the one-day default applies; createLoadIntent passes 0 to
                // accept a file of any age.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);
                if (filename == null || "".equals(filename)) {
                    setStatus(ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation takes precedence: even a playlist that was read successfully is
                    // discarded and reported as CANCELLED_LOADING.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status extra tells receivers why nothing loaded: STALE, NOT_FOUND,
                        // ERROR_LOADING, or LOADING when the loader failed without throwing.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(EXPANDING);
                // Expansion starts from the playlist most recently loaded, expanded or set; with
                // none, the request ends with ERROR_EXPANDING and no ids.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistID = playlist.id;
                    Playlist expandedPlaylist = null;
                    // The four extras name string-array resources that feed the expander as
                    // parallel inputs; the caller must supply valid ids for all four.
                    int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns off the follow-up save even when the flag is set.
                    boolean saveAfterExpanding =
                            !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander starts from the current playlist's id and name and
                            // copies its title, description, category and language before building
                            // the expanded playlist.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResID);
                                String[] titles = resources.getStringArray(titlesResID);
                                String[] descriptions = resources.getStringArray(descriptionsResID);
                                String[] trackTypes = resources.getStringArray(trackTypesResID);
                                expander.title = playlist.title;
                                expander.description = playlist.description;
                                expander.category = playlist.category;
                                expander.language = playlist.language;
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked after expand returns, so a cancel that arrives mid-expansion reports
                    // CANCELLED_EXPANDING with the original playlist id.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    } else if (expandedPlaylist != null) {
                        setStatus(EXPANDED);
                        // AudioService receives the playlist that was current before expansion,
                        // since currentPlaylist is replaced only below.
                        AudioService.onPlaylistExpanded(playlist);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saving follows the expanded broadcast, so receivers see
                        // PLAYLIST_EXPANDED before PLAYLIST_SAVED or an error.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        // error expanding
                        setStatus(ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                } else {
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_CANCEL.equals(action)) {
                // cancel logic is handled in onStartCommand
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(SAVING);
                // Saves whatever playlist is current; with none, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // IntentService runs onStartCommand on the main thread, so a cancel takes effect while the
        // worker is still busy; every intent, cancel included, is still passed to super and queued
        // for onHandleIntent.
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service triggers onDestroy, which cancels any loader or expander
                // still active.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
