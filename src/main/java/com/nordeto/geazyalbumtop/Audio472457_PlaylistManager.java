/*
 * Runs playlist load, expand, save and cancel requests as a background intent service and reports
 * each outcome as a local broadcast. Every step records a PlaylistStatus twice: in a volatile
 * field and in private shared preferences. Other components can therefore follow progress through
 * the static readStatus helpers without binding to the service. The playlist produced by a load or
 * an expand is held in a static field shared by all instances, and expand and save work on
 * whatever that field holds, so a load or setCurrentPlaylist call must come first. Cancel is
 * handled in onStartCommand on the main thread, ahead of queued work.
 */
package com.nordeto.geazyalbumtop;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio472457_PlaylistManager extends IntentService
{
    private static final String BASE_NAME = "com.nordeto.geazyalbumtop.Audio472457.PlaylistManager";
    private static final String ACTION_PREFIX = BASE_NAME + ".action.";
    private static final String BROADCAST_PREFIX = BASE_NAME + ".broadcast.";
    /**
     * Extras use a separate base without the Audio472457 segment, so extra keys do not share the
     * prefix of the action and broadcast names.
     */
    private static final String EXTRA_BASE_NAME = "com.nordeto.geazyalbumtop.PlaylistManager";
    public static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX +  "ERROR";
    public static final String EXTRA_FILENAME = EXTRA_BASE_NAME + ".extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE_NAME + ".extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE_NAME + ".extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_BASE_NAME + ".extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = EXTRA_BASE_NAME + ".extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_BASE_NAME + ".extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE_NAME + ".extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE_NAME + ".extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_STATUS = EXTRA_BASE_NAME + ".extra.STATUS";
    public static final String SHARED_PREF_NAME = BASE_NAME;
    public static final String PREF_STATUS = "STATUS";
    public static final int DEFAULT_MAX_AGE_HOURS = 24;
    /**
     * Works out to 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in int arithmetic. It is the
     * age limit used when a load intent carries no max-age extra.
     */
    public static final long DEFAULT_MAX_AGE_MILLISECS = (DEFAULT_MAX_AGE_HOURS * 60 * 60 * 1000);
    /**
     * Volatile because the worker thread assigns the loader and expander while onStartCommand and
     * onDestroy read them on the main thread to cancel them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Once set by a cancel intent it stays set for the life of this service instance, and both the
     * load and expand paths check it.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives each service instance and is shared with callers through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Returns the common head of both ACTION_PREFIX and BROADCAST_PREFIX, so a caller can match
     * any action or broadcast of this service by prefix.
     */
    public static String getActionPrefix() {
        return BASE_NAME + ".";
    }

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio472457_PlaylistManager() {
        super("Audio472457_PlaylistManager");
    }

    /**
     * Builds an explicit load intent with a max age of 0, which disables the staleness check in
     * loadPlaylist, so the file is read whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio472457_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the read playlist, or null when the file is stale, missing or unreadable, or when
     * the loader was cancelled or failed during open. Each of those exception and staleness cases
     * leaves its reason in status for the caller's broadcast.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        // Kept in the field rather than a local so that onStartCommand and onDestroy can cancel a
        // read that is still in progress.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before open, so the age is measured from when the request
                // started.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // Example with the default limit of 86,400,000 ms: a file stamped 25 hours ago
                    // has an age of 90,000,000 ms, which exceeds the limit, so the result is STALE
                    // and null. A negative age, meaning a timestamp in the future, is also treated
                    // as stale. A limit of 0 or less skips the check entirely.
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        playlist = null;
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The playlist is handed to AudioService here, before the caller publishes
                        // it as the current playlist.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when there is no preference file or no stored key. A stored name that
     * matches no PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = contextWrapper.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        if (pref != null) {
            if (pref.contains(PREF_STATUS)) {
                status = PlaylistStatus.valueOf(pref.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Replaces the shared playlist that the expand and save actions operate on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Rejects a null playlist and a null or empty filename, and treats an IOException from the
     * write the same way. Every failure ends in ERROR_SAVING plus an error broadcast carrying the
     * filename, which may be null. Success sends BROADCAST_PLAYLIST_SAVED with the filename.
     */
    private void savePlaylist(Playlist playlistToSave, String filename) {
        boolean no_error = true;
        if (playlistToSave == null || filename == null || "".equals(filename)) {
            no_error = false;
        }
        if (no_error) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the loader field while status is SAVING, which is the condition onDestroy
            // uses to leave this write uncancelled.
            loader = new Playlist.PlaylistLoader(playlistToSave);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    no_error = false;
                }
            }
        }

        if (!no_error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously, so readStatus called from another component sees the new value
     * as soon as this returns. The blocking happens on the worker thread, not the UI thread.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        SharedPreferences pref = getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor prefEditor = pref.edit();
            if (prefEditor != null) {
                prefEditor.putString(PREF_STATUS, newStatus.name());
                prefEditor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS is taken from the current field, so callers must set status before calling. The
     * filename and playlist id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Like the two helpers below, this checks the persisted status rather than the field, so it
     * works from any ContextWrapper without a service instance. It reports whatever status was
     * last persisted.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        if (readStatus(contextWrapper) == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any onHandleIntent runs, since every handler path sends its result
        // through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancels a running or pending loader by setting its state directly. A loader in use while
        // status is SAVING is left alone, so a save in progress is not cut off when the service is
        // destroyed.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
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
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to 24 hours when the extra is absent. Intents from createLoadIntent
                // always carry 0.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                boolean no_error = true;
                if (filename == null || "".equals(filename)) {
                    no_error = false;
                }
                if (no_error) {
                    Playlist newPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                    // Any cancellation flag wins, even if a playlist was read: the result becomes
                    // CANCELLED_LOADING and an error broadcast instead of publishing.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (newPlaylist != null) {
                            currentPlaylist = newPlaylist;
                            if (currentPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // The status extra explains the miss, for example STALE, NOT_FOUND or
                            // ERROR_LOADING as set by loadPlaylist.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // A null or empty filename never reaches loadPlaylist.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Works on a local reference, so a concurrent setCurrentPlaylist does not change
                // which playlist is expanded.
                Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand != null) {
                    String expandedPlaylistId = playlistToExpand.id;
                    // Each resource id defaults to 0, which names no resource. getStringArray
                    // would then throw Resources.NotFoundException, so all four id extras must be
                    // supplied.
                    int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String newFilename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean save_after_expanding = false;
                    // A null filename passes this test when the flag is true, and savePlaylist
                    // then rejects it with ERROR_SAVING.
                    if (!"".equals(newFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                        save_after_expanding = true;
                    }
                    boolean no_error = true;
                    Playlist newPlaylist = null;
                    // A cancel that arrived before expansion started returns early with
                    // CANCELLED_EXPANDING.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    } else if (playlistToExpand != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Kept in the field so a cancel can reach it during expand. It
                            // receives the source playlist's id, name, title, category,
                            // description and language.
                            expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
                            if (expander != null) {
                                String[] files = res.getStringArray(files_res_id);
                                String[] titles = res.getStringArray(titles_res_id);
                                String[] descriptions = res.getStringArray(descriptions_res_id);
                                String[] track_types = res.getStringArray(track_types_res_id);
                                expander.title = playlistToExpand.title;
                                expander.category = playlistToExpand.category;
                                expander.description = playlistToExpand.description;
                                expander.language = playlistToExpand.language;
                                newPlaylist = expander.expand(files, titles, descriptions, track_types).build();
                            }
                        }
                    }
                    // Cancellation takes precedence over any playlist the expander returned.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandedPlaylistId);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the playlist that was expanded, before the shared
                        // field is replaced with the new one.
                        AudioService.onPlaylistExpanded(playlistToExpand);
                        if (newPlaylist != null) {
                            currentPlaylist = newPlaylist;
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saving runs after the EXPANDED broadcast, so receivers see that
                        // broadcast before the SAVED or error broadcast.
                        if (save_after_expanding) {
                            savePlaylist(newPlaylist, newFilename);
                        }
                    } else {
                        no_error = false;
                    }
                    if (!no_error) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, expandedPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself. A null current playlist ends in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel marks the loader and
     * expander immediately instead of waiting behind queued work. The cancel intent is still
     * passed to super and later reaches onHandleIntent, where it does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
