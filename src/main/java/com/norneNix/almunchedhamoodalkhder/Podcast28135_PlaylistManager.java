/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, picking the
 * step from the ACTION_ constant in each intent and answering with local broadcasts that carry the
 * filename, playlist id or status. Each step records a PlaylistStatus both in the status field and
 * in a private SharedPreferences file, so the static status queries can read progress from any
 * context without a reference to a running instance. A loaded or expanded playlist becomes the
 * static last playlist, which later expand and save requests use as their source. A cancel intent
 * is caught in onStartCommand on the main thread, where it sets a flag, cancels the current loader
 * and expander, and stops the service.
 */
package com.norneNix.almunchedhamoodalkhder;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast28135_PlaylistManager extends IntentService
{
    public static final String ACTION_LOAD_PLAYLIST = "com.norneNix.almunchedhamoodalkhder.Podcast28135.PlaylistManager.action.LOAD";
    
    public static final String ACTION_SAVE_PLAYLIST = "com.norneNix.almunchedhamoodalkhder.Podcast28135.PlaylistManager.action.SAVE";
    
    public static final String ACTION_EXPAND_PLAYLIST = "com.norneNix.almunchedhamoodalkhder.Podcast28135.PlaylistManager.action.EXPAND";
    
    public static final String ACTION_CANCEL_PLAYLIST_OPERATION = "com.norneNix.almunchedhamoodalkhder.Podcast28135.PlaylistManager.action.CANCEL";

    public static final String EXTRA_FILENAME = "com.norneNix.almunchedhamoodalkhder.PlaylistManager.extra.FILENAME";

    public static final String EXTRA_PLAYLIST_ID = "com.norneNix.almunchedhamoodalkhder.PlaylistManager.extra.PLAYLIST_ID";

    public static final String EXTRA_MAX_AGE_MILLISECS = "com.norneNix.almunchedhamoodalkhder.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static final String EXTRA_FILES_RES_ID = "com.norneNix.almunchedhamoodalkhder.PlaylistManager.extra.FILES_RES_ID";

    public static final String EXTRA_TITLES_RES_ID = "com.norneNix.almunchedhamoodalkhder.PlaylistManager.extra.TITLES_RES_ID";

    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.norneNix.almunchedhamoodalkhder.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.norneNix.almunchedhamoodalkhder.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.norneNix.almunchedhamoodalkhder.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    public static final String EXTRA_STATUS = "com.norneNix.almunchedhamoodalkhder.PlaylistManager.extra.STATUS";

    public static final String PREFERENCES_FILE = "com.norneNix.almunchedhamoodalkhder.Podcast28135.PlaylistManager";

    public static final String PREFERENCES_STATUS = "STATUS";
    
    public static final String BROADCAST_PLAYLIST_LOADED = "com.norneNix.almunchedhamoodalkhder.Podcast28135.PlaylistManager.broadcast.PLAYLIST_LOADED";
    
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.norneNix.almunchedhamoodalkhder.Podcast28135.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.norneNix.almunchedhamoodalkhder.Podcast28135.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    
    public static final String BROADCAST_PLAYLIST_SAVED = "com.norneNix.almunchedhamoodalkhder.Podcast28135.PlaylistManager.broadcast.PLAYLIST_SAVED";
    
    public static final String BROADCAST_ERROR = "com.norneNix.almunchedhamoodalkhder.Podcast28135.PlaylistManager.broadcast.ERROR";
    
    public static final long DEFAULT_MAX_AGE_MILLISECS = 86400000; // one day
    
    /**
     * Shared by every instance and by static callers; replaced after a successful load or expand,
     * and read as the source for expand and save requests.
     */
    private static Playlist lastPlaylist;

    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onDestroy on the main thread reads it while onHandleIntent writes it on the
     * worker thread; its name is what broadcastError and the not-loaded broadcast send.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Holds the loader of the latest load or save, so onStartCommand and onDestroy can mark it
     * cancelled from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * The expander of the latest expand request in this instance; it stays set after that request
     * ends, so a later load still checks its cancelled state.
     */
    private volatile Playlist.PlaylistExpander expander;
    
    /**
     * Set by a cancel intent in onStartCommand; nothing here clears it, so load and expand
     * requests still handled by this instance end as cancelled.
     */
    private volatile boolean cancelled;
    
    public Podcast28135_PlaylistManager()
    {
        super("Podcast28135_PlaylistManager");
    }

    /**
     * Builds an explicit intent for this service with max age 0, which loadPlaylist treats as
     * accepting a stored playlist of any age.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        final Intent requestLoad = new Intent(ACTION_LOAD_PLAYLIST, null, context, Podcast28135_PlaylistManager.class);
        requestLoad.putExtra(EXTRA_FILENAME, filename);
        requestLoad.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return requestLoad;
    }
    
    /**
     * Returns the playlist only if the open neither failed nor was cancelled and the stored
     * timestamp passes the age check; otherwise it returns null with status ERROR_LOADING, STALE
     * or NOT_FOUND, except after a cancel, which leaves the status the caller set.
     */
    private Playlist loadPlaylist(String location, long maxAge)
    {
        Playlist result = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // Taken before open, so the time spent reading does not count toward the
                // playlist's age.
                final long now = System.currentTimeMillis();

                loader.open(this, location);
                if (loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                
                // if canceled or any error occurred
                if (loader.isCancelled() || loader.isFailed())
                {
                    result = null;
                }
                else
                {
                    final long age = (now - loader.timestamp);
                    // A maxAge of zero or less skips the check; otherwise the age must lie in
                    // 0..maxAge, so a timestamp later than now is rejected. Example: maxAge
                    // 86400000 and a timestamp two hours old give age 7200000, which is accepted;
                    // a timestamp 25 hours old gives 90000000 and status STALE.
                    if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge)))
                    {
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        
                        // AudioService hears of the new playlist before onHandleIntent sends the
                        // loaded broadcast.
                        AudioService.onPlaylistLoaded(result);
                    }
                    else
                    {
                        result = null;
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                result = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                result = null;
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }
    
    /**
     * Reads the status last stored by any instance and falls back to UNKNOWN when none has been
     * written; the stored enum name is turned back into the enum with valueOf.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        
        final SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        if ((preferences != null) && (preferences.contains(PREFERENCES_STATUS)))
        {
            result = PlaylistStatus.valueOf(preferences.getString(PREFERENCES_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        
        return result;
    }

    static void setLastPlaylist(Playlist playlist)
    {
        lastPlaylist = playlist;
    }

    /**
     * Saves playlist to location and, on success, reports SAVED with a saved broadcast and returns
     * early; a null playlist, a null or empty location, or an IOException all fall through to
     * ERROR_SAVING and an error broadcast carrying location, which may be null.
     */
    private void savePlaylist(Playlist playlist, String location)
    {
        if ((playlist != null) && (location != null) && (!"".equals(location)))
        {
            setStatus(PlaylistStatus.SAVING);
            
            // Replacing the loader field lets onStartCommand cancel this save; onDestroy leaves it
            // running while status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
            {
                return;
            }
            try
            {
                loader.save(this, location);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(location);
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(location, null);
    }

    /**
     * Every status change goes to both the field and the preferences file, written with commit,
     * which stores the value before returning.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;

        saveStatus(PREFERENCES_STATUS, newStatus);
    }
    
    private void broadcastPlaylistSaved(String filename)
    {
        // send broadcast
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(broadcast);
    }

    private void saveStatus(String key, PlaylistStatus status)
    {
        final SharedPreferences preferences = getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        if (preferences != null)
        {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends BROADCAST_ERROR with the current status name, so callers set the failure status first;
     * filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        // send broadcast
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            broadcast.putExtra(EXTRA_FILENAME, filename); 
        }
        if (playlistId != null)
        {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        
        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getLastPlaylist()
    {
        return lastPlaylist;
    }

    /**
     * These queries read the persisted status, so they work from any context without a reference
     * to this service.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Only LOADING and EXPANDING count as busy here; SAVING and every finished status give false.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        final PlaylistStatus readStatus = readStatus(context); 
        return ((readStatus == PlaylistStatus.LOADING) || (readStatus == PlaylistStatus.EXPANDING));
    }

    /**
     * Only SAVING and EXPANDING count here; LOADING and every finished status give false.
     */
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        final PlaylistStatus readStatus = readStatus(context); 
        return ((readStatus == PlaylistStatus.SAVING) || (readStatus == PlaylistStatus.EXPANDING));
    }

    /**
     * Matches the start of every ACTION_ and BROADCAST_ constant above, but not the EXTRA_ keys or
     * PREFERENCES_FILE.
     */
    public static String getActionPrefix()
    {
        return "com.norneNix.almunchedhamoodalkhder.Podcast28135.PlaylistManager.";
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        
        // Set up before any intent is handled; every broadcast here goes through this local
        // manager, so only receivers registered within the app's own process get them.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A save in progress (status SAVING) is left to finish; any other load or save still
        // running is marked cancelled by setting the loader state directly.
        if ((status != PlaylistStatus.SAVING) && (loader != null))
        {
            if ((loader.isLoading()) || (loader.isSaving()))
            {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }

        // An expander still pending or running is cancelled as well.
        if ((expander != null) && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // IntentService runs this on one worker thread, one intent at a time, so load, expand and
        // save requests never overlap within this service.
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action))
            {
                // LOADING is stored first, so isLoadingOrExpanding reports the service busy for
                // the whole load.
                setStatus(PlaylistStatus.LOADING);
                
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the one-day default applies; createLoadIntent passes 0 to
                // lift the limit.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if ((filename != null) && (!"".equals(filename)))
                {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // if canceled
                    if ((cancelled) || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled())))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            // (re-) set current playlist
                            setLastPlaylist(playlist);

                            // send broadcast
                            final Intent broadcast = new Intent();
                            // The loaded playlist was made the last playlist just before this, so
                            // receivers can fetch it with getLastPlaylist.
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                    else
                    {
                        // send broadcast
                        final Intent broadcast = new Intent();
                        // The status sent is STALE, NOT_FOUND or ERROR_LOADING. It is still
                        // LOADING when the loader reported cancel.
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);

                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
                else
                {
                    // A null or empty filename never reaches loadPlaylist and is reported as
                    // ERROR_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND_PLAYLIST.equals(action))
            {
                // EXPANDING is stored before the source is checked, so even a missing source is
                // briefly reported as expanding.
                setStatus(PlaylistStatus.EXPANDING);

                // use last active playlist
                final Playlist sourcePlaylist = getLastPlaylist(); 
                if (sourcePlaylist != null)
                {
                    final String sourcePlaylistId = sourcePlaylist.id;
    
                    // Each extra names a string-array resource, and a missing extra reads as 0;
                    // the four arrays go to addTracks together.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // The save flag is read only when the filename is not empty; a missing
                    // filename still passes this test, and savePlaylist then rejects the null
                    // location with ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename)) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
    
                    Playlist expandedPlaylist = null;
                    
                    // if canceled
                    if (cancelled)
                    {
                        // A cancel that arrived before this point stops the expand before any
                        // resources are read.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                        return;
                    }
                    else if (sourcePlaylist != null)
                    {
                        final Resources resources = getResources();
                        if (resources != null)
                        {
                            // The new playlist keeps the source's id and title; description,
                            // author, base URL and image URL are copied below before the tracks
                            // are added.
                            expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                            if (expander != null)
                            {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
        
                                // prepare
                                expander.description = sourcePlaylist.description;
                                expander.author = sourcePlaylist.author;
                                expander.baseUrl = sourcePlaylist.baseUrl;
                                expander.imageUrl = sourcePlaylist.imageUrl;
                                // expand
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
        
                    // if expand was canceled or could not expand to a new playlist
                    if ((expander != null) && (expander.isCancelled()))
                    {
                        // A cancelled expander drops any playlist it built, so the last playlist
                        // stays the source.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    }
                    else if (expandedPlaylist != null)
                    {
                        // Order: status EXPANDED, AudioService told, the expanded playlist made
                        // the last playlist, the broadcast sent, and only then the optional save,
                        // which moves the status on to SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);

                        // update audio service
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        
                        // remember expanded playlist
                        if (expandedPlaylist != null)
                        {
                            // send broadcast
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            setLastPlaylist(expandedPlaylist);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                            broadcastManager.sendBroadcast(broadcast);
                        }
    
                        // save expanded playlist if requested
                        if (saveAfterExpanding)
                        {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    }
                }
                else
                {
                    // With no last playlist there is nothing to expand and no id to report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE_PLAYLIST.equals(action))
            {
                // SAVING is stored here and again inside savePlaylist; the source is the last
                // loaded or expanded playlist.
                setStatus(PlaylistStatus.SAVING);
                
                final Playlist sourcePlaylist = getLastPlaylist(); 
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                
                savePlaylist(sourcePlaylist, filename);
            }
            else if (ACTION_CANCEL_PLAYLIST_OPERATION.equals(action))
            {
                // handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread as each intent arrives, before it is queued, so a cancel reaches
        // a load or expand the worker is still running; the volatile fields make the flag and
        // loader state visible to that thread.
        if ((intent != null) && (ACTION_CANCEL_PLAYLIST_OPERATION.equals(intent.getAction())))
        {
            cancelled = true;
            if (loader != null)
            {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null)
            {
                expander.cancel();
            }
            // When the service stops, onDestroy repeats the cancellation for any loader or
            // expander still active.
            stopSelf();
        }

        // The cancel intent is still queued; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

}
