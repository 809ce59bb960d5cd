/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Every step records a PlaylistStatus both in a
 * field and in private shared preferences, so static helpers such as isLoading can answer from any
 * context without a service instance. A loaded or expanded playlist is kept in a static field that
 * expand and save read, so those actions need an earlier successful load or a call to
 * setCurrentPlaylist. Cancel requests are caught in onStartCommand on the main thread and set
 * flags that the worker checks after loading or expanding.
 */
package com.nordeto.geazyalbumtop;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio472452_PlaylistManager extends IntentService
{
    /**
     * PREFIX names the shared preferences file that holds the status and starts every action and
     * broadcast name; getPrefix returns it with a trailing dot.
     */
    private static final String PREFIX = "com.nordeto.geazyalbumtop.Audio472452.PlaylistManager";
    private static final String ACTION_LOAD                 = PREFIX + ".action.LOAD";
    private static final String ACTION_EXPAND               = PREFIX + ".action.EXPAND";
    private static final String ACTION_SAVE                 = PREFIX + ".action.SAVE";
    private static final String ACTION_CANCEL               = PREFIX + ".action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED       = PREFIX + ".broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED   = PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED     = PREFIX + ".broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED        = PREFIX + ".broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR                 = PREFIX + ".broadcast.ERROR";

    /**
     * Extra keys use a shorter prefix than actions and broadcasts, so receivers must read extras
     * through these constants rather than building names from getPrefix.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.nordeto.geazyalbumtop.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS            = "com.nordeto.geazyalbumtop.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILENAME          = "com.nordeto.geazyalbumtop.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID       = "com.nordeto.geazyalbumtop.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID          = "com.nordeto.geazyalbumtop.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID         = "com.nordeto.geazyalbumtop.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID   = "com.nordeto.geazyalbumtop.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID    = "com.nordeto.geazyalbumtop.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING  = "com.nordeto.geazyalbumtop.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static so it outlives the service instance, which IntentService stops once its queue is
     * empty; it is replaced only after a successful load or expand, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * replaces these objects on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set by a cancel intent and never cleared here, so it stays true for any intent this instance
     * still handles.
     */
    private volatile boolean cancelled;
    /**
     * broadcastError reads this field, so callers set the status first and the error broadcast
     * then carries the failed step.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio472452_PlaylistManager()
    {
        super("Audio472452_PlaylistManager");
    }

    // builds an intent that loads the playlist asynchronously in this service.
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio472452_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero turns off the age check in load, which compares ages only when the limit is
        // positive; an intent without this extra gets one day instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // load stale playlist as well
        return intent;
    }

    /**
     * Returns null whenever the playlist is not read, leaving the reason in the status.
     */
    private Playlist load(String filename, long maxAgeMillisecs)
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if(loader !=null)
        {
            try
            {
                long startMillisecs = System.currentTimeMillis();
                loader.open(this, filename);
                // When the loader was cancelled or failed, no status is set here, so it stays
                // LOADING and null goes back to onHandleIntent.
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    // Age counts from the loader's timestamp, and a timestamp in the future gives
                    // a negative delta that is also treated as stale. Example: with a limit of
                    // 86400000 ms and a file written two days earlier, delta is 172800000, above
                    // the limit, so the status becomes STALE and null is returned.
                    long deltaMillisecs = startMillisecs - loader.timestamp;
                    if (maxAgeMillisecs > 0 && (deltaMillisecs < 0 || deltaMillisecs > maxAgeMillisecs))
                    {
                        // do not load stale playlist
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The audio service gets the playlist before onHandleIntent checks for
                        // cancellation, so it may hold a playlist that is never broadcast as
                        // loaded.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException e1)
            {
                // FileNotFoundException is a subclass of IOException and is caught first so a
                // missing file gives NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e2)
            {
                e2.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Reads the file setStatus writes, so the result is the last committed status; UNKNOWN
        // when nothing was stored yet.
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFIX, MODE_PRIVATE);
        if(sharedPreferences != null && sharedPreferences.contains("STATUS"))
        {
            String statusName = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException for a string that is not a constant name;
            // setStatus stores only name() values.
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    public static String getPrefix()
    {
        return PREFIX + '.';
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Success means loader.save returned without an exception; a null playlist, a null or empty
     * filename, or an IOException all end in ERROR_SAVING and an error broadcast carrying the
     * filename, which may be null.
     */
    private void save(Playlist playlist, String filename)
    {
        boolean saved = false;
        if(playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the field, where onStartCommand can mark it cancelled; onDestroy leaves it
            // alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if(loader==null)
                return;
            try
            {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                saved = true;
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        if(!saved)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus status)
    {
        this.status = status;

        // store the status in shared preferences
        SharedPreferences sharedPreferences = getSharedPreferences(PREFIX, MODE_PRIVATE);
        if(sharedPreferences!=null)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if(editor != null)
            {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so a readStatus call made after setStatus returns
                // sees the new value.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if(filename!=null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if(playlistId!=null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here and as saving in isSaving, so while an expand runs both
        // helpers return true.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // cancel loading or expanding that is still in progress when the service is destroyed.
        if(status != PlaylistStatus.SAVING)
        {
            if(loader!=null && (loader.isPending() || loader.isRunning()))
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if(expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    // handle load, save and expand intents here.
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                Playlist playlist = null;
                // A null or empty filename fails at once without creating a loader.
                if (filename != null && !"".equals(filename))
                    playlist = load(filename, maxAgeMillisecs);
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Checked after loading finishes, so a cancel that arrives mid-load discards the
                // result: no LOADED broadcast, and currentPlaylist keeps its old value.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if(playlist !=null)
                {
                    if (playlist != null)
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before broadcasting so a receiver calling getCurrentPlaylist sees
                        // the new playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else
                {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is STALE, NOT_FOUND or ERROR_LOADING from load, or still
                    // LOADING when the loader reported failure.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Works on the playlist from the last load or expand; with none, the action ends
                // in ERROR_EXPANDING and no playlist id.
                final Playlist playlist = currentPlaylist;
                Playlist newPlaylist = null;
                if (playlist != null)
                {
                    String playlistId = playlist.id;
                    // A missing resource extra gives 0, which getStringArray rejects with
                    // Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a filename other than the empty string; a null
                    // filename still passes here, and save then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled)
                    {
                        newPlaylist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null)
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            // Kept in the field so a cancel intent or onDestroy can stop the
                            // expand while it runs.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if(expander !=null)
                            {
                                String[] audioUris = resources.getStringArray(filesResId);
                                String[] audioTitles = resources.getStringArray(titlesResId);
                                String[] audioDescriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.title = playlist.title;
                                expander.description = playlist.description;
                                expander.category = playlist.category;
                                expander.language = playlist.language;
                                newPlaylist = expander.expand(audioUris, audioTitles, audioDescriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation is tested before the result, so a cancelled expand is reported
                    // as CANCELLED_EXPANDING even if build returned a playlist.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (newPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);

                        // update playlist that is loaded in audio service
                        AudioService.onPlaylistExpanded(playlist);
                        if (newPlaylist != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one, so a later SAVE
                            // intent writes it too.
                            currentPlaylist = newPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // save moves the status on to SAVING and then SAVED or ERROR_SAVING, so
                        // after expanding with save the stored status is the save outcome, not
                        // EXPANDED.
                        if (saveAfterExpanding)
                            save(newPlaylist, filename);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds; with none, this ends in ERROR_SAVING.
                save(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // cancelling is done in onStartCommand
            }
        }
    }

    @Override
    // handle cancel intent here since it has to happen during an already running onHandleIntent.
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                // onStartCommand runs on the main thread before the intent is queued, so these
                // flags reach an onHandleIntent already running on the worker thread.
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // Once the service stops, onDestroy cancels any loader or expander still pending
                // or running.
                stopSelf();
            }
        }
        // super queues every intent, cancel included, for onHandleIntent, where a cancel needs no
        // further work.
        return super.onStartCommand(intent, flags, startId);
    }
}
